/*
 * Which Macs this device trusts, and the pairing that adds one. A Mac whose key announce is not
 * trusted is asked to pair (type 33 with its key); it commits to a random value (36), the device
 * answers with its own random value (37), and the Mac reveals its value (37), which must match the
 * commit and echo the device's value within PAIR_MS. A Mac that proved itself within
 * ClearVideo.PROVEN_MS keeps others from pairing. Every method synchronizes on the instance.
 */
package io.pelnerix.client;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Paired Macs and the pairing exchange. */
public final class MacTrust {

    /** How long a commit waits for its reveal. */
    static final long PAIR_MS = 30_000L;

    private final Set<String> paired = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] ownKey;
    private byte[] pending;   // the Mac asked to pair
    private byte[] commit;
    private byte[] ownValue;
    private long commitAt;

    /** Trust is bound to the device's key, so a new key forgets every Mac. */
    public synchronized void setOwnKey(byte[] key) {
        if (!Arrays.equals(key, ownKey)) paired.clear();
        ownKey = key;
    }

    public synchronized void forget(String id) { paired.remove(id); }

    /** A short hex name for a key: the first 8 bytes of its SHA-256. */
    public static String id(byte[] key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", sha256(key)[i]));
        return sb.toString();
    }

    public synchronized boolean announced(byte[] mac) { return paired.contains(id(mac)); }

    /** An untrusted Mac announced itself: ask it to pair, unless a proven Mac is alive. */
    public synchronized byte[] afterAnnounce(byte[] mac, long now, long aliveAt) {
        if (ownKey == null || busy(now, aliveAt)) return null;
        pending = mac;
        commit = null;
        byte[] m = new byte[66];
        m[0] = 33;
        System.arraycopy(mac, 0, m, 1, 65);
        return m;
    }

    /** The Mac asked to pair committed to its value: answer with the device's own. */
    public synchronized byte[] committed(byte[] mac, byte[] commit, long now, long aliveAt) {
        if (!Arrays.equals(mac, pending) || busy(now, aliveAt)) return null;
        this.commit = commit;
        commitAt = now;
        ownValue = new byte[32];
        random.nextBytes(ownValue);
        byte[] m = new byte[33];
        m[0] = 37;
        System.arraycopy(ownValue, 0, m, 1, 32);
        return m;
    }

    /** The Mac revealed value a and echoed b: trusted when both match and it came in time. */
    public synchronized void revealed(byte[] a, byte[] b, long now) {
        if (commit == null || now - commitAt > PAIR_MS || !Arrays.equals(b, ownValue)) return;
        if (MessageDigest.isEqual(commit, commitOf(pending, ownKey, a))) paired.add(id(pending));
        pending = commit = null;
    }

    /** The commit a Mac sends: SHA-256 of its key, the device's key and its value. */
    public static byte[] commitOf(byte[] mac, byte[] device, byte[] value) {
        return sha256(mac, device, value);
    }

    /** A Mac that cannot pair: the exchange stops. */
    public synchronized void oldMac(long now) { pending = commit = null; }

    public synchronized void proven() { pending = commit = null; }

    public synchronized void disconnected() { pending = commit = null; }

    private static boolean busy(long now, long aliveAt) {
        return aliveAt != 0 && now - aliveAt < ClearVideo.PROVEN_MS;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
