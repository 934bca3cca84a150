/*
 * Each part is a plain IdentityHashMap and also the monitor that guards it, so get, put and remove
 * lock only the key's part. Keys match by ==, so equal but distinct objects are separate entries.
 * A caller that needs a check and an update together synchronizes on getLockObject(key) itself.
 * Calling get or put inside that block re-enters the same monitor.
 */
package com.ibm.rmi.util;

import java.util.IdentityHashMap;

/**
 * A map keyed by identity and striped by identity hash: each key lives in one of a fixed number of
 * parts, and getLockObject(key) is the lock of that part, under which the callers run a lookup and
 * the change that depends on it. Keys in other parts are not held up.
 */
public class MPIdentityHashMap {

    private final IdentityHashMap[] parts;

    public MPIdentityHashMap(int stripes) {
        // stripes must be at least 1: zero makes getLockObject divide by zero, and a negative
        // count fails here with NegativeArraySizeException.
        parts = new IdentityHashMap[stripes];
        for (int i = 0; i < stripes; i++) {
            parts[i] = new IdentityHashMap();
        }
    }

    public Object getLockObject(Object key) {
        // Masking the sign bit keeps the index non-negative: a hash of -7 becomes 2147483641,
        // which with 4 stripes gives part 1. A key always lands in the same part.
        return parts[(System.identityHashCode(key) & 0x7fffffff) % parts.length];
    }

    public Object get(Object key) {
        IdentityHashMap part = (IdentityHashMap) getLockObject(key);
        synchronized (part) {
            return part.get(key);
        }
    }

    public Object put(Object key, Object value) {
        IdentityHashMap part = (IdentityHashMap) getLockObject(key);
        synchronized (part) {
            return part.put(key, value);
        }
    }

    public Object remove(Object key) {
        IdentityHashMap part = (IdentityHashMap) getLockObject(key);
        synchronized (part) {
            return part.remove(key);
        }
    }
}
