/*
 * STAND-IN for the Mac: a small LVTP sender that does the Mac's side of the protocol for real, so
 * the client can be run and tested on a machine without a Mac. It answers discovery, takes HELLOs
 * over UDP and over TCP (the USB cable's 2-byte length-prefixed frames), streams start-coded H.264
 * access units built from its input with parity, audio, stills and the input-mode, text-focus,
 * brightness and settings controls, answers NACKs and keyframe requests, pairs and seals with
 * P-256 ECDH and ChaChaPoly, and prints the telemetry, input and GOODBYE it receives. It is not a
 * screen sender: the pictures carry its input bytes, not a desktop.
 *
 * Run, after the client is built (mvn -q compile); the tests also run it in their own process:
 *   java -cp target/classes stubs/MacSender.java [options]
 * Options: --port N, --name NAME, --input FILE (bytes for the slices; generated when absent),
 *   --seconds N (stop after N seconds), --unsealed (never pair or seal: an old Mac),
 *   --wrong-proof (announce with a bad proof), --replay (once sealed, also send a sealed packet
 *   numbered below the announced first sequence), --lose N (every Nth frame loses one fragment,
 *   which parity repairs or a NACK brings again), --cut N (every Nth frame loses its last fragment for good),
 *   --epoch-seconds N (start a new epoch every N seconds).
 */
package io.pelnerix.stub;

