/*
 * Tests that a plain cache over weak maps shares one pending entry per key.
 */
package com.ibm.jtc.orb.map;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheTest {

    @Test
    public void oneFutureEntryPerKeyUntilItsValueIsStored() {
        Cache cache = CacheFactories.PLAIN.create(MapFactories.WEAK);
        Object key = new Object();
        Cache.FutureEntry entry = (Cache.FutureEntry) cache.get(key);
        assertSame(entry, cache.get(key));
        assertNull(entry.get());
        // Storing through the entry returns the value, after which the key yields the value
        // itself.
        assertEquals("value", entry.get("value"));
        assertEquals("value", cache.get(key));
        assertNotSame(entry, cache.get(new Object()));
    }
}
