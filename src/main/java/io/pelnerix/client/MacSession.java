/*
 * One connection's side of the sealed session: a fresh 16-byte nonce per connect, which the HELLO
 * carries, the P-256 key shared with a Mac, the check of a Mac's key announce, and the session key
 * derived from the shared key and the announce's salt. All hashing is HMAC-SHA256.
 */
package io.pelnerix.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Session nonce, shared keys and announce proofs. */
public final class MacSession {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The ECDH secret shared with the Mac whose public key is mac. */
    public static final class Shared {
        public final byte[] mac;
        final byte[] secret;

        Shared(byte[] mac, byte[] secret) { this.mac = mac; this.secret = secret; }
    }

    private volatile byte[] nonce;

    /** A new connection: a fresh nonce, so an announce proven for an earlier one is refused. */
    public void restart() {
        byte[] n = new byte[16];
        RANDOM.nextBytes(n);
        nonce = n;
    }

    public byte[] nonce() { return nonce; }

    /** True when proof shows that the Mac holds the shared key and saw this session's nonce. */
    public boolean accept(Shared s, byte[] ownPub, byte[] salt, byte[] first, byte[] proof) {
        byte[] n = nonce;
        byte[] want = n == null ? null : proof(s, s.mac, ownPub, salt, first, n);
        return want != null && MessageDigest.isEqual(want, proof);
    }

    /** HMAC over the Mac's key, the device's key, salt, first sequence and session nonce. */
    public static byte[] proof(Shared s, byte[] macPub, byte[] devicePub, byte[] salt, byte[] first, byte[] nonce) {
        return hmac(s.secret, "proof", macPub, devicePub, salt, first, nonce);
    }

    /** ECDH with the Mac's 65-byte key; null when the key is not a P-256 point. */
    public static Shared share(PrivateKey priv, byte[] macPub) {
        ECPublicKey pub = LvCrypto.decode(macPub, (ECPrivateKey) priv);
        if (pub == null) return null;
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(priv);
            ka.doPhase(pub, true);
            return new Shared(macPub.clone(), ka.generateSecret());
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** The 32-byte ChaChaPoly key for this salt; null on failure. */
    public static byte[] sessionKey(Shared s, byte[] salt) {
        return hmac(s.secret, "session", salt);
    }

    static byte[] hmac(byte[] key, String label, byte[]... parts) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            m.update(label.getBytes(StandardCharsets.US_ASCII));
            for (byte[] p : parts) m.update(p);
            return m.doFinal();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
