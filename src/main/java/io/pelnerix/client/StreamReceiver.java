/*
 * Receives one sender's LVTP datagrams, over UDP or over a TCP socket carrying two-byte
 * length-prefixed frames, and gates each one by source address, epoch and sealing. Video and
 * parity packets are then reassembled into access units and queued for a decoder. connect or
 * connectUsb resets the session state, then starts a receive loop (netLoop or usbLoop) and
 * tickLoop. The receive loop decodes every packet in place in recvBuf and dispatches it by type.
 * tickLoop sleeps TICK_MS between rounds, releases swept AUs, sends NACKs or keyframe requests,
 * repeats the HELLO and reports telemetry. Accepted key announces install a ChaChaPoly cipher that
 * opens sealed payloads and seals outgoing input, and every outgoing packet funnels through send
 * or sendUsb under sendLock.
 */
package io.pelnerix.client;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the UDP socket (or the USB connection), the network thread that
 * reassembles frames, and the feed queue that the decoder drains. One thread
 * does receiving and reassembly, one thread ticks: it expires stale frames,
 * decides when to ask for a keyframe, sends HELLOs and the telemetry.
 */
public final class StreamReceiver {
  private static final String TAG = "pelnerix";

  /**
   * 512 KiB (512 × 1024) asked of the UDP socket in connect, so bursts of fragments can queue
   * while the network thread is busy.
   */
  public static final int RECV_BUFFER_BYTES = 524288;

  // Tick, HELLO and telemetry intervals.
  public static final int TICK_MS = 50;
  /**
   * tickLoop sends a HELLO once this much time has passed since lastHelloAtMs; helloNow and a
   * newly sealed session set lastHelloAtMs to 0 so the next tick sends at once.
   */
  public static final int HELLO_INTERVAL_MS = 1000;
  public static final int TELEMETRY_INTERVAL_MS = 1000;

  // Connection states surfaced to the UI.
  public static final int STATE_IDLE = 0;
  /**
   * HELLO is entered on connect and STREAMING on every video packet; tickLoop sets LOST after
   * SENDER_GONE_MS without video, and connect, receive or send failures set ERROR.
   */
  public static final int STATE_HELLO = 1;
  public static final int STATE_STREAMING = 2;
  public static final int STATE_LOST = 3;
  public static final int STATE_ERROR = 4;

  // If no video for this long, the sender counts as gone.
  public static final int SENDER_GONE_MS = 3000;

  // NACKs without any re-send before the NACK policy is turned off.
  public static final int NACK_PROBE = 20;

  // Input kinds.
  public static final int IN_CLICK = 1;
  /**
   * Written into byte 0 of the nine-byte input payload by sendInput; sendKey, sendText and
   * sendSetting use kinds 8, 9 and 10 in the same byte.
   */
  public static final int IN_RIGHT = 2;
  public static final int IN_DOWN = 3;
  public static final int IN_MOVE = 4;
  public static final int IN_UP = 5;
  public static final int IN_SCROLL = 6;
  public static final int IN_HOLD = 7;

  // Control sub-types.
  public static final int SUB_INPUT_MODE = 35;
  /**
   * Read from recvBuf[20], the first byte after the 20-byte header, by handleSenderControl;
   * SUB_INPUT is instead the control type of every outgoing input packet.
   */
  public static final int SUB_TEXT_FOCUS = 38;
  public static final int SUB_BRIGHTNESS = 39;
  public static final int SUB_SETTINGS = 40;
  public static final int SUB_INPUT = 48;

  // Whether the network thread may raise itself to display priority.
  static volatile boolean displayPriority = true;

  /**
   * Empty payload for the goodbye control that disconnect sends.
   */
  private static final byte[] NO_PAYLOAD = new byte[0];

  /**
   * Used from both the receive thread and the tick thread; sweep, add, pollReady and the NACK
   * counters all go through this one instance.
   */
  private final Reassembler reassembler = new Reassembler();
  private final DelayKpi netDelay = new DelayKpi();

  /**
   * Bounded: when offer fails, feedAu counts a drop and asks for a keyframe instead of blocking
   * the network thread.
   */
  private final ArrayBlockingQueue<Reassembler.Au> feed;
  // Socket writes come from several threads; this lock keeps them whole.
  private final Object sendLock = new Object();
  /**
   * afterArrival and feedAu run on both the receive and tick threads; this lock keeps the capacity
   * check and its pollReady/offer pairs together, and feedAu's counts whole.
   */
  private final Object feedLock = new Object();

  /**
   * Both loops poll this; disconnect, a lost USB read or a failed USB write clears it.
   */
  private volatile boolean running;
  private DatagramSocket socket;
  private InetAddress senderAddr;
  private int senderPort;
  private Thread netThread;
  private Thread tickThread;

  // The HELLO payload: device name, capability bytes and the optional TLVs.
  private final byte[] helloPayload = new byte[159];
  /**
   * Length of the built HELLO payload; sendHello can grow it by three bytes when it first appends
   * the battery TLV.
   */
  private int helloLen;
  /**
   * Offset of the four salt bytes that useAnnounce fills once a session is sealed; -1 when no
   * identity was set at buildHello.
   */
  private int helloTagOff = -1;
  private int helloNonceOff = -1;
  private int helloBatteryOff = -1;
  // Offsets of the panel-pixel and panel-size TLVs. -1 = not sent.
  private int helloPanelOff = -1, helloMmOff = -1;

  /**
   * Taken from the first video packet after connect; a video packet with another epoch resets the
   * stream, and audio, still and parity packets must match it.
   */
  private int epoch;
  private boolean haveEpoch;
  public volatile int ausToDecoder;   // AUs handed to the decoder queue
  public volatile int epochChanges;
  public volatile int idrSent;
  public volatile int hellosSent;
  public volatile int nacksSent;
  public volatile int nackFallbacks;     // times NACK was turned off for lack of re-sends
  private int nackMsgsAtEpoch, retxAtEpoch; // feedback snapshot for the silent-sender check
  public volatile int pktsForeign;    // packets from a host we did not connect to
  public volatile int pktsRejected;   // packets that did not decode
  public volatile int queueFullDrops; // AUs the decoder could not keep up with
  public volatile int fpsReceived;    // AUs/s handed to the decoder
  public volatile int badAnnounces;
  private volatile long lastHelloAtMs;
  private volatile long lastVideoAtMs;
  /**
   * tickLoop state for the per-second rates: fedAtLastTelemetry and shownAtLastTelemetry hold the
   * counters at the previous report.
   */
  private long lastTelemetryAtMs;
  private int fedAtLastTelemetry;
  private long shownAtLastTelemetry;

  volatile SettingsListener settingsListener;

  private volatile int panelW, panelH;
  // Panel size in tenths of a millimetre (long side, short side).
  private volatile int panelTenthsMmW, panelTenthsMmH;
  // Refresh rates in hundredths of a hertz.
  private volatile int[] refreshCentiHz = new int[0];
  private volatile boolean nackWanted;
  // Decoder limits sent in the HELLO; 0 means unknown and is omitted.
  private volatile int decLevel, decMaxW, decMaxH;
  /**
   * Filled by collectNacks; only the first nn bytes it reports are sent.
   */
  private final byte[] nackBuf = new byte[257];

  // Battery level 0..100 with the charging flag in bit 7. -1 = unknown.
  private volatile int battery = -1;

  // Notified when the Mac reports what holds its text focus.
  volatile TextFocusListener textFocusListener;

  // Mac-shown brightness to the app. Null = the feature is off.
  volatile BrightnessListener brightnessListener;

