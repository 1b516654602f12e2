package io.pelnerix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReassemblerTest {

    private static final int KEY = 1, FIRST = 2, LAST = 4;

    private static byte[] data(int n, int seed) {
        byte[] d = new byte[n];
        for (int i = 0; i < n; i++) d[i] = (byte) (i * 7 + seed);
        return d;
    }

    private static Reassembler.Au frag(Reassembler r, int seq, int idx, int count, int flags, byte[] au, long now) {
        int off = idx * 1200, len = Math.min(1200, au.length - off);
        int f = flags | (idx == 0 ? FIRST : 0) | (idx == count - 1 ? LAST : 0);
        return r.add(seq, idx, count, f, 40, au, off, len, now);
    }

    @Test
    public void parityRebuildsOneLostFragment() {
        Reassembler r = new Reassembler();
        byte[] au = data(2 * 1200 + 300, 3);
        byte[] parity = new byte[1200];
        for (int i = 0; i < 1200; i++) parity[i] = (byte) (au[i] ^ au[1200 + i]);
        assertNull(frag(r, 0, 1, 3, KEY, au, 0));
        assertNull(frag(r, 0, 2, 3, KEY, au, 0));
        Reassembler.Au done = r.addParity(0, 0, 1, parity, 0, 1200, 1);
        assertNotNull(done);
        assertArrayEquals(au, Arrays.copyOf(done.bytes, done.len));
        assertEquals(1, r.fecRepaired);
        // Parity of the wrong size is a protocol error.
        r.addParity(1, 0, 1, parity, 0, 100, 1);
        assertEquals(1, r.ausProtocolError);
    }

    @Test
    public void asksForAMissingFragmentAndTakesTheResend() {
        Reassembler r = new Reassembler();
        r.setNack(true);
        byte[] key = data(500, 1), next = data(3 * 1200, 2);
        frag(r, 0, 0, 1, KEY, key, 0);
        assertEquals(0, r.pollReady().seq);
        frag(r, 1, 0, 3, 0, next, 5);
        frag(r, 1, 2, 3, 0, next, 6);
        byte[] out = new byte[1 + Reassembler.NACK_MAX_ENTRIES * LVTP.NACK_ENTRY_BYTES];
        int n = r.collectNacks(200, out);
        assertTrue(n >= 9);
        assertEquals(1, out[0]);
        assertEquals(1, LVTP.u32(out, 1));
        assertEquals(1, LVTP.u16(out, 5));
        frag(r, 1, 1, 3, LVTP.FLAG_RETRANSMIT, next, 210);
        Reassembler.Au au = r.pollReady();
        assertEquals(1, au.seq);
        assertArrayEquals(next, au.bytes);
        assertEquals(1, r.retxIn);
    }

    @Test
    public void feedsAnExpiredKeyframeCutToWholeUnits() {
        Reassembler r = new Reassembler();
        r.setPartialMode(Reassembler.PARTIAL_PREFIX);
        byte[] au = new byte[1609];
        au[3] = 1;
        au[4] = 0x65;
        Arrays.fill(au, 5, 805, (byte) 0x11);
        au[807] = 1;
        au[808] = 0x41;
        Arrays.fill(au, 809, au.length, (byte) 0x22);
        frag(r, 0, 0, 2, KEY, au, 0);
        List<Reassembler.Au> partials = new ArrayList<>();
        r.sweep(1000, partials);
        assertEquals(1, partials.size());
        assertTrue(partials.get(0).partial);
        assertArrayEquals(Arrays.copyOf(au, 805), partials.get(0).bytes);
    }
}
