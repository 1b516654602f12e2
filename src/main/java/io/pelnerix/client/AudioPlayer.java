/*
 * Buffers incoming AAC frames and plays them through one worker thread that owns the MediaCodec
 * decoder and the AudioTrack. offer() appends frames under the object lock, trims the queue when
 * it grows past its cap, starts the worker when none is running and wakes it. run() waits until
 * enough frames are queued, takes one frame at a time, reopens the decoder whenever the codec or
 * config changes, and writes the decoded PCM to the track. The queue, config, codec and cable flag
 * are guarded by this object's monitor, while the volatile counters are read by summary() from any
 * thread.
 */
package io.pelnerix.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes AAC frames on a worker thread and plays them on an AudioTrack.
 * {@link #eldFailed} is set once ELD turns out not to be decodable here.
 */
final class AudioPlayer implements Runnable {
    private static final String TAG = "pelnerix";

    private final AudioManager audioManager;
    /**
     * Encoded frames, oldest first; every access holds this object's monitor.
     */
    private final ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>();
    private final AudioManager.OnAudioFocusChangeListener focus =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int change) {
                    // Ducking keeps playing; any other loss silences.
                    focusLost = change < 0 && change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                }
            };
    /**
     * Passed to the decoder as csd-0. It is kept across offers that carry none, and cleared by
     * stop() or by a refused decoder open, after which offers are ignored until one brings a
     * config again.
     */
    private byte[] config;
    private int codec;
    private boolean cable;
    /**
     * True while a worker is meant to run; offer() starts a new thread only when this is false.
     */
    private boolean running;
    private Thread thread;
    /**
     * Sum and count of the queue depths seen each time the worker takes a frame; summary() prints
     * their ratio as the average depth.
     */
    private long queuedSum;
    private long queuedN;

    private boolean haveFocus;
    /**
     * Volatile because the focus callback and stop() write it while the worker thread reads it
     * before every write to the track.
     */
    private volatile boolean focusLost;

    /**
     * offer() increments framesIn and framesDropped; the worker updates the rest; summary() reads
     * them all.
     */
    volatile int framesIn;
    volatile int framesPlayed;
    volatile int framesDropped;
    volatile int failures;
    volatile int trackMs;
    volatile int underruns;
    /**
     * Largest absolute 16-bit sample in the latest level sample, from 0 to 32768.
     */
    volatile int peak;
    volatile boolean eldFailed;

    AudioPlayer(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /** Bit mask of the codecs still worth offering. */
    int codecs() {
        // Once ELD has failed, only LC is offered; eldFailed is never cleared here.
        return eldFailed ? AudioRules.CODEC_LC : AudioRules.CODEC_ELD | AudioRules.CODEC_LC;
    }

    /**
     * A null config keeps the previous one. With no config yet, or an empty list, the frames are
     * discarded without being counted. Trim example: on cable the start depth is 3 and the cap 9,
     * so a queue of 10 is cut to 3 and 7 drops are counted; off cable 13 frames are cut to 6.
     */
    synchronized void offer(int codec, byte[] config, List<byte[]> frames, boolean cable) {
        // Frames queued for another codec or config cannot be decoded with this one: drop them.
        if (codec != this.codec || config != null && !Arrays.equals(config, this.config)) {
            framesDropped += queue.size();
            queue.clear();
        }
        if (config != null) this.config = config;
        if (this.config == null || frames.isEmpty()) return;
        this.codec = codec;
        this.cable = cable;
        for (byte[] frame : frames) queue.addLast(frame);
        framesIn += frames.size();
        // Bounded: past the cap, drop the oldest back to the start depth.
        int cap = AudioRules.maxFrames(cable);
        if (queue.size() > cap) {
            while (queue.size() > AudioRules.startFrames(cable)) {
                queue.pollFirst();
                framesDropped++;
            }
        }
        if (!running) {
            running = true;
            thread = new Thread(this, "pelnerix.audio");
            thread.start();
        }
        // Wakes a worker waiting for the queue to fill; the worker also polls every 10 ms.
        notifyAll();
    }

    /**
     * The worker sees running false, or a newer worker in thread, at its next check and returns
     * through its finally block. join waits at most 500 ms, so the decoder and track may still be
     * releasing after this returns.
     */
    void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            queue.clear();
            config = null;
            t = thread;
            thread = null;
            notifyAll();
        }
        if (t != null) {
            try { t.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        abandonFocus();
    }

    String summary() {
        // Example: 45 queued over 10 takes prints "4.5"; before any take it prints "-".
        String avgQ = queuedN > 0 ? String.format("%.1f", queuedSum / (double) queuedN) : "-";
        return "audio in=" + framesIn + " played=" + framesPlayed
                + " dropped=" + framesDropped + " queueAvg=" + avgQ
                + " underruns=" + underruns + " fail=" + failures
                + " trackMs=" + trackMs + " peak=" + peak
                + (focusLost ? " focusLost" : "")
                + (eldFailed ? " eldFailed" : "");
    }

    private void takeFocus() {
        if (haveFocus || audioManager == null) return;
        // Requests music-stream focus only once until abandoned. A refused request marks focus as
        // lost, so the worker decodes without writing to the track.
        haveFocus = audioManager.requestAudioFocus(focus,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        focusLost = !haveFocus;
    }

    private void abandonFocus() {
        if (audioManager != null) audioManager.abandonAudioFocus(focus);
        // Resetting both flags lets the next takeFocus() request focus again.
        haveFocus = false;
        focusLost = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        MediaCodec decoder = null;
        AudioTrack track = null;
        byte[] decodedConfig = null;
        int decodedCodec = 0;
        ByteBuffer[] in = null;
        ByteBuffer[] out = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[0];
        // While set, the worker waits for startFrames before taking a frame. It starts set so
        // playback begins with a cushion, and it is cleared after each handled frame.
        boolean resync = true;
        takeFocus();
        try {
            while (true) {
                byte[] frame;
                int frameCodec;
                byte[] frameConfig;
                // Declared inside the loop, so starvation is timed only within one wait; 0 means
                // the starvation has not begun.
                long starving = 0;
                synchronized (this) {
                    while (running && thread == Thread.currentThread()
                            && (queue.isEmpty() || (resync && queue.size() < AudioRules.startFrames(cable)))) {
                        // Only count underruns after the feed has started:
                        // the wait to fill the queue is not one.
                        long now = SystemClock.elapsedRealtime();
                        if (!resync && queue.isEmpty()) {
                            // The threshold is at least 60 ms: trackMs 85 gives 85 ms, while
                            // trackMs 0 (no track yet) or 20 gives 60 ms.
                            if (starving == 0) starving = now;
                            else if (now - starving > Math.max(60, trackMs)) {
                                // Starved for longer than the track buffer:
                                // refill to the start depth before playing on.
                                resync = true;
                                underruns++;
                            }
                        }
                        // The timed wait lets starvation be measured even when no offer arrives.
                        // An interrupt ends the worker, and finally releases everything.
                        try { wait(10L); } catch (InterruptedException e) { return; }
                    }
                    if (!running || thread != Thread.currentThread()) return;
                    queuedSum += queue.size();
                    queuedN++;
                    frame = queue.pollFirst();
                    // Codec and config are read in the same lock as the frame, so the next check
                    // compares against a consistent pair.
                    frameCodec = codec;
                    frameConfig = config;
                }

                // Open the decoder the first time and whenever the codec or
                // its config changes.
                if (decoder == null || frameCodec != decodedCodec || !Arrays.equals(frameConfig, decodedConfig)) {
                    if (decoder != null) {
                        // stop() can throw when the codec is in an error state; the decoder is
                        // released regardless.
                        try { decoder.stop(); } catch (RuntimeException ignored) {}
                        decoder.release();
                        decoder = null;
                    }
                    try {
                        // The decoder is always configured for 48 kHz stereo with raw, non-ADTS
                        // frames; the actual output rate and channel count arrive later as
                        // INFO_OUTPUT_FORMAT_CHANGED.
                        MediaFormat format = MediaFormat.createAudioFormat(
                                MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(frameConfig));
                        format.setInteger(MediaFormat.KEY_IS_ADTS, 0);
                        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                        decoder.configure(format, null, null, 0);
                        decoder.start();
                        in = decoder.getInputBuffers();
                        // These are the array-based buffer accessors that the deprecation
                        // suppression covers.
                        out = decoder.getOutputBuffers();
                        decodedConfig = frameConfig;
                        decodedCodec = frameCodec;
                        Log.i(TAG, "audio: decoder open codec=" + frameCodec);
                    } catch (Exception e) {
                        failures++;
                        Log.w(TAG, "audio: decoder refused codec=" + frameCodec + ": " + e);
                        if (decoder != null) {
                            try { decoder.release(); } catch (RuntimeException ignored) {}
                            decoder = null;
                        }
                        if (frameCodec == AudioRules.CODEC_ELD) {
                            eldFailed = true;
                        }
                        synchronized (this) {
                            // Drop what was queued for the refused config;
                            // playback resumes with the next config.
                            queue.clear();
                            config = null;
                        }
                        resync = false;
                        decodedConfig = frameConfig;
                        decodedCodec = frameCodec;
                        // The frame just taken is discarded without counting it as dropped;
                        // decoder stays null, so a later frame attempts a fresh open.
                        continue;
                    }
                }

                try {
                    // Waits up to 20 ms for an input slot. If none frees up, this frame is lost
                    // uncounted, but ready output is still drained below.
                    int index = decoder.dequeueInputBuffer(20000L);
                    if (index >= 0) {
                        ByteBuffer target = in[index];
                        ((Buffer) target).clear();
                        target.put(frame);
                        decoder.queueInputBuffer(index, 0, frame.length, 0, 0);
                    }
                    while (true) {
                        // A zero timeout drains only what is ready; any other negative result,
                        // such as try-again-later, ends the drain.
                        int which = decoder.dequeueOutputBuffer(info, 0);
                        if (which == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            out = decoder.getOutputBuffers();
                        } else if (which == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat actual = decoder.getOutputFormat();
                            // The track is rebuilt in the decoder's real format, which also
                            // recomputes trackMs.
                            if (track != null) { track.release(); track = null; }
                            track = openTrack(actual.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                    actual.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                        } else if (which >= 0) {
                            if (info.size > 0) {
                                // Fallback for output that arrives before any format-change
                                // notice.
                                if (track == null) track = openTrack(48000, 2);
                                // Grows to the largest output seen and is reused for every frame.
                                if (pcm.length < info.size) pcm = new byte[info.size];
                                ByteBuffer source = out[which];
                                ((Buffer) source).position(info.offset);
                                source.get(pcm, 0, info.size);
                                // Sample the level on every 16th frame.
                                if (framesPlayed % 16 == 0) {
                                    int p = 0;
                                    // Stepping 8 bytes reads one little-endian 16-bit sample per
                                    // block: in stereo, the left channel of every second frame.
                                    // Example: bytes 0x00, 0x80 form -32768, giving v = 32768.
                                    for (int i = 0; i + 1 < info.size; i += 8) {
                                        int v = Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)));
                                        if (v > p) p = v;
                                    }
                                    peak = p;
                                }
                                // Without focus keep decoding, but pause and
                                // flush the track instead of writing to it.
                                if (focusLost) {
                                    // Flushing discards PCM the track already holds, so stale
                                    // audio is not heard when focus returns.
                                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                        track.pause();
                                        track.flush();
                                    }
                                } else {
                                    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play();
                                    track.write(pcm, 0, info.size);
                                }
                                // Counts every output buffer with data, including those discarded
                                // while focus is lost.
                                framesPlayed++;
                            }
                            // Each dequeued buffer, empty or not, must go back to the codec, or
                            // its output slots run out.
                            decoder.releaseOutputBuffer(which, false);
                        } else {
                            break;
                        }
                    }
                } catch (RuntimeException e) {
                    failures++;
                    Log.w(TAG, "audio: decode failed: " + e);
                    if (decodedCodec == AudioRules.CODEC_ELD && framesPlayed == 0) {
                        // ELD failing before anything was played counts as
                        // unsupported on this device.
                        eldFailed = true;
                    }
                    // Clearing decodedConfig forces the next frame to reopen the decoder; the
                    // frame that failed is lost.
                    try { decoder.release(); } catch (RuntimeException ignored) {}
                    decoder = null;
                    decodedConfig = null;
                }
                // From here on, an empty queue counts toward starvation instead of counting as the
                // initial fill.
                resync = false;
            }
        } finally {
            // Runs on every exit of the worker: stop, interrupt, or an exception thrown outside
            // the inner catches.
            if (decoder != null) {
                try { decoder.stop(); } catch (RuntimeException ignored) {}
                try { decoder.release(); } catch (RuntimeException ignored) {}
            }
            if (track != null) {
                try { track.stop(); } catch (RuntimeException ignored) {}
                track.release();
            }
            Log.i(TAG, summary());
        }
    }

    /**
     * Opens a streaming 16-bit track with the device's minimum buffer, or
     * 50 ms of audio when the device reports none.
     */
    private AudioTrack openTrack(int sampleRate, int channels) {
        int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int min = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
        // The fallback is 50 ms of 16-bit audio: at 48000 Hz stereo, 48000 * 2 * 2 / 20 = 9600
        // bytes.
        if (min <= 0) min = sampleRate * channels * 2 / 20;
        // Example: 48000 Hz stereo with a 7680-byte minimum gives 1000 * 7680 / 192000 = 40 ms.
        trackMs = 1000 * min / (sampleRate * channels * 2);
        Log.i(TAG, "audio: track " + sampleRate + " Hz x" + channels + " buffer=" + min + " B (" + trackMs + " ms)");
        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, mask,
                AudioFormat.ENCODING_PCM_16BIT, min, AudioTrack.MODE_STREAM);
    }
}
