/*
 * Walks frames from the caller outward and maps each one to its declaring class. It keeps the
 * first class whose loader is not null (the boot loader), not the platform loader, and not in
 * ORB_PACKAGES. The StackWalker must retain class references, which LoaderRetrieverFactory
 * arranges.
 */
package com.ibm.rmi.util;

/**
 * Finds the latest user-defined class loader on the calling thread's stack: the loader of the
 * nearest frame whose class is loaded by neither the boot nor the platform loader. The ORB's own
 * classes count as the system's, as they do where the ORB is part of the JDK, so that their frames
 * do not hide the caller's.
 */
public class LoaderRetriever {

    /**
     * The trailing dots make these whole-package prefixes, so a package such as org.omgx does not
     * count as the ORB's.
     */
    private static final String[] ORB_PACKAGES = {
        "com.ibm.CORBA.", "com.ibm.rmi.", "javax.rmi.", "org.omg.", "com.sun.corba."
    };

    private final StackWalker walker;

    LoaderRetriever(StackWalker walker) {
        this.walker = walker;
    }

    /**
     * The latest user-defined loader, or null when there is none.
     */
    public ClassLoader getUserDefinedLoader() {
        ClassLoader platform = ClassLoader.getPlatformClassLoader();
        // The stream is lazy, so findFirst ends the walk at the first match; an application class
        // on the stack gives the application class loader.
        return walker.walk(frames -> frames
            .map(StackWalker.StackFrame::getDeclaringClass)
            .filter(c -> c.getClassLoader() != null && c.getClassLoader() != platform && !isOrb(c))
            .map(Class::getClassLoader)
            .findFirst().orElse(null));
    }

    private static boolean isOrb(Class c) {
        for (String p : ORB_PACKAGES) {
            if (c.getName().startsWith(p)) {
                return true;
            }
        }
        return false;
    }
}
