/*
 * Holds connect-screen decisions as static methods and small stateful helpers, each given
 * timestamps by the caller instead of reading a clock. The static methods map inputs to a display
 * state, an offer or a hint string. CatchUp, DecoderTrouble and Offline count or time events and
 * report a condition only once it has lasted, while MenuHint and Picker remember what the user has
 * seen or turned down. DecoderTrouble is the only helper that synchronizes.
 */
package io.pelnerix.client;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Pure rules behind the connect screen: what to show, what to offer, and
 * when.
 */
final class ConnectRules {

    static final int CODE = 2;
    static final int CONNECTING = 3;
    static final int FAILED = 2;
    static final int NO_ANSWER = 4;
    static final int OTHER = 0;
    static final int QUESTION = 1;
    static final int SEARCHING = 1;
    static final int USB = 4;

    private ConnectRules() {
    }

    /**
     * What a validation message means, as a sentence someone can act on.
     */
    static String errorHint(String message) {
        // Matching is by substring, so any message containing one of these phrases gets the
        // address hint, and an unmatched message gets the network hint.
        if (message.contains("type the Mac's IP address") || message.contains("bad host")) {
            return "That isn't an IP address. Type the one ShoulderTab shows on the Mac.";
        }
        if (message.contains("bad port")) {
            return "The port isn't valid. It must be from 1 to 65535.";
        }
        return "Check that this tablet is connected to the same network as the Mac.";
    }

    /**
     * The state to show: state 4 always shows, any other only while the row
     * is shown.
     */
    static int shownState(boolean rowShown, int state) {
        // Example: rowShown false with state 2 gives 0, while state 4 passes through unchanged.
        return !rowShown && state != USB ? 0 : state;
    }

    /**
     * Whether to offer connecting: only with a stream state other than idle,
     * nothing held back, nothing connecting and no picker open.
     */
    static boolean offerConnect(int state, boolean held, int connecting, boolean pickerOpen) {
        return state != StreamStates.IDLE && !held && connecting == 0 && !pickerOpen;
    }

    /**
     * In strict mode only an empty request may act; otherwise every
     * requested bit must be granted.
     */
    static boolean mayAct(boolean strict, int granted, int requested) {
        if (strict) {
            return requested == 0;
        }
        // Example: granted 0b101 with requested 0b100 gives 0, so acting is allowed; requested
        // 0b010 leaves a bit set and is refused.
        return (~granted & requested) == 0;
    }

    static boolean showOffline(boolean offline, int state, boolean connected) {
        return offline && !connected && state != OTHER;
    }

    /** Decides when a stream has stayed behind long enough that a catch-up is due. */
    static final class CatchUp {

        static final long FOR_MS = 2_000L;
        static final int FRAMES = 30;
        static final long GAP_MS = 10_000L;
        static final long LATE_MS = 1_000L;

        private long behindSince;
        private int behind;
        private long lastAt = -GAP_MS;

        /** One frame drawn, and how far behind the session it read; negative when there is none. */
        void shown(long nowMs, long lagMs) {
            // A negative lag, meaning no session time was read, also counts as late; behindSince
            // is stamped only on the first late frame of a run.
            if (lagMs < 0 || lagMs >= LATE_MS) {
                if (behind == 0) {
                    behindSince = nowMs;
                }
                behind++;
            } else {
                behind = 0;
            }
        }

        /**
         * Whether a catch-up is due. Says so once per run of late frames: the
         * counter clears and {@link #lastAt} restarts, so another catch-up
         * needs another run, and none comes within GAP_MS of the last.
         */
        boolean due(long nowMs) {
            // All three must hold: at least FRAMES late frames in a row, the run lasting FOR_MS,
            // and GAP_MS since the last catch-up. Because lastAt starts at -GAP_MS, a first
            // catch-up is possible from time 0.
            if (behind < FRAMES
                    || nowMs - behindSince < FOR_MS
                    || nowMs - lastAt < GAP_MS) {
                return false;
            }
            lastAt = nowMs;
            behind = 0;
            return true;
        }

        /**
         * Only the count is cleared; behindSince is restamped by the next late frame because
         * behind is then zero.
         */
        void reset() {
            behind = 0;
        }
    }

    /**
     * A one-time hint shown while the menu is up, until it has been seen.
     */
    static final class MenuHint {

        static final long SHOW_MS = 6_000L;

        private boolean seen;
        private boolean showing;
        private long since;

        MenuHint(boolean seen) {
            this.seen = seen;
        }

        boolean seen() {
            return seen;
        }

        /**
         * Whether the hint should be up now. A showing hint counts as seen
         * once something else covers it, or after SHOW_MS with the menu shown.
         */
        boolean show(boolean menuShown, boolean other, long now) {
            // Only a hint that was showing can become seen; one that was never put up is not
            // marked.
            if (showing && (other
                    || (menuShown && now - since >= SHOW_MS))) {
                seen = true;
            }
            if (seen || other || !menuShown) {
                showing = false;
                return false;
            }
            // since is stamped only when the hint goes up, so the SHOW_MS clock runs across calls
            // for as long as it stays up.
            if (!showing) {
                showing = true;
                since = now;
            }
            return true;
        }
    }

    /** Stream states the rules look at. */
    static final class StreamStates {

        static final int IDLE = 0;
        static final int ERROR = 4;

        private StreamStates() {}
    }

    /** Tells when the decoder has kept failing long enough to count as in trouble. */
    static final class DecoderTrouble {

        static final int FAILURES = 5;
        static final long FOR_MS = 2_000L;

        private int failures;
        private long firstAt;

        /**
         * firstAt is stamped on the first failure after a reset, so failing measures from the
         * start of the run.
         */
        synchronized void failed(long nowMs) {
            if (failures == 0) {
                firstAt = nowMs;
            }
            failures++;
        }

        synchronized void shown() {
            failures = 0;
        }

        /**
         * Both a count and a duration are needed: five failures in one burst report nothing until
         * FOR_MS after the first.
         */
        synchronized boolean failing(long nowMs) {
            return failures >= FAILURES && nowMs - firstAt >= FOR_MS;
        }
    }

    /** Remembers the choices turned down until one is picked. */
    static final class Picker {

        private final Set<String> turnedDown = new HashSet<>();

        /** Open only when the screen is not open and some choice was not turned down. */
        boolean mayOpen(Collection<String> ways, boolean screenOpen) {
            if (screenOpen) {
                return false;
            }
            // An empty ways is contained in any set, so it never lets the picker open.
            return !turnedDown.containsAll(ways);
        }

        void cancelled(Collection<String> ways) {
            // Every offered choice is marked at once, so the same set cannot reopen the picker
            // until picked clears it.
            turnedDown.addAll(ways);
        }

        /** A choice was made: the slate is clean. */
        void picked() {
            turnedDown.clear();
        }
    }

    /**
     * Shows the Mac as offline only once it has been gone for AFTER_MS.
     */
    static final class Offline {

        static final long AFTER_MS = 3_000L;

        /**
         * -1 means the Mac is currently seen; any other value is when it was first missed.
         */
        private long lostSince = -1;

        /** True once the Mac has been gone long enough that it is gone, not momentarily hidden. */
        boolean offline(boolean seen, long nowMs) {
            if (seen) {
                lostSince = -1;
                return false;
            }
            // Only the first miss stamps lostSince, so repeated misses do not restart the AFTER_MS
            // wait.
            if (lostSince < 0) {
                lostSince = nowMs;
            }
            return nowMs - lostSince >= AFTER_MS;
        }
    }
}
