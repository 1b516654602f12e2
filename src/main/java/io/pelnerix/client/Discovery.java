/*
 * Finds agents on the local network by sending a short query datagram from one ephemeral UDP
 * socket to every interface broadcast address, the global broadcast, an optional numeric host and,
 * optionally, each host of the local /24, then collecting replies until a deadline. find() drives
 * the send and receive loop, parse() turns a reply into a Found, and broadcastTargets() and
 * localPrefix() read the network interfaces. Errors end the search quietly with whatever was
 * collected.
 */
package io.pelnerix.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * LAN discovery client (best-effort UDP).
 * Sends a query to the broadcast addresses on the target port and the default
 * port, and listens briefly for agents answering
 * "LVDA1 port=<port> name=<name>". Failures are quiet: an empty list, never an error.
 */
public final class Discovery {

    /** The discovery query datagram. */
    public static final byte[] QUERY = new byte[]{'L', 'V', 'D', 'Q'};
    public static final String ANSWER_PREFIX = "LVDA1";

    /**
     * One answering agent; find() treats two answers with the same host and port as one, keeping
     * the first.
     */
    public static final class Found {
        public final String host;
        public final int port;
        public final String name;
        Found(String host, int port, String name) {
            this.host = host; this.port = port; this.name = name;
        }
        /** "host:port". */
        public String spec() { return host + ":" + port; }
        @Override public String toString() { return name + "  (" + spec() + ")"; }
    }

    private Discovery() {}

    /** Broadcast-only query, without a unicast target or subnet sweep. */
    public static List<Found> find(int targetPort, int millis) {
        return find(targetPort, null, false, millis);
    }

    /**
     * Queries the broadcast addresses (plus targetHost when it is a numeric
     * address) on targetPort and the default port, resending at 0, 1/4 and
     * 1/2 of the window. With sweepSubnet, every host of the local /24 is also
     * queried once by unicast.
     */
    public static List<Found> find(int targetPort, String targetHost,
                                   boolean sweepSubnet, int millis) {
        List<Found> out = new ArrayList<Found>();
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket(0);
            sock.setBroadcast(true);
            List<InetAddress> broadcasts = broadcastTargets();
            // The configured host is queried by unicast as well.
            if (targetHost != null && targetHost.length() > 0
                    && targetHost.matches("[0-9.]+")) {
                try { broadcasts.add(InetAddress.getByName(targetHost)); }
                catch (IOException ignored) { }
            }
            // When the requested port equals the default, one port avoids sending every query
            // twice.
            int[] ports = (targetPort == LVTP.DEFAULT_PORT)
                    ? new int[]{targetPort} : new int[]{targetPort, LVTP.DEFAULT_PORT};
            if (sweepSubnet) sweepSubnet(sock);
            long deadline = System.currentTimeMillis() + millis;
            // Offsets from the start time (deadline - millis); with millis = 1000, query rounds go
            // out at 0, 250 and 500 ms.
            long[] resendAt = new long[]{0, millis / 4, millis / 2};
            int sent = 0;
            byte[] buf = new byte[512];
            while (true) {
                long now = System.currentTimeMillis();
                if (now >= deadline) break;
                // sent counts finished rounds, so each offset fires once, on the first pass at or
                // after it.
                if (sent < resendAt.length && now - (deadline - millis) >= resendAt[sent]) {
                    for (InetAddress b : broadcasts) {
                        for (int p : ports) {
                            try { sock.send(new DatagramPacket(QUERY, QUERY.length, b, p)); }
                            catch (IOException ignored) { /* interface vanished: skip */ }
                        }
                    }
                    sent++;
                }
                // Receive until the next resend or the deadline, whichever comes first.
                long recvUntil = (sent < resendAt.length)
                        ? (deadline - millis) + resendAt[sent] : deadline;
                // The timeout stops receive() from blocking past the next round or the deadline;
                // the 20 ms floor keeps it positive, since a timeout of 0 would wait forever.
                sock.setSoTimeout((int) Math.max(20, Math.min(recvUntil - now, deadline - now)));
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); }
                catch (SocketTimeoutException e) { continue; }
                Found f = parse(pkt);
                if (f == null) continue;
                boolean dup = false;
                for (Found o : out) {
                    if (o.host.equals(f.host) && o.port == f.port) { dup = true; break; }
                }
                if (!dup) out.add(f);
            }
        } catch (IOException ignored) {
            // discovery is best effort: return what was found
        } finally {
            // The finally block closes the socket on every path, including an error inside the
            // loop.
            if (sock != null) sock.close();
        }
        return out;
    }

    static Found parse(DatagramPacket pkt) {
        String text;
        // Decoding uses the packet's own offset and length, not the whole 512-byte buffer.
        try { text = new String(pkt.getData(), pkt.getOffset(), pkt.getLength(), "UTF-8"); }
        catch (UnsupportedEncodingException e) { return null; }
        if (!text.startsWith(ANSWER_PREFIX)) return null;
        String name = "Mac";
        int port = pkt.getPort();
        for (String tok : text.split(" ")) {
            if (tok.startsWith("port=")) {
                try {
                    int p = Integer.parseInt(tok.substring(5));
                    if (p >= 1 && p <= 65535) port = p;
                } catch (NumberFormatException ignored) { }
            } else if (tok.startsWith("name=") && tok.length() > 5) {
                name = tok.substring(5);
            }
        }
        return new Found(pkt.getAddress().getHostAddress(), port, name);
    }

    /**
     * Directed query to every address in the phone's own /24 (.1 .. .254):
     * reaches hosts where broadcast is dropped but unicast is forwarded.
     */
    private static void sweepSubnet(DatagramSocket sock) {
        String prefix = localPrefix();
        // An empty prefix means no usable interface address was found, so no sweep is sent.
        if (prefix.length() == 0) return;
        // 254 unicast queries, .1 through .254, all to DEFAULT_PORT whatever port was requested; a
        // failed send skips just that address.
        for (int i = 1; i < 255; i++) {
            try { sock.send(new DatagramPacket(QUERY, QUERY.length,
                    InetAddress.getByName(prefix + i), LVTP.DEFAULT_PORT)); }
            catch (IOException ignored) { }
        }
    }

    /** Directed broadcast of every up, non-loopback network + global fallback. */
    static List<InetAddress> broadcastTargets() {
        List<InetAddress> out = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    InetAddress b = ia.getBroadcast();
                    // Addresses without a broadcast address give null and are skipped; contains()
                    // drops one shared by several addresses.
                    if (b != null && !out.contains(b)) out.add(b);
                }
            }
        } catch (Exception ignored) { }
        // The global broadcast is appended without the duplicate check. The list is modifiable,
        // which find() relies on when it adds the unicast host.
        try { out.add(InetAddress.getByName("255.255.255.255")); }
        catch (UnknownHostException ignored) { }
        return out;
    }

    /** "192.168.1." from the phone's own address, "" when unknown. */
    public static String localPrefix() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    if (ia.getBroadcast() == null) continue;
                    String host = ia.getAddress().getHostAddress();
                    int dot = host.lastIndexOf('.');
                    if (dot > 0) return host.substring(0, dot + 1);
                }
            }
        } catch (Exception ignored) { }
        return "";
    }
}
