/*
 * Decodes an H.264 stream on one worker thread: each access unit taken from the receiver's feed
 * queue is walked NAL by NAL, and its parameter sets are kept. Its slice range is queued into a
 * MediaCodec that renders straight to the Surface, and it may first be held back by a jitter-sized
 * pacing buffer. The codec opens at the first slice once SPS and PPS are known. It is closed and
 * reopened when they change, when draining fails, when ConnectRules.CatchUp calls for a restart,
 * or when a decoder takes frames without showing any, in which case the next registered H.264
 * decoder is tried. Feed drops and restarts ask the reassembler for a keyframe. Worker runs are
 * serialized by runLock, setSurface wakes any wait for the surface, and most counters are volatile
 * so other threads can read them.
 */
package io.pelnerix.client;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The decode worker. One thread owns the whole codec lifecycle; nothing
 * else touches it.
 *
 * The decoder is configured against SPS/PPS NALs copied out of the
 * bitstream and nothing else. Open and decode failures are reported to
 * {@link ConnectRules}.
 */
public final class VideoDecoder {
	private static final String TAG = "pelnerix";
	private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

	/** Access-unit delimiter, appended after each fed picture when enabled. */
	private static final byte[] AUD = new byte[]{0, 0, 0, 1, 0x09, (byte) 0xf0};

	/** Content rates the measured stream rate is rounded to before the panel
	 *  is asked for it. */
	private static final float[] RATES =
			{15, 24, 25, 30, 45, 48, 50, 60, 90, 120};

	private final StreamReceiver rx;
	private final int width, height;

	/** Queue poll timeout in ms while frames are outstanding; 0 keeps the
	 *  idle 50 ms. */
	private volatile int drainPollMs = 2;
	/** Append the AU delimiter to each fed picture. */
	private volatile boolean appendAud = false;

	/** Pace setting that lets the stream's measured jitter choose the hold.
	 *  Zero is off. */
	public static final int PACE_AUTO = -1;

	/**
	 * The auto hold is clamped to 15–100 ms and sits 4 ms above the 95th-percentile lateness.
	 */
	private static final int PACE_MIN = 15, PACE_MAX = 100, PACE_MARGIN = 4;
	/**
	 * The percentile is taken over the offsets of the last 90 AUs.
	 */
	private static final int PACE_RING = 90;

	private volatile int paceMs = PACE_AUTO;

	/** Set once the caller chose a pace; otherwise pacing follows
	 *  rx.smoothMotion. */
	private volatile boolean paceByExtra = false;

	/** Ring of recent arrival-minus-PTS offsets (ms) used to size the hold. */
	private final long[] paceOff = new long[PACE_RING];
	/**
	 * Scratch copy sorted for the percentile, so the ring order survives.
	 */
	private final long[] paceSorted = new long[PACE_RING];
	private int paceIdx, paceN;
	/**
	 * Current auto hold in ms; it is fractional so it can ease back by half a millisecond per AU.
	 */
	private double paceCur = PACE_MIN;
	/**
	 * AUs taken off the feed queue and waiting for their due time, oldest first; nextUnpaced
	 * empties it if pacing switches off.
	 */
	private final ArrayDeque<Reassembler.Au> paceHeld = new ArrayDeque<>();

	/**
	 * Pacing counters for logStats: due releases, releases more than 8 ms late, forced releases,
	 * and the summed wait from arrival.
	 */
	private volatile long paceFed, paceLate, paceForced, paceWaitSumMs;
	private volatile long paceResets, paceHeldMax, paceCurN, paceCurSum, paceCurMax;
	private volatile long paceP95;
	public volatile boolean paceOnUsb;

	/** Raise the decode thread's priority when set. */
	private volatile boolean displayPriority = true;

	public void setDisplayPriority(boolean on) {
		displayPriority = on;
	}

	public void setAppendAud(boolean on) {
		appendAud = on;
	}

	public boolean appendAud() {
		return appendAud;
	}

	public void setDrainPollMs(int ms) {
		drainPollMs = ms;
	}

	public int drainPollMs() {
		return drainPollMs;
	}

	/** Fixed hold in ms, or {@link #PACE_AUTO}; 0 turns pacing off. */
	public void setPaceMs(int ms) {
		// Any negative value becomes PACE_AUTO, so -5 and -1 both select the measured hold.
		paceMs = ms < 0 ? PACE_AUTO : ms;
		paceByExtra = true;
	}

	public int paceMs() {
		return paceMs;
	}

	/** Pacing runs unless switched off, needs the caller's say-so or smooth
	 *  motion, skips USB unless allowed there, and never runs under touch
	 *  control. */
	private boolean pacingActive() {
		return paceMs != 0 && (paceByExtra || rx.smoothMotion) && (paceOnUsb || !rx.isUsb()) && !rx.touchControl;
	}

	/** Source frame rate measured from PTS spacing. Zero until there are
	 *  enough samples to vote. */
	public volatile float streamRateHz;

	/** Recent PTS gaps in ms. */
	private final int[] rateGaps = new int[60];
	/**
	 * PTS of the previous AU, or -1 before the first; the first AU only primes the gap.
	 */
	private long rateLastPts = -1;
	private int rateIdx, rateN;
	/**
	 * Rate last handed to the panel; 0 makes the next vote ask again.
	 */
	private float rateSet;

