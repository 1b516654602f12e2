/*
 * Turns each displayed frame's release time and host timestamp into running delay totals. sample()
 * stores the raw age in a ring, measures it against the ring's minimum, then compares the wall and
 * pts gaps to the previous frame to collect drift and group large drifts into freeze events. Calls
 * must come in display order, since each uses the previous frame's values; reset() restarts that
 * history and suffix() prints the totals.
 */
package io.pelnerix.client;

/**
 * Display-delay KPIs, updated once per displayed video frame from two clock
 * domains: the host's capture timestamp (pts_ms, used only as a relative
 * measure) and the local clock. Tracks the age above a rolling floor, a
 * two-sided drift, and freeze events.
 */
public final class DelayKpi {
    // Drift above this counts toward a freeze.
    public static final int STEADY_EXCESS_MS = 150;
    // Excess drifts closer together than MERGE_MS coalesce into one freeze event.
    public static final int MERGE_MS = 400;

    // The floor is a min-hold over the last FLOOR_WINDOW raw ages, rebuilt
    // once per pass through the ring.
    private static final int FLOOR_WINDOW = 512;

    public long frames, ageAboveSumMs, ageAboveMaxMs, driftUpMs, driftDownMs, driftMaxMs;
    public long freezeMs, freezeEvents, freezeMaxEventMs;
    public long floorRawAge;
    private final long[] rawAges = new long[FLOOR_WINDOW];
    private int ringIdx, ringFilled;
    private long eventMs, eventEndsAtMs;
    private long prevWallMs;
    private int prevPtsMs;

    /**
     * One displayed frame. eventEndsAtMs is the local clock when the frame was
     * released; ptsMs is that frame's host capture timestamp.
     */
    public void sample(long eventEndsAtMs, int ptsMs) {
        // The mask reads pts as unsigned 32-bit, so a timestamp past 2^31 ms still subtracts
        // correctly. Only differences of raw ages are used later, so the offset between the two
        // clocks drops out.
        long rawAge = eventEndsAtMs - (ptsMs & 0xFFFFFFFFL);
        rawAges[ringIdx] = rawAge;
        ringIdx = (ringIdx + 1) % FLOOR_WINDOW;
        if (ringFilled < FLOOR_WINDOW) ringFilled++;
        // A lower age drops the floor at once; raising it waits until ringIdx wraps to 0, when the
        // refilled ring is rescanned. Either way the floor ends at most rawAge, so aboveFloor is
        // never negative.
        if (ringFilled == 1 || rawAge < floorRawAge) {
            floorRawAge = rawAge;
        } else if (ringIdx == 0) {
            floorRawAge = rawAge;
            for (int i = 0; i < FLOOR_WINDOW; i++)
                if (rawAges[i] < floorRawAge) floorRawAge = rawAges[i];
        }
        long aboveFloor = rawAge - floorRawAge;
        ageAboveSumMs += aboveFloor;
        if (aboveFloor > ageAboveMaxMs) ageAboveMaxMs = aboveFloor;
        if (ringFilled > 1) {
            // Drift: the wall-clock gap since the previous frame minus its pts gap.
            long drift = eventEndsAtMs - prevWallMs - (ptsMs - prevPtsMs);
            if (drift > 0) driftUpMs += drift; else driftDownMs += -drift;
            if (drift > driftMaxMs) driftMaxMs = drift;
            if (drift > STEADY_EXCESS_MS) {
                // An excess more than MERGE_MS after the last one starts a new event.
                if (eventMs > 0 && eventEndsAtMs - this.eventEndsAtMs > MERGE_MS)
                    closeEvent();
                // freezeMaxEventMs only sees an event when closeEvent() runs, so the open event is
                // not yet reflected there.
                if (eventMs == 0) freezeEvents++;
                eventMs += drift;
                this.eventEndsAtMs = eventEndsAtMs;
                freezeMs += drift;
            }
        }
        frames++;
        prevWallMs = eventEndsAtMs;
        prevPtsMs = ptsMs;
    }

    private void closeEvent() {
        if (eventMs > freezeMaxEventMs) freezeMaxEventMs = eventMs;
        eventMs = 0;
    }

    /** Starts the frame history fresh; accumulated totals are kept. */
    public void reset() {
        // Closing here folds an open event into freezeMaxEventMs, and ringFilled = 0 makes the next
        // sample skip drift, since it has no valid previous frame.
        closeEvent();
        prevWallMs = 0;
        prevPtsMs = 0;
        ringIdx = 0;
        ringFilled = 0;
        floorRawAge = 0;
    }

    /** Mean age above the floor per frame. */
    public long ageAboveMeanMs() { return frames > 0 ? ageAboveSumMs / frames : 0; }

    /**
     * The KPI tokens of a diagnostics line, each name prefixed with prefix.
     */
    public String suffix(String prefix) {
        // Each token starts with a space, so the result appends straight onto a line; prefix "v"
        // gives " vAgeSum=..." and so on.
        return " " + prefix + "AgeSum=" + ageAboveSumMs
                + " " + prefix + "AgeMax=" + ageAboveMaxMs
                + " " + prefix + "DriftUp=" + driftUpMs
                + " " + prefix + "DriftDn=" + driftDownMs
                + " " + prefix + "DriftMax=" + driftMaxMs
                + " " + prefix + "FrzMs=" + freezeMs
                + " " + prefix + "FrzEv=" + freezeEvents
                + " " + prefix + "FrzMax=" + freezeMaxEventMs
                + " " + prefix + "AgeN=" + frames;
    }
}
