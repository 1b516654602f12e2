/*
 * Converts touchboard input into protocol values. specialKey(), charKey() and mods() map Android
 * key codes and meta flags, and textPieces() splits typed text into byte-limited UTF-8 pieces.
 * Echo keeps a local copy of recent typing, AutoKeyboard decides keyboard opens and closes on
 * focus changes, and Composer turns successive composition strings into erase-and-append edits.
 * Echo, AutoKeyboard and Composer each keep state across calls; the static methods keep none.
 */
package io.pelnerix.client;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure touchboard rules: Android key codes and meta flags to protocol keys
 * and modifiers, text chunking, echo tracking and composition diffs. No
 * Android types here, so every rule runs on a plain JVM.
 */
final class KeyRules {

    // Resend schedule (ms).
    static final int[] RESEND_MS = {40, 120};

    // Maximum UTF-8 bytes per text piece.
    static final int MAX_TEXT = 64;

    // Protocol codes of structural keys.
    static final int RETURN = 1;
    static final int BACKSPACE = 2;
    static final int FORWARD_DELETE = 3;
    static final int TAB = 4;
    static final int ESCAPE = 5;
    static final int LEFT = 6;
    static final int RIGHT = 7;
    static final int UP = 8;
    static final int DOWN = 9;
    static final int HOME = 10;
    static final int END = 11;
    static final int PAGE_UP = 12;
    static final int PAGE_DOWN = 13;
    static final int SPACE = 32;

    // Android KeyEvent KEYCODE_* values, written by value.
    static final int KEYCODE_DPAD_UP = 19;
    static final int KEYCODE_DPAD_DOWN = 20;
    static final int KEYCODE_DPAD_LEFT = 21;
    static final int KEYCODE_DPAD_RIGHT = 22;
    static final int KEYCODE_TAB = 61;
    static final int KEYCODE_SPACE = 62;
    static final int KEYCODE_ENTER = 66;
    static final int KEYCODE_DEL = 67;
    static final int KEYCODE_PAGE_UP = 92;
    static final int KEYCODE_PAGE_DOWN = 93;
    static final int KEYCODE_ESCAPE = 111;
    static final int KEYCODE_FORWARD_DEL = 112;
    static final int KEYCODE_MOVE_HOME = 122;
    static final int KEYCODE_MOVE_END = 123;
    static final int KEYCODE_NUMPAD_ENTER = 160;

    private KeyRules() {}

    /** Splits text into UTF-8 pieces of at most MAX_TEXT bytes, never splitting a code point. */
    static List<byte[]> textPieces(String s) {
        List<byte[]> pieces = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        int bytes = 0;
        int charCount;
        for (int i = 0; i < s.length(); i += charCount) {
            int cp = s.codePointAt(i);
            charCount = Character.charCount(cp);
            int len = utf8Len(cp);
            // The flush comes before a code point that would pass MAX_TEXT, so no piece exceeds
            // it: 63 ASCII characters then 'é' (2 bytes) give a 63-byte piece and start a new one.
            // The non-empty check stops an empty piece, and an empty string yields an empty list.
            if (bytes + len > MAX_TEXT && piece.length() > 0) {
                pieces.add(utf8(piece.toString()));
                piece.setLength(0);
                bytes = 0;
            }
            piece.append(s, i, i + charCount);
            bytes += len;
        }
        if (piece.length() > 0) pieces.add(utf8(piece.toString()));
        return pieces;
    }