	/**
	 * Keeps a 60-entry ring of PTS gaps and, every 15 kept gaps once 30 are in, takes the median.
	 * If the quartiles sit within 20% of it, 1000/median is rounded to the nearest RATES entry:
	 * gaps of 16 and 17 ms with a median of 17 give 58.8 Hz, which rounds to 60. On API 30 and up
	 * a changed rate is passed to Surface.setFrameRate, looked up by reflection.
	 */
	private void noteStreamRate(long ptsMs) {
		long prev = rateLastPts;
		rateLastPts = ptsMs;
		if (prev < 0) return;
		long gap = ptsMs - prev;
		if (gap <= 4 || gap >= 70) return; // bursts and gaps are not a cadence
		rateGaps[rateIdx] = (int) gap;
		rateIdx = (rateIdx + 1) % rateGaps.length;
		if (rateN < rateGaps.length) rateN++;
		if (rateN < 30 || rateIdx % 15 != 0) return;

		// Before the ring fills, its first rateN slots are exactly the gaps stored so far, since
		// writing starts at slot 0.
		int[] copy = Arrays.copyOf(rateGaps, rateN);
		Arrays.sort(copy);
		int median = copy[rateN / 2];
		if (copy[rateN / 4] < median * 0.8f || copy[rateN * 3 / 4] > median * 1.2f)
			return; // too scattered to call a rate

		float hz = 1000f / median, best = RATES[0];
		for (float r : RATES) if (Math.abs(r - hz) < Math.abs(best - hz)) best = r;
		streamRateHz = best;
		// A steady stream hits this return on every vote, because the rounded rate equals the one
		// already set.
		if (best == rateSet || Build.VERSION.SDK_INT < 30) return;
		Surface s;
		synchronized (surfaceLock) {
			s = surface;
		}
		if (s == null) return;
		try {
			Surface.class.getMethod("setFrameRate", float.class, int.class)
					.invoke(s, best, 1);
			rateSet = best;
			Log.i(TAG, "frame rate: asked the panel for " + best + " fps content");
		} catch (Exception e) {
			rateSet = best; // absent or rejected; never retry this value
		}
	}

	/** Slowest single output release to the Surface, in ms. */
	private volatile long maxRelMs;
	/** Worst gap between two output releases, and how many were over 300 ms. */
	private volatile long maxGapMs, gaps300;
	/**
	 * Time of the previous render; it is 0 before the first, so the first frame adds no gap.
	 */
	private volatile long lastRenderAtMs;

	private final DelayKpi renderDelay = new DelayKpi();
	/** PTS -> network-arrival-ms, so a rendered frame's age is knowable;
	 *  a 32-slot ring. */
	private final long[] arrivalPts = new long[32];
	/**
	 * Slot i holds the arrival time for arrivalPts[i]; a -1 in arrivalPts marks a slot never
	 * written, which ends a lookup.
	 */
	private final long[] arrivalMs = new long[32];
	{ Arrays.fill(arrivalPts, -1); }
	private int arrivalIdx;

	private final ConnectRules.DecoderTrouble trouble = new ConnectRules.DecoderTrouble();
	/** Decides when standing latency calls for a restart at the next keyframe. */
	private final ConnectRules.CatchUp catchUp = new ConnectRules.CatchUp();
	/**
	 * Set when a decoder stalled or would not open and no untried H.264 decoder remains; the next
	 * shown frame clears it.
	 */
	private volatile boolean stalledNoOther;
	/** True while decoding keeps failing or no other decoder is left. */
	public boolean failing() {
		return stalledNoOther || trouble.failing(SystemClock.elapsedRealtime());
	}
	/**
	 * nAuFed minus nRender minus nAuDropped is the number of frames in the codec not yet shown;
	 * only a catch-up restart raises nAuDropped, so that the count returns to zero.
	 */
	private volatile long nReconfig, nAuDropped, nNoCsd, nFeedDrop, nAuFed;
	private volatile long nPartialFed;
	private volatile long nErrors, nTryAgain;
	/** Keyframe fed and not yet shown, or a negative sequence for none. */
	private long pendingKeyPts;
	/**
	 * -1 means no keyframe is awaited; drain reports the keyframe to the receiver once it renders.
	 */
	private int pendingKeySeq = -1;

	/** Slices per fed AU. */
	private volatile long nSliceNals, maxSlicesPerAu;
	/**
	 * Buckets for 1, 2, 3 and 4 slices, 5 to 8 slices, and 9 or more slices per fed AU.
	 */
	private final long[] sliceHist = new long[6];
	/** High-water mark of frames fed but neither rendered nor dropped. */
	private volatile long maxOutstanding;

	private volatile long nFed, nRender;

	/**
	 * openCodec sets this only when creating, configuring or starting the codec threw, so loop can
	 * tell a failed open from one cut short because the worker stopped.
	 */
	private boolean openFailed;
	/** Sequence of the last AU taken; a step back means the reassembler
	 *  started over. */
	private int lastAuSeq = -1;
	/** Last PTS queued, kept strictly increasing. */
	private volatile long lastPtsUs = -1;
	/** Name of the codec opened last. */
	private String openedName;
	/** Specific decoder to open, by full codec name, or null for whatever the
	 *  platform registered first. Only set after a decoder has failed. */
	private String preferredName;

	/**
	 * start and stop swap this; a stopped worker may still be finishing its run while a new one
	 * waits on runLock.
	 */
	private Worker worker;
	private Surface surface;
	/**
	 * Gates awaitSurface; surface may be set while it is still not ready.
	 */
	private boolean surfaceReady;
	private final Object surfaceLock = new Object();
	private final Object runLock = new Object();

	public VideoDecoder(StreamReceiver rx, int width, int height) {
		this.rx = rx;
		this.width = width;
		this.height = height;
	}

	public long framesRendered() {
		return nRender;
	}

	public void setSurface(Surface s, boolean ready) {
		rateSet = 0; // ask again for the frame rate on the new surface
		synchronized (surfaceLock) {
			surface = s;
			surfaceReady = ready;
			// Wakes awaitSurface, which may be blocking the worker before its first open or before
			// a reopen.
			surfaceLock.notifyAll();
		}
	}

	public void start() {
		// A second start while a worker exists does nothing.
		if (worker != null) return;
		worker = new Worker();
		worker.setPriority(7);
		worker.start();
	}

