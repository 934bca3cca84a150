/*
 * create() is package-private, so maps are made only from within this package, and each call gives
 * a new map with no locking of its own.
 */
package com.ibm.jtc.orb.map;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The kinds of map that a Cache can keep its entries in.
 */
public enum MapFactories {
    /** Keys are held weakly, so a cached key (a Class, say) is not kept alive by the cache. */
    WEAK;

    Map create() {
        return new WeakHashMap();
    }
}
