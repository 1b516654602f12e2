/*
 * Encrypts and authenticates a buffer in place with ChaCha20-Poly1305, using a 32-byte key held as
 * eight little-endian words. Both seal and open first derive a one-time Poly1305 key from
 * keystream block 0 for the given nonce, then use blocks counting up from 1 as the cipher stream.
 * seal encrypts and then tags the ciphertext; open tags the ciphertext, compares, and only then
 * decrypts. The tag covers the padded associated data, the padded ciphertext and a final block
 * holding both lengths. All working state lives in instance fields, so each call overwrites the
 * previous call's key block, accumulator and tag.
 */
package io.pelnerix.client;

import java.util.Arrays;

/**
 * ChaCha20-Poly1305 (RFC 8439), implemented by hand with no cryptography
 * library.
 */
public final class ChaChaPoly {

    /**
     * The key as eight little-endian 32-bit words, copied into state words 4 to 11 by every setup
     * call.
     */
    private final int[] key = new int[8];

    /**
     * @param key32 exactly 32 bytes
     */
    public ChaChaPoly(byte[] key32) {
        // Any other length is rejected before reading, so the loop's reads at offsets 0 to 31 stay
        // inside the array.
        if (key32.length != 32) {
            throw new IllegalArgumentException("key must be 32 bytes");
        }
        for (int i = 0; i < 8; i++) {
            key[i] = le32(key32, i * 4);
        }
    }

    // Working buffers are shared, so one instance serves one thread at a time.
    private final int[] state = new int[16];
    private final int[] x = new int[16];
    private final byte[] block = new byte[64];
    private final byte[] polyKey = new byte[32];
    private final byte[] tag = new byte[16];
    private final byte[] pad = new byte[16];
    private final byte[] lens = new byte[16];

    /**
     * Seal in place: {@code data} holds the plaintext on entry and
     * ciphertext || 16-byte tag on exit, which needs {@code dataLen + 16} room.
     */
    public void seal(byte[] nonce, byte[] aad, int aadOff, int aadLen, byte[] data, int dataOff, int dataLen) {
        // polyKey must be filled from block 0 before computeTag reads it, and the cipher stream
        // starts at counter 1 so it never reuses the Poly1305 key block.
        polyKeyFor(nonce);
        xorStream(nonce, 1, data, dataOff, dataLen);
        // The tag is taken over the ciphertext just written, so encryption must come first.
        computeTag(aad, aadOff, aadLen, data, dataOff, dataLen);
        // The tag lands directly after the ciphertext, at dataOff + dataLen to dataOff + dataLen +
        // 15.
        System.arraycopy(tag, 0, data, dataOff + dataLen, 16);
    }

    /**
     * Open in place: {@code data} holds ciphertext || 16-byte tag and, on a
     * true result, the first {@code dataLen} bytes are the plaintext. On
     * failure the data is left untouched — the tag is checked before
     * decrypting, so unauthenticated bytes never turn back into plaintext.
     */
    public boolean open(byte[] nonce, byte[] aad, int aadOff, int aadLen, byte[] data, int dataOff, int dataLen) {
        polyKeyFor(nonce);
        // The tag is computed over the ciphertext still held in data, so this must run before
        // xorStream changes those bytes.
        computeTag(aad, aadOff, aadLen, data, dataOff, dataLen);
        // No early exit: the check does not reveal where the tags differ.
        int diff = 0;
        for (int i = 0; i < 16; i++) {
            // Any differing bit sets a bit in diff, so diff ends at zero only when all 16 bytes
            // match.
            diff |= tag[i] ^ data[dataOff + dataLen + i];
        }
        if (diff != 0) {
            return false;
        }
        // The same keystream XOR undoes the encryption, starting at counter 1 as seal did.
        xorStream(nonce, 1, data, dataOff, dataLen);
        return true;
    }

    /**
     * Lays out the 16-word block input: four constant words, eight key words, the block counter in
     * word 12 and a 12-byte nonce as words 13 to 15; nonce must hold at least 12 bytes.
     */
    private void setup(byte[] nonce, int counter) {
        state[0] = 0x61707865; // "expa"
        state[1] = 0x3320646e; // "nd 3"
        state[2] = 0x79622d32; // "2-by"
        state[3] = 0x6b206574; // "te k"
        System.arraycopy(key, 0, state, 4, 8);
        state[12] = counter;
        state[13] = le32(nonce, 0);
        state[14] = le32(nonce, 4);
        state[15] = le32(nonce, 8);
    }

