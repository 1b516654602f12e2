package io.pelnerix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NalsTest {

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    // SPS behind a 4-byte start code, PPS behind a 3-byte one, then an IDR slice holding an
    // escaped 00 00 03 that is no start code.
    private static final byte[] AU = b(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 0, 0, 3, 1, 0xCC);

    @Test
    public void walksUnitsWithTheirStartCodes() {
        Nals ns = new Nals(AU, AU.length);
        Nals.Nal n = new Nals.Nal();
        assertTrue(ns.next(n));
        assertEquals(7, n.type);
        assertArrayEquals(b(0, 0, 0, 1, 0x67, 0xAA), Nals.copy(n));
        assertTrue(ns.next(n));
        assertEquals(8, n.type);
        assertEquals(6, n.off);
        assertEquals(5, n.len);
        assertTrue(ns.next(n));
        assertEquals(5, n.type);
        assertEquals(11, n.off);
        assertEquals(AU.length - 11, n.len);
        assertFalse(ns.next(n));
        assertFalse(new Nals(b(1, 2, 3, 4), 4).next(n));
    }

    @Test
    public void cutsAPrefixAtTheLastWholeUnit() {
        // The slice's start code is in the prefix, so everything before it is whole.
        assertEquals(11, Nals.wholeNalsEnd(AU, 18, -1));
        // The PPS's start code is cut, so the SPS may go on and nothing is whole.
        assertEquals(0, Nals.wholeNalsEnd(AU, 8, -1));
        // A prefix that reaches the known end is whole.
        assertEquals(AU.length, Nals.wholeNalsEnd(AU, AU.length + 5, AU.length));
    }
}