    /** UTF-8 length in bytes of one code point. */
    private static int utf8Len(int cp) {
        // Example: 'é' (0xE9) takes 2 bytes, '€' (0x20AC) 3, and a code point above 0xFFFF 4.
        return cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Android KEYCODE_* -> special char (0 = not structural). */
    static int specialKey(int key) {
        switch (key) {
            // Both Enter keys give RETURN.
            case KEYCODE_ENTER: case KEYCODE_NUMPAD_ENTER: return RETURN;
            case KEYCODE_DEL: return BACKSPACE;
            case KEYCODE_FORWARD_DEL: return FORWARD_DELETE;
            case KEYCODE_TAB: return TAB;
            case KEYCODE_ESCAPE: return ESCAPE;
            case KEYCODE_DPAD_LEFT: return LEFT;
            case KEYCODE_DPAD_RIGHT: return RIGHT;
            case KEYCODE_DPAD_UP: return UP;
            case KEYCODE_DPAD_DOWN: return DOWN;
            case KEYCODE_MOVE_HOME: return HOME;
            case KEYCODE_MOVE_END: return END;
            case KEYCODE_PAGE_UP: return PAGE_UP;
            case KEYCODE_PAGE_DOWN: return PAGE_DOWN;
            case KEYCODE_SPACE: return SPACE;
            default: return 0;
        }
    }

    // Android KeyEvent META_* flags, written by value so the decoder needs no
    // Android types.
    static final int META_SHIFT_ON = 0x00000001;
    static final int META_ALT_ON = 0x00000002;
    static final int META_CTRL_ON = 0x00001000;
    static final int META_META_ON = 0x00010000;

    // Protocol modifier bits.
    static final int COMMAND = 1 << 0;
    static final int OPTION = 1 << 1;
    static final int CONTROL = 1 << 2;
    static final int SHIFT = 1 << 3;

    static int mods(int metaState) {
        int m = 0;
        // The mapping crosses names: Android Ctrl becomes COMMAND and Meta becomes CONTROL.
        // Example: metaState 0x1001 (Ctrl+Shift) gives COMMAND | SHIFT = 9.
        if ((metaState & META_CTRL_ON) != 0) m |= COMMAND;
        if ((metaState & META_ALT_ON) != 0) m |= OPTION;
        if ((metaState & META_META_ON) != 0) m |= CONTROL;
        if ((metaState & META_SHIFT_ON) != 0) m |= SHIFT;
        return m;
    }

    /** Char key -> lowercase printable ASCII, 0 for space and anything not printable ASCII. */
    static int charKey(int ch) {
        // Uppercase letters are lowered by adding 32 ('A' 65 becomes 'a' 97); the strict > ' '
        // excludes space.
        if (ch >= 'A' && ch <= 'Z') return ch + 32;
        if (ch > ' ' && ch <= '~') return ch;
        return 0;
    }

    /**
     * Tracks recently typed text: appends typed text, removes one character on
     * a plain backspace, and clears on any other key.
     */
    static final class Echo {
        static final int MAX = 200;
        private final StringBuilder buf = new StringBuilder();

        void text(String s) {
            buf.append(s);
            if (buf.length() > MAX) { // keep the recent tail without splitting a surrogate pair
                int cut = buf.length() - MAX;
                // A cut on the second half of a surrogate pair moves one further, dropping the
                // whole pair and leaving MAX - 1 chars.
                if (Character.isLowSurrogate(buf.charAt(cut))) cut++;
                buf.delete(0, cut);
            }
        }

        void backspace() {
            int n = buf.length();
            if (n == 0) return;
            // A trailing low surrogate with a char before it counts as a pair, and both chars go.
            int cut = n >= 2 && Character.isLowSurrogate(buf.charAt(n - 1)) ? n - 2 : n - 1;
            buf.delete(cut, n);
        }

        void key(int sc, int lvMods) {
            // Shift alone does not block the backspace; any of the other three modifiers clears
            // the buffer instead.
            if (sc == BACKSPACE && (lvMods & (COMMAND | OPTION | CONTROL)) == 0) backspace();
            else clear(); // arrows/tab/escape and modified chords may move the caret/focus
        }

        void clear() { buf.setLength(0); }

        /**
         * The tracked text, or one bullet per code point when secure.
         */
        String shown(boolean secure) {
            if (!secure) return buf.toString();
            StringBuilder mask = new StringBuilder();
            // Counting code points gives a surrogate-pair character one bullet, not two.
            for (int i = buf.codePointCount(0, buf.length()); i > 0; i--) mask.append('\u2022');
            return mask.toString();
        }
    }

    /** One edit step: erase this many code points, then append text. */
    static final class Edit {
        final int backspaces;
        final String text;
        Edit(int backspaces, String text) { this.backspaces = backspaces; this.text = text; }
    }

    /**
     * Action on a software-keyboard focus change: opens the keyboard when a
     * text field gains focus, and closes it on focus loss only if it was
     * opened automatically.
     */
    static final class AutoKeyboard {
        static final int NONE = 0;
        static final int OPEN = 1;
        static final int CLOSE = 2;

        private boolean autoOpened;

        int focus(boolean textFocused, boolean keyboardShown) {
            if (textFocused) {
                // Focus arriving while the keyboard is already up leaves autoOpened as it was.
                if (!keyboardShown) { autoOpened = true; return OPEN; }
                return NONE;
            }
            // Closing only after an automatic open leaves a keyboard the user opened in place.
            if (keyboardShown && autoOpened) {
                autoOpened = false;
                return CLOSE;
            }
            return NONE;
        }

        /** Forgets an automatic open, so a later focus loss does not close the keyboard. */
        void byUser() { autoOpened = false; }
    }

    /**
     * Incremental composition sender: diffs the composing string against what
     * was already sent and emits only the delta - backspaces over the old
     * string's differing tail, then the new tail. Surrogate pairs never get
     * split.
     */
    static final class Composer {
        private String shown = "";

        boolean composing() { return shown.length() > 0; }

        /** Update to the field's full current composition. */
        Edit compose(String full) {
            Edit e = diff(shown, full);
            shown = full;
            return e;
        }

        /** Final commit, then end the composition. */
        Edit commit(String full) {
            Edit e = diff(shown, full);
            shown = "";
            return e;
        }

        /** Composition ended without committing: drop state, the host keeps what it has. */
        void finish() { shown = ""; }

        private static Edit diff(String from, String to) {
            int n = Math.min(from.length(), to.length());
            int p = 0;
            while (p < n && from.charAt(p) == to.charAt(p)) p++;
            // Example: "cat" to "car" gives p = 2, one backspace and "r"; "ab" to "abc" gives no
            // backspaces and "c".
            if (p > 0 && Character.isHighSurrogate(from.charAt(p - 1))) p--; // keep pairs whole
            // Backspaces are counted in code points of the old string, matching Edit.
            return new Edit(from.codePointCount(p, from.length()), to.substring(p));
        }
    }
}