    /**
     * Computes one keystream block: the state is copied into locals, mixed by ten double rounds,
     * and each mixed word is added back to its input word, leaving 16 keystream words in x while
     * state itself is unchanged.
     */
    private void blockFn() {
        int x0, x1, x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12, x13, x14, x15;
        x0 = state[0];
        x1 = state[1];
        x2 = state[2];
        x3 = state[3];
        x4 = state[4];
        x5 = state[5];
        x6 = state[6];
        x7 = state[7];
        x8 = state[8];
        x9 = state[9];
        x10 = state[10];
        x11 = state[11];
        x12 = state[12];
        x13 = state[13];
        x14 = state[14];
        x15 = state[15];

        // Each group of twelve lines is one quarter round: add, XOR, then rotate left by 16, 12, 8
        // and 7 in turn, each rotation written as an unsigned right shift OR'd with the
        // complementary left shift.
        for (int i = 0; i < 10; i++) {
            // column rounds, then diagonal rounds
            x0 += x4;
            x12 ^= x0;
            x12 = (x12 >>> 16) | (x12 << 16);
            x8 += x12;
            x4 ^= x8;
            x4 = (x4 >>> 20) | (x4 << 12);
            x0 += x4;
            x12 ^= x0;
            x12 = (x12 >>> 24) | (x12 << 8);
            x8 += x12;
            x4 ^= x8;
            x4 = (x4 >>> 25) | (x4 << 7);

            x1 += x5;
            x13 ^= x1;
            x13 = (x13 >>> 16) | (x13 << 16);
            x9 += x13;
            x5 ^= x9;
            x5 = (x5 >>> 20) | (x5 << 12);
            x1 += x5;
            x13 ^= x1;
            x13 = (x13 >>> 24) | (x13 << 8);
            x9 += x13;
            x5 ^= x9;
            x5 = (x5 >>> 25) | (x5 << 7);

            x2 += x6;
            x14 ^= x2;
            x14 = (x14 >>> 16) | (x14 << 16);
            x10 += x14;
            x6 ^= x10;
            x6 = (x6 >>> 20) | (x6 << 12);
            x2 += x6;
            x14 ^= x2;
            x14 = (x14 >>> 24) | (x14 << 8);
            x10 += x14;
            x6 ^= x10;
            x6 = (x6 >>> 25) | (x6 << 7);

            x3 += x7;
            x15 ^= x3;
            x15 = (x15 >>> 16) | (x15 << 16);
            x11 += x15;
            x7 ^= x11;
            x7 = (x7 >>> 20) | (x7 << 12);
            x3 += x7;
            x15 ^= x3;
            x15 = (x15 >>> 24) | (x15 << 8);
            x11 += x15;
            x7 ^= x11;
            x7 = (x7 >>> 25) | (x7 << 7);

            // The second half mixes the diagonals (0,5,10,15), (1,6,11,12), (2,7,8,13) and
            // (3,4,9,14).
            x0 += x5;
            x15 ^= x0;
            x15 = (x15 >>> 16) | (x15 << 16);
            x10 += x15;
            x5 ^= x10;
            x5 = (x5 >>> 20) | (x5 << 12);
            x0 += x5;
            x15 ^= x0;
            x15 = (x15 >>> 24) | (x15 << 8);
            x10 += x15;
            x5 ^= x10;
            x5 = (x5 >>> 25) | (x5 << 7);

            x1 += x6;
            x12 ^= x1;
            x12 = (x12 >>> 16) | (x12 << 16);
            x11 += x12;
            x6 ^= x11;
            x6 = (x6 >>> 20) | (x6 << 12);
            x1 += x6;
            x12 ^= x1;
            x12 = (x12 >>> 24) | (x12 << 8);
            x11 += x12;
            x6 ^= x11;
            x6 = (x6 >>> 25) | (x6 << 7);

            x2 += x7;
            x13 ^= x2;
            x13 = (x13 >>> 16) | (x13 << 16);
            x8 += x13;
            x7 ^= x8;
            x7 = (x7 >>> 20) | (x7 << 12);
            x2 += x7;
            x13 ^= x2;
            x13 = (x13 >>> 24) | (x13 << 8);
            x8 += x13;
            x7 ^= x8;
            x7 = (x7 >>> 25) | (x7 << 7);

            x3 += x4;
            x14 ^= x3;
            x14 = (x14 >>> 16) | (x14 << 16);
            x9 += x14;
            x4 ^= x9;
            x4 = (x4 >>> 20) | (x4 << 12);
            x3 += x4;
            x14 ^= x3;
            x14 = (x14 >>> 24) | (x14 << 8);
            x9 += x14;
            x4 ^= x9;
            x4 = (x4 >>> 25) | (x4 << 7);
        }

        // Adding the input words back keeps the block from being inverted from its output; int
        // addition wraps mod 2^32 as the cipher needs.
        x[0] = x0 + state[0];
        x[1] = x1 + state[1];
        x[2] = x2 + state[2];
        x[3] = x3 + state[3];
        x[4] = x4 + state[4];
        x[5] = x5 + state[5];
        x[6] = x6 + state[6];
        x[7] = x7 + state[7];
        x[8] = x8 + state[8];
        x[9] = x9 + state[9];
        x[10] = x10 + state[10];
        x[11] = x11 + state[11];
        x[12] = x12 + state[12];
        x[13] = x13 + state[13];
        x[14] = x14 + state[14];
        x[15] = x15 + state[15];
    }