import io.pelnerix.client.ChaChaPoly;
import io.pelnerix.client.LVTP;
import io.pelnerix.client.LvCrypto;
import io.pelnerix.client.MacSession;
import io.pelnerix.client.MacTrust;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class MacSender {
    static final int FPS = 30, STRIDE = LVTP.MAX_PAYLOAD, KEY_EVERY = 60;
    /** A silent AAC-LC stereo frame; the config is AAC-LC, 48 kHz, two channels. */
    static final byte[] AAC_CONFIG = {0x11, (byte) 0x90};
    static final byte[] AAC_SILENCE = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};

    int port = LVTP.DEFAULT_PORT, seconds, lose, cut, epochSeconds;
    String name = "Mac";
    boolean unsealed, wrongProof, replay;
    byte[] input;
    int inputPos;

    final SecureRandom random = new SecureRandom();
    final LvCrypto.Identity me;
    final byte[] salt = new byte[16];
    final Set<String> pairedDevices = new HashSet<>();
    final Map<String, byte[]> pairValues = new HashMap<>();
    DatagramSocket udp;
    ServerSocket tcp;
    volatile boolean on = true;
    /** Everything said, for a caller that runs the stand-in in its own process. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    // The one client being served; every field below is guarded by this object's lock.
    Peer peer;
    byte[] devicePub, deviceNonce;
    MacSession.Shared shared;
    ChaChaPoly cipher;
    boolean sealing, wantKey = true, replaySent;
    int epoch = 1, seq, audioSeq, frames, firstSeq, lastKeySeq = -1, setting = 1;
    long startMs = System.currentTimeMillis(), epochAt = startMs;
    final Map<Integer, byte[][]> sent = new HashMap<>();

    interface Peer { void send(byte[] pkt) throws IOException; }

    public MacSender(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--name": name = args[++i]; break;
                case "--input": input = Files.readAllBytes(Paths.get(args[++i])); break;
                case "--seconds": seconds = Integer.parseInt(args[++i]); break;
                case "--unsealed": unsealed = true; break;
                case "--wrong-proof": wrongProof = true; break;
                case "--replay": replay = true; break;
                case "--lose": lose = Integer.parseInt(args[++i]); break;
                case "--cut": cut = Integer.parseInt(args[++i]); break;
                case "--epoch-seconds": epochSeconds = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (input == null || input.length == 0) {
            input = new byte[4096];
            random.nextBytes(input);
        }
        me = LvCrypto.Identity.generate();
        random.nextBytes(salt);
    }

    public static void main(String[] args) throws Exception {
        MacSender m = new MacSender(args).start();
        while (m.seconds == 0 || System.currentTimeMillis() - m.startMs < m.seconds * 1000L) Thread.sleep(100);
        m.say("done after " + m.seconds + " s");
        System.exit(0);
    }

    /** Binds UDP and TCP on the port (a free one for 0) and starts serving and sending. */
    public MacSender start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(port));
        port = udp.getLocalPort();
        tcp = new ServerSocket(port);
        say("listening on UDP and TCP port " + port + " as " + name + " key " + MacTrust.id(me.pub));
        daemon(this::udpLoop);
        daemon(() -> {
            while (on) {
                try {
                    Socket s = tcp.accept();
                    daemon(() -> tcpLoop(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon(() -> {
            long next = System.currentTimeMillis();
            while (on) {
                next += 1000 / FPS;
                try { Thread.sleep(Math.max(1, next - System.currentTimeMillis())); } catch (InterruptedException e) { return; }
                tick();
            }
        });
        return this;
    }

    public int port() { return port; }

    public void stop() throws IOException {
        on = false;
        udp.close();
        tcp.close();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    void say(String s) {
        heard.add(s);
        System.out.println("mac: " + s);
        System.out.flush();
    }

    void udpLoop() {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(p.getData(), p.getLength());
            SocketAddress from = p.getSocketAddress();
            if (new String(data, StandardCharsets.ISO_8859_1).equals("LVDQ")) {
                byte[] a = ("LVDA1 port=" + port + " name=" + name).getBytes(StandardCharsets.UTF_8);
                try { udp.send(new DatagramPacket(a, a.length, from)); } catch (IOException ignored) { }
                continue;
            }
            handle(data, new Udp(from));
        }
    }

    final class Udp implements Peer {
        final SocketAddress to;
        Udp(SocketAddress to) { this.to = to; }
        public void send(byte[] pkt) throws IOException { udp.send(new DatagramPacket(pkt, pkt.length, to)); }
        @Override public boolean equals(Object o) { return o instanceof Udp && ((Udp) o).to.equals(to); }
        @Override public int hashCode() { return to.hashCode(); }
    }

    void tcpLoop(Socket s) {
        say("cable connection from " + s.getRemoteSocketAddress());
        Peer out = pkt -> {
            OutputStream o = s.getOutputStream();
            synchronized (s) {
                o.write(new byte[]{(byte) (pkt.length >> 8), (byte) pkt.length});
                o.write(pkt);
                o.flush();
            }
        };
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                handle(frame, out);
            }
        } catch (IOException e) {
            say("cable closed");
        }
        synchronized (this) { if (peer == out) peer = null; }
    }

    synchronized void handle(byte[] pkt, Peer from) {
        LVTP h = new LVTP();
        if (!h.decode(pkt, pkt.length) || h.type != LVTP.TYPE_CONTROL) return;
        if ((h.flags & 0x40) != 0) {
            // Sealed input: the bytes after the header, the control type included, are sealed.
            if (cipher == null || pkt.length < 21 + 16) { say("sealed packet without a key"); return; }
            byte[] aad = Arrays.copyOf(pkt, LVTP.HEADER_SIZE);
            aad[3] &= ~LVTP.FLAG_RETRANSMIT;
            byte[] nonce = new byte[12];
            LvCrypto.nonce(pkt, nonce);
            if (!cipher.open(nonce, aad, 0, LVTP.HEADER_SIZE, pkt, LVTP.HEADER_SIZE, pkt.length - 36)) { say("input with a bad tag"); return; }
            pkt = Arrays.copyOf(pkt, pkt.length - 16);
        }
        int sub = pkt[LVTP.HEADER_SIZE] & 0xFF;
        switch (sub) {
            case LVTP.SUB_HELLO: hello(pkt, from); break;
            case LVTP.SUB_GOODBYE: say("GOODBYE"); if (from.equals(peer)) peer = null; break;
            case LVTP.SUB_IDR_REQUEST: say("keyframe request after " + LVTP.u32(pkt, 21)); wantKey = true; break;
            case LVTP.SUB_KEYFRAME_DECODED: say("keyframe decoded " + LVTP.u32(pkt, 21)); break;
            case LVTP.SUB_TELEMETRY: say("telemetry fps=" + LVTP.u16(pkt, 41) + " fed=" + LVTP.u32(pkt, 37)
                    + " lost=" + LVTP.u32(pkt, 29) + " waitKey=" + LVTP.u32(pkt, 33)); break;
            case LVTP.SUB_NACK: nack(pkt); break;
            case 33: pairAsked(pkt); break;
            case 37: pairValue(pkt); break;
            case 48: input(pkt); break;
            default: say("control " + sub); break;
        }
    }

    void hello(byte[] pkt, Peer from) {
        int n = pkt[21] & 0xFF;
        String device = new String(pkt, 22, n, StandardCharsets.UTF_8);
        int pos = 22 + n + 2;
        byte[] pub = null, nonce = null, tag = null;
        int codecs = 3;
        StringBuilder tlvs = new StringBuilder();
        while (pos < pkt.length) {
            int t = pkt[pos] & 0xFF;
            if (t == 0xEC) { pub = Arrays.copyOfRange(pkt, pos + 1, pos + 66); tag = Arrays.copyOfRange(pkt, pos + 66, pos + 70); pos += 70; }
            else if (t == 0xC4) { nonce = Arrays.copyOfRange(pkt, pos + 1, pos + 17); pos += 17; }
            else if (t == 0xD5) { tlvs.append(" panel=").append(LVTP.u16(pkt, pos + 1)).append('x').append(LVTP.u16(pkt, pos + 3)); pos += 5; }
            else if (t == 0xD7) { tlvs.append(" level=").append(pkt[pos + 1] & 0xFF).append(" max=").append(LVTP.u16(pkt, pos + 2)).append('x').append(LVTP.u16(pkt, pos + 4)); pos += 6; }
            else if (t == 0xD9) { tlvs.append(" mm=").append(LVTP.u16(pkt, pos + 1) / 10.0).append('x').append(LVTP.u16(pkt, pos + 3) / 10.0); pos += 5; }
            else if (t == 0xDB) { tlvs.append(" rates=").append(pkt[pos + 1]); pos += 2 + 2 * (pkt[pos + 1] & 0xFF); }
            else if (t == 0xDD) { tlvs.append(" battery=").append(pkt[pos + 1] & 0x7F).append((pkt[pos + 1] & 0x80) != 0 ? "+" : ""); pos += 2; }
            else if (t == 0xDF) { codecs = pkt[pos + 1] & 0xFF; tlvs.append(" audio=").append(codecs); pos += 2; }
            else break;
        }
        boolean fresh = !from.equals(peer) || !Arrays.equals(nonce, deviceNonce);
        if (fresh) {
            say("HELLO from " + device + (pub != null ? " key " + MacTrust.id(pub) : "") + tlvs);
            peer = from;
            devicePub = pub;
            deviceNonce = nonce;
            cipher = null;
            sealing = false;
            shared = null;
            replaySent = false;
            wantKey = true;
            sent.clear();
        }
        boolean cable = !(from instanceof Udp);
        if (!cable && pub != null && nonce != null) {
            if (unsealed) control(34, new byte[0]);
            else if (!pairedDevices.contains(MacTrust.id(pub))) control(33, concat(me.pub, salt));
            else announce();
            if (cipher != null && !sealing && Arrays.equals(tag, Arrays.copyOf(salt, 4))) {
                sealing = true;
                say("sealed session");
            }
        }
        // Input mode: touch, smooth motion, keys; then text focus, brightness and settings.
        control(35, new byte[]{1, 1, 1});
        control(38, new byte[]{1});
        control(39, new byte[]{80});
        control(40, new byte[]{(byte) setting, 1});
    }

    /** A proven key announce for a paired device: key, salt, first sequence and proof. */
    void announce() {
        if (shared == null) shared = MacSession.share(me.priv, devicePub);
        if (shared == null) { say("could not share a key with the device"); return; }
        if (cipher == null) {
            firstSeq = seq;
            cipher = new ChaChaPoly(MacSession.sessionKey(shared, salt));
        }
        byte[] first = new byte[4];
        LVTP.put32(first, 0, firstSeq);
        byte[] proof = MacSession.proof(shared, me.pub, devicePub, salt, first, deviceNonce);
        if (wrongProof) proof[0] ^= 1;
        control(33, concat(me.pub, salt, first, proof));
    }

    /** The device asked to pair: commit to a random value. */
    void pairAsked(byte[] pkt) {
        if (pkt.length < 86 || !Arrays.equals(Arrays.copyOfRange(pkt, 21, 86), me.pub) || devicePub == null) return;
        byte[] a = new byte[32];
        random.nextBytes(a);
        pairValues.put(MacTrust.id(devicePub), a);
        say("pairing with " + MacTrust.id(devicePub));
        control(36, concat(me.pub, MacTrust.commitOf(me.pub, devicePub, a)));
    }

    /** The device's value: reveal ours with it, and trust the device. */
    void pairValue(byte[] pkt) {
        byte[] a = devicePub == null ? null : pairValues.remove(MacTrust.id(devicePub));
        if (a == null || pkt.length < 53) return;
        control(37, concat(a, Arrays.copyOfRange(pkt, 21, 53)));
        pairedDevices.add(MacTrust.id(devicePub));
        say("paired with " + MacTrust.id(devicePub));
    }

    void input(byte[] pkt) {
        int kind = pkt[21] & 0xFF;
        if (kind == 8) say("input key usage=" + LVTP.u16(pkt, 24) + " mods=" + LVTP.u16(pkt, 26) + " seq=" + LVTP.u16(pkt, 22));
        else if (kind == 9) say("input text \"" + new String(pkt, 25, pkt[24] & 0xFF, StandardCharsets.UTF_8) + "\" seq=" + LVTP.u16(pkt, 22));
        else if (kind == 10) {
            if (pkt[22] == 1) setting = pkt[23] & 0xFF;
            say("input setting field=" + (pkt[22] & 0xFF) + " value=" + (pkt[23] & 0xFF));
        }
        else say("input kind=" + kind + " x=" + LVTP.u16(pkt, 22) + " y=" + LVTP.u16(pkt, 24)
                + " a=" + (short) LVTP.u16(pkt, 26) + " b=" + (short) LVTP.u16(pkt, 28) + ((pkt[3] & 0x40) != 0 ? " sealed" : ""));
    }

    void nack(byte[] pkt) {
        int entries = pkt[21] & 0xFF;
        for (int e = 0, off = 22; e < entries && off + 8 <= pkt.length; e++, off += 8) {
            int s = LVTP.u32(pkt, off), frag = LVTP.u16(pkt, off + 4), count = LVTP.u16(pkt, off + 6);
            byte[][] au = sent.get(s);
            if (au == null) continue;
            boolean whole = frag == LVTP.NACK_WHOLE_AU || count == LVTP.NACK_WHOLE_AU;
            int from = whole ? 0 : frag, to = whole ? au.length : Math.min(au.length, frag + count);
            for (int i = from; i < to; i++) {
                if (au[i] == null) continue;
                byte[] again = au[i].clone();
                again[3] |= LVTP.FLAG_RETRANSMIT;
                emit(again);
            }
        }
    }

    synchronized void tick() {
        if (peer == null) return;
        long now = System.currentTimeMillis();
        if (epochSeconds > 0 && now - epochAt >= epochSeconds * 1000L) {
            epoch++;
            epochAt = now;
            wantKey = true;
            say("new epoch " + epoch);
        }
        int pts = (int) (now - startMs);
        boolean key = wantKey || frames % KEY_EVERY == 0;
        wantKey = false;
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        if (key) {
            nal(au, 0x67, new byte[]{0x42, (byte) 0xC0, 0x1F}, 12);
            nal(au, 0x68, new byte[]{(byte) 0xCE, 0x3C, (byte) 0x80}, 0);
            for (int i = 0; i < 4; i++) nal(au, 0x65, new byte[]{(byte) 0x88, (byte) (0x80 | i)}, 700);
        } else {
            for (int i = 0; i < 3; i++) nal(au, 0x41, new byte[]{(byte) 0x9A, (byte) (0x80 | i)}, 700);
        }
        video(au.toByteArray(), key, pts);
        if (replay && sealing && !replaySent) {
            replaySent = true;
            emit(seal(header(LVTP.TYPE_VIDEO, 0x06, firstSeq - 1, 0, 1, pts), new byte[64]));
            say("sent a sealed packet numbered below the first sequence");
        }
        audio(pts);
        if (frames % FPS == 0) still(pts);
        frames++;
    }

    /** One start-coded NAL unit: header byte, fixed bytes, then input bytes, escaped. */
    void nal(ByteArrayOutputStream out, int header, byte[] head, int take) {
        byte[] body = new byte[head.length + take];
        System.arraycopy(head, 0, body, 0, head.length);
        for (int i = 0; i < take; i++) {
            body[head.length + i] = input[inputPos];
            inputPos = (inputPos + 1) % input.length;
        }
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : body) {
            // Emulation prevention: no start code may appear inside a unit.
            if (zeros >= 2 && (b & 0xFF) <= 3) { out.write(3); zeros = 0; }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    void video(byte[] au, boolean key, int pts) {
        int count = (au.length + STRIDE - 1) / STRIDE;
        int s = seq++;
        int lost = -1;
        // A lost fragment of a unit with parity is rebuilt by the client; one without is resent on
        // its NACK.
        if (lose > 0 && frames % lose == lose - 1) lost = count >= 3 ? count / 2 - 1 : 0;
        if (cut > 0 && frames % cut == cut - 1 && count >= 2) lost = count - 1;
        byte[][] pkts = new byte[count][];
        for (int i = 0; i < count; i++) {
            int flags = (key ? LVTP.FLAG_KEYFRAME | LVTP.FLAG_CARRIES_CSD : 0)
                    | (i == 0 ? LVTP.FLAG_FIRST_FRAG : 0) | (i == count - 1 ? LVTP.FLAG_LAST_FRAG : 0);
            byte[] body = Arrays.copyOfRange(au, i * STRIDE, Math.min(au.length, (i + 1) * STRIDE));
            pkts[i] = seal(header(LVTP.TYPE_VIDEO, flags, s, i, count, pts), body);
            if (i != lost) emit(pkts[i]);
        }
        // A fragment cut for good is not kept, so a NACK for it goes unanswered.
        if (lost == count - 1) pkts[lost] = null;
        sent.put(s, pkts);
        sent.remove(s - 64);
        if (count >= 3) {
            // One parity row over every full fragment but the last.
            byte[] parity = new byte[STRIDE];
            for (int i = 0; i < count - 1; i++) for (int j = 0; j < STRIDE; j++) parity[j] ^= au[i * STRIDE + j];
            emit(seal(header(LVTP.TYPE_PARITY, 0, s, 0, 1, pts), parity));
        }
    }

    void audio(int pts) {
        byte[] frame = AAC_SILENCE;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(2);
        p.write(1);
        p.write(AAC_CONFIG.length);
        p.write(AAC_CONFIG, 0, AAC_CONFIG.length);
        p.write(1);
        p.write(frame.length >> 8);
        p.write(frame.length);
        p.write(frame, 0, frame.length);
        emit(seal(header(LVTP.TYPE_AUDIO, 0, audioSeq++, 0, 1, pts), p.toByteArray()));
    }

    /** A small PNG whose colour changes with each still. */
    void still(int pts) {
        BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((frames / FPS % 12) / 12f, 0.8f, 0.9f);
        for (int y = 0; y < 18; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", png); } catch (IOException e) { return; }
        emit(seal(header(LVTP.TYPE_STILL, 0, frames, 0, 1, pts), png.toByteArray()));
    }

    byte[] header(int type, int flags, int s, int idx, int count, int pts) {
        byte[] h = new byte[LVTP.HEADER_SIZE];
        h[0] = (byte) LVTP.MAGIC;
        h[1] = (byte) LVTP.VERSION;
        h[2] = (byte) type;
        h[3] = (byte) flags;
        LVTP.put32(h, 4, epoch);
        LVTP.put32(h, 8, s);
        LVTP.put16(h, 12, idx);
        LVTP.put16(h, 14, count);
        LVTP.put32(h, 16, pts);
        return h;
    }

    /** Header and payload, sealed in place with the tag appended while the session is sealed. */
    byte[] seal(byte[] header, byte[] payload) {
        boolean on = sealing && cipher != null;
        byte[] pkt = Arrays.copyOf(header, LVTP.HEADER_SIZE + payload.length + (on ? 16 : 0));
        System.arraycopy(payload, 0, pkt, LVTP.HEADER_SIZE, payload.length);
        if (!on) return pkt;
        pkt[3] |= 0x40;
        byte[] aad = Arrays.copyOf(pkt, LVTP.HEADER_SIZE);
        aad[3] &= ~LVTP.FLAG_RETRANSMIT;
        byte[] nonce = new byte[12];
        LvCrypto.nonce(pkt, nonce);
        cipher.seal(nonce, aad, 0, LVTP.HEADER_SIZE, pkt, LVTP.HEADER_SIZE, payload.length);
        return pkt;
    }

    void control(int field, byte[] body) {
        emit(LVTP.control(field, epoch, 0, body, body.length));
    }

    void emit(byte[] pkt) {
        Peer p = peer;
        if (p == null) return;
        try { p.send(pkt); } catch (IOException e) { say("send failed: " + e.getMessage()); peer = null; }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
