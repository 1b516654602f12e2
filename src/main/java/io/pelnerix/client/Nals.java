/*
 * Walks H.264 Annex-B data unit by unit. A unit starts at its start code (three bytes 00 00 01, or
 * four with a leading zero) and runs to the next start code or the end of the data, so the bytes
 * from one unit's off to a later unit's end can be fed to a decoder as they are.
 */
package io.pelnerix.client;

import java.util.Arrays;

/** H.264 Annex-B NAL unit scanner. */
final class Nals {

    /** One unit: nal_unit_type, and its bytes (start code included) in buf. */
    static final class Nal {
        int type;
        int off;
        int len;
        byte[] buf;
    }

    private final byte[] buf;
    private final int len;
    private int pos;

    Nals(byte[] buf, int len) {
        this.buf = buf;
        this.len = len;
        this.pos = start(buf, 0, len);
    }

    /** Fills nal with the next unit; false when none is left. */
    boolean next(Nal nal) {
        if (pos < 0) return false;
        int header = pos + (buf[pos + 2] == 1 ? 3 : 4);
        if (header >= len) { pos = -1; return false; }
        int end = start(buf, header, len);
        nal.buf = buf;
        nal.off = pos;
        nal.len = (end < 0 ? len : end) - pos;
        nal.type = buf[header] & 0x1F;
        pos = end;
        return true;
    }

    /** The unit's bytes, start code included. */
    static byte[] copy(Nal nal) {
        return Arrays.copyOfRange(nal.buf, nal.off, nal.off + nal.len);
    }

    /**
     * End of the last whole unit in the first prefixLen bytes of an access unit whose length is
     * knownLen (-1 when not known): the start of the last start code after the first, or the
     * whole unit once the prefix reaches its known end. 0 when no unit is whole.
     */
    static int wholeNalsEnd(byte[] data, int prefixLen, int knownLen) {
        if (knownLen > 0 && prefixLen >= knownLen) return knownLen;
        int first = start(data, 0, prefixLen);
        if (first < 0) return 0;
        int last = 0;
        for (int s = start(data, first + 3, prefixLen); s >= 0; s = start(data, s + 3, prefixLen)) last = s;
        return last;
    }

    /** Offset of the first start code at or after from, counting a leading zero; -1 if none. */
    private static int start(byte[] b, int from, int len) {
        for (int i = from; i + 2 < len; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) return i > from && b[i - 1] == 0 ? i - 1 : i;
        }
        return -1;
    }
}
