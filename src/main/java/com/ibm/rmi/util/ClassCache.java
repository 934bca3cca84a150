/*
 * Has two lookups. The by-loader one never initialises the class and turns every load failure into
 * null. The by-codebase one keeps one URLClassLoader per distinct codebase string in a concurrent
 * map and then loads through it the same way. Loaders are never removed, so a codebase's classes
 * stay loaded for the life of the process.
 */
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
            // With initialize false the class is loaded but its static initialisers don't run
            // here; a null loader means the boot loader.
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
        // computeIfAbsent runs loaderFor at most once per codebase string. A null result stores no
        // mapping, so a malformed codebase is parsed again on every call. Codebases that differ
        // only in spacing get separate loaders.
        ClassLoader loader =
            (ClassLoader) codebaseLoaders.computeIfAbsent(codebase, ClassCache::loaderFor);
        return (loader == null) ? null : get(className, loader);
    }

    /**
     * A new loader for the codebase's URLs, or null when one of them is malformed (nothing is
     * kept then).
     */
    private static ClassLoader loaderFor(Object codebase) {
        // Trimming first keeps leading spaces from giving an empty first element: " file:/a/
        // file:/b/" yields two specs. An empty codebase yields one empty spec, which new URL
        // rejects.
        String[] specs = ((String) codebase).trim().split("\\s+");
        URL[] urls = new URL[specs.length];
        try {
            for (int i = 0; i < specs.length; i++) {
                urls[i] = new URL(specs[i]);
            }
        } catch (MalformedURLException e) {
            return null;
        }
        // The parent is this library's loader, so a class it can see is found there before the
        // codebase URLs are tried.
        return new URLClassLoader(urls, ClassCache.class.getClassLoader());
    }
}
