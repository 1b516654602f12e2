/*
 * Encodes and decodes the fixed 20-byte big-endian LVTP header. decode() validates an incoming
 * packet and leaves its fields in this object for the caller to read, and control() builds an
 * outgoing control packet. The u/put helpers do the byte reads and writes both use. One object can
 * serve many decode() calls, each overwriting the fields.
 */
package io.pelnerix.client;

/**
 * LVTP wire engine: big-endian packet header codec.
 */
public final class LVTP {

    public static final int VERSION = 1;
    public static final int MAGIC = 76; /* 'L' */
    public static final int DEFAULT_PORT = 53101;

    /**
     * Layout: magic, version, type and flags (1 byte each), epoch and frame sequence (4 each),
     * fragment index and count (2 each), pts (4): 20 bytes in all.
     */
    public static final int HEADER_SIZE = 20;
    /** Fits typical ~1500-byte Ethernet MTU after IP/UDP headers. */
    public static final int MAX_PAYLOAD = 1_200;
    /** Largest payload that keeps a packet within a 1500-byte MTU. */
    public static final int LARGE_PAYLOAD = 1_452;
    public static final int MAX_AU_BYTES = 512 * 1024;

    // Types: byte 2.
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_CONTROL = 2;
    public static final int TYPE_STATS = 3;
    public static final int TYPE_PARITY = 4;
    public static final int TYPE_AUDIO = 5;
    public static final int TYPE_STILL = 6;

    // Flags: byte 3.
    public static final int FLAG_KEYFRAME = 0x01;
    public static final int FLAG_FIRST_FRAG = 0x02;
    public static final int FLAG_LAST_FRAG = 0x04;
    public static final int FLAG_CARRIES_CSD = 0x08;
    public static final int FLAG_RETRANSMIT = 0x10;
    public static final int FLAG_LARGE = 0x20;

    // Control-plane sub-types (first payload byte of a TYPE_CONTROL packet).
    public static final int SUB_HELLO = 1;
    public static final int SUB_GOODBYE = 2;
    public static final int SUB_IDR_REQUEST = 3;
    public static final int SUB_KEYFRAME_DECODED = 4;
    public static final int SUB_TELEMETRY = 5;
    public static final int SUB_NACK = 6;

    /** NACK entry size in bytes; NACK_WHOLE_AU asks for a whole access unit. */
    public static final int NACK_ENTRY_BYTES = 8;
    public static final int NACK_WHOLE_AU = 0xFFFF;

    // Decoded header, filled by decode().
    public int type;
    public int flags;
    public int epoch;
    public int frameSeq;
    public int fragIndex;
    public int fragCount;
    public int ptsMs;
    public int payloadOff;
    public int payloadLen;

    /** Parses and validates the header; fills this object's fields on success. */
    public boolean decode(byte[] pkt, int len) {
        // At least one byte must follow the header, so a packet with an empty payload is rejected.
        if (len <= HEADER_SIZE) return false;
        if (u8(pkt, 0) != MAGIC) return false;
        if (u8(pkt, 1) != VERSION) return false;
        int t = u8(pkt, 2);
        if (t != TYPE_VIDEO && t != TYPE_CONTROL && t != TYPE_STATS
                && t != TYPE_PARITY && t != TYPE_AUDIO && t != TYPE_STILL) return false;
        // Fields are written before the fragment check, so after a false return from that check
        // they hold the rejected packet's values.
        type = t;
        flags = u8(pkt, 3);
        // u32 returns an int, so values of 2^31 and above come out negative.
        epoch = u32(pkt, 4);
        frameSeq = u32(pkt, 8);
        fragIndex = u16(pkt, 12);
        fragCount = u16(pkt, 14);
        ptsMs = u32(pkt, 16);
        payloadOff = HEADER_SIZE;
        payloadLen = len - HEADER_SIZE;
        // Only video and parity packets are checked for fragments, and fragIndex must lie in
        // 0..fragCount-1.
        if (t == TYPE_VIDEO || t == TYPE_PARITY) {
            if (fragCount == 0 || fragIndex >= fragCount) return false;
        }
        return true;
    }

    /** Encodes a control packet: header, sub-type byte, body. */
    public static byte[] control(int sub, int epoch, int seq, byte[] payload, int payloadLen) {
        // The packet is 21 + payloadLen bytes; payload must hold at least payloadLen bytes, or
        // arraycopy throws.
        byte[] pkt = new byte[HEADER_SIZE + 1 + payloadLen];
        pkt[0] = (byte) MAGIC;
        pkt[1] = (byte) VERSION;
        pkt[2] = (byte) TYPE_CONTROL;
        pkt[3] = 0;
        put32(pkt, 4, epoch);
        put32(pkt, 8, seq);
        put16(pkt, 12, 0);
        put16(pkt, 14, 0);
        put32(pkt, 16, 0);
        pkt[HEADER_SIZE] = (byte) sub;
        System.arraycopy(payload, 0, pkt, HEADER_SIZE + 1, payloadLen);
        return pkt;
    }

    // -- wrapping counter arithmetic ----------------------------------------

    public static int delta(int a, int b) {
        // Int subtraction wraps modulo 2^32, giving the signed distance across a counter wrap:
        // delta(2, 0xFFFFFFFF) is 3.
        return a - b;
    }

    // -- big-endian helpers ------------------------------------------------

    public static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    public static int u16(byte[] b, int i) {
        // Masking in u8 keeps sign bits out, so results stay in 0..65535.
        return (u8(b, i) << 8) | u8(b, i + 1);
    }

    public static int u32(byte[] b, int i) {
        return (u8(b, i) << 24) | (u8(b, i + 1) << 16)
                | (u8(b, i + 2) << 8) | u8(b, i + 3);
    }

    public static void put16(byte[] b, int i, int v) {
        // Only the low 16 bits of v are written.
        b[i] = (byte) (v >>> 8);
        b[i + 1] = (byte) v;
    }

    public static void put32(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }
}