  // Frames shown by the decoder (rides back in telemetry).
  volatile long framesShown;
  volatile int catchUps;
  // Offered audio rejected before it reaches a decoder.
  volatile int audioRejected;

  private final AudioRules.Order audioOrder = new AudioRules.Order();
  private volatile boolean haveVideoPts; // audio is only timed against a known picture
  private volatile int videoPts;         // pts of the latest video packet; audio tracks it
  volatile AudioPlayer audio;

  /**
   * Written into the HELLO by buildHello, so a change takes effect at the next connect.
   */
  private volatile boolean largePayload = false;

  private volatile LvCrypto.Identity identity;
  private final MacSession session = new MacSession();
  /**
   * Shared keys keyed by MacTrust.id of the sender's public key, so repeated announces skip the
   * slow derivation.
   */
  private final Map<String, MacSession.Shared> shared = new ConcurrentHashMap<>();

  // Shared-key derivation runs on its own thread so the network thread does not stall.
  private volatile boolean deriving;
  public volatile byte[] pairedMacKey;
  public volatile int pktsUnsealed;      // plaintext video dropped
  public volatile int pktsUndecryptable; // encrypted but no key
  public volatile int pktsBadTag;
  public volatile int pktsReplayed;
  // Command counter for input packets.
  private long inputCounter;
  /**
   * Created on first use by inputHandler(); all input, key and setting sends run on its thread.
   */
  private Handler inputHandler;

  public volatile boolean touchControl;
  public volatile boolean dragOpen;
  public volatile boolean keysAvailable;
  public volatile boolean smoothMotion;

  /**
   * Taken from the accepted announce; sealed video or parity with a frame sequence before it is
   * counted as replayed and dropped.
   */
  private volatile int firstSeq; // first frame of the sealed session (replay floor)
  private volatile long provenAtMs;
  private volatile long sealedAtMs;

  public volatile StillListener stillListener;

  private volatile ChaChaPoly cipher;
  private volatile byte[] cipherKey;
  private volatile byte[] cipherMacKey;
  private volatile byte[] cipherSalt;
  /**
   * Cached cipher for outgoing input, rebuilt whenever cipherKey changes reference.
   */
  private ChaChaPoly inputCipher;
  private byte[] inputCipherKey;

  /**
   * Random 16-bit start; sendKeyed increments it and wraps at 65536.
   */
  private int keySeq = new Random().nextInt(65536);

  /**
   * Starts at -3000 so keyFailing is false from boot: for now = 0, 0 - (-3000) = 3000 is not below
   * 3000.
   */
  private volatile long keyFailedAtMs = -3000L;

  public final ClearVideo clearVideo = new ClearVideo();

  private volatile String connectedHost = "";

  /**
   * aadBuf, recvBuf and nonceBuf are reused for every packet and belong to the receive thread;
   * recvBuf's 1500 bytes bound each datagram and each USB frame.
   */
  private final byte[] aadBuf = new byte[LVTP.HEADER_SIZE];
  private final byte[] recvBuf = new byte[1500];
  private final byte[] nonceBuf = new byte[12];

  public final MacTrust macTrust = new MacTrust();

  /**
   * Non-null exactly while a USB session is the active transport; send, sendInputNow, sendKeyed
   * and handleSenderControl branch on it.
   */
  private volatile Socket usbSocket;
  private volatile OutputStream usbOut;

  private volatile int state = STATE_IDLE;
  private volatile String detail = "";

  /**
   * The capacity bounds how many complete AUs may wait for the decoder before feedAu starts
   * dropping.
   */
  public StreamReceiver(int queueCapacity) {
    feed = new ArrayBlockingQueue<>(queueCapacity);
  }

  /**
   * Packs level and charging flag into one int: level 57 charging gives 0x80 | 57 = 185, and
   * sendHello splits it back into 185 & 0x7F = 57 and flag 1; a level outside 0..100 gives -1 and
   * no battery TLV.
   */
  public void setBattery(int level, boolean charging) {
    battery = level < 0 || level > 100 ? -1 : (charging ? 0x80 : 0) | level;
  }

  /**
   * The public key also goes into the HELLO, but only when buildHello runs at the next connect.
   */
  public void setIdentity(LvCrypto.Identity identity) {
    this.identity = identity;
    macTrust.setOwnKey(identity == null ? null : identity.pub);
  }

  /**
   * Zero makes now - lastHelloAtMs reach HELLO_INTERVAL_MS, so the next tick sends a HELLO.
   */
  public void helloNow() { lastHelloAtMs = 0L; }

  public boolean isEncrypted() { return cipher != null; }

  // True when making a session key failed within the last three seconds.
  public boolean keyFailing(long nowMs) { return nowMs - keyFailedAtMs < 3000L; }

  public String connectedHost() { return connectedHost; }

  // Last time the Mac proved itself, by a sealed packet or a valid announce.
  private long aliveAtMs() { return Math.max(sealedAtMs, provenAtMs); }

  // Forgets a paired Mac; true if it is the one the live session is sealed with.
  public boolean forgetMac(String id) {
    // Held on the session lock so it cannot interleave with useAnnounce installing a key for the
    // same sender; the installed cipher is left in place and the result only tells whether it
    // matches.
    synchronized (session) {
      macTrust.forget(id);
      shared.remove(id);
      byte[] macKey = cipherMacKey;
      return macKey != null && MacTrust.id(macKey).equals(id);
    }
  }

  public boolean canEncrypt() { return identity != null; }

  public void setLargePayload(boolean largePayload) { this.largePayload = largePayload; }

  /**
   * sendHello rewrites the panel TLV from these fields only if it was present at buildHello, that
   * is if both were positive at connect.
   */
  public void setPanel(int panelW, int panelH) {
    this.panelW = panelW;
    this.panelH = panelH;
  }

  public void setPanelMillimetres(double a, double b) {
    // Long side first: 94.2 and 150.3 mm give 1503 and 942 tenths.
    panelTenthsMmW = (int) Math.round(Math.max(a, b) * 10.0);
    panelTenthsMmH = (int) Math.round(Math.min(a, b) * 10.0);
  }

  public void setDecoderLimits(int decLevel, int decMaxW, int decMaxH) {
    this.decLevel = decLevel;
    this.decMaxW = decMaxW;
    this.decMaxH = decMaxH;
  }

  /**
   * Also switched on the reassembler now; handleVideo turns it back on after a new epoch if the
   * silent-sender check switched it off.
   */
  public void setNackWanted(boolean nackWanted) {
    this.nackWanted = nackWanted;
    reassembler.setNack(nackWanted);
  }

  public Reassembler reassembler() { return reassembler; }

  public DelayKpi netDelay() { return netDelay; }

  public ArrayBlockingQueue<Reassembler.Au> feedQueue() { return feed; }

  public int state() { return state; }

  /**
   * Combines the state word with detail, e.g. "error: bad port 0".
   */
  public String status() {
    String s;
    switch (state) {
      case STATE_HELLO: s = "hello"; break;
      case STATE_STREAMING: s = "streaming"; break;
      case STATE_LOST: s = "no sender"; break;
      case STATE_ERROR: s = "error"; break;
      default: s = "idle"; break;
    }
    return detail.isEmpty() ? s : s + ": " + detail;
  }

  public boolean isRunning() { return running; }

  // --- USB connection: the same LVTP datagrams in 16-bit-length TCP frames. ---

  public boolean isUsb() { return usbSocket != null; }