	public void stop() {
		Worker w = worker;
		if (w == null) return;
		worker = null;
		// Clearing the flag ends loop after its current pass; the notify cuts short any wait for
		// the surface.
		w.on = false;
		synchronized (surfaceLock) {
			surfaceLock.notifyAll();
		}
		try {
			// Waits at most one second; a run still closing its codec after that keeps going, and
			// the next Worker waits for it on runLock.
			w.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits until the surface is ready; null once the worker is stopped
	 *  or interrupted. */
	private Surface awaitSurface(Worker w) {
		synchronized (surfaceLock) {
			// The 200 ms bound lets a cleared on flag be seen even without a notify.
			while (w.on && !surfaceReady) {
				try {
					surfaceLock.wait(200);
				} catch (InterruptedException e) {
					return null;
				}
			}
			// A stop during the wait yields null even if the surface turned ready.
			return w.on ? surface : null;
		}
	}

	/**
	 * One run of the worker. Each pass takes at most one AU, feeds its slices, drains output,
	 * checks the stall and catch-up rules, and logs stats every 2 s. The run returns on stop or
	 * interrupt and then closes the open codec.
	 */
	private void loop(Worker w) {
		Surface s = awaitSurface(w);
		if (s == null) return;

		MediaCodec codec = null;
		byte[] sps = null, pps = null, openSps = null, openPps = null;
		ByteBuffer[] inBufs = null;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		long lastStatsAt = SystemClock.elapsedRealtime();

		final Nals.Nal nal = new Nals.Nal();
		// Pacing state, the tried-decoder set and the preferred decoder all start over with each
		// run, so a decoder blocklisted in one run is tried again in the next.
		paceHeld.clear();
		paceN = 0;
		paceIdx = 0;
		paceCur = PACE_MIN;
		Set<String> tried = new HashSet<>();
		preferredName = null;
		stalledNoOther = false;
		catchUp.reset();
		// keyFedAt is when the first keyframe since the last reset went in, and lastFedAt is when
		// the first unshown frame since the last render went in. fedSinceKey counts those unshown
		// frames; 0 means not yet.
		long keyFedAt = 0, lastFedAt = 0; int fedSinceKey = 0;
		String codecName = null;
		// With drainPollMs 2 and three frames outstanding, the queue is polled for 2 ms so output
		// is drained promptly; with none outstanding, or drainPollMs 0, it waits 50 ms.
		while (w.on) {
			long shownBefore = nRender; // feed may render too, while it waits for an input buffer
			// Poll fast only while frames are held between queue and screen;
			// idle waits 50 ms.
			long waitMs = (drainPollMs > 0 && nAuFed - nRender - nAuDropped > 0)
					? drainPollMs : 50;
			Reassembler.Au au;
			try {
				au = pacingActive()
						? nextPaced(waitMs) : nextUnpaced(waitMs);
			} catch (InterruptedException e) {
				// An interrupt during the queue wait ends the run like a stop.
				break;
			}

			if (au != null) {
				if (lastAuSeq >= 0 && LVTP.delta(au.seq, lastAuSeq) < 0)
					renderDelay.reset(); // the sequence went back: a new run
				lastAuSeq = au.seq;
				// Keep presentation times strictly increasing.
				long ptsUs = au.ptsMs * 1000L;
				// Two AUs both at 40 ms give 40000 and 40001 us, so the codec sees unique times
				// and drain can match a keyframe by its exact PTS.
				if (ptsUs <= lastPtsUs) ptsUs = lastPtsUs + 1;
				lastPtsUs = ptsUs;
				// Stored under the adjusted PTS, the value the codec hands back, so drain can find
				// the arrival time.
				rememberArrival(ptsUs, au.arrivalMs);
				noteStreamRate(au.ptsMs);
				boolean sawKey = false;
				int fedStartAu = -1, fedEnd = -1; int slicesThisAu = 0;
				// Set when this AU cannot be fed; stops the NAL walk.
				boolean badParams = false;

				// Parameter sets persist across AUs: an AU carrying only slices uses the SPS and
				// PPS seen last.
				Nals ns = new Nals(au.bytes, au.len);
				while (!badParams && ns.next(nal)) {
					// NAL types follow H.264: 7 is SPS, 8 PPS, 5 an IDR slice and 1 a non-IDR
					// slice. Other types are skipped here and are fed only when they lie between
					// two slices.
					switch (nal.type) {
						case 7:
							sps = Nals.copy(nal);
							break;
						case 8:
							pps = Nals.copy(nal);
							break;
						case 5:
						case 1: {
							// Only the first slice of an AU checks the codec; later slices just
							// extend the fed range.
							if (fedStartAu < 0) {
								if (sps == null || pps == null) {
									nNoCsd++;
									badParams = true;
									// This break leaves only the switch; the while condition then
									// sees badParams and stops the walk, so the AU is not fed.
									break;
								}
								// Reopen when there is no codec or the parameter
								// sets changed since it was opened.
								boolean reopen = codec != null && csdChanged(sps, openSps, pps, openPps);
								// Parameter sets compare by content, so identical SPS and PPS
								// repeated with each keyframe keep the codec open.
								if (codec != null && !reopen) {
									fedStartAu = nal.off;
								} else {
									// Only a reopen of an already open codec is counted in
									// nReconfig; the first open is not.
									boolean wasReopen = codec != null;
									closeCodec(codec);
									codec = null;
									inBufs = null;
									openSps = openPps = null;
									// Cleared before the attempt so that it reflects only this
									// open.
									openFailed = false;
									codec = openCodec(w, sps, pps);
									if (codec == null) {
										// A null with openFailed clear means awaitSurface gave up
										// because the worker stopped, and it is not counted as a
										// failure.
										if (openFailed) {
											nErrors++;
											trouble.failed(SystemClock.elapsedRealtime());
											// Rotation happens only once a specific decoder was
											// chosen; if the platform default fails to open,
											// trouble is marked and the open is tried again at the
											// next slice.
											if (preferredName != null) {
												tried.add(preferredName);
												String next = nextAvcDecoder(tried);
												Log.w(TAG, "decoder " + preferredName + " would not open; " + (next == null ? "no other H.264 decoder" : "trying " + next));
												if (next != null) preferredName = next;
												else {
													preferredName = null;
													stalledNoOther = true;
												}
											}
										}
										badParams = true;
										break;
									}
									// feed writes into this array, indexed by the result of
									// dequeueInputBuffer.
									try {
										inBufs = codec.getInputBuffers();
									} catch (IllegalStateException e) {
										Log.w(TAG, "codec lost its surface at start: " + e);
										closeCodec(codec);
										codec = null;
										trouble.failed(SystemClock.elapsedRealtime());
										rx.reassembler().needKeyframe(SystemClock.elapsedRealtime()); badParams = true;
										break;
									}
									if (wasReopen) {
										nReconfig++;
									}
									codecName = openedName;
									// A new codec gets a fresh catch-up window and fresh stall
									// tracking, so time spent with the old codec does not count
									// against it.
									catchUp.reset(); keyFedAt = lastFedAt = 0; fedSinceKey = 0;
									openSps = sps;
									openPps = pps;
									fedStartAu = nal.off;
								}
							}
							// fedEnd moves to the end of each slice, so the fed range runs from
							// the start of the first slice to the end of the last.
							fedEnd = nal.off + nal.len;
							++slicesThisAu;
							if (nal.type == 5) sawKey = true;
							break;
						}
						default:
							break;
					}
				}

				boolean fed = false;
				if (fedStartAu >= 0) {
					// The range goes in as one input buffer stamped with lastPtsUs, which was set
					// above to this AU's adjusted PTS.
					fed = feed(codec, inBufs, info, au.bytes, fedStartAu, fedEnd - fedStartAu);
					if (!fed) {
						nFeedDrop++;
						// The dropped picture leaves later deltas without a
						// reference; ask for a keyframe.
						rx.reassembler().needKeyframe(SystemClock.elapsedRealtime());
					} else {
						long now = SystemClock.elapsedRealtime();
						// The keyframe's sequence and PTS are kept so drain can report it once
						// shown; a later keyframe replaces one not yet shown.
						if (sawKey) {
							pendingKeySeq = au.seq;
							pendingKeyPts = ptsUs;
							if (keyFedAt == 0) keyFedAt = now;
						}
						// Once a keyframe went in, count frames fed since the
						// last shown one and remember when the first of them
						// was fed.
						if (keyFedAt != 0) {
							if (fedSinceKey == 0) lastFedAt = now;
							++fedSinceKey;
						}
					}
				}
				if (fed) {
					nAuFed++;
					recordSlices(slicesThisAu);
					if (au.partial) nPartialFed++;
					// For example, 120 fed, 115 rendered and 2 dropped leave 3 outstanding.
					long outstanding = nAuFed - nRender - nAuDropped;
					if (outstanding > maxOutstanding) maxOutstanding = outstanding;
				}
			}

			if (codec != null) {
				try {
					// Draining runs on every pass, even without a new AU, so output keeps reaching
					// the screen while the queue is idle.
					int frames = drain(codec, info);
					nRender += frames;
					rx.framesShown = nRender;
					if (nRender > shownBefore) {
						// A frame reached the screen, so this codec is alive.
						trouble.shown(); fedSinceKey = 0; stalledNoOther = false;
					}
				} catch (IllegalStateException e) {
					// The codec is unusable, so the queued and held AUs are dropped: they depend
					// on references a new codec will not have.
					Log.e(TAG, "drain failed", e);
					nErrors++;
					trouble.failed(SystemClock.elapsedRealtime());
					closeCodec(codec);
					codec = null;
					inBufs = null;
					rx.feedQueue().clear();
					paceHeld.clear();
					// Reopen from the next keyframe - and ask for one now.
					rx.reassembler().needKeyframe(SystemClock.elapsedRealtime());
				}
			}

			long now = SystemClock.elapsedRealtime();
			// A codec that took eight frames over two seconds after a keyframe
			// and showed none is blocklisted; take the next decoder.
			if (codec != null && !stalledNoOther && keyFedAt != 0
					&& fedSinceKey >= 8 && now - lastFedAt >= 2000 && now - keyFedAt >= 2000) {
				// For example, a keyframe fed at 10000 ms and seven more frames by 10300 ms, with
				// none shown, make fedSinceKey 8 and lastFedAt 10000, so this fires at 12000 ms.
				tried.add(codecName);
				String next = nextAvcDecoder(tried);
				Log.w(TAG, "decoder " + codecName + " took " + fedSinceKey + " frames "
						+ "in " + (now - lastFedAt) + " ms and showed none; "
						+ (next == null ? "no other H.264 decoder" : "switching to " + next));
				// With no decoder left, the current one stays open and stalledNoOther keeps this
				// check off until a frame is shown.
				if (next == null) stalledNoOther = true;
				else {
					// createDecoder uses the preferred name at the next open.
					closeCodec(codec);
					codec = null;
					inBufs = null;
					openSps = openPps = null;
					preferredName = next;
					rx.feedQueue().clear();
					paceHeld.clear();
					rx.reassembler().needKeyframe(now);
				}
				// Tracking restarts, so the decoder is judged again only after a new keyframe.
				keyFedAt = 0; fedSinceKey = 0;
			}

			// Restart instead of feeding slower.
			if (codec != null && catchUp.due(now)) {
				nCatchUp++; rx.catchUps++;
				// Frames still in the closing codec will never show, so they are booked as
				// dropped, which brings outstanding back to zero.
				long dropped = Math.max(0, nAuFed - nRender - nAuDropped);
				nAuDropped += dropped;
				Log.w(TAG, "decoder " + codecName + " is behind: " + dropped + " frames held; starting again at the next keyframe");
				closeCodec(codec);
				codec = null;
				inBufs = null;
				openSps = openPps = null;
				rx.feedQueue().clear();
				paceHeld.clear();
				rx.reassembler().needKeyframe(now);
				keyFedAt = 0;
				fedSinceKey = 0;
			}

			if (now - lastStatsAt >= 2000) {
				logStats();
				lastStatsAt = now;
			}
		}

		// The codec is closed on the same thread that opened it.
		closeCodec(codec);
		Log.i(TAG, "codec exit fed=" + nFed + " render=" + nRender + " errors=" + nErrors);
	}

	/** Plain drain from the feed queue, held AUs first. */
	private Reassembler.Au nextUnpaced(long maxSleepMs)
			throws InterruptedException {
		if (!paceHeld.isEmpty()) return paceHeld.pollFirst();
		return rx.feedQueue().poll(maxSleepMs, TimeUnit.MILLISECONDS);
	}

	/** Hold in ms: the fixed setting, or the measured one in auto mode. */
	private long paceDelay() {
		// A positive setting wins; otherwise the auto hold is rounded, so 27.5 ms becomes 28.
		return paceMs > 0 ? paceMs : Math.round(paceCur);
	}

	/**
	 * Records how late an AU arrived relative to its PTS and queues it for release. In auto mode
	 * it then recomputes the hold from the 95th percentile of lateness above the least late AU in
	 * the ring. With a minimum offset of 1000 ms and a 95th percentile of 1026 ms, the target is
	 * 26 + 4 = 30 ms, and from 15 ms the hold steps 19, 23, 27, 30 over four AUs.
	 */
	private void notePaceOffset(Reassembler.Au au) {
		paceOff[paceIdx] = au.arrivalMs - au.ptsMs;
		paceIdx = (paceIdx + 1) % PACE_RING;
		if (paceN < PACE_RING) paceN++;
		paceHeld.addLast(au);
		if (paceHeld.size() > paceHeldMax) paceHeldMax = paceHeld.size();
		if (paceMs == PACE_AUTO && paceN >= 10) {
			long base = paceBase();
			for (int i = 0; i < paceN; i++) paceSorted[i] = paceOff[i] - base;
			Arrays.sort(paceSorted, 0, paceN);
			// With 90 samples the index is 85, the sixth-largest value; with 10 samples it is 9,
			// the largest.
			long p95 = paceSorted[Math.min(paceN - 1, (int) (paceN * 0.95))];
			paceP95 = p95;
			double want = Math.max(PACE_MIN, Math.min(PACE_MAX, p95 + PACE_MARGIN));
			// Rise by at most 4 ms per AU, ease back by 0.5 ms.
			paceCur = want > paceCur ? Math.min(want, paceCur + 4) : Math.max(want, paceCur - 0.5);
		}
		// The hold in force is tallied per AU for the average and maximum in the pace log line.
		long d = paceDelay();
		paceCurSum += d;
		paceCurN++;
		if (d > paceCurMax) paceCurMax = d;
	}

	/**
	 * Returns the smallest offset in the ring, the least delayed arrival, from which due times are
	 * measured. An empty ring gives a large negative base, so a held head is due at once; taking a
	 * quarter of MIN_VALUE keeps the sum with PTS and hold from overflowing.
	 */
	private long paceBase() {
		long base = Long.MAX_VALUE;
		for (int i = 0; i < paceN; i++) if (paceOff[i] < base) base = paceOff[i];
		return paceN == 0 ? Long.MIN_VALUE / 4 : base;
	}

	/**
	 * Drops the offset history, so the auto hold starts again from 15 ms and the base is relearned
	 * from new arrivals; held AUs stay queued.
	 */
	private void paceReset() {
		paceN = 0;
		paceIdx = 0;
		paceCur = PACE_MIN;
		paceResets++;
	}

	/** Returns a held AU once it is due, or null after waiting at most
	 *  `untilMs`. */
	private Reassembler.Au nextPaced(long untilMs) throws InterruptedException {
		Reassembler.Au a;
		while ((a = rx.feedQueue().poll()) != null) notePaceOffset(a);
		// Everything already queued has just been moved to the held list, so the head is judged
		// against the whole backlog; the wait deadline counts from here.
		long deadline = SystemClock.elapsedRealtime() + untilMs;
		for (; ; ) {
			Reassembler.Au head = paceHeld.peekFirst();
			long now = SystemClock.elapsedRealtime();
			if (head != null) {
				long delay = paceDelay();
				// This moves the head's PTS onto the arrival clock by the base offset and adds the
				// hold: with a base of 1000, a PTS of 5000 and a hold of 20, the head is due at
				// 6020 ms of elapsedRealtime.
				long due = head.ptsMs + paceBase() + delay;
				// A due time far ahead means the anchor ran away: start over.
				// A backlog spanning more than the hold plus 150 ms is released
				// without waiting.
				Reassembler.Au tail = paceHeld.peekLast();
				if (due - now > 500 + delay) {
					paceReset();
					paceForced++;
					return paceHeld.pollFirst();
				}
				// For example, with a 30 ms hold, a head at PTS 1000 and a tail at 1200 span 200
				// ms, more than 180, so the head goes out at once.
				if (tail.ptsMs - head.ptsMs > delay + 150) {
					paceForced++;
					return paceHeld.pollFirst();
				}
				if (due <= now) {
					paceFed++;
					// Late means released more than 8 ms past due; the wait sum runs from arrival
					// to release.
					if (now - due > 8) paceLate++;
					paceWaitSumMs += now - head.arrivalMs;
					return paceHeld.pollFirst();
				}
				// Wake no later than the head's due time.
				deadline = Math.min(deadline, due);
			}
			long sleep = deadline - now;
			if (sleep <= 0) return null;
			// A new arrival ends the sleep early, so its offset is noted and the head is judged
			// again with the updated hold.
			a = rx.feedQueue().poll(sleep, TimeUnit.MILLISECONDS);
			if (a != null) notePaceOffset(a);
			else if (head == null) return null; // nothing held; a held head is judged again
		}
	}

	/**
	 * The same array instance counts as unchanged without a compare; a null old set against a new
	 * one counts as changed.
	 */
	private static boolean csdChanged(byte[] sps, byte[] oldSps) {
		return sps != oldSps && !Arrays.equals(sps, oldSps);
	}

	private static boolean csdChanged(byte[] sps, byte[] oldSps, byte[] pps, byte[] oldPps) {
		return csdChanged(sps, oldSps) || csdChanged(pps, oldPps);
	}

	/**
	 * -1 in the open log line stands for no buffer array.
	 */
	private static int len(ByteBuffer[] bufs) {
		return bufs == null ? -1 : bufs.length;
	}

	/**
	 * csd-0 and csd-1 carry the SPS and PPS copies; with lowLatency, each extra key is set only on
	 * the API levels that define it.
	 */
	private MediaFormat format(byte[] sps, byte[] pps, boolean lowLatency) {
		MediaFormat f = MediaFormat.createVideoFormat("video/avc", width, height);
		f.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
		f.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
		if (lowLatency) {
			f.setInteger("max-input-size", 2097152);
			if (Build.VERSION.SDK_INT >= 23) {
				f.setInteger("priority", 0);
			}
			if (Build.VERSION.SDK_INT >= 30) {
				f.setInteger("low-latency", 1);
			}
		}
		return f;
	}

	/** First H.264 decoder not yet tried, or null. */
	private static String nextAvcDecoder(Set<String> tried) {
		// Walks the codecs in the platform's list order, so rotation visits decoders in that
		// order; a failure to query the list ends the walk with null.
		try {
			for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
				MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
				if (ci.isEncoder() || tried.contains(ci.getName())) continue;
				String[] types = ci.getSupportedTypes();
				for (int j = 0; j < types.length; ++j) {
					// .secure variants are skipped
					if (MIME.equalsIgnoreCase(types[j]) && !ci.getName().endsWith(".secure")) return ci.getName();
				}
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "decoder list " + e);
		}
		return null;
	}

	/** The codec that is actually open: getName() (API 18) or, failing that,
	 *  the first H.264 decoder the platform registered. */
	private static String nameOf(MediaCodec codec) {
		if (Build.VERSION.SDK_INT >= 18) {
			try {
				return (String) MediaCodec.class.getMethod("getName").invoke(codec);
			} catch (Exception ignored) {
			}
		}
		String first = nextAvcDecoder(new HashSet<String>());
		return first != null ? first : "?";
	}

	private MediaCodec createDecoder() throws IOException {
		return preferredName != null ? MediaCodec.createByCodecName(preferredName) : MediaCodec.createDecoderByType(MIME);
	}

	/**
	 * Waits for a ready surface, then creates the decoder, either the preferred name or the type
	 * default, and configures it. On API 21 and up it first tries the low-latency format; if
	 * configure throws, it releases that instance and configures a fresh one plainly. Any failure
	 * releases the instance, sets openFailed and returns null.
	 */
	private MediaCodec openCodec(Worker w, byte[] sps, byte[] pps) {
		Surface s = awaitSurface(w);
		if (s == null) return null;
		try {
			boolean hinted = Build.VERSION.SDK_INT >= 21;
			MediaCodec codec = createDecoder();
			try {
				codec.configure(format(sps, pps, hinted), s, null, 0);
			} catch (RuntimeException e) {
				if (!hinted) {
					codec.release();
					throw e;
				}
				Log.w(TAG, "codec refused the low-latency hints, configuring plain: " + e);
				codec.release();
				codec = createDecoder();
				try {
					codec.configure(format(sps, pps, false), s, null, 0);
				} catch (RuntimeException e1) {
					codec.release();
					throw e1;
				}
			}
			try {
				codec.start();
			} catch (RuntimeException e) {
				codec.release();
				throw e;
			}
			// With a preferred name set, that name is recorded without asking the codec.
			openedName = preferredName != null ? preferredName : nameOf(codec);
			Log.i(TAG, "codec started " + openedName + " csd=" + sps.length + "+" + pps.length + " size=" + width + "x" + height + " ibufs=" + len(codec.getInputBuffers()) + " obufs=" + len(codec.getOutputBuffers()));
			logDecoderCaps();
			return codec;
		} catch (Exception e) {
			Log.e(TAG, "codec open failed", e);
			openFailed = true;
		}
		return null;
	}

	/** The decoder capability list is logged once per process. */
	private static boolean capsLogged;

	/**
	 * For each H.264 decoder, logs how many profile-level entries it lists, its highest
	 * Main-profile level and its number of color formats; capsLogged limits this to the first open
	 * in the process.
	 */
	private static void logDecoderCaps() {
		if (capsLogged) return;
		capsLogged = true;
		try {
			for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
				MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
				if (ci.isEncoder()) continue;
				String[] types = ci.getSupportedTypes();
				for (int j = 0; j < types.length; ++j) {
					if (!MIME.equalsIgnoreCase(types[j])) continue;
					MediaCodecInfo.CodecCapabilities cc = ci.getCapabilitiesForType(MIME);
					int mainLevel = 0, count = 0;
					if (cc.profileLevels != null) {
						for (int k = 0; k < cc.profileLevels.length; ++k) {
							MediaCodecInfo.CodecProfileLevel pl = cc.profileLevels[k];
							++count;
							if (pl.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain && pl.level > mainLevel)
								mainLevel = pl.level;
						}
					}
					Log.i(TAG, "decoder " + ci.getName() + " avc entries=" + count + " maxMainLevel=" + mainLevel + " colors=" + cc.colorFormats.length);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "codec caps query failed", e);
		}
	}

	/**
	 * Stop and release are tried separately, so release still runs when stop throws on a broken
	 * codec.
	 */
	private void closeCodec(MediaCodec codec) {
		if (codec == null) return;
		try {
			codec.stop();
		} catch (Exception ignored) {
		}
		try {
			codec.release();
		} catch (Exception ignored) {
		}
	}

	/** Slice histogram, recorded on FED AUs so it describes what the decoder
	 *  was actually handed. */
	private void recordSlices(int n) {
		nSliceNals += n;
		if (n > maxSlicesPerAu) maxSlicesPerAu = n;
		// Sizes 1 to 4 map to buckets 0 to 3, sizes 5 to 8 to bucket 4, and anything larger to
		// bucket 5; 6 slices count in bucket 4.
		sliceHist[n == 1 ? 0 : n == 2 ? 1 : n == 3 ? 2 : n == 4 ? 3 : n <= 8 ? 4 : 5]++;
	}

	/**
	 * Waits up to 10 ms per try for a free input buffer, copies the slice range in and queues it
	 * with lastPtsUs. When no buffer is free it drains output and tries again, giving up with
	 * false once 300 ms have passed; a codec state error also returns false.
	 */
	private boolean feed(MediaCodec codec, ByteBuffer[] inBufs, MediaCodec.BufferInfo info, byte[] bytes, int off, int len) {
		long t0 = SystemClock.elapsedRealtime();
		long deadline = t0 + 300;
		for (; ; ) {
			int idx;
			try {
				idx = codec.dequeueInputBuffer(10000);
			} catch (IllegalStateException e) {
				return false; // counted by the caller
			}
			if (idx >= 0) {
				ByteBuffer buf = inBufs[idx];
				((Buffer) buf).clear();
				buf.put(bytes, off, len);
				int payload = len;
				// The delimiter goes in only if it fits after the slices; otherwise the picture is
				// queued without it.
				if (appendAud && buf.remaining() >= AUD.length) {
					buf.put(AUD);
					payload += AUD.length;
				}
				try {
					codec.queueInputBuffer(idx, 0, payload, lastPtsUs, 0);
				} catch (IllegalStateException e) {
					return false;
				}
				nFed++;
				long took = SystemClock.elapsedRealtime() - t0;
				if (took > maxFeedMs) maxFeedMs = took;
				return true;
			}
			// No free input buffer: keep draining so one frees up, for at
			// most 300 ms.
			if (SystemClock.elapsedRealtime() > deadline) return false;
			try {
				nRender += drain(codec, info);
			} catch (IllegalStateException e) {
				return false;
			}
		}
	}

	private volatile long maxFeedMs;

	/**
	 * Takes up to 12 output events without blocking and renders each decoded buffer to the
	 * Surface; buffer-changed and format notices each use up a try. It stops at the first empty
	 * result and returns the count rendered, which loop and feed add to nRender. A failure in
	 * releaseOutputBuffer is not caught here and reaches the caller.
	 */
	private int drain(MediaCodec codec, MediaCodec.BufferInfo info) {
		int frames = 0;
		for (int tries = 0; tries < 12; ++tries) {
			int idx;
			try {
				idx = codec.dequeueOutputBuffer(info, 0);
			} catch (IllegalStateException e) {
				return frames;
			}
			if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				continue; // only relevant to bytebuffer mode
			}
			if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				try {
					Log.i(TAG, "output format " + codec.getOutputFormat());
				} catch (Exception ignored) {
				}
				continue;
			}
			if (idx < 0) {
				// Nothing ready is the normal end of a drain.
				if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) ++nTryAgain;
				break;
			}
			// Time the release to the Surface.
			long t0 = System.nanoTime();
			codec.releaseOutputBuffer(idx, true);
			long relMs = (System.nanoTime() - t0) / 1_000_000;
			if (relMs > maxRelMs) maxRelMs = relMs;
			++frames;
			long nowMs = SystemClock.elapsedRealtime();
			if (lastRenderAtMs != 0) {
				long gap = nowMs - lastRenderAtMs;
				if (gap > maxGapMs) maxGapMs = gap;
				if (gap > 300) ++gaps300;
			}
			lastRenderAtMs = nowMs;
			// The arrival time is looked up by the PTS the codec echoes back; it is -1 once the
			// entry has left the 32-slot ring, and catchUp then gets an unknown age.
			long arrivedAt = arrivalFor(info.presentationTimeUs);
			catchUp.shown(nowMs, arrivedAt < 0 ? -1 : Math.max(0, nowMs - arrivedAt));
			if (arrivedAt >= 0) {
				long age = nowMs - arrivedAt;
				if (age >= 0) {
					nStageN++;
					nStageSumMs += age;
					if (age > nStageMaxMs) nStageMaxMs = age;
				}
			} else {
				++nStageMisses;
			}
			// The render-delay tracker gets the PTS in ms along with the render time.
			renderDelay.sample(nowMs, (int) (info.presentationTimeUs / 1000));
			// The awaited keyframe is now showing; matched on exact
			// presentation time.
			if (pendingKeySeq >= 0 && info.presentationTimeUs == pendingKeyPts) {
				rx.keyframeDecoded(pendingKeySeq);
				pendingKeySeq = -1;
			}
		}
		return frames;
	}

	/**
	 * Advances first and then writes, so arrivalIdx always points at the newest entry.
	 */
	private void rememberArrival(long pts, long ms) {
		arrivalIdx = (arrivalIdx + 1) % arrivalPts.length;
		arrivalPts[arrivalIdx] = pts;
		arrivalMs[arrivalIdx] = ms;
	}

	private long arrivalFor(long pts) {
		for (int i = 0; i < arrivalPts.length; ++i) {
			// The mask wraps the backward walk and relies on the ring length being a power of two:
			// with 32 slots the mask is 31, so index -1 becomes 31.
			int idx = (arrivalIdx - i) & (arrivalPts.length - 1);
			if (arrivalPts[idx] == pts) return arrivalMs[idx];
			// A never-written slot means no older entries exist.
			if (arrivalPts[idx] == -1) break;
		}
		return -1;
	}

	private volatile long nStageN, nStageSumMs, nStageMaxMs, nStageMisses;

	private volatile long nCatchUp;

	/**
	 * Writes decoder, pacing, network, slice, delay, loss, NACK, FEC and receive-thread counters,
	 * most of them read from the receiver and its reassembler, as one log line per group.
	 */
	private void logStats() {
		Log.i(TAG, String.format("client fed=%d render=%d q=%d drop(q=%d feed=%d) tryAgain=%d errors=%d reconfig=%d noCsd=%d maxGapMs=%d gaps300=%d maxFeedMs=%d maxRelMs=%d fps=%d auFed=%d out=%d outMax=%d catchUp=%d", nFed, nRender, rx.feedQueue().size(), rx.queueFullDrops,
				nFeedDrop, nTryAgain, nErrors, nReconfig, nNoCsd, maxGapMs, gaps300, maxFeedMs, maxRelMs, rx.fpsReceived, nAuFed, nAuFed - nRender - nAuDropped, maxOutstanding, nCatchUp));
		// The pace line is skipped only when pacing is switched off; it also shows whether pacing
		// is active right now.
		if (paceMs != 0) {
			Log.i(TAG, String.format("pace ms=%s active=%d fed=%d late=%d forced=%d resets=%d heldMax=%d waitAvg=%d delayAvg=%d delayMax=%d p95=%d", paceMs == PACE_AUTO ? "auto" : paceMs + "", pacingActive() ? 1 : 0, paceFed, paceLate, paceForced,
					paceResets, paceHeldMax, paceFed > 0 ? paceWaitSumMs / paceFed : 0, paceCurN > 0 ? paceCurSum / paceCurN : 0, paceCurMax, paceP95));
		}
		Reassembler reasm = rx.reassembler();
		Log.i(TAG, String.format("net pkts=%d bytes=%d aus=%d gap=%d partial=%d waitKey=%d stale=%d proto=%d idr=%d peakPending=%d status=%s enc=%s noKey=%d badTag=%d foreign=%d", reasm.packets, reasm.bytesIn, rx.ausToDecoder, reasm.ausGapLost, reasm.ausIncomplete,
				reasm.ausWaitKey, reasm.pktsStale, reasm.ausProtocolError, rx.idrSent, reasm.peakPending, rx.status(), rx.isEncrypted() ? "on" : "off", rx.pktsUndecryptable, rx.pktsBadTag, rx.pktsForeign));
		Log.i(TAG, rx.audioSummary());
		if (rx.stillListener instanceof StillOverlay) {
			Log.i(TAG, ((StillOverlay) rx.stillListener).summary());
		}
		Log.i(TAG, String.format("slices nals=%d perAuMax=%d s1=%d s2=%d s3=%d s4=%d s58=%d s9p=%d pfx=%d pfxKey=%d pfxNal=%d pfxBytes=%d pfxFragGone=%d pmode=%d", nSliceNals, maxSlicesPerAu, sliceHist[0], sliceHist[1], sliceHist[2], sliceHist[3], sliceHist[4], sliceHist[5],
				nPartialFed, reasm.partialFedKey, reasm.partialNalsKept, reasm.partialBytesKept, reasm.partialFragGone, reasm.partialMode()));
		Log.i(TAG, "delay" + rx.netDelay().suffix("net") + renderDelay.suffix("ren") + String.format(" stageN=%d stageSum=%d stageMax=%d stageMiss=%d", nStageN, nStageSumMs, nStageMaxMs, nStageMisses));
		Log.i(TAG, String.format("lossrun ev=%d sum=%d max=%d h1=%d h2=%d h3=%d h46=%d h712=%d big=%d", reasm.holeEvents, reasm.holeAUs, reasm.holeMaxAUs, reasm.holeHist[0], reasm.holeHist[1], reasm.holeHist[2], reasm.holeHist[3], reasm.holeHist[4], reasm.holeHist[5]));
		Log.i(TAG, String.format("idrfrag ok=%d fail=%d still=%d h1=%d h2=%d h3=%d h46=%d h712=%d big=%d", reasm.idrComplete, reasm.idrFailed, reasm.idrStillArriving, reasm.idrMissHist[0], reasm.idrMissHist[1], reasm.idrMissHist[2], reasm.idrMissHist[3], reasm.idrMissHist[4],
				reasm.idrMissHist[5]));

		Log.i(TAG, String.format("nack on=%d msgs=%d ent=%d frags=%d whole=%d retx=%d useful=%d dup=%d stale=%d repaired=%d held=%d heldDrop=%d giveUp=%d", reasm.nack() ? 1 : 0, reasm.nackMsgs, reasm.nackEntries, reasm.nackFragsAsked, reasm.nackWholeAsked, reasm.retxIn,
				reasm.retxUseful, reasm.retxDup, reasm.retxStale, reasm.ausRepaired, reasm.heldFed, reasm.heldDropped, reasm.holdGiveUps));
		Log.i(TAG, String.format("nack2 ghosts=%d filled=%d heldWaitSum=%d heldWaitMax=%d ready=%d staleExp=%d srtt=%d rttN=%d", reasm.ghostsOpened, reasm.ghostsFilled, reasm.heldWaitSumMs, reasm.heldWaitMaxMs, reasm.readyCount(), reasm.staleExpiries, reasm.srtt(),
				reasm.rttSamples));
		// FEC receiver counters.
		Log.i(TAG, String.format("fec par=%d late=%d pdrop=%d fix=%d amb=%d saved=%d pbytes=%d", reasm.fecParityIn, reasm.fecParityLate, reasm.fecParityDropped, reasm.fecRepaired, reasm.fecAmbiguous, reasm.fecAuSaved, reasm.fecParityBytes));

		Log.i(TAG, String.format("keyspan n=%d sum=%d max=%d over=%d s25=%d s50=%d s100=%d s150=%d s250=%d s400=%d big=%d", reasm.keySpanN, reasm.keySpanSumMs, reasm.keySpanMaxMs, reasm.keySpanOverHeadN, reasm.keySpanHist[0], reasm.keySpanHist[1], reasm.keySpanHist[2],
				reasm.keySpanHist[3], reasm.keySpanHist[4], reasm.keySpanHist[5], reasm.keySpanHist[6]));
		Log.i(TAG, String.format("wxo n=%d ageSum=%d ageMax=%d tailSum=%d s25=%d s50=%d s100=%d s150=%d s250=%d s400=%d big=%d", reasm.expiryN, reasm.expiryAgeSumMs, reasm.expiryAgeMaxMs, reasm.expiryTailSumMs, reasm.expiryAgeHist[0], reasm.expiryAgeHist[1], reasm.expiryAgeHist[2],
				reasm.expiryAgeHist[3], reasm.expiryAgeHist[4], reasm.expiryAgeHist[5], reasm.expiryAgeHist[6]));
		// Receive-thread service gaps.
		Log.i(TAG, String.format("rxgap n=%d sum=%d slow=%d max=%d g0=%d g10=%d g30=%d g100=%d g300=%d big=%d", reasm.rxGapN, reasm.rxDelays, reasm.rxSlowMs, reasm.rxGapMax, reasm.rxGapHist[0], reasm.rxGapHist[1], reasm.rxGapHist[2], reasm.rxGapHist[3], reasm.rxGapHist[4],
				reasm.rxGapHist[5]));
	}

	/**
	 * Builds the three-line on-screen status: receiver status and frame counts, then reassembler
	 * loss counters, then render freeze figures, age above the mean and the mean time from arrival
	 * to render.
	 */
	public String overlay() {
		Reassembler reasm = rx.reassembler();
		return String.format("%s  fps %d  rendered %d\nloss gap %d part %d wait %d  idr %d\nfreeze %d ms / %d ev  age %d ms  stage %d ms", rx.status(), rx.fpsReceived, nRender, reasm.ausGapLost, reasm.ausIncomplete, reasm.ausWaitKey, rx.idrSent,
				renderDelay.freezeMs, renderDelay.freezeEvents, renderDelay.ageAboveMeanMs(), nStageN > 0 ? nStageSumMs / nStageN : 0);
	}

	/**
	 * The decode thread; loop and awaitSurface check its on flag as the stop signal.
	 */
	private final class Worker extends Thread {
		volatile boolean on = true;

		Worker() {
			super("pelnerix.codec");
		}

		@Override
		public void run() {
			// The raised priority applies to this thread only and is set before any waiting.
			if (displayPriority) android.os.Process.setThreadPriority(-4);
			// Runs are serialized; a long wait for the previous one is logged,
			// and the stream restarts from a fresh keyframe.
			long t0 = android.os.SystemClock.elapsedRealtime();
			// runLock admits one loop at a time, so a worker started right after stop waits for
			// the old one to close its codec.
			synchronized (runLock) {
				// A worker stopped while waiting here never runs.
				if (!on) return;
				long waited = android.os.SystemClock.elapsedRealtime() - t0;
				if (waited > 100) {
					Log.w(TAG, "codec: waited " + waited + " ms for the previous run");
					rx.feedQueue().clear();
					rx.reassembler().needKeyframe(android.os.SystemClock.elapsedRealtime());
				}
				loop(this);
			}
		}
	}
}