    /**
     * Writes the 16 words of x little-endian into the 64-byte block, for the partial-block path
     * and for deriving the Poly1305 key.
     */
    private void toBytes() {
        for (int i = 0; i < 16; i++) {
            int w = x[i];
            block[i * 4] = (byte) w;
            block[i * 4 + 1] = (byte) (w >>> 8);
            block[i * 4 + 2] = (byte) (w >>> 16);
            block[i * 4 + 3] = (byte) (w >>> 24);
        }
    }

    /**
     * XORs len bytes of data from off with keystream starting at block counter, so one call both
     * encrypts and decrypts. For len 100, block 1 covers bytes 0 to 63 on the word path and block
     * 2 covers the remaining 36 through block. With len 0 no block is computed.
     */
    private void xorStream(byte[] nonce, int counter, byte[] data, int off, int len) {
        setup(nonce, counter);
        for (int pos = 0; pos < len; ) {
            blockFn();
            int n = Math.min(64, len - pos);
            if (n == 64) {
                // Full block: XOR the keystream word by word, skipping the
                // byte buffer.
                for (int i = off + pos, w = 0; w < 16; w++, i += 4) {
                    int k = x[w];
                    data[i] ^= (byte) k;
                    data[i + 1] ^= (byte) (k >>> 8);
                    data[i + 2] ^= (byte) (k >>> 16);
                    data[i + 3] ^= (byte) (k >>> 24);
                }
            } else {
                toBytes();
                for (int j = 0; j < n; j++) {
                    data[off + pos + j] ^= block[j];
                }
            }
            pos += n;
            // Word 12 advances so the next 64 bytes use the next block.
            state[12]++;
        }
    }

    /**
     * The first 32 bytes of keystream block 0 become the one-time Poly1305 key: bytes 0 to 15 give
     * r in polyInit and bytes 16 to 31 are the s added in polyFinish; the rest of the block is
     * unused.
     */
    private void polyKeyFor(byte[] nonce) {
        setup(nonce, 0);
        blockFn();
        toBytes();
        System.arraycopy(block, 0, polyKey, 0, 32);
    }

    // Poly1305 in the donna style: 26-bit limbs.
    private int r0, r1, r2, r3, r4, s1, s2, s3, s4, h0, h1, h2, h3, h4;

