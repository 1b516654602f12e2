/*
 * Tracks, per host, whether unsealed frames may be shown and when to ask for permission. connect
 * drops the answer on a host change or after KEEP_MS without use. pass records each held frame in
 * seenAt, which keeps ask true for STALE_MS. answer takes effect only while ask is true for the
 * same host. Every method synchronizes on the instance.
 */
package io.pelnerix.client;

/**
 * Whether unsealed video may be shown for the current host, and when the
 * question should be asked.
 */
final class ClearVideo {

    /** How long after use the answer still holds for a reconnect to the same host. */
    static final long KEEP_MS = 60_000L;
    /** How long a frame's flag must have held before the frame counts. */
    static final long PROVEN_MS = 3_000L;
    /** How long after its frame was held the Mac may still answer it. */
    static final long STALE_MS = 10_000L;

    private String host = "";
    private boolean allowed;
    private boolean refused;
    /**
     * When permission was last granted or last used for a frame; connect measures KEEP_MS from it.
     */
    private long usedAt;
    // When a frame was last held. Starts a full STALE_MS back, so nothing is
    // due until a frame is held.
    private long seenAt = -10_000L;

    // A new connection: another host clears a refusal, and another host or
    // a stale answer clears the permission.
    synchronized void connect(String host, long now) {
        if (!host.equals(this.host)) {
            this.refused = false;
        }
        if (!host.equals(this.host) || now - usedAt > KEEP_MS) {
            this.allowed = false;
        }
        this.host = host;
        this.seenAt = -10_000L; // this connection has answered nothing
    }

    // Returns whether this frame may be shown clear. A frame whose flag has
    // held for less than PROVEN_MS is ignored; any other frame is held when
    // there is no permission, which makes the question due.
    synchronized boolean pass(long now, long since) {
        // A since of 0 skips the check. Example: since 1000 and now 3500 give 2500, under 3000, so
        // the frame is ignored and seenAt is left alone.
        if (since != 0 && now - since < PROVEN_MS) {
            return false;
        }
        if (allowed) {
            usedAt = now;
            return true;
        }
        seenAt = now;
        return false;
    }

    // Drops the permission and any pending question.
    synchronized void proven() {
        allowed = false;
        seenAt = -10_000L;
    }

    synchronized boolean isAllowed() {
        return allowed;
    }

    // Whether a held frame's question is due and still unanswered.
    synchronized boolean ask(long now) {
        // With seenAt at its start value of -10000, any now of 0 or more gives at least STALE_MS,
        // so nothing is due.
        return !allowed && !refused && now - seenAt < STALE_MS;
    }

    /** Whether the Mac refused and a frame was held recently. */
    synchronized boolean refusedNow(long now) {
        return refused && now - seenAt < STALE_MS;
    }

    // Takes the Mac's answer if it is for the current host and still due.
    synchronized void answer(String host, boolean on, long now) {
        // An answer for another host, or one arriving after the question went stale, is dropped.
        if (host.equals(this.host) && ask(now)) {
            allowed = on;
            usedAt = now;
            refused = !on;
        }
    }

    /** Clears a refusal, so the question can be asked again. */
    synchronized void askAgain() {
        refused = false;
    }
}
