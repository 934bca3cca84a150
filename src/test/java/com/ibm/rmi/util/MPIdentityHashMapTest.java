/*
 * Checks that the map compares keys by identity, so equal but distinct strings hold separate
 * entries, and that each key's lock is stable yet locks differ across keys.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MPIdentityHashMapTest {

    @Test
    public void equalKeysAreDistinctEntriesEachUnderItsOwnPartsLock() {
        MPIdentityHashMap map = new MPIdentityHashMap(1);
        String a = new String("key");
        String b = new String("key");
        map.put(a, "A");
        assertNull(map.get(b));
        map.put(b, "B");
        assertEquals("A", map.remove(a));
        assertEquals("B", map.get(b));

        MPIdentityHashMap striped = new MPIdentityHashMap(31);
        assertSame(striped.getLockObject(a), striped.getLockObject(a));
        boolean spread = false;
        for (int i = 0; i < 10; i++) {
            // One fresh key whose lock differs from the lock of a is enough for the test to pass.
            spread |= striped.getLockObject(new Object()) != striped.getLockObject(a);
        }
        assertTrue(spread);
    }
}
