/*
 * Two read-only lookups on the JDK's RMI settings. Nothing is cached, so a change to the system
 * property shows at the next useCodebaseOnly call, which the test relies on.
 */
package com.ibm.rmi.util;

import java.rmi.server.RMIClassLoader;

/**
 * What the JDK's RMI says of codebases.
 */
public final class JDKBridge {

    private JDKBridge() {
    }

    /**
     * The class's codebase annotation as RMI gives it, or null where there is none.
     */
    public static String getCodebase(Class cls) {
        return RMIClassLoader.getClassAnnotation(cls);
    }

    /**
     * java.rmi.server.useCodebaseOnly as the JDK reads it: true unless set to false.
     */
    public static boolean useCodebaseOnly() {
        // Any value but "false" in any case counts as true, including "no" and the empty string.
        return !"false".equalsIgnoreCase(System.getProperty("java.rmi.server.useCodebaseOnly", "true"));
    }
}