  /**
   * Refuses while a session runs, closing the offered socket. The 200 ms read timeout lets readUsb
   * re-check running. The output stream is set before usbSocket, so send never sees USB active
   * without a stream.
   */
  public synchronized boolean connectUsb(Socket s, String deviceName) {
    if (running) { try { s.close(); } catch (IOException e) {} return false; }
    try {
      s.setTcpNoDelay(true);
      s.setSoTimeout(200);
      usbOut = s.getOutputStream();
    } catch (IOException e) {
      try { s.close(); } catch (IOException e2) {}
      return false;
    }
    usbSocket = s;
    // Clearing the UDP peer makes send take the USB path only.
    senderAddr = null; // no datagram peer over USB
    touchControl = false;
    dragOpen = false;
    smoothMotion = false;
    keysAvailable = false;
    buildHello(deviceName);
    running = true;
    haveEpoch = false;
    epoch = 0;
    detail = "USB cable";
    state = STATE_HELLO;
    long t = SystemClock.elapsedRealtime();
    lastVideoAtMs = t;
    lastHelloAtMs = 0;
    lastTelemetryAtMs = t;
    fedAtLastTelemetry = ausToDecoder;
    reassembler.reset(t);
    // Priority 8 exceeds NORM_PRIORITY, so the receive thread is raised; the tick thread at 5 is
    // not.
    netThread = start("pelnerix.usb", 8, this::usbLoop);
    tickThread = start("pelnerix.tick", 5, this::tickLoop);
    return true;
  }

  /**
   * Returns true without changes if already running. Otherwise it validates the port, resolves the
   * host, drops any USB socket and opens the UDP socket, reporting failures through state and
   * detail.
   */
  public synchronized boolean connect(String host, int port, String deviceName) {
    if (running) return true;
    if (port < 1 || port > 65535) {
      state = STATE_ERROR;
      detail = "bad port " + port;
      return false;
    }
    try {
      senderAddr = InetAddress.getByName(host);
    } catch (IOException e) {
      state = STATE_ERROR;
      detail = "bad host";
      return false;
    } catch (RuntimeException e) {
      state = STATE_ERROR;
      detail = "type the Mac's IP address";
      return false;
    }
    senderPort = port;
    // Dropping USB first makes send and sendInputNow choose the UDP path.
    dropUsbSocket();
    session.restart();
    try {
      // Port 0 lets the system pick a free local port; the sender replies to wherever HELLOs come
      // from.
      socket = new DatagramSocket(0);
      socket.setReceiveBufferSize(RECV_BUFFER_BYTES);
      // receive returns every 200 ms without data, so netLoop notices running going false.
      socket.setSoTimeout(200);
    } catch (SocketException e) {
      state = STATE_ERROR;
      detail = "socket " + e.getMessage();
      return false;
    }
    buildHello(deviceName);
    running = true;
    haveEpoch = false;
    epoch = 0;
    detail = "";
    // All key material from an earlier session is cleared, so sealed packets fail until a fresh
    // announce is accepted.
    cipher = null;
    cipherKey = null;
    cipherMacKey = null;
    touchControl = false;
    dragOpen = false;
    smoothMotion = false;
    keysAvailable = false;
    cipherSalt = null;
    pairedMacKey = null;
    sealedAtMs = 0L;
    provenAtMs = 0L;
    connectedHost = host;
    clearVideo.connect(host, SystemClock.elapsedRealtime());
    macTrust.disconnected();
    state = STATE_HELLO;
    // lastVideoAtMs starts now so SENDER_GONE_MS does not fire on the first tick, and
    // lastHelloAtMs = 0 makes that tick send a HELLO.
    long t = SystemClock.elapsedRealtime();
    lastVideoAtMs = t;
    lastHelloAtMs = 0;
    lastTelemetryAtMs = t;
    fedAtLastTelemetry = ausToDecoder;
    reassembler.reset(t);
    netThread = start("pelnerix.net", 8, this::netLoop);
    tickThread = start("pelnerix.tick", 5, this::tickLoop);
    return true;
  }

  /**
   * setThreadPriority(-4) runs inside the new thread because the Android call applies to the
   * calling thread; the Java priority is set for every thread started here.
   */
  private static Thread start(String name, int priority, Runnable body) {
    boolean raise = displayPriority && priority > Thread.NORM_PRIORITY;
    Thread t = new Thread(() -> {
      if (raise) android.os.Process.setThreadPriority(-4); // display priority
      body.run();
    }, name);
    t.setPriority(priority);
    t.start();
    return t;
  }

