/*
 * Reassembles fragmented, sequence-numbered access units from datagrams into whole byte arrays and
 * decides which of them may be delivered. Each datagram lands in one of sixteen reusable slots
 * chosen by the low sequence bits. add and addParity fill in fragments, finish makes a tight copy,
 * and policy either releases the unit, holds it behind a repairable gap, or drops it and raises
 * the keyframe-needed flag. In buffered-NACK mode released units wait in a queue read by
 * pollReady, collectNacks builds re-request payloads, and sweep expires ghosts and stalled units.
 * sweep, collectNacks and wantsIdrRequest act only when called with the current time, so something
 * must call them regularly. Every public entry point synchronizes on the instance, so the slot
 * ring, counters and delivery frontier are guarded by one lock.
 */
package io.pelnerix.client;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * The LVTP jitter buffer. {@link #add} drops each datagram's payload into a per-sequence slot and
 * returns a completed {@link Au} once every fragment has landed and the frame policy releases it.
 * Late or duplicate packets are dropped; parity packets repair a single lost fragment per group;
 * in buffered-NACK mode out-of-order units are held while missing predecessors are re-requested,
 * and released units are queued for {@link #pollReady}.
 *
 * <p>The caller supplies the clock ({@code nowMs}) on every {@link #add}/{@link #sweep}.
 */
public final class Reassembler {

    /** Ring size. Sequence maps to slot by its low 4 bits. */
    public static final int WINDOW = 16;

    /** Frame timeout for incomplete units. */
    public static final int FRAG_TIMEOUT_MS = 150;

    /** Default buffered-NACK parameters. */
    public static final int HOLD_MAX_MS = 300;
    /**
     * Default for nackMaxTries: re-request rounds allowed per frame or ghost before sweep may give
     * up on it.
     */
    public static final int NACK_MAX_TRIES = 4;
    /** Bounds of the RTT-adaptive retry interval. */
    public static final int NACK_RETRY_MS = 30;
    /**
     * The live retry interval comes from retryMs and RTT_MIN_MS/RTT_CAP_MS; NACK_RETRY_MS also
     * serves in collectNacks as the quiet time after which the newest frame is asked for up to its
     * full fragment count.
     */
    public static final int NACK_RETRY_MAX_MS = 120;
    /** NACK entries batched per datagram. */
    public static final int NACK_MAX_ENTRIES = 32;

    /** Minimum spacing between keyframe requests. */
    public static final int IDR_MIN_INTERVAL_MS = 500;

    /**
     * FREE holds nothing; LIVE is collecting fragments; DISCARDED was consumed or dropped but
     * keeps its seq so later copies are rejected; GHOST is a NACK placeholder for a sequence not
     * yet seen; HELD is complete and waiting for its predecessors.
     */
    private static final int FREE = 0, LIVE = 1, DISCARDED = 2, GHOST = 3, HELD = 4;

    /** One in-flight unit (or NACK ghost). Storage is reused across AUs. */
    private static final class Slot {
        int state = FREE;
        /**
         * Sequence that owns the slot. It survives a change to FREE or DISCARDED, so state and seq
         * must always be checked together.
         */
        int seq;
        int fragCount;
        /**
         * Distinct fragments stored, FEC repairs included; the unit completes when this reaches
         * fragCount, which is zero for a ghost.
         */
        int received;
        /** Useful retransmits received for the frame. */
        int retx;
        /** Fragments reconstructed by FEC parity for the frame. */
        int repaired;
        /**
         * Union of the policy flags of every accepted fragment; bit 1 marks a keyframe.
         */
        int flags;
        int ptsMs;
        /**
         * Example: three fragments at stride 1200 with a 500-byte last fragment give 2*1200+500 =
         * 2900.
         */
        int len;           // bytes; known once the last fragment lands
        long firstMs;
        long lastMs;       // last time the frame made progress
        long heldAtMs;     // when the AU completed and started waiting for its predecessor
        /**
         * collectNacks uses this to cap asks for the newest, still-arriving frame; -1 means
         * nothing yet.
         */
        int maxGot = -1;   // highest fragment index received
        /** NACK frontier: fragments below it have already been asked for. */
        int nackFrontier;
        boolean rttTaken;  // one RTT sample per frame
        /**
         * Re-request rounds spent on this frame; sweep and collectNacks compare it with
         * nackMaxTries.
         */
        int nackTries;
        long nackAtMs;     // last NACK time (0 = never asked)
        Au held;           // carrier kept while HELD
        byte[] data;       // fragCount*stride bytes once fragCount is known
        /**
         * Only the first fragCount entries matter; add clears just that prefix when it reuses the
         * array.
         */
        boolean[] got = new boolean[0]; // grows to max fragCount ever seen, never shrinks
        /**
         * Fragment idx starts at byte idx*stride of data.
         */
        int stride = LVTP.MAX_PAYLOAD; // bytes per fragment (1200, or 1452 with the large-chunk flag); latched with fragCount
    }

    /** A completed access unit. {@code bytes} is this AU's own tight array (safe to hold/queue). */
    public static final class Au {
        public final int seq;
        public final int flags;
        public final int ptsMs;
        public final byte[] bytes;
        /**
         * Equals bytes.length for every Au built in this class.
         */
        public final int len;
        /**
         * Time policy accepted or held the unit, not the time its first fragment arrived.
         */
        public final long arrivalMs;
        /** True for an expired unit fed as its whole-NAL-unit prefix. */
        public final boolean partial;

        Au(int seq, int flags, int ptsMs, byte[] bytes, int len, long arrivalMs, boolean partial) {
            this.seq = seq; this.flags = flags; this.ptsMs = ptsMs;
            this.bytes = bytes; this.len = len; this.arrivalMs = arrivalMs; this.partial = partial;
        }

        /**
         * Bit tests on the merged policy flags; add has already stripped the wire-only bits 0x10
         * and 0x20.
         */
        public boolean keyframe() { return (flags & LVTP.FLAG_KEYFRAME) != 0; }
        public boolean carriesCsd() { return (flags & LVTP.FLAG_CARRIES_CSD) != 0; }
    }

    /**
     * Indexed by seq & (WINDOW - 1); with WINDOW a power of two this is the low four bits, so
     * sequences 16 apart share a slot.
     */
    private final Slot[] slots = new Slot[WINDOW];
    /**
     * Arrival time of the previous datagram, -1 before the first; feeds only the gap statistics.
     */
    private long prevPacketMs = -1;
    /**
     * Delivery frontier, meaningful only while haveFed is set; every released unit advances it.
     */
    private int lastFedSeq;
    private boolean haveFed;
    /**
     * Starts true. While set, no unit is held, collectNacks skips non-key frames, and
     * wantsIdrRequest may fire.
     */
    private boolean needKey = true;
    /**
     * Earliest time wantsIdrRequest may return true again.
     */
    private long nextIdrAtMs;

    // count-once gap state: every sequence is classified exactly once (delivered, or lost once).
    private boolean countedAny;
    /**
     * Newest sequence already classified as delivered or lost; policy only ever moves it forward.
     */
    private int countedThrough;
    /**
     * NACK-mode delivery queue: policy and releaseHeld append, pollReady removes from the head.
     */
    private final ArrayDeque<Au> ready = new ArrayDeque<>();
    private boolean nack;
    /** Hold limits for buffered-NACK: the defaults until {@link #setHold} adopts other values. */
    int holdMaxMs = HOLD_MAX_MS;
    int nackMaxTries = NACK_MAX_TRIES;
    /** Clamp for the retry interval (2×RTT EWMA). */
    private static final double RTT_MIN_MS = 30, RTT_CAP_MS = 120;
    /**
     * Smoothed round trip in ms; the seed of 40 gives a first retry interval of 80 ms.
     */
    private double srttMs = 40;   // seed until the first sample
    /**
     * Used by openGhosts to find skipped sequences and by collectNacks to pick its scan window
     * before anything was fed.
     */
    private int maxSeqSeen;       // newest sequence announced by any datagram
    private boolean haveMaxSeen;  // basis for NACKing before the first delivery

    /**
     * All public counters are cumulative over the object's life; reset clears session state but
     * none of them.
     */
    public int packets, bytesIn, ausFed, ausGapLost, ausIncomplete, ausRepaired, ausWaitKey, ausProtocolError;
    public int idrRequests;       // → wantsIdrRequest(): keyframe requests sent
    public int idrComplete;       // keyframe AUs that arrived whole
    public int idrFailed;         // keyframe AUs expired or evicted incomplete
    public int idrStillArriving;  // subset of idrFailed: fragments were still arriving at expiry
    /** Failed key AUs by missing fragments: {1, 2, 3, 4-6, 7-12, 13+}. */
    public final int[] idrMissHist = new int[6];
    /**
     * Over completed keyframes: count, total span, largest span, and how many took longer than
     * FRAG_TIMEOUT_MS.
     */
    public long keySpanN, keySpanSumMs, keySpanMaxMs, keySpanOverHeadN;
    /** Keyframe slot-open → completion span histogram [<25, <50, <100, <150, <250, <400, 400+] ms. */
    public final int[] keySpanHist = new int[7];
    /** Same buckets over the age of frames lost to expiry or eviction. */
    public final int[] expiryAgeHist = new int[7];
    /**
     * Over expired or evicted units: count, summed and largest age since the first fragment, and
     * summed time since the last progress.
     */
    public long expiryN, expiryAgeSumMs, expiryAgeMaxMs, expiryTailSumMs;
    /** Parity packets that found two or more fragments missing in their group. */
    public int fecAmbiguous;
    // buffered-NACK delivery
    public int nackMsgs, nackEntries, nackWholeAsked, nackFragsAsked, retxIn, retxUseful, retxDup, retxStale;
    public int rttSamples;
    public int ghostsOpened, ghostsFilled, holdGiveUps, staleExpiries;
    public int peakPending;
    /** Held AUs released once their predecessors were delivered. */
    public int heldFed;
    public long heldWaitSumMs, heldWaitMaxMs;
    public int heldDropped;           // held AUs dropped as lost
    public int holeEvents, holeAUs, holeMaxAUs; // forward jumps at delivery
    public final int[] holeHist = new int[6]; // runs {1, 2, 3, 4-6, 7-12, 13+}
    /** Expired units fed as their whole-NAL-unit prefix. */
    public int partialFed;
    public int partialFedKey;
    public int partialNalsKept;
    public long partialBytesKept;
    /** Fragments missing from the fed prefixes. */
    public int partialFragGone;
    public int pktsStale;             // arrivals dropped by the seq-at-or-before-lastFed gate
    /** Parity packets for a slot that is not a live, multi-fragment, standard-stride unit. */
    public int fecParityDropped;
    public int fecParityIn, fecParityBytes, fecParityLate, fecRepaired, fecAuSaved;
    /**
     * Inter-datagram gaps: how many, the largest, the sum of gaps of 100 ms or more, and the sum
     * of all gaps.
     */
    public long rxGapN, rxGapMax, rxSlowMs, rxDelays;
    /** Inter-datagram gap histogram [<10, <30, <100, <300, <1000, 1000+] ms. */
    public final int[] rxGapHist = new int[6];

    /** Frame-expiry clock base: {@link #EXPIRY_HEAD} measures from the first arrival, otherwise
     *  from the last progress. */
    int expiryMode = EXPIRY_LAST;
    /**
     * With the default EXPIRY_LAST a frame that keeps receiving fragments stays alive; EXPIRY_HEAD
     * caps total collection time.
     */
    static final int EXPIRY_HEAD = 0, EXPIRY_LAST = 1;

    /** What {@link #sweep} does with an expired frame: drop it, or {@link #PARTIAL_PREFIX} feed its
     *  whole-NAL-unit prefix. */
    int partialMode;
    /**
     * partialMode starts as PARTIAL_OFF, so sweep feeds no prefixes until setPartialMode changes
     * it.
     */
    static final int PARTIAL_OFF = 0, PARTIAL_PREFIX = 1;

    /**
     * Single-erasure repair: parity row {@code row} is the XOR of data fragments row, row+group,
     * row+2*group, ...; if exactly one of them is missing it is reconstructed and the AU may complete.
     */
    public synchronized Au addParity(int seq, int row, int group, byte[] parity, int parityOff, int len, long nowMs) {
        fecParityBytes += len;
        // A parity packet must be exactly one 1200-byte fragment and its row must lie below the
        // group size.
        if (len != LVTP.MAX_PAYLOAD || group <= 0 || row >= group) { ausProtocolError++; return null; }
        Slot s = slots[seq & (WINDOW - 1)];
        // Parity for a unit already consumed or dropped is counted as late, separately from other
        // drops.
        if (s.state == DISCARDED && s.seq == seq) { fecParityLate++; return null; }
        // Repair needs a unit still collecting, with at least two fragments and the 1200-byte
        // stride the XOR arithmetic below assumes.
        if (s.state != LIVE || s.seq != seq || s.fragCount <= 1 || s.stride != LVTP.MAX_PAYLOAD) {
            fecParityDropped++;
            return null;
        }
        // Each group must span at least two data fragments. Example: fragCount 7 gives 6 data
        // fragments and allows groups up to (7-1)/2 = 3; row 1 of group 3 then covers fragments 1
        // and 4.
        if (group > (s.fragCount - 1) / 2) {
            // Group step too large for this frame's data fragments.
            ausProtocolError++;
            return null;
        }
        fecParityIn++;

        int missing = -1;
        // The last fragment is in no parity row, so a lost final fragment cannot be rebuilt here
        // and s.len still waits for the real one.
        int live = s.fragCount - 1; // row k carries data fragments k, k+group, k+2*group, ...
        for (int idx = row; idx < live; idx += group) if (!s.got[idx]) {
            // With two losses in one row a single XOR cannot separate them, so nothing is rebuilt.
            if (missing >= 0) { fecAmbiguous++; return null; } // ≥2 missing in this group
            missing = idx;
        }
        // The parity is counted in fecParityIn but changes nothing.
        if (missing < 0) return null; // nothing missing in this group

        // Each byte of the lost fragment is the parity byte XOR the same byte of every other
        // fragment in the row; e.g. parity 0x0F with one present byte 0x05 yields 0x0A.
        int dst = missing * LVTP.MAX_PAYLOAD;
        for (int i = 0; i < LVTP.MAX_PAYLOAD; i++) {
            byte v = parity[parityOff + i];
            for (int idx = row; idx < live; idx += group) if (idx != missing) {
                v ^= s.data[idx * LVTP.MAX_PAYLOAD + i];
            }
            s.data[dst + i] = v;
        }
        // maxGot and lastMs are left alone, so a repair is not progress for EXPIRY_LAST expiry or
        // for NACK ceilings.
        s.got[missing] = true;
        s.received++;
        s.repaired++;
        fecRepaired++;
        // Completion takes the same finish path as a normal arrival.
        return s.received >= s.fragCount ? finish(s, nowMs) : null;
    }

    public Reassembler() {
        // Slots are created once here and only reused afterwards.
        for (int i = 0; i < WINDOW; i++) slots[i] = new Slot();
    }

    /** Adopt hold parameters; values ≤0 keep the current ones. */
    public synchronized void setHold(int holdMs, int nackTries) {
        if (holdMs > 0) holdMaxMs = holdMs;
        if (nackTries > 0) nackMaxTries = nackTries;
    }

    /** Current retry interval: 2×RTT EWMA clamped to [RTT_MIN_MS, RTT_CAP_MS]. */
    private int retryMs() {
        // Examples: srtt 40 gives 80 ms; srtt 10 gives 60, raised to 30 only below that floor;
        // srtt 90 gives 180, capped at 120.
        return (int) Math.max(RTT_MIN_MS, Math.min(RTT_CAP_MS, 2 * srttMs));
    }

    /** Current RTT EWMA in ms. */
    public synchronized int srtt() { return (int) srttMs; }

    /** Set the partial policy ({@link #PARTIAL_OFF} | {@link #PARTIAL_PREFIX}). */
    synchronized void setPartialMode(int mode) { partialMode = mode; }

    synchronized int partialMode() { return partialMode; }

    /**
     * Buffered-NACK (loss-repair) mode. Under NACK, holes are re-requested and later units held
     * before a gap is declared; released units go to the ready queue.
     */
    public synchronized void setNack(boolean enabled) {
        // Returning early keeps a repeated call with the same value from wiping session state.
        if (enabled == nack) return;
        nack = enabled;
        // With time 0 the first keyframe request becomes possible at 500 on the caller's clock.
        reset(0);              // a policy change starts a fresh session
    }

    public synchronized boolean nack() { return nack; }

    /** Clear all session state. {@code nowMs} schedules the first keyframe request. */
    public synchronized void reset(long nowMs) {
        // Seq, buffers and NACK fields stay in the slot; FREE makes add reinitialize it, and
        // clearing held drops queued AU references.
        for (Slot s : slots) { s.state = FREE; s.received = 0; s.held = null; }
        needKey = true;
        haveFed = false;
        countedAny = false;
        // Cleared so openGhosts treats the next arrival as a new baseline instead of opening
        // ghosts against an old maximum.
        haveMaxSeen = false;
        ready.clear();
        // needKey is true, but no request goes out until 500 ms after nowMs.
        nextIdrAtMs = nowMs + IDR_MIN_INTERVAL_MS;
    }

    /**
     * Feed one datagram received at {@code nowMs}. Returns the unit when it completes and policy
     * releases it directly, else null.
     */
    public synchronized Au add(int seq, int idx, int count, int flags, int ptsMs,
                               byte[] payload, int off, int len, long nowMs) {
        packets++;
        bytesIn += len;
        if (this.prevPacketMs >= 0) {
            long gapToPrev = nowMs - this.prevPacketMs; // inter-packet gap (socket cadence)
            if (gapToPrev >= 0) {
                rxGapN++; rxDelays += gapToPrev;
                if (gapToPrev >= 100) rxSlowMs += gapToPrev;
                if (gapToPrev > rxGapMax) rxGapMax = gapToPrev;
                // Example: a 45 ms gap fails <10 and <30 and passes <100, landing in bucket 2.
                rxGapHist[gapToPrev < 10 ? 0 : gapToPrev < 30 ? 1 : gapToPrev < 100 ? 2
                        : gapToPrev < 300 ? 3 : gapToPrev < 1000 ? 4 : 5]++;
            }
        }
        this.prevPacketMs = nowMs;

        // Bit 0x20 selects the 1452-byte stride and is stripped before the flags are stored.
        int stride = (flags & LVTP.FLAG_LARGE) != 0 ? LVTP.LARGE_PAYLOAD : LVTP.MAX_PAYLOAD;
        flags &= ~LVTP.FLAG_LARGE; // wire-only: must not reach decoder or policy flags

        // Defensive range checks on wire input.
        if (count < 1 || idx >= count || len > stride || count * stride > 524288) {
            // len ≤ stride keeps each copy inside its fragment, and the 524288-byte cap bounds
            // data: at most 436 fragments at stride 1200, 361 at 1452.
            ausProtocolError++;
            return null;
        }
        // Bit 0x10 marks a retransmission; it is counted here and stripped before the flags are
        // stored.
        boolean retx = (flags & LVTP.FLAG_RETRANSMIT) != 0;
        flags &= ~LVTP.FLAG_RETRANSMIT; // wire-only: policy flags must not carry it
        if (retx) retxIn++;

        // A unit at or before the last-fed seq was already written off — too late to feed.
        if (haveFed && LVTP.delta(seq, lastFedSeq) <= 0) {
            // A delta ≤ 0 against the frontier means the unit was delivered or written off
            // already; letting it through would reopen a slot for an old sequence.
            pktsStale++;
            if (retx) retxStale++;
            return null;
        }
        // Ghosts are opened before this unit claims its slot, so the holes behind it already exist
        // when policy calls recoverable.
        if (nack) openGhosts(seq, nowMs);

        Slot s = slots[seq & (WINDOW - 1)];
        // A different sequence in the slot is retired first; a LIVE one counts as incomplete and
        // raises needKey.
        if (s.seq != seq) evict(s, nowMs);   // the slot is reused by a newer seq: retire the old unit
        // Already completed or discarded: another copy is useless.
        if ((s.state == DISCARDED || s.state == HELD) && s.seq == seq) { pktsStale++; if (retx) retxDup++; return null; }

        // After eviction the slot is FREE, DISCARDED for another seq, or a ghost for this seq;
        // each case starts a new unit.
        if (s.state != LIVE) {
            boolean fromGhost = s.state == GHOST && s.seq == seq;
            if (fromGhost) ghostsFilled++;
            int total = count * stride;
            s.stride = stride; // latch per unit — all fragments of one frame must agree (below)
            s.state = LIVE;
            s.seq = seq;
            s.fragCount = count;
            s.received = 0;
            s.retx = 0;
            s.repaired = 0;
            s.flags = 0;
            s.ptsMs = ptsMs;
            s.len = 0;
            s.lastMs = nowMs; // ghost→live keeps tries/firstMs (retry budget spans conversion)
            s.maxGot = -1;
            s.nackFrontier = 0;
            s.held = null;
            // A new unit gets fresh NACK state; a filled ghost keeps its tries and first time so
            // its hold budget continues.
            if (!fromGhost) {
                s.rttTaken = false; // a filled ghost keeps its NACK history
                s.firstMs = nowMs;
                s.nackTries = 0;
                s.nackAtMs = 0;
            }
            // Buffers only grow; a slot that once held 3600 bytes reuses that array for a
            // 2400-byte unit.
            if (s.data == null || s.data.length < total) s.data = new byte[total];
            if (s.got.length < count) s.got = new boolean[count]; else Arrays.fill(s.got, 0, count, false);
            // peakPending records the most LIVE slots seen at once.
            int pend = pendingCount();
            if (pend > peakPending) peakPending = pend;
        } else if (s.fragCount != count || s.ptsMs != ptsMs || s.stride != stride) {
            // Fragments of one unit must agree on count, pts and stride: discard and wait for a keyframe.
            ausProtocolError++;
            // Keeping this seq in a DISCARDED slot makes further fragments of the unit get
            // rejected as stale.
            s.state = DISCARDED;
            needKey = true;
            return null;
        }

        // Flags are merged before the duplicate test, so even a duplicate contributes its bits.
        s.flags |= flags;
        if (s.got[idx]) { if (retx) retxDup++; return null; } // duplicate
        if (retx) {
            retxUseful++;
            s.retx++;
            // RTT sample: first NACK → repair, once per frame, only when a single NACK was sent.
            // EWMA with 1/8 gain.
            if (!s.rttTaken && s.nackTries == 1 && s.nackAtMs > 0) {
                // Sampling only after a single NACK round ties the arrival to one request.
                // Example: srtt 40 and a repair 80 ms after the NACK give 40 + (80-40)/8 = 45.
                s.rttTaken = true;
                rttSamples++;
                srttMs += (nowMs - s.nackAtMs - srttMs) / 8;
            }
        }

        // idx < count and len ≤ stride keep the copy within the count*stride bytes allocated
        // above.
        System.arraycopy(payload, off, s.data, idx * stride, len);
        s.got[idx] = true;
        s.received++;
        s.lastMs = nowMs;
        if (idx > s.maxGot) s.maxGot = idx;
        // Only the last fragment fixes the length, so s.len stays 0 until it lands.
        if (idx == count - 1) s.len = idx * stride + len;

        // Duplicates return earlier, so received counts distinct indices and reaches count only
        // when every fragment is present.
        return s.received < count ? null : finish(s, nowMs);
    }

    private void evict(Slot s, long nowMs) {
        if (s.state == LIVE) {
            ausIncomplete++;
            accountKeyIdr(s, false, nowMs);
            recordExpiry(s, nowMs);
            s.state = DISCARDED;
            // Under NACK, losing a live unit to slot reuse also counts as a hold give-up.
            if (nack) holdGiveUps++;
            needKey = true;
        } else if (s.state == HELD) {
            dropHeld(s);
            needKey = true;
        } else if (s.state == GHOST) {
            // A ghost never received a fragment, so only the slot is released and a keyframe
            // requested.
            s.state = FREE; // the missing unit was never repaired
            holdGiveUps++;
            needKey = true;
        }
    }

    /** Drop a held AU as lost. */
    private void dropHeld(Slot s) {
        // Counts the unit as dropped while waiting for a keyframe; callers decide whether to raise
        // needKey.
        ausWaitKey++;
        heldDropped++;
        s.held = null;
        s.state = DISCARDED;
    }

    /**
     * Open NACK ghosts for unclaimed sequences between the previous max-seen sequence and the
     * incoming one — only while delivery is in sync and the jump fits the window.
     */
    private void openGhosts(int seq, long nowMs) {
        // The first sequence seen only sets the baseline; no ghosts are opened for it.
        if (!haveMaxSeen) {
            haveMaxSeen = true;
            maxSeqSeen = seq;
            return;
        }
        int d = LVTP.delta(seq, maxSeqSeen);
        // Older or repeated sequences leave maxSeqSeen unchanged.
        if (d <= 0) return;
        // Ghosts are opened only while delivery is in sync and the jump is 2 to 15. Example:
        // maxSeqSeen 20 and seq 23 open ghosts for 21 and 22.
        if (haveFed && !needKey && d > 1 && d < WINDOW) {
            for (int u = maxSeqSeen + 1; u != seq; u++) {
                if (LVTP.delta(u, lastFedSeq) <= 0) continue; // behind the delivered frontier: nothing to fill
                Slot s = slots[u & (WINDOW - 1)];
                // A slot already holding this sequence, in any state but FREE, is left as is.
                if (s.seq == u && s.state != FREE) continue;
                // The occupant is whatever sequence last used the slot, often one 16 back; it is
                // retired as on any reuse.
                evict(s, nowMs);
                s.state = GHOST;
                s.seq = u;
                s.fragCount = 0;
                s.received = 0;
                s.firstMs = nowMs;
                s.lastMs = nowMs;
                s.nackTries = 0;
                s.nackAtMs = 0;
                s.held = null;
                s.rttTaken = false;
                ghostsOpened++;
            }
        }
        // Advanced even when no ghosts were opened, e.g. on a jump of WINDOW or more or while out
        // of sync.
        maxSeqSeen = seq;
    }

    /** Account a completed unit and hand a tight copy of it to the frame policy. */
    private Au finish(Slot s, long nowMs) {
        // Keyframe completion is counted before the length check, so a unit rejected below still
        // counts in idrComplete.
        accountKeyIdr(s, true, nowMs);
        // With every fragment present, len is at least stride for count > 1, so 0 arises only from
        // a single empty fragment.
        if (s.len == 0) {
            ausProtocolError++;
            s.state = DISCARDED;
            needKey = true;
            return null;
        }
        if (s.repaired > 0) fecAuSaved++;
        if (s.retx > 0) ausRepaired++;
        // The copy is trimmed to len and owns its bytes, so the slot buffer can be reused at once.
        return policy(s, Arrays.copyOf(s.data, s.len), s.flags, s.ptsMs, nowMs, false);
    }

    /**
     * The frame policy, shared by completion and partial release: a keyframe or the next contiguous
     * unit is released; anything else is held (NACK, recoverable hole) or dropped and a keyframe
     * requested.
     */
    private Au policy(Slot s, byte[] bytes, int flags, int ptsMs, long nowMs, boolean partial) {
        int seq = s.seq;
        // d is 0 before anything was fed, so a non-key unit can never be the first delivery; the
        // first must be a keyframe.
        int d = haveFed ? LVTP.delta(seq, lastFedSeq) : 0;
        s.state = DISCARDED; // consumed by policy either way; a hold flips it to HELD below
        // Example: countedThrough 10 and seq 14 give gap 3 (11, 12, 13); if slot 12 is in any
        // non-FREE state, only 2 are charged as lost.
        if (countedAny && LVTP.delta(seq, countedThrough) > 1) {
            // Charge every unit strictly between the classified frontier and this one that
            // has no slot accounting for it.
            int gap = Math.min(LVTP.delta(seq, countedThrough) - 1, WINDOW);
            ausGapLost += gap - accountedInRegion(seq, gap);
        }
        // Only a newer sequence moves the frontier, so a late release never rolls it back.
        if (!countedAny || LVTP.delta(seq, countedThrough) > 0) countedThrough = seq;
        countedAny = true;
        boolean isIdr = (flags & LVTP.FLAG_KEYFRAME) != 0;
        // A non-key unit released out of order would reference missing data, so it is held or
        // dropped.
        if (!isIdr && d != 1) {
            // Gap before this unit. Under NACK, hold it if every hole may still be repaired;
            // partial units never hold.
            if (!nack || !haveFed || needKey || partial || d <= 1 || !recoverable(seq)) {
                // Dropping also forces a keyframe, since decoding cannot continue past the hole.
                ausWaitKey++;
                needKey = true;
                return null;
            }
            // Held units keep their bytes in the slot until releaseHeld or a drop empties it.
            s.state = HELD;
            s.held = new Au(seq, flags, ptsMs, bytes, bytes.length, nowMs, false);
            s.heldAtMs = nowMs;
            return null;
        }
        if (isIdr) {
            needKey = false;
            // Under NACK older live, held and ghost slots are retired, so nothing behind the
            // keyframe keeps asking or waiting.
            if (nack) clearBehind(seq, nowMs); // the keyframe resets the frontier: older holes are moot
        }
        // The frontier skipped d-1 sequences; e.g. lastFedSeq 10 and a keyframe at 14 record a
        // hole of 3.
        if (haveFed && d > 1) recordHole(d - 1);
        lastFedSeq = seq;
        haveFed = true;
        ausFed++;
        if (partial) { partialFed++; if (isIdr) partialFedKey++; }
        Au au = new Au(seq, flags, ptsMs, bytes, bytes.length, nowMs, partial);
        // Appending first lets releaseHeld chain the held successors right after this unit.
        if (nack) { ready.addLast(au); releaseHeld(nowMs); return null; } // delivery point is the queue
        return au;
    }

    /** True iff every hole between the frontier and {@code seq} is a slot that may still complete
     *  (LIVE, GHOST or HELD). */
    private boolean recoverable(int seq) {
        // Example: lastFedSeq 10 and seq 13 check slots 11 and 12, which must still carry those
        // sequences in a state that can complete.
        for (int u = lastFedSeq + 1; u != seq; u++) {
            Slot h = slots[u & (WINDOW - 1)];
            if (h.seq != u || (h.state != LIVE && h.state != GHOST && h.state != HELD)) return false;
        }
        return true;
    }

    /** Promote consecutive held AUs as their predecessors land. */
    private void releaseHeld(long nowMs) {
        // Each pass releases the held unit directly after the frontier and advances it; the first
        // gap stops the chain.
        for (;;) {
            int u = lastFedSeq + 1;
            Slot h = slots[u & (WINDOW - 1)];
            if (h.state != HELD || h.seq != u || h.held == null) break;
            long wait = nowMs - h.heldAtMs;
            heldWaitSumMs += wait;
            if (wait > heldWaitMaxMs) heldWaitMaxMs = wait;
            // The released units are contiguous, so no hole is recorded.
            heldFed++; ausFed++;
            lastFedSeq = u;
            ready.addLast(h.held);
            h.held = null;
            h.state = DISCARDED;
        }
    }

    /** Retire live units, held units and ghosts behind a released keyframe. */
    private void clearBehind(int seq, long nowMs) {
        for (Slot s : slots) {
            // Slots at or after the keyframe, including its own, are kept.
            if (s.state == FREE || s.state == DISCARDED || LVTP.delta(s.seq, seq) >= 0) continue;
            if (s.state == LIVE) {
                ausIncomplete++;
                accountKeyIdr(s, false, nowMs);
                recordExpiry(s, nowMs);
                s.state = DISCARDED;
            } else if (s.state == HELD) {
                dropHeld(s);
            } else {
                // Only GHOST reaches this branch, since every other state is handled above.
                s.state = FREE;
            }
        }
    }

    /** Next policy-released access unit (NACK mode). */
    public synchronized Au pollReady() { return ready.pollFirst(); }

    public synchronized int readyCount() { return ready.size(); }

    /**
     * With {@link #PARTIAL_PREFIX}, feed an expired unit's leading run of received fragments cut to
     * whole NAL units — only for a keyframe or the unit right after the last fed one, and only if
     * a slice NAL survives. Null otherwise.
     */
    private Au tryPartial(Slot s, long nowMs) {
        if (partialMode != PARTIAL_PREFIX) return null;
        // A keyframe prefix can restart decoding; any other prefix must directly follow the last
        // delivered unit.
        boolean key = (s.flags & LVTP.FLAG_KEYFRAME) != 0;
        // Non-key prefixes are only fed when they directly follow the last delivered unit.
        if (!key && !(haveFed && LVTP.delta(s.seq, lastFedSeq) == 1)) return null;

        // Contiguous received prefix.
        int k = 0;
        while (k < s.fragCount && s.got[k]) k++;
        // Fragment 0 is missing, so there is no prefix to feed.
        if (k == 0) return null;

        // The prefix is the first k*stride bytes; the known unit length is passed, or -1 when the
        // last fragment has not landed.
        int whole = Nals.wholeNalsEnd(s.data, k * s.stride, s.len > 0 ? s.len : -1);
        if (whole <= 0) return null;

        int kept = 0;
        boolean video = false;
        {
            Nals.Nal nal = new Nals.Nal();
            Nals nals = new Nals(s.data, whole);
            // NAL types 5 and 1 are slices; a prefix with only non-slice units is not fed.
            while (nals.next(nal)) {
                kept++;
                if (nal.type == 5 || nal.type == 1) video = true;      // IDR or non-IDR slice
            }
        }
        if (!video) return null;

        byte[] bytes = Arrays.copyOf(s.data, whole);
        partialNalsKept += kept;
        partialBytesKept += whole;
        // Every fragment past the prefix counts as gone, even those received after the first hole.
        partialFragGone = partialFragGone + (s.fragCount - k);
        // The partial flag stops policy from holding it; a gap before it drops it like any other
        // unit.
        return policy(s, bytes, s.flags, s.ptsMs, nowMs, true);
    }

    private void recordHole(int n) {
        holeEvents++;
        holeAUs += n;
        if (n > holeMaxAUs) holeMaxAUs = n;
        // Example: a hole of 5 fails the 1, 2 and 3 tests and lands in the 4-6 bucket.
        holeHist[n == 1 ? 0 : n == 2 ? 1 : n == 3 ? 2 : n <= 6 ? 3 : n <= 12 ? 4 : 5]++;
    }

    // ===== NACK ghosts and hold policy =====

    /**
     * Expire slots: ghosts whose retries or hold time are spent, and live units past the frame
     * timeout (under NACK, only once their retries or hold budget allow). Returns the number of
     * live units expired.
     */
    public synchronized int sweep(long nowMs) { return sweep(nowMs, null); }

    /** {@link #sweep} that also collects partial-prefix releases into {@code partialsOut}. */
    public synchronized int sweep(long nowMs, List<Au> partialsOut) {
        int expired = 0;
        // One retry interval is used for every slot in this pass.
        int retry = retryMs();
        for (Slot s : slots) {
            if (nack && s.state == GHOST) {
                // A ghost is spent when its tries are used up and the last ask is a full interval
                // old, or when it is older than holdMaxMs.
                boolean spent = (s.nackTries >= nackMaxTries && nowMs - s.nackAtMs >= retry)
                        || nowMs - s.firstMs > holdMaxMs;
                if (spent) {
                    s.state = FREE;
                    holdGiveUps++;
                    // A ghost at or behind the frontier needs no keyframe; one ahead of it does.
                    if (!haveFed || LVTP.delta(s.seq, lastFedSeq) > 0) needKey = true;
                }
                continue;
            }
            if (s.state != LIVE) continue;
            boolean expiredNow = expiryMode == EXPIRY_HEAD ? nowMs - s.firstMs > FRAG_TIMEOUT_MS
                                                           : nowMs - s.lastMs > FRAG_TIMEOUT_MS;
            if (nack) {
                // Under NACK a timed-out frame is kept while re-requests are pending, unless
                // nothing was asked yet or the retries are spent.
                boolean retriesOut = s.nackTries >= nackMaxTries && nowMs - s.nackAtMs >= retry;
                boolean holdOut    = nowMs - s.firstMs > holdMaxMs;
                // && binds tighter than ||: a timed-out frame expires if its retries or hold are
                // spent or it was never asked for, and a frame whose hold and retries are both
                // spent expires even without the timeout.
                expiredNow = expiredNow && (retriesOut || holdOut || s.nackTries == 0) || holdOut && retriesOut;
            }
            if (!expiredNow) continue;
            // Stale means the frontier has already moved to or past this sequence.
            boolean stale = haveFed && LVTP.delta(s.seq, lastFedSeq) <= 0;
            s.state = DISCARDED;
            ausIncomplete++;
            accountKeyIdr(s, false, nowMs);
            recordExpiry(s, nowMs);
            if (stale) staleExpiries++;
            // A stale frame under NACK lies behind delivery, so losing it needs no keyframe.
            if (!nack || !stale) needKey = true;
            if (nack && !stale) holdGiveUps++;
            expired++;
            // The slot is already DISCARDED, so the prefix release inside policy finds it
            // consumed.
            Au p = tryPartial(s, nowMs);
            if (p != null && partialsOut != null) partialsOut.add(p);
        }
        // While waiting for a keyframe, held units can no longer be delivered.
        if (nack && needKey) for (Slot s : slots) if (s.state == HELD) dropHeld(s);
        return expired;
    }

    /**
     * Write a NACK payload into {@code out}: an entry count byte followed by 8-byte entries (seq,
     * first fragment, fragment count; 0xFFFF asks for the whole frame). Returns its length, or 0
     * if there is nothing to ask.
     */
    public synchronized int collectNacks(long nowMs, byte[] out) {
        if (!nack) return 0;
        int n = 1, entries = 0; // out[0] holds the entry count
        // Example: a 200-byte buffer fits (200-1)/8 = 24 entries.
        int maxEntries = Math.min(NACK_MAX_ENTRIES, (out.length - 1) / LVTP.NACK_ENTRY_BYTES);
        int retry = retryMs();
        for (int k = 0; k < WINDOW && entries < maxEntries; k++) {
            // The scan covers 16 sequences: after the frontier once something is fed, else the 16
            // ending at maxSeqSeen, else 0 to 15.
            int u = haveFed ? lastFedSeq + 1 + k : haveMaxSeen ? maxSeqSeen - WINDOW + 1 + k : k;
            Slot s = slots[u & (WINDOW - 1)];
            // A slot reused by another sequence has nothing to ask for u.
            if (s.seq != u) continue;
            // At most one re-request per retry interval, up to nackMaxTries.
            boolean allowRetry = s.nackTries == 0 || (s.nackTries < nackMaxTries && nowMs - s.nackAtMs >= retry);
            if (s.state == GHOST) {
                // Nothing of the frame has arrived: ask for the whole frame.
                if (allowRetry) {
                    // Fragment 0 with count 0xFFFF asks for the whole frame, since none of it is
                    // known.
                    n = putEntry(out, n, u, 0, LVTP.NACK_WHOLE_AU);
                    entries++;
                    nackWholeAsked++;
                    s.nackTries++; s.nackAtMs = nowMs;
                }
                continue;
            }
            // Live non-key frames are skipped while out of sync; keyframes are still asked for.
            if (s.state != LIVE || ((s.flags & LVTP.FLAG_KEYFRAME) == 0 && (needKey || !haveFed))) continue;
            // The newest frame, still arriving, is only asked for up to its highest received fragment.
            int hi = (!haveMaxSeen || u == maxSeqSeen) && nowMs - s.lastMs < NACK_RETRY_MS ? s.maxGot : s.fragCount;
            // hi is maxGot for the newest frame with progress within the last 30 ms, else
            // fragCount; hi ≤ 0 leaves nothing below it to ask for.
            if (hi <= 0) continue;
            boolean reask = s.nackTries > 0 && allowRetry;
            // A timed re-ask covers the whole frame again; otherwise only fragments past the
            // frontier are new.
            int frontier = reask ? 0 : s.nackFrontier; // a re-ask starts over; otherwise only new gaps
            if (frontier >= hi) continue;
            // One entry per missing run, never past the ceiling.
            int f = frontier;
            boolean asked = false;
            while (f < hi && entries < maxEntries) {
                if (s.got[f]) { f++; continue; }
                int run = f;
                while (run < hi && !s.got[run]) run++;   // [f, run) missing
                // Example: got = T,F,F,T,F with hi 5 writes entries (1,2) and (4,1).
                n = putEntry(out, n, u, f, run - f);
                entries++;
                nackFragsAsked += run - f;
                asked = true;
                f = run;
            }
            if (asked) {
                // Only the first ask or a timed re-ask spends a try; asking newly found gaps in
                // between just refreshes nackAtMs, which delays the next re-ask.
                if (reask || s.nackTries == 0) s.nackTries++;
                s.nackAtMs = nowMs;
            }
            // The frontier stops where the loop ended, including at the entry limit, so the rest
            // is asked on the next call.
            s.nackFrontier = Math.max(s.nackFrontier, f);
        }
        if (entries == 0) return 0;
        // entries is at most NACK_MAX_ENTRIES (32), so it fits in the count byte.
        out[0] = (byte) entries;
        nackMsgs++;
        nackEntries += entries;
        // n equals 1 + 8*entries.
        return n;
    }

    private static int putEntry(byte[] out, int n, int seq, int frag, int count) {
        // Entry layout: 4-byte seq at n, 2-byte first fragment at n+4, 2-byte count at n+6; the
        // next offset is returned.
        LVTP.put32(out, n, seq);
        LVTP.put16(out, n + 4, frag);
        LVTP.put16(out, n + 6, count);
        return n + LVTP.NACK_ENTRY_BYTES;
    }

    private void accountKeyIdr(Slot s, boolean complete, long nowMs) {
        if ((s.flags & LVTP.FLAG_KEYFRAME) == 0) return;
        if (complete) { idrComplete++; recordKeySpan(s, nowMs); }
        else {
            idrFailed++;
            // Still arriving: some fragment came within FRAG_TIMEOUT_MS of the failure.
            if (s.received > 0 && nowMs - s.lastMs < FRAG_TIMEOUT_MS) idrStillArriving++;
            // Example: fragCount 10 with 3 received gives miss 7, bucket 4; the floor of 1 files a
            // failure with nothing missing in bucket 0.
            int miss = Math.max(1, s.fragCount - s.received);
            idrMissHist[miss == 1 ? 0 : miss == 2 ? 1 : miss == 3 ? 2 : miss <= 6 ? 3 : miss <= 12 ? 4 : 5]++;
        }
    }

    private static int spanBucket(long ms) {
        // Example: 120 ms passes none of <25, <50 or <100 and lands in bucket 3.
        return ms < 25 ? 0 : ms < 50 ? 1 : ms < 100 ? 2 : ms < 150 ? 3 : ms < 250 ? 4 : ms < 400 ? 5 : 6;
    }

    private void recordKeySpan(Slot s, long nowMs) {
        long span = nowMs - s.firstMs;
        keySpanN++; keySpanSumMs += span;
        if (span > FRAG_TIMEOUT_MS) keySpanOverHeadN++;
        if (span > keySpanMaxMs) keySpanMaxMs = span;
        keySpanHist[spanBucket(span)]++;
    }

    private void recordExpiry(Slot s, long nowMs) {
        long span = nowMs - s.firstMs;
        // Tail time shows how long the frame had been quiet when it was given up.
        expiryN++; expiryAgeSumMs += span; expiryTailSumMs += nowMs - s.lastMs;
        if (span > expiryAgeMaxMs) expiryAgeMaxMs = span;
        expiryAgeHist[spanBucket(span)]++;
    }

    // ===== keyframe-request policy =====

    /** Mark the stream as needing a keyframe. */
    public synchronized void needKeyframe(long nowMs) { needKey = true; }

    /**
     * Periodic policy tick: true iff a keyframe request should be sent now — only while waiting for
     * one, rate-limited to once per {@link #IDR_MIN_INTERVAL_MS}.
     */
    public synchronized boolean wantsIdrRequest(long nowMs) {
        if (!needKey || nowMs < nextIdrAtMs) return false;
        // Sending pushes the next allowed request 500 ms ahead.
        nextIdrAtMs = nowMs + IDR_MIN_INTERVAL_MS;
        idrRequests++;
        return true;
    }

    public synchronized boolean needsKeyframe() { return needKey; }

    /** Last sequence delivered (0 if none). */
    public synchronized int lastCompleteSeq() { return haveFed ? lastFedSeq : 0; }

    public synchronized int pending() { return pendingCount(); }

    /**
     * Counts only LIVE slots; ghosts and held units are not pending here.
     */
    private int pendingCount() {
        int n = 0;
        for (Slot s : slots) if (s.state == LIVE) n++;
        return n;
    }

    /** Slots in use whose sequence lies 1..{@code span} behind {@code seq}. */
    private int accountedInRegion(int seq, int span) {
        // Any non-FREE slot counts, DISCARDED included, since its sequence was already classified
        // or is still being tracked.
        int n = 0;
        for (Slot s : slots) {
            if (s.state == FREE) continue;
            // A positive delta means the slot's sequence is older than seq.
            int behind = LVTP.delta(seq, s.seq);
            if (behind >= 1 && behind <= span) n++;
        }
        return n;
    }
}
