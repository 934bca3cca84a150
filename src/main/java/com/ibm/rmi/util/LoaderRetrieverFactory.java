/*
 * Holds one StackWalker, made when the factory is built, and shares it with every retriever
 * getLatest returns. StackWalker.getInstance with RETAIN_CLASS_REFERENCE is where a security
 * manager checks the permission, so the check happens only once, at construction.
 */
package com.ibm.rmi.util;

import java.security.PrivilegedAction;

/**
 * Makes the LoaderRetriever. The stack walker it needs, one that gives the classes of the frames,
 * takes a permission, so the factory is made by ACCESS_ACTION inside a privileged block.
 */
public final class LoaderRetrieverFactory {

    public static final PrivilegedAction<LoaderRetrieverFactory> ACCESS_ACTION =
        LoaderRetrieverFactory::new;

    private final StackWalker walker =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LoaderRetrieverFactory() {
    }

    /**
     * The retriever for this JDK: a walk of the stack.
     */
    public LoaderRetriever getLatest() {
        return new LoaderRetriever(walker);
    }
}