    /**
     * Splits r into five 26-bit limbs while clearing the bits Poly1305 clamps, and precomputes s1
     * to s4 as five times r1 to r4 for the modular fold in polyBlock. Resetting h to zero makes
     * every tag start fresh.
     */
    private void polyInit() {
        int t0 = le32(polyKey, 0);
        int t1 = le32(polyKey, 4);
        int t2 = le32(polyKey, 8);
        int t3 = le32(polyKey, 12);
        r0 = t0 & 0x3ffffff;
        r1 = ((t0 >>> 26) | (t1 << 6)) & 0x3ffff03;
        r2 = ((t1 >>> 20) | (t2 << 12)) & 0x3ffc0ff;
        r3 = ((t2 >>> 14) | (t3 << 18)) & 0x3f03fff;
        r4 = (t3 >>> 8) & 0x00fffff;
        s1 = r1 * 5;
        s2 = r2 * 5;
        s3 = r3 * 5;
        s4 = r4 * 5;
        h0 = h1 = h2 = h3 = h4 = 0;
    }

    /**
     * Feeds len bytes as 16-byte blocks; for len 20 that is one full block, then four bytes
     * followed by twelve zeros. With len 0 nothing is fed.
     */
    private void polyPadded(byte[] buf, int off, int len) {
        int i = 0;
        for (; len - i >= 16; i += 16) {
            polyBlock(buf, off + i, 1 << 24);
        }
        if (i < len) {
            // The final partial block is zero-padded to 16 bytes and then
            // fed like a full one.
            Arrays.fill(pad, (byte) 0);
            System.arraycopy(buf, off + i, pad, 0, len - i);
            polyBlock(pad, 0, 1 << 24);
        }
    }

    /**
     * Adds one 16-byte block to h and multiplies by r. The block is split into five 26-bit limbs
     * matching h, and hibit 1 << 24 in the top limb, which starts at bit 104, adds 2^128 to the
     * block value.
     */
    private void polyBlock(byte[] buf, int off, int hibit) {
        int t0 = le32(buf, off);
        int t1 = le32(buf, off + 4);
        int t2 = le32(buf, off + 8);
        int t3 = le32(buf, off + 12);

        h0 += t0 & 0x3ffffff;
        h1 += ((t0 >>> 26) | (t1 << 6)) & 0x3ffffff;
        h2 += ((t1 >>> 20) | (t2 << 12)) & 0x3ffffff;
        h3 += ((t2 >>> 14) | (t3 << 18)) & 0x3ffffff;
        h4 += (t3 >>> 8) | hibit;

        // h *= r (mod 2^130 - 5). The cross terms above 2^130 fold back
        // times 5 via s1..s4.
        long d0 = (long) h0 * r0 + (long) h1 * s4 + (long) h2 * s3 + (long) h3 * s2 + (long) h4 * s1;
        long d1 = (long) h0 * r1 + (long) h1 * r0 + (long) h2 * s4 + (long) h3 * s3 + (long) h4 * s2;
        long d2 = (long) h0 * r2 + (long) h1 * r1 + (long) h2 * r0 + (long) h3 * s4 + (long) h4 * s3;
        long d3 = (long) h0 * r3 + (long) h1 * r2 + (long) h2 * r1 + (long) h3 * r0 + (long) h4 * s4;
        long d4 = (long) h0 * r4 + (long) h1 * r3 + (long) h2 * r2 + (long) h3 * r1 + (long) h4 * r0;

        // The carry chain brings each limb back to 26 bits. The carry out of d4 counts multiples
        // of 2^130 and re-enters h0 times 5, because 2^130 is congruent to 5. h1 may still sit a
        // little above 26 bits, which the next block or polyFinish absorbs.
        long c = d0 >>> 26;
        h0 = (int) d0 & 0x3ffffff;
        d1 += c;
        c = d1 >>> 26;
        h1 = (int) d1 & 0x3ffffff;
        d2 += c;
        c = d2 >>> 26;
        h2 = (int) d2 & 0x3ffffff;
        d3 += c;
        c = d3 >>> 26;
        h3 = (int) d3 & 0x3ffffff;
        d4 += c;
        c = d4 >>> 26;
        h4 = (int) d4 & 0x3ffffff;
        h0 += ((int) c) * 5;
        c = h0 >>> 26;
        h0 &= 0x3ffffff;
        h1 += c;
    }

