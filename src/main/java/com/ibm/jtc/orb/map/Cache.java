/*
 * Keeps one FutureEntry per key in the map it is handed. Only the lookup-and-insert runs under the
 * map's monitor, which the WeakHashMap from MapFactories needs because it is not thread safe. The
 * value inside an entry is read and written without that lock, through a volatile field.
 */
package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A cache of values computed once per key. get(key) gives the value stored for the key or, while
 * none is, the FutureEntry through which it is to be stored; every thread that asks for the key
 * meanwhile gets that same entry, so the callers can agree on who computes it.
 */
public final class Cache {

    private final Map map;

    Cache(Map map) {
        this.map = map;
    }

    public Object get(Object key) {
        FutureEntry entry;
        synchronized (map) {
            entry = (FutureEntry) map.get(key);
            if (entry == null) {
                entry = new FutureEntry();
                map.put(key, entry);
            }
        }
        Object value = entry.get();
        // A caller tells the two results apart with instanceof FutureEntry and stores the computed
        // value through entry.get(value). A stored null reads as no value, so the entry keeps
        // coming back.
        return (value == null) ? entry : value;
    }

    /**
     * The place of a value in the cache. It holds no reference to its key, so that a weakly held
     * key can still be collected.
     */
    public static final class FutureEntry {

        private volatile Object value;

        /** The stored value, or null while none is. */
        public Object get() {
            return value;
        }

        /** Stores the value, which later lookups of the key see, and returns it. */
        public Object get(Object value) {
            this.value = value;
            return value;
        }
    }
}
