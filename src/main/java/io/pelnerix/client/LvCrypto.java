/*
 * The device's P-256 identity, kept in a file so it lasts across runs, and the one nonce rule that
 * both directions use to seal LVTP payloads with ChaChaPoly.
 */
package io.pelnerix.client;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/** P-256 identity and the LVTP nonce rule. */
public final class LvCrypto {

    private LvCrypto() {}

    /** A key pair; pub is the 65-byte uncompressed point. */
    public static final class Identity {
        public final byte[] pub;
        public final PrivateKey priv;

        Identity(byte[] pub, PrivateKey priv) { this.pub = pub; this.priv = priv; }

        /** Reads the identity from file, or makes one and writes it there. */
        public static Identity load(File file) throws IOException, GeneralSecurityException {
            KeyFactory kf = KeyFactory.getInstance("EC");
            if (file.exists()) {
                // The file holds the 65-byte public key, then the private key in PKCS#8.
                byte[] b = Files.readAllBytes(file.toPath());
                return new Identity(Arrays.copyOf(b, 65),
                        kf.generatePrivate(new PKCS8EncodedKeySpec(Arrays.copyOfRange(b, 65, b.length))));
            }
            Identity id = generate();
            byte[] priv = id.priv.getEncoded();
            byte[] b = Arrays.copyOf(id.pub, 65 + priv.length);
            System.arraycopy(priv, 0, b, 65, priv.length);
            Files.write(file.toPath(), b);
            return id;
        }

        public static Identity generate() throws GeneralSecurityException {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = g.generateKeyPair();
            return new Identity(encode(((ECPublicKey) kp.getPublic()).getW()), kp.getPrivate());
        }
    }

    /**
     * The 12-byte nonce of a packet: epoch, frame sequence, the two bytes at offset 12 (fragment
     * index, or the input counter's high bits) and the type. Flags stay out, so a retransmission
     * opens like the original.
     */
    public static void nonce(byte[] packet, byte[] nonce12) {
        System.arraycopy(packet, 4, nonce12, 0, 10);
        nonce12[10] = packet[2];
        nonce12[11] = 0;
    }

    /** The uncompressed encoding 04 || x || y. */
    static byte[] encode(ECPoint w) {
        byte[] out = new byte[65];
        out[0] = 4;
        put(w.getAffineX(), out, 1);
        put(w.getAffineY(), out, 33);
        return out;
    }

    /** The public key for a 65-byte uncompressed point on the curve of params; null if it is not one. */
    static ECPublicKey decode(byte[] key, ECPrivateKey params) {
        if (key == null || key.length != 65 || key[0] != 4) return null;
        try {
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(key, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(key, 33, 65)));
            return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params.getParams()));
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static void put(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, off + 32 - n, n);
    }
}
