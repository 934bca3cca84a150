/*
 * Each constant builds a Cache over a fresh map made by the MapFactories constant it is given.
 */
package com.ibm.jtc.orb.map;

/**
 * The kinds of Cache there are.
 */
public enum CacheFactories {
    /** No eviction: an entry stays for as long as its map keeps its key. */
    PLAIN;

    public Cache create(MapFactories maps) {
        return new Cache(maps.create());
    }
}
