package com.ibm.rmi.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads classes by a class loader or from a remote codebase, giving null rather than throwing when
 * a class can't be had. Each codebase gets a class loader of its own, which is kept, and with it
 * the classes it loaded, for the next load from that codebase.
 */
public final class ClassCache {

    private static final Map codebaseLoaders = new ConcurrentHashMap();

    private ClassCache() {
    }

    public static Class get(String className, ClassLoader loader) {
        try {
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError | SecurityException e) {
            return null;
        }
    }

    /**
     * @param codebase a space-separated list of URLs, or null
     */
    public static Class get(String className, String codebase) {
        if (codebase == null) {
            return null;
        }
        ClassLoader loader = (ClassLoader) codebaseLoaders.get(codebase);
        if (loader == null) {
            try {
                String[] specs = codebase.trim().split("\\s+");
                URL[] urls = new URL[specs.length];
                for (int i = 0; i < specs.length; i++) {
                    urls[i] = new URL(specs[i]);
                }
                loader = new URLClassLoader(urls, ClassCache.class.getClassLoader());
            } catch (MalformedURLException e) {
                return null;
            }
            ClassLoader known = (ClassLoader) codebaseLoaders.putIfAbsent(codebase, loader);
            if (known != null) {
                loader = known;
            }
        }
        return get(className, loader);
    }
}
