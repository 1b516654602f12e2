/*
 * Turns one audio payload into a Packet and decides which frames go to the player. parse() reads a
 * codec byte, a flags byte, an optional length-prefixed config when flag bit 1 is set, a frame
 * list, and, when flag bit 2 is set, a second list that repeats the previous packet's frames.
 * Order then filters each packet by sequence number and prepends the repeated frames when exactly
 * one packet is missing. Queue depth limits and a timestamp closeness test live here as well.
 */
package io.pelnerix.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Wire parsing, ordering and repair, and picture distance for the audio
 * feed. {@link AudioPlayer} does the playing.
 */
final class AudioRules {
    static final int CODEC_ELD = 1;
    static final int CODEC_LC = 2;

    static final int HELLO_MARKER = 0xDF;

    /** Largest distance between audio and picture times still counted as near. */
    static final int MAX_PTS_SKEW_MS = 2000;

    private AudioRules() {}

    static final class Packet {
        int codec;
        byte[] config;
        List<byte[]> frames = new ArrayList<byte[]>();
        /**
         * Null unless flag bit 2 was set; it may be empty even then.
         */
        List<byte[]> previous;
    }

    /** Parses one audio payload; null when malformed. */
    static Packet parse(byte[] b, int off, int len) {
        // The caller must keep off + len within b.length, because every bound below checks against
        // end only.
        int end = off + len;
        // Three bytes is the least possible payload: codec, flags and a frame count.
        if (len < 3) return null;
        Packet p = new Packet();
        p.codec = b[off] & 0xFF;
        int flags = b[off + 1] & 0xFF;
        int pos = off + 2;
        // The config length is one byte, so 1 to 255; a zero length is rejected.
        if ((flags & 1) != 0) {
            int n = b[pos++] & 0xFF;
            if (n == 0 || pos + n > end) return null;
            p.config = new byte[n];
            System.arraycopy(b, pos, p.config, 0, n);
            pos += n;
        }
        pos = readFrames(b, pos, end, p.frames);
        // An empty main list is rejected, and bytes left after the last list are never checked.
        if (pos < 0 || p.frames.isEmpty()) return null;
        if ((flags & 2) != 0) {
            p.previous = new ArrayList<byte[]>();
            pos = readFrames(b, pos, end, p.previous);
            if (pos < 0) return null;
        }
        return p;
    }

    /**
     * Reads a count byte, then for each frame a 2-byte big-endian length and its bytes; returns
     * the position after the list, or -1 on truncation or a zero length. Example: 02 00 03 aa bb
     * cc 00 01 dd gives frames of 3 and 1 bytes.
     */
    private static int readFrames(byte[] b, int pos, int end, List<byte[]> out) {
        if (pos >= end) return -1;
        int count = b[pos++] & 0xFF;
        for (int i = 0; i < count; i++) {
            if (pos + 2 > end) return -1;
            int n = ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
            pos += 2;
            if (n == 0 || pos + n > end) return -1;
            byte[] frame = new byte[n];
            System.arraycopy(b, pos, frame, 0, n);
            out.add(frame);
            pos += n;
        }
        return pos;
    }

    /** Whether audio and picture times lie within {@link #MAX_PTS_SKEW_MS} of each other. */
    static boolean nearPicture(int audioMs, int videoMs) {
        int d = audioMs - videoMs;
        // The bounds are strict, so a difference of exactly 2000 ms is not near.
        return d > -MAX_PTS_SKEW_MS && d < MAX_PTS_SKEW_MS;
    }

    /** Frames to queue before playback starts; fewer on cable. */
    static int startFrames(boolean cable) {
        return cable ? 3 : 6;
    }

    /** Queue depth past which the oldest frames are dropped. */
    static int maxFrames(boolean cable) {
        // That is 9 frames on cable and 12 otherwise.
        return startFrames(cable) + 6;
    }

    /**
     * Tracks packet sequence numbers: drops duplicates and late packets,
     * counts lost ones, and fills a single lost packet from the next
     * packet's copy of the previous frames.
     */
    static final class Order {
        int lost;
        int repaired;
        int dropped;

        /**
         * any stays false until the first accepted packet or after reset(); last holds the newest
         * accepted sequence number.
         */
        private boolean any;
        private int last;

        void reset() {
            any = false;
        }

        /**
         * Frames to hand to the decoder for one arrived packet, oldest first.
         *
         * <p>When this packet is exactly two ahead and carries the previous
         * frames, those come first, then its own frames.</p>
         *
         * <p>A duplicate or an older packet is counted as dropped and yields
         * nothing.</p>
         */
        List<byte[]> accept(int seq, Packet packet) {
            List<byte[]> out = new ArrayList<byte[]>();
            if (any) {
                // Example with last = 10: seq 10 or 9 is dropped; seq 12 with previous frames is
                // repaired; seq 15 counts 4 lost. A jump of 1000 or more in either direction is
                // accepted as a new base with nothing counted.
                int gap = seq - last;
                if (gap <= 0 && gap > -1000) {
                    dropped++;
                    return out;
                }
                if (gap == 2 && packet.previous != null && !packet.previous.isEmpty()) {
                    out.addAll(packet.previous);
                    repaired++;
                } else if (gap > 1 && gap < 1000) {
                    lost += gap - 1;
                }
            }
            any = true;
            last = seq;
            out.addAll(packet.frames);
            return out;
        }
    }
}
