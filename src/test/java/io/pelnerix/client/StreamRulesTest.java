package io.pelnerix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class StreamRulesTest {

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    public void lvtpDecodesAndRejectsHeaders() {
        byte[] p = LVTP.control(6, 7, 9, b(1, 2), 2);
        LVTP h = new LVTP();
        assertTrue(h.decode(p, p.length));
        assertEquals(LVTP.TYPE_CONTROL, h.type);
        assertEquals(7, h.epoch);
        assertEquals(9, h.frameSeq);
        assertEquals(3, h.payloadLen);
        assertFalse(h.decode(p, 20));
        p[2] = LVTP.TYPE_VIDEO;
        assertFalse(h.decode(p, p.length)); // no fragments
        LVTP.put16(p, 14, 2);
        LVTP.put16(p, 12, 2);
        assertFalse(h.decode(p, p.length)); // index past the count
        LVTP.put16(p, 12, 1);
        assertTrue(h.decode(p, p.length));
        p[1] = 2;
        assertFalse(h.decode(p, p.length));
        p[1] = 1;
        p[2] = 9;
        assertFalse(h.decode(p, p.length));
        assertEquals(3, LVTP.delta(2, 0xFFFFFFFF));
    }

    @Test
    public void audioPacketsParseAndResequence() {
        AudioRules.Packet p = AudioRules.parse(b(2, 3, 2, 0x11, 0x90, 1, 0, 1, 0xAA, 1, 0, 2, 0xBB, 0xCC), 0, 14);
        assertEquals(AudioRules.CODEC_LC, p.codec);
        assertArrayEquals(b(0x11, 0x90), p.config);
        assertArrayEquals(b(0xAA), p.frames.get(0));
        assertArrayEquals(b(0xBB, 0xCC), p.previous.get(0));
        assertNull(AudioRules.parse(b(2, 1, 0, 1, 0, 1, 0xAA), 0, 7)); // empty config
        assertNull(AudioRules.parse(b(2, 0, 1, 0, 0), 0, 5)); // empty frame
        assertNull(AudioRules.parse(b(2, 0, 0), 0, 3)); // no frames

        AudioRules.Order o = new AudioRules.Order();
        AudioRules.Packet plain = AudioRules.parse(b(2, 0, 1, 0, 1, 0xAA), 0, 6);
        assertEquals(1, o.accept(10, plain).size());
        assertEquals(0, o.accept(10, plain).size());
        assertEquals(1, o.dropped);
        List<byte[]> out = o.accept(12, p);
        assertEquals(2, out.size());
        assertArrayEquals(b(0xBB, 0xCC), out.get(0));
        assertEquals(1, o.repaired);
        o.accept(16, plain);
        assertEquals(3, o.lost);
        o.accept(5000, plain);
        assertEquals(3, o.lost);
        assertTrue(AudioRules.nearPicture(1000, 2999));
        assertFalse(AudioRules.nearPicture(1000, 3000));
    }

    @Test
    public void dragTrailsAtRestAndFollowsMotion() {
        DragSteady d = new DragSteady(4f);
        d.start(0, 0, 0);
        d.move(3, 0, 300);   // at rest within the slack: the output stays
        assertEquals(0f, d.x, 0.001f);
        d.move(10, 0, 350);  // at rest: it trails the finger by the slack
        assertEquals(6f, d.x, 0.001f);
        d.move(30, 0, 400);  // a jump soon after the anchor is motion: it lands on the finger
        assertEquals(30f, d.x, 0.001f);
    }

    @Test
    public void delayCountsFreezesFromDrift() {
        DelayKpi k = new DelayKpi();
        k.sample(1000, 0);
        k.sample(1033, 33);
        k.sample(1400, 66);  // 334 ms late: a freeze
        k.sample(1500, 99);  // 67 ms: below the excess
        k.sample(1750, 132); // within MERGE_MS of the last: the same event
        assertEquals(1, k.freezeEvents);
        assertEquals(334 + 217, k.freezeMs);
        k.sample(2300, 165); // 550 ms after it: a new event
        assertEquals(2, k.freezeEvents);
        assertEquals(0, k.floorRawAge - 1000);
        k.reset();
        k.sample(9000, 0);   // no previous frame after a reset: no drift
        assertEquals(2, k.freezeEvents);
        assertEquals(2488 / 7, k.ageAboveMeanMs()); // the kept age sum over all 7 frames
        assertTrue(k.suffix("n").startsWith(" nAgeSum="));
    }
}