    /**
     * Reduces h fully mod 2^130 - 5, then adds s to produce the 16-byte tag in tag.
     */
    private void polyFinish() {
        // Fully carry h so every limb is back below 2^26.
        int c;
        c = h1 >>> 26;
        h1 &= 0x3ffffff;
        h2 += c;
        c = h2 >>> 26;
        h2 &= 0x3ffffff;
        h3 += c;
        c = h3 >>> 26;
        h3 &= 0x3ffffff;
        h4 += c;
        c = h4 >>> 26;
        h4 &= 0x3ffffff;
        h0 += c * 5;
        c = h0 >>> 26;
        h0 &= 0x3ffffff;
        h1 += c;

        // g = h + 5 - 2^130, kept when h + 5 overflows 2^130, i.e. when
        // h >= 2^130 - 5. Chosen by arithmetic, not a branch.
        int g0 = h0 + 5;
        c = g0 >>> 26;
        g0 &= 0x3ffffff;
        int g1 = h1 + c;
        c = g1 >>> 26;
        g1 &= 0x3ffffff;
        int g2 = h2 + c;
        c = g2 >>> 26;
        g2 &= 0x3ffffff;
        int g3 = h3 + c;
        c = g3 >>> 26;
        g3 &= 0x3ffffff;
        // Example: h = 2^130 - 3 gives g = 2, with g4 = 0 and the sign bit clear, so g replaces h;
        // for any h below 2^130 - 5, g4 is negative.
        int g4 = h4 + c - (1 << 26);

        int sel = (g4 >>> 31) - 1; // all ones when g is kept
        int nsel = ~sel;
        h0 = (h0 & nsel) | (g0 & sel);
        h1 = (h1 & nsel) | (g1 & sel);
        h2 = (h2 & nsel) | (g2 & sel);
        h3 = (h3 & nsel) | (g3 & sel);
        h4 = (h4 & nsel) | (g4 & sel);

        // tag = (h + s) mod 2^128: pack h to four words and add the pad with
        // the carry held in a long.
        int t0 = h0 | (h1 << 26);
        int t1 = (h1 >>> 6) | (h2 << 20);
        int t2 = (h2 >>> 12) | (h3 << 14);
        int t3 = (h3 >>> 18) | (h4 << 8);
        // Masking with 0xffffffffL reads each word as unsigned, and f >>> 32 carries into the next
        // word; the carry out of the top word is dropped, which gives the mod 2^128.
        long f = (t0 & 0xffffffffL) + (le32(polyKey, 16) & 0xffffffffL);
        t0 = (int) f;
        f = (f >>> 32) + (t1 & 0xffffffffL) + (le32(polyKey, 20) & 0xffffffffL);
        t1 = (int) f;
        f = (f >>> 32) + (t2 & 0xffffffffL) + (le32(polyKey, 24) & 0xffffffffL);
        t2 = (int) f;
        f = (f >>> 32) + (t3 & 0xffffffffL) + (le32(polyKey, 28) & 0xffffffffL);
        t3 = (int) f;
        put32le(tag, 0, t0);
        put32le(tag, 4, t1);
        put32le(tag, 8, t2);
        put32le(tag, 12, t3);
    }

    /**
     * The MAC input is the AAD zero-padded to 16 bytes, then the ciphertext zero-padded, then a
     * block with the AAD length and the ciphertext length as 64-bit little-endian numbers. A null
     * aad counts as length zero in both places.
     */
    private void computeTag(byte[] aad, int aadOff, int aadLen, byte[] ct, int ctOff, int ctLen) {
        polyInit();
        if (aad != null && aadLen > 0) {
            polyPadded(aad, aadOff, aadLen);
        }
        polyPadded(ct, ctOff, ctLen);
        // lens is reused across calls, and the fill also keeps the high four bytes of each 64-bit
        // length at zero, since only 32 bits are written.
        Arrays.fill(lens, (byte) 0);
        put32le(lens, 0, aad == null ? 0 : aadLen);
        put32le(lens, 8, ctLen);
        polyBlock(lens, 0, 1 << 24);
        polyFinish();
    }

    /**
     * Reads four bytes at off as a little-endian int; masking each byte with 0xff stops sign
     * extension.
     */
    static int le32(byte[] b, int off) {
        return (b[off] & 0xff)
                | ((b[off + 1] & 0xff) << 8)
                | ((b[off + 2] & 0xff) << 16)
                | ((b[off + 3] & 0xff) << 24);
    }

    /**
     * Writes v little-endian into four bytes at off, the inverse of le32.
     */
    static void put32le(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }
}