  /**
   * The USB branch runs even if the loops already ended, so the socket fields are always cleared.
   * The goodbye is control type 2 built with the current epoch before the threads stop. Each
   * thread is joined for at most 500 ms.
   */
  public void disconnect() {
    stopAudio();
    Socket usb = usbSocket;
    if (usb != null) {
      running = false;
      byte[] bye = LVTP.control(LVTP.SUB_GOODBYE, epoch, 0, NO_PAYLOAD, 0);
      new Thread("pelnerix.usbclose") {
        @Override
        public void run() {
          sendUsb(bye);
          try { usb.close(); } catch (IOException e) {}
        }
      }.start();
      try {
        if (netThread != null) netThread.join(500L);
        if (tickThread != null) tickThread.join(500L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      usbSocket = null;
      usbOut = null;
      state = STATE_IDLE;
    } else if (running) {
      running = false;
      // Captured so the goodbye thread closes this socket even if a later connect replaces the
      // field.
      DatagramSocket closing = socket;
      byte[] goodbye = LVTP.control(LVTP.SUB_GOODBYE, epoch, 0, NO_PAYLOAD, 0);
      if (closing != null) {
        // Say goodbye off the caller's thread, then close the socket.
        new Thread("pelnerix.goodbye") {
          @Override
          public void run() {
            try {
              // sendLock keeps the goodbye from interleaving with a send still running on another
              // thread.
              synchronized (sendLock) {
                if (!closing.isClosed()) {
                  closing.send(new DatagramPacket(goodbye, goodbye.length, senderAddr, senderPort));
                }
              }
            } catch (IOException e) {}
            closing.close();
          }
        }.start();
      }
      try {
        if (netThread != null) netThread.join(500L);
        if (tickThread != null) tickThread.join(500L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      state = STATE_IDLE;
    }
  }

  /**
   * One DatagramPacket and one LVTP object are reused. Every handler reads its payload straight
   * out of recvBuf, so each must finish with it before the next receive overwrites it.
   */
  private void netLoop() {
    DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
    LVTP parsed = new LVTP();
    DatagramSocket s = socket;
    while (running) {
      int n;
      try {
        s.receive(packet);
        n = packet.getLength();
      } catch (SocketTimeoutException e) {
        continue;
      } catch (IOException e) {
        if (running) {
          state = STATE_ERROR;
          detail = "receive " + e.getMessage();
        }
        break;
      }
      InetAddress from = senderAddr;
      // Packets from any address but the resolved sender are counted and dropped before decoding.
      if (from != null && !from.equals(packet.getAddress())) { pktsForeign++; continue; }
      long t = SystemClock.elapsedRealtime();
      if (!parsed.decode(recvBuf, n)) { pktsRejected++; continue; }
      // Types 1 (video), 4 (parity), 5 (audio) and 6 (still) pass their gate first; type 2 control
      // goes straight to handleSenderControl with the datagram length.
      if (parsed.type == LVTP.TYPE_VIDEO) { if (mayUse(parsed, t)) handleVideo(parsed, t); }
      else if (parsed.type == LVTP.TYPE_PARITY) { if (mayUse(parsed, t)) handleParity(parsed, t); }
      else if (parsed.type == LVTP.TYPE_AUDIO) { if (mayUseAudio(parsed, t)) handleAudio(parsed, false); }
      else if (parsed.type == LVTP.TYPE_STILL) { if (mayUseStill(parsed, t, false)) handleStill(parsed); }
      else if (parsed.type == LVTP.TYPE_CONTROL) handleSenderControl(n);
    }
    Log.i(TAG, "net exit pkts=" + reassembler.packets + " fed=" + ausToDecoder);
  }

  // Video and parity: sealed packets must open and not predate the session;
  // plaintext passes only while ClearVideo allows it.
  private boolean mayUse(LVTP p, long now) {
    // Flag bit 0x40 marks a sealed payload; a plain one needs ClearVideo's permission, which also
    // sees when the sender last proved itself.
    if ((p.flags & 0x40) == 0) {
      if (!clearVideo.pass(now, aliveAtMs())) { pktsUnsealed++; return false; }
      return true;
    }
    if (!open(p)) return false;
    // LVTP.delta orders sequence numbers, so a negative result means the frame comes before the
    // sealed session's first frame.
    if (LVTP.delta(p.frameSeq, firstSeq) < 0) { pktsReplayed++; return false; }
    return true;
  }

  // Audio counts only within this epoch and near the current picture; it does
  // not count as a sign of life from the sender.
  private boolean mayUseAudio(LVTP p, long now) {
    if (!haveVideoPts || !haveEpoch || p.epoch != epoch) { audioRejected++; return false; }
    if ((p.flags & 0x40) == 0) {
      if (!clearVideo.pass(now, aliveAtMs())) { audioRejected++; return false; }
    } else {
      // open stamps sealedAtMs on success; restoring the saved value keeps audio from counting as
      // a sign of life.
      long sealed = sealedAtMs;
      boolean opened = open(p);
      sealedAtMs = sealed;
      if (!opened) return false;
    }
    if (!AudioRules.nearPicture(p.ptsMs, videoPts)) { audioRejected++; return false; }
    return true;
  }

  /**
   * Over USB plaintext stills pass without ClearVideo; sealed ones must open, and as with audio
   * they do not refresh sealedAtMs.
   */
  private boolean mayUseStill(LVTP p, long now, boolean usb) {
    if (!haveEpoch || p.epoch != epoch) return false;
    if ((p.flags & 0x40) == 0) return usb || clearVideo.pass(now, aliveAtMs());
    long sealed = sealedAtMs;
    boolean opened = open(p);
    sealedAtMs = sealed;
    return opened;
  }

  /**
   * The listener gets a slice of recvBuf and must copy it before returning, since the next packet
   * overwrites the buffer.
   */
  private void handleStill(LVTP p) {
    StillListener l = stillListener;
    if (l != null) l.still(recvBuf, p.payloadOff, p.payloadLen);
  }

  private void handleAudio(LVTP p, boolean usb) {
    AudioPlayer ap = audio;
    if (ap == null || !haveEpoch || p.epoch != epoch) return;
    AudioRules.Packet packet = AudioRules.parse(recvBuf, p.payloadOff, p.payloadLen);
    if (packet == null) { audioRejected++; return; }
    // Resequence by wire sequence; reordered packets wait.
    List release = audioOrder.accept(p.frameSeq, packet);
    // The player is offered audio whenever reordering released packets or this one carries a codec
    // config, even if the config came with nothing released.
    if (!release.isEmpty() || packet.config != null) ap.offer(packet.codec, packet.config, release, usb);
  }

  String audioSummary() {
    AudioPlayer ap = audio;
    return (ap == null ? "audio none" : ap.summary())
        + " lost=" + audioOrder.lost + " repaired=" + audioOrder.repaired
        + " dup=" + audioOrder.dropped + " rejected=" + audioRejected;
  }

  /**
   * Clearing haveVideoPts makes mayUseAudio reject audio until the next video packet sets a
   * picture time.
   */
  private void stopAudio() {
    AudioPlayer ap = audio;
    if (ap != null) ap.stop();
    audioOrder.reset();
    haveVideoPts = false;
  }

  /**
   * Each frame is a big-endian 16-bit length then one datagram. Video, parity and audio skip the
   * sealing gates used on UDP; only stills are checked. The loop also ends when usbSocket is
   * replaced.
   */
  private void usbLoop() {
    LVTP parsed = new LVTP();
    Socket s = usbSocket;
    try {
      InputStream in = s.getInputStream();
      byte[] hdr = new byte[2];
      while (running && usbSocket == s) {
        if (!readUsb(in, s, hdr, 2)) break;
        int n = (hdr[0] & 0xFF) << 8 | (hdr[1] & 0xFF);
        // A header of 0x05 0xDC gives 1500 and is accepted; 0 or anything above recvBuf's 1500
        // bytes ends the session.
        if (n <= 0 || n > recvBuf.length) { detail = "USB: bad frame length " + n; break; }
        if (!readUsb(in, s, recvBuf, n)) break;
        long t = SystemClock.elapsedRealtime();
        if (!parsed.decode(recvBuf, n)) { pktsRejected++; continue; }
        if (parsed.type == LVTP.TYPE_VIDEO) handleVideo(parsed, t);
        else if (parsed.type == LVTP.TYPE_PARITY) handleParity(parsed, t);
        else if (parsed.type == LVTP.TYPE_AUDIO) handleAudio(parsed, true);
        else if (parsed.type == LVTP.TYPE_STILL) { if (mayUseStill(parsed, t, true)) handleStill(parsed); }
        else if (parsed.type == LVTP.TYPE_CONTROL) handleSenderControl(n);
      }
    } catch (EOFException e) {
      detail = "USB: the Mac closed the connection";
    } catch (IOException e) {
      if (running) detail = "USB: " + e.getMessage();
    }
    Log.i(TAG, "usb exit pkts=" + reassembler.packets + " fed=" + ausToDecoder + " " + detail);
    // Only cleans up when neither disconnect nor a newer connection has already taken over this
    // socket.
    if (running && usbSocket == s) {
      running = false;
      try { s.close(); } catch (IOException e) {}
      state = STATE_LOST;
      dropUsbSocket();
    }
  }

  /**
   * Synchronized with connect, connectUsb and endUsbAfterFailedSend so the socket and stream are
   * swapped as a pair.
   */
  private synchronized void dropUsbSocket() {
    Socket s = usbSocket;
    usbSocket = null;
    usbOut = null;
    if (s != null) try { s.close(); } catch (IOException e) {}
  }

  // Reads exactly n bytes; false if the connection was stopped or replaced meanwhile.
  private boolean readUsb(InputStream in, Socket s, byte[] dst, int n) throws IOException {
    int got = 0;
    while (got < n) {
      // Checked before every read and after each 200 ms timeout, so a stop takes effect within one
      // timeout.
      if (!running || usbSocket != s) return false;
      try {
        int r = in.read(dst, got, n - got);
        if (r < 0) throw new EOFException();
        got += r;
      } catch (SocketTimeoutException e) {
        // poll running again
      }
    }
    return true;
  }

  /**
   * n is the full datagram length and bounds every read. Fields 35, 38, 39 and 40 update input
   * mode, text focus, brightness and settings; the others are pairing and key messages handled
   * only over UDP with an identity set.
   */
  private void handleSenderControl(int n) {
    int field = recvBuf[LVTP.HEADER_SIZE] & 0xFF;
    if (field == SUB_INPUT_MODE && n >= 22) {
      // Touch control is accepted only over USB or once a session key is installed.
      boolean touch = recvBuf[21] != 0 && (usbSocket != null || cipherKey != null);
      if (touch != touchControl) Log.i(TAG, "touch control " + (touch ? "on" : "off"));
      touchControl = touch;
      boolean smooth = n >= 23 && recvBuf[22] != 0;
      if (smooth != smoothMotion) Log.i(TAG, "smooth motion " + (smooth ? "on" : "off"));
      smoothMotion = smooth;
      // Typing needs touch control and a fourth payload byte; losing touch also turns typing off.
      boolean keys = touch && n >= 24 && recvBuf[23] != 0;
      if (keys != keysAvailable) Log.i(TAG, "typing " + (keys ? "on" : "off"));
      keysAvailable = keys;
    } else if (field == SUB_TEXT_FOCUS && n >= 22) {
      TextFocusListener l = textFocusListener;
      int mode = recvBuf[21] & 0xFF;
      // Focus is reported only while typing is available, and mode values above 2 are clamped to
      // 2.
      if (keysAvailable && l != null) l.textFocus(Math.min(mode, 2));
    } else if (field == SUB_BRIGHTNESS && n >= 22) {
      BrightnessListener l = brightnessListener;
      int v = recvBuf[21] & 0xFF;
      // Levels 0..100 and 255 are passed on; 101..254 are ignored.
      if (l != null && (v == 255 || v <= 100)) l.brightness(v);
    } else if (field == SUB_SETTINGS && n >= 23) {
      SettingsListener l = settingsListener;
      if (l != null) l.settings(recvBuf[21] & 0xFF, recvBuf[22] != 0);
    } else {
      // Pairing and key announces; not used over USB.
      LvCrypto.Identity me = identity;
      if (me == null || usbSocket != null) return;
      long now = SystemClock.elapsedRealtime();
      // Needs 118 bytes: a 65-byte key at 21..85 and 32 bytes at 86..117; MacTrust may return a
      // reply, which sendPair sends.
      if (field == 36 && n >= 118) {
        sendPair(macTrust.committed(Arrays.copyOfRange(recvBuf, 21, 86),
            Arrays.copyOfRange(recvBuf, 86, 118), now, aliveAtMs()));
      } else if (field == 37 && n >= 85) {
        macTrust.revealed(Arrays.copyOfRange(recvBuf, 21, 53),
            Arrays.copyOfRange(recvBuf, 53, 85), now);
      } else if (field == 34) {
        macTrust.oldMac(now);
      } else if (field == 33 && n >= 102) {
        // Layout: 65-byte public key at 21, 16-byte salt at 86, then, when n is at least 138, a
        // 4-byte first sequence at 102 and a 32-byte proof at 106.
        byte[] mac = Arrays.copyOfRange(recvBuf, 21, 86);
        byte[] salt = Arrays.copyOfRange(recvBuf, 86, 102);
        if (!macTrust.announced(mac)) {
          sendPair(macTrust.afterAnnounce(mac, now, aliveAtMs()));
        } else if (n < 138) {
          macTrust.oldMac(now);
        } else {
          byte[] first = Arrays.copyOfRange(recvBuf, 102, 106);
          byte[] proof = Arrays.copyOfRange(recvBuf, 106, 138);
          // The shared key is derived once per Mac on a background thread;
          // repeats are answered from the map.
          MacSession.Shared s = shared.get(MacTrust.id(mac));
          if (s != null) useAnnounce(s, me.pub, salt, first, proof);
          else if (!deriving) {
            // While one derivation runs, further announces from uncached senders are ignored;
            // later repeats find the key in the map.
            deriving = true;
            new Thread("pelnerix.keys") {
              @Override
              public void run() {
                MacSession.Shared s2 = MacSession.share(me.priv, mac);
                if (s2 == null) {
                  keyFailedAtMs = SystemClock.elapsedRealtime();
                  Log.w(TAG, "crypto: could not make the key shared with the Mac");
                } else {
                  shared.put(MacTrust.id(mac), s2);
                  useAnnounce(s2, me.pub, salt, first, proof);
                }
                deriving = false;
              }
            }.start();
          }
        }
      }
    }
  }

  /**
   * Runs on the receive thread or the key-derivation thread; the session lock serializes it with
   * forgetMac and with other announces.
   */
  private void useAnnounce(MacSession.Shared s, byte[] pub, byte[] salt, byte[] first, byte[] proof) {
    synchronized (session) {
      if (!macTrust.announced(s.mac)) return; // forgotten while we were deriving
      if (!session.accept(s, pub, salt, first, proof)) {
        badAnnounces++;
        return;
      }
      long now = SystemClock.elapsedRealtime();
      provenAtMs = now; // the Mac proved key possession
      macTrust.proven();
      clearVideo.proven();
      putHelloNonce();
      // A repeat of the key already installed.
      if (cipher != null && Arrays.equals(s.mac, cipherMacKey)
          && Arrays.equals(salt, cipherSalt)) return;
      // A failed session key marks keyFailing for three seconds and leaves any earlier cipher
      // installed.
      byte[] derived = MacSession.sessionKey(s, salt);
      if (derived == null) { keyFailedAtMs = now; return; }
      // The announce's first sequence becomes the replay floor that mayUse checks.
      firstSeq = LVTP.u32(first, 0);
      cipherMacKey = s.mac;
      cipherSalt = salt;
      cipherKey = derived;
      // The cipher is published after its key fields, so a reader that sees it also sees the key
      // and salt it was built from.
      cipher = new ChaChaPoly(derived);
      pairedMacKey = s.mac;
      if (helloTagOff >= 0) { // tell the Mac which salt the session uses
        synchronized (helloPayload) { System.arraycopy(salt, 0, helloPayload, helloTagOff, 4); }
        lastHelloAtMs = 0L;
      }
      Log.i(TAG, "crypto: sealed session");
    }
  }

  /**
   * Copies the session's current nonce into the HELLO if buildHello reserved a place for it.
   */
  private void putHelloNonce() {
    byte[] n = session.nonce();
    synchronized (helloPayload) {
      if (helloNonceOff >= 0 && n != null) System.arraycopy(n, 0, helloPayload, helloNonceOff, n.length);
    }
  }

  /**
   * The first byte of the MacTrust message is the control type; the rest is sent as the payload.
   */
  private void sendPair(byte[] m) {
    if (m == null) return;
    send(LVTP.control(m[0] & 0xFF, epoch, 0, Arrays.copyOfRange(m, 1, m.length), m.length - 1));
  }

  // Open one sealed payload in place in recvBuf.
  private boolean open(LVTP p) {
    ChaChaPoly c = cipher;
    // The last 16 payload bytes are the authentication tag; a payload shorter than that cannot be
    // opened.
    int plainLen = p.payloadLen - 16;
    if (c == null || plainLen < 0) { pktsUndecryptable++; return false; }
    // The AAD is the 20-byte header with bit 0x10 of byte 3 cleared, matching what sendInputNow
    // authenticates.
    System.arraycopy(recvBuf, 0, aadBuf, 0, LVTP.HEADER_SIZE);
    aadBuf[3] &= ~LVTP.FLAG_RETRANSMIT; // the one header bit left out of the AAD
    LvCrypto.nonce(recvBuf, nonceBuf);
    if (!c.open(nonceBuf, aadBuf, 0, LVTP.HEADER_SIZE, recvBuf, p.payloadOff, plainLen)) {
      pktsBadTag++;
      return false;
    }
    // The plaintext replaces the ciphertext in recvBuf, and the handlers see the shorter length.
    p.payloadLen = plainLen;
    sealedAtMs = SystemClock.elapsedRealtime();
    return true;
  }

  /**
   * The first video packet fixes the epoch; a different one drops the queue, stills, audio and
   * reassembly, re-enables NACK if wanted, snapshots the NACK counters, re-HELLOs and requests a
   * keyframe before the packet is added.
   */
  private void handleVideo(LVTP p, long now) {
    if (!haveEpoch) {
      epoch = p.epoch;
      haveEpoch = true;
    } else if (p.epoch != epoch) {
      // New epoch: all stream state before it is invalid. Reset reassembly,
      // drop the undrained queue, re-HELLO and ask for a keyframe.
      epoch = p.epoch;
      StillListener l = stillListener;
      if (l != null) l.clear();
      epochChanges++;
      stopAudio();
      reassembler.reset(now);
      if (nackWanted && !reassembler.nack()) reassembler.setNack(true);
      nackMsgsAtEpoch = reassembler.nackMsgs;
      retxAtEpoch = reassembler.retxIn;
      netDelay.reset();
      feed.clear();
      sendHello();
      requestIdr(now);
    }
    // Any accepted video packet marks the sender alive, sets the audio reference time and moves
    // state back to streaming.
    lastVideoAtMs = now;
    videoPts = p.ptsMs;
    haveVideoPts = true;
    state = STATE_STREAMING;

    // A non-null result is a finished AU and goes to the decoder queue at once.
    Reassembler.Au au = reassembler.add(p.frameSeq, p.fragIndex, p.fragCount,
        p.flags, p.ptsMs, recvBuf, p.payloadOff, p.payloadLen, now);
    if (au != null) feedAu(au, now);
    afterArrival(now);
  }

  // Shared post-arrival step with NACK on: drain recovered AUs while the feed
  // has room, run the silent-sender check, and send the batched NACKs.
  private void afterArrival(long now) {
    if (!reassembler.nack()) return;
    synchronized (feedLock) {
      // Stops when the feed is full, so recovered AUs stay in the reassembler instead of being
      // dropped by feedAu.
      while (feed.remainingCapacity() > 0) {
        Reassembler.Au r = reassembler.pollReady();
        if (r == null) break;
        feedAu(r, now);
      }
    }
    // If at least NACK_PROBE NACK messages went out since the epoch snapshot and no re-send
    // arrived, e.g. 20 messages with retxIn unchanged, NACK is switched off and a keyframe is
    // awaited.
    if (reassembler.retxIn == retxAtEpoch && reassembler.nackMsgs - nackMsgsAtEpoch >= NACK_PROBE) {
      // The sender answers no NACKs: fall back to keyframe requests.
      reassembler.setNack(false);
      nackFallbacks++;
      reassembler.needKeyframe(now);
      Log.i(TAG, "nack: sender sent no re-send after 20 NACKs; policy off for this run");
    } else {
      int nn = reassembler.collectNacks(now, nackBuf);
      if (nn > 0) {
        nacksSent++;
        send(LVTP.control(LVTP.SUB_NACK, epoch, 0, nackBuf, nn));
      }
    }
  }

  /**
   * Parity from another epoch, or before any video fixed one, is ignored.
   */
  private void handleParity(LVTP p, long now) {
    if (!haveEpoch || p.epoch != epoch) return;
    Reassembler.Au au = reassembler.addParity(p.frameSeq, p.fragIndex, p.fragCount,
        recvBuf, p.payloadOff, p.payloadLen, now);
    if (au != null) feedAu(au, now);
    afterArrival(now);
  }

  /**
   * Each accepted AU adds a delay sample from its arrival time and presentation time.
   */
  private void feedAu(Reassembler.Au au, long now) {
    synchronized (feedLock) {
      if (feed.offer(au)) {
        ausToDecoder++;
        netDelay.sample(now, au.ptsMs);
      } else {
        // Decoder cannot keep up. A dropped reference makes everything until
        // the next IDR garbage, so ask for one now.
        queueFullDrops++;
        reassembler.needKeyframe(now);
      }
    }
  }

  /**
   * An interrupt during the sleep ends the loop at once. Each round sweeps expired frames, feeds
   * what they release, runs the NACK step, may request a keyframe, HELLOs, checks sender silence
   * and reports telemetry.
   */
  private void tickLoop() {
    ArrayList<Reassembler.Au> released = new ArrayList<>();
    while (running) {
      try {
        Thread.sleep(TICK_MS);
      } catch (InterruptedException e) {
        return;
      }
      long now = SystemClock.elapsedRealtime();

      released.clear();
      reassembler.sweep(now, released);
      for (int i = 0; i < released.size(); i++) feedAu(released.get(i), now);
      afterArrival(now);

      if (reassembler.wantsIdrRequest(now)) requestIdr(now);

      if (now - lastHelloAtMs >= HELLO_INTERVAL_MS) sendHello();
      // Re-applied on every silent tick; the next video packet moves state back to streaming.
      if (now - lastVideoAtMs > SENDER_GONE_MS) {
        state = STATE_LOST;
        reassembler.needKeyframe(now); // a returning sender's stream resumes with an IDR
      }

      if (now - lastTelemetryAtMs >= TELEMETRY_INTERVAL_MS) {
        // Rates are scaled by the real interval: 40 AUs over 1000 ms give 40 fps, over 1050 ms
        // give 38. Math.max keeps the divisor at least 1.
        long dtMs = Math.max(1, now - lastTelemetryAtMs);
        fpsReceived = (int) ((ausToDecoder - fedAtLastTelemetry) * 1000L / dtMs);
        long fr = framesShown;
        int fpsShown = (int) (Math.max(0, fr - shownAtLastTelemetry) * 1000L / dtMs);
        shownAtLastTelemetry = fr;
        fedAtLastTelemetry = ausToDecoder;
        lastTelemetryAtMs = now;
        sendTelemetry(fpsReceived, fpsShown);
      }
    }
  }

  // At most five rates, in hundredths of a hertz.
  public void setRefreshRates(float[] rates) {
    // Each rate is rounded to hundredths and clamped to 0..65535: 59.94 Hz gives 5994; only the
    // first five are kept.
    int n = Math.min(rates.length, 5);
    int[] centi = new int[n];
    for (int i = 0; i < n; i++) {
      centi[i] = Math.max(0, Math.min(65535, Math.round(rates[i] * 100.0F)));
    }
    refreshCentiHz = centi;
  }

  /**
   * Rebuilds the payload from scratch: length-prefixed name of at most 29 bytes, two capability
   * bytes, then optional tagged fields. The largest layout is 32 + 70 + 17 + 5 + 6 + 5 + 12 = 147
   * bytes, plus 3 for battery, within the 159-byte buffer.
   */
  private void buildHello(String deviceName) {
    helloBatteryOff = -1;
    helloPanelOff = -1;
    helloMmOff = -1;
    byte[] name = deviceName.getBytes();
    int n = Math.min(name.length, 29);
    helloPayload[0] = (byte) n;
    System.arraycopy(name, 0, helloPayload, 1, n);
    helloPayload[n + 1] = 1;
    helloPayload[n + 2] = (byte) (largePayload ? 1 : 0);
    helloLen = n + 3;
    LvCrypto.Identity id = identity;
    if (id != null) {
      // Public key, then four bytes of the session salt once sealed.
      helloPayload[helloLen] = (byte) 0xEC;
      System.arraycopy(id.pub, 0, helloPayload, helloLen + 1, 65);
      // Skips the tag byte and the 65 key bytes; the four salt bytes stay zero until a session is
      // sealed.
      helloTagOff = helloLen + 66;
      for (int i = 0; i < 4; i++) helloPayload[helloTagOff + i] = 0;
      helloLen += 70;
      byte[] nonce = session.nonce();
      if (nonce != null) {
        helloPayload[helloLen] = (byte) 0xC4;
        System.arraycopy(nonce, 0, helloPayload, helloLen + 1, 16);
        helloNonceOff = helloLen + 1;
        helloLen += 17;
      } else {
        helloNonceOff = -1;
      }
    } else {
      helloTagOff = -1;
      helloNonceOff = -1;
    }
    if (panelW > 0 && panelH > 0) {
      // The offsets recorded point at the value bytes after the tag, which sendHello rewrites in
      // place.
      helloPanelOff = helloLen + 1;
      helloPayload[helloLen] = (byte) 0xD5;
      helloPayload[helloLen + 1] = (byte) (panelW >> 8);
      helloPayload[helloLen + 2] = (byte) panelW;
      helloPayload[helloLen + 3] = (byte) (panelH >> 8);
      helloPayload[helloLen + 4] = (byte) panelH;
      helloLen += 5;
    }
    if (decLevel > 0 || decMaxW > 0) {
      helloPayload[helloLen] = (byte) 0xD7;
      helloPayload[helloLen + 1] = (byte) decLevel;
      helloPayload[helloLen + 2] = (byte) (decMaxW >> 8);
      helloPayload[helloLen + 3] = (byte) decMaxW;
      helloPayload[helloLen + 4] = (byte) (decMaxH >> 8);
      helloPayload[helloLen + 5] = (byte) decMaxH;
      helloLen += 6;
    }
    if (panelTenthsMmW > 0 && panelTenthsMmH > 0 && panelTenthsMmW < 65536) {
      helloMmOff = helloLen + 1;
      helloPayload[helloLen] = (byte) 0xD9;
      helloPayload[helloLen + 1] = (byte) (panelTenthsMmW >> 8);
      helloPayload[helloLen + 2] = (byte) panelTenthsMmW;
      helloPayload[helloLen + 3] = (byte) (panelTenthsMmH >> 8);
      helloPayload[helloLen + 4] = (byte) panelTenthsMmH;
      helloLen += 5;
    }
    int[] rates = refreshCentiHz;
    // Sent only when the first rate is positive; each rate takes two big-endian bytes after a
    // count byte.
    if (rates.length > 0 && rates[0] > 0) {
      helloPayload[helloLen] = (byte) 0xDB;
      helloPayload[helloLen + 1] = (byte) rates.length;
      for (int i = 0; i < rates.length; i++) {
        helloPayload[helloLen + 2 + i * 2] = (byte) (rates[i] >> 8);
        helloPayload[helloLen + 3 + i * 2] = (byte) rates[i];
      }
      helloLen += 2 + rates.length * 2;
    }
  }

  /**
   * Runs on the tick and receive threads; the helloPayload lock keeps the in-place updates and the
   * packet copy consistent with useAnnounce and putHelloNonce.
   */
  private void sendHello() {
    lastHelloAtMs = SystemClock.elapsedRealtime();
    hellosSent++;
    byte[] packet;
    synchronized (helloPayload) {
      // Refresh the values that may change between HELLOs.
      if (helloPanelOff > 0) {
        int w = panelW;
        int h = panelH;
        helloPayload[helloPanelOff] = (byte) (w >> 8);
        helloPayload[helloPanelOff + 1] = (byte) w;
        helloPayload[helloPanelOff + 2] = (byte) (h >> 8);
        helloPayload[helloPanelOff + 3] = (byte) h;
      }
      if (helloMmOff > 0 && panelTenthsMmW > 0 && panelTenthsMmW < 65536) {
        helloPayload[helloMmOff] = (byte) (panelTenthsMmW >> 8);
        helloPayload[helloMmOff + 1] = (byte) panelTenthsMmW;
        helloPayload[helloMmOff + 2] = (byte) (panelTenthsMmH >> 8);
        helloPayload[helloMmOff + 3] = (byte) panelTenthsMmH;
      }
      int level = battery;
      if (level >= 0) {
        // The battery field is appended once, at the end, and only if three bytes still fit; later
        // calls update it in place.
        if (helloBatteryOff < 0 && helloLen + 3 <= helloPayload.length) {
          helloPayload[helloLen] = (byte) 0xDD;
          helloBatteryOff = helloLen + 1;
          helloLen += 3;
        }
        if (helloBatteryOff >= 0) {
          helloPayload[helloBatteryOff] = (byte) (level & 0x7F);
          helloPayload[helloBatteryOff + 1] = (byte) ((level & 0x80) != 0 ? 1 : 0);
        }
      }
      AudioPlayer ap = audio;
      if (ap != null) {
        // Audio codecs ride in a trailing TLV.
        byte[] withAudio = new byte[helloLen + 2];
        System.arraycopy(helloPayload, 0, withAudio, 0, helloLen);
        withAudio[helloLen] = (byte) 0xDF;
        withAudio[helloLen + 1] = (byte) ap.codecs();
        packet = LVTP.control(LVTP.SUB_HELLO, epoch, 0, withAudio, helloLen + 2);
      } else {
        packet = LVTP.control(LVTP.SUB_HELLO, epoch, 0, helloPayload, helloLen);
      }
    }
    send(packet);
  }

  // Ask the Mac for a keyframe.
  private void requestIdr(long now) {
    // The request carries the last complete frame sequence as four bytes in a type-3 control.
    idrSent++;
    byte[] p = new byte[4];
    LVTP.put32(p, 0, reassembler.lastCompleteSeq());
    send(LVTP.control(LVTP.SUB_IDR_REQUEST, epoch, 0, p, p.length));
  }

  // Tell the Mac a keyframe was decoded.
  public void keyframeDecoded(int frameSeq) {
    byte[] p = new byte[4];
    LVTP.put32(p, 0, frameSeq);
    send(LVTP.control(LVTP.SUB_KEYFRAME_DECODED, epoch, frameSeq, p, p.length));
  }

  /**
   * 24-byte report: last complete sequence, received fps, a zero field, incomplete plus gap-lost
   * AUs, AUs waiting for a key, total fed, shown fps and catch-ups, the last two capped at 65535.
   */
  private void sendTelemetry(int fps, int fpsShown) {
    byte[] b = new byte[24];
    LVTP.put32(b, 0, reassembler.lastCompleteSeq());
    LVTP.put16(b, 4, fps);
    LVTP.put16(b, 6, 0);
    LVTP.put32(b, 8, reassembler.ausIncomplete + reassembler.ausGapLost);
    LVTP.put32(b, 12, reassembler.ausWaitKey);
    LVTP.put32(b, 16, ausToDecoder);
    LVTP.put16(b, 20, Math.min(fpsShown, 65535));
    LVTP.put16(b, 22, Math.min(catchUps, 65535));
    send(LVTP.control(LVTP.SUB_TELEMETRY, epoch, 0, b, b.length));
  }

  /**
   * Dropped unless touch control or the drag mode is on; the packet is built on the input thread,
   * which owns the counter and cipher.
   */
  public void sendInput(int kind, int x, int y, int a, int b) {
    if (!touchControl && !dragOpen) return;
    inputHandler().post(() -> {
      byte[] payload = new byte[9];
      payload[0] = (byte) kind;
      LVTP.put16(payload, 1, x); LVTP.put16(payload, 3, y);
      LVTP.put16(payload, 5, a); LVTP.put16(payload, 7, b);
      sendInputNow(payload);
    });
  }

  /**
   * Lazily starts one HandlerThread under the object lock, so concurrent first callers share a
   * single input thread.
   */
  private Handler inputHandler() {
    synchronized (this) {
      if (inputHandler == null) {
        HandlerThread t = new HandlerThread("pelnerix.input");
        t.start();
        inputHandler = new Handler(t.getLooper());
      }
      return inputHandler;
    }
  }

  /**
   * Bytes 1..2 are left for the key sequence that sendKeyed writes; usage goes at 3 and modifiers
   * at 5.
   */
  public void sendKey(int usage, int modifiers) {
    byte[] p = new byte[9];
    p[0] = 8;
    LVTP.put16(p, 3, usage); LVTP.put16(p, 5, modifiers);
    sendKeyed(p);
  }

  /**
   * Each piece becomes its own kind-9 packet with its length in byte 3 and its bytes from 4,
   * padded to at least nine bytes.
   */
  public void sendText(String text) {
    for (byte[] piece : KeyRules.textPieces(text)) {
      byte[] p = new byte[Math.max(9, 4 + piece.length)];
      p[0] = 9; p[3] = (byte) piece.length;
      System.arraycopy(piece, 0, p, 4, piece.length);
      sendKeyed(p);
    }
  }

  // Key packets carry a sequence number; over the network they are re-sent
  // on the KeyRules schedule.
  private void sendKeyed(byte[] packet) {
    if (!keysAvailable) return;
    inputHandler().post(() -> {
      keySeq = keySeq + 1 & 0xFFFF;
      LVTP.put16(packet, 1, keySeq);
      sendInputNow(packet);
      if (usbSocket != null) return;
      for (int delay : KeyRules.RESEND_MS) {
        inputHandler().postDelayed(() -> {
          if (keysAvailable) sendInputNow(packet);
        }, delay);
      }
    });
  }

  /**
   * Marked important, so it still goes out unsealed when no session key exists.
   */
  public void sendSetting(int field, int value) {
    inputHandler().post(() -> {
      byte[] payload = new byte[9];
      payload[0] = 10; payload[1] = (byte) field; payload[2] = (byte) value;
      sendInputNow(payload, true);
    });
  }

  private void sendInputNow(byte[] payload) {
    sendInputNow(payload, false);
  }

  // Input is sealed over the network; unsealed it goes out only when important.
  private void sendInputNow(byte[] payload, boolean important) {
    // Keeps the counter rising even if the clock steps back: previous 1000 and now 5000 give 5000;
    // previous 5000 and now 4000 give 5001.
    long now = System.currentTimeMillis();
    inputCounter = Math.max(inputCounter + 1, now);
    // The low 32 bits travel as the frame sequence and the next 16 bits at header offset 12.
    byte[] packet = LVTP.control(SUB_INPUT, epoch, (int) inputCounter, payload, payload.length);
    LVTP.put16(packet, 12, (int) (inputCounter >>> 32));
    if (usbSocket != null) {
      sendUsb(packet);
      return;
    }
    byte[] key = cipherKey;
    if (key == null) {
      if (important) send(packet);
      return;
    }
    // The cached cipher is rebuilt when cipherKey is a different array, which happens whenever a
    // new session key is installed.
    if (inputCipher == null || inputCipherKey != key) { inputCipher = new ChaChaPoly(key); inputCipherKey = key; }
    byte[] body = new byte[packet.length + 16];
    System.arraycopy(packet, 0, body, 0, packet.length);
    // The sealed flag is set before copying the AAD, and bit 0x10 is left out as on receive. The
    // bytes after the 20-byte header are sealed in place, with the 16 extra bytes holding the tag.
    body[3] |= 0x40;
    byte[] aad = new byte[LVTP.HEADER_SIZE];
    System.arraycopy(body, 0, aad, 0, LVTP.HEADER_SIZE);
    aad[3] &= ~LVTP.FLAG_RETRANSMIT;
    byte[] nonce = new byte[12];
    LvCrypto.nonce(body, nonce);
    inputCipher.seal(nonce, aad, 0, LVTP.HEADER_SIZE, body, LVTP.HEADER_SIZE, packet.length - LVTP.HEADER_SIZE);
    send(body);
  }

  /**
   * USB takes precedence; on UDP nothing is sent without a peer and an open socket, and a send
   * error puts the receiver into the error state.
   */
  private void send(byte[] data) {
    if (usbSocket != null) { sendUsb(data); return; }
    InetAddress to = senderAddr;
    DatagramSocket localSocket = socket;
    if (to == null || localSocket == null || localSocket.isClosed()) return;
    try {
      synchronized (sendLock) {
        localSocket.send(new DatagramPacket(data, data.length, to, senderPort));
      }
    } catch (IOException e) {
      state = STATE_ERROR;
      detail = "send " + e.getMessage();
    }
  }

  /**
   * The length prefix and datagram are written as one array under sendLock, so frames from
   * different threads never interleave; a write failure ends the USB session.
   */
  private void sendUsb(byte[] data) {
    OutputStream o = usbOut;
    if (o == null) return;
    try {
      synchronized (sendLock) {
        byte[] f = new byte[data.length + 2];
        f[0] = (byte) (data.length >> 8);
        f[1] = (byte) data.length;
        System.arraycopy(data, 0, f, 2, data.length);
        o.write(f);
        o.flush();
      }
    } catch (IOException e) {
      detail = "USB send " + e.getMessage();
      endUsbAfterFailedSend(o);
    }
  }

  /**
   * Acts only if the stream that failed is still the current one, so a failure on an old
   * connection cannot close a newer one.
   */
  private synchronized void endUsbAfterFailedSend(OutputStream failed) {
    if (usbSocket == null || usbOut != failed) return;
    if (running) {
      running = false;
      state = STATE_LOST;
    }
    dropUsbSocket();
  }

  // Build the multi-line stats block drawn over the surface.
  public String statsLine() {
    Reassembler r = reassembler;
    return status() + "\n"
        + "fed=" + ausToDecoder + " q=" + feed.size() + " fps=" + fpsReceived + "\n"
        + "loss: gap=" + r.ausGapLost + " partial=" + r.ausIncomplete
        + " waitKey=" + r.ausWaitKey + " stale=" + r.pktsStale
        + " qFull=" + queueFullDrops + "\n"
        + "pkts=" + r.packets + " rejected=" + pktsRejected
        + " proto=" + r.ausProtocolError
        + " idr=" + idrSent + " hello=" + hellosSent + " epoch=" + epochChanges
        + " foreign=" + pktsForeign + "\n"
        + "enc=" + (cipher != null ? "on" : "off")
        + " noKey=" + pktsUndecryptable + " badTag=" + pktsBadTag
        + " unsealed=" + pktsUnsealed + " replayed=" + pktsReplayed
        + " badKeyMsg=" + badAnnounces + "\n"
        + "fec in=" + r.fecParityIn + " late=" + r.fecParityLate
        + " fixed=" + r.fecRepaired + " ambiguous=" + r.fecAmbiguous
        + " saved=" + r.fecAuSaved + " dropped=" + r.fecParityDropped;
  }

  /**
   * clear is called on every epoch change; still receives a slice of the reused receive buffer.
   */
  public interface StillListener {
    void clear();

    void still(byte[] data, int off, int len);
  }

  /**
   * Gets a level 0..100 or 255, as filtered in handleSenderControl.
   */
  interface BrightnessListener {
    void brightness(int level);
  }

  /**
   * Gets payload bytes 21 and 22 of a settings control: an unsigned value and a non-zero flag.
   */
  interface SettingsListener {
    void settings(int value, boolean enabled);
  }

  /**
   * Gets the reported focus mode clamped to 0..2, and only while typing is available.
   */
  interface TextFocusListener {
    void textFocus(int mode);
  }
}
