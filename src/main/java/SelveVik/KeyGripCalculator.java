package SelveVik;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The keygrip of a public key as GnuPG (libgcrypt) computes it, the name of the key's file in
 * private-keys-v1.d: SHA-1 over the key's parameters. RSA hashes the modulus; DSA (p q g y) and
 * ElGamal (p g y) hash each parameter as "(1:<name><length>:<value>)"; EC keys hash the curve's
 * p a b g n (g as 04 || x || y) and the public point q the same way. Parameters are the S-expression
 * values: RSA/DSA/ElGamal numbers with a leading zero byte when the top bit is set, curve numbers
 * without leading zeros (the magnitude for Ed25519's negative a and d). Ed25519 and Curve25519 use
 * the raw 32-byte public key as q. Appends the keygrip as 40 upper-case hex digits.
 */
final class KeyGripCalculator {

    private static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final String N25519 = "1000000000000000000000000000000014DEF9DEA2F79CD65812631A5CF5D3ED";

    private KeyGripCalculator() {
    }

    static void computeKeyGrip(Object key, PacketBuffer out) throws ProviderException {
        byte[] grip = computeKeyGrip(key);
        StringBuilder hex = new StringBuilder(40);
        for (byte b : grip) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        out.append(hex.toString());
    }

    static byte[] computeKeyGrip(Object key) throws ProviderException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
        if (key instanceof RsaKeyData) {
            sha1.update(signedValue(((RsaKeyData) key).modulus));
        } else if (key instanceof DsaKeyData) {
            DsaKeyData dsa = (DsaKeyData) key;
            element(sha1, 'p', signedValue(dsa.p));
            element(sha1, 'q', signedValue(dsa.q));
            element(sha1, 'g', signedValue(dsa.g));
            element(sha1, 'y', signedValue(dsa.y));
        } else if (key instanceof ElGamalKeyData) {
            ElGamalKeyData elg = (ElGamalKeyData) key;
            element(sha1, 'p', signedValue(elg.p));
            element(sha1, 'g', signedValue(elg.g));
            element(sha1, 'y', signedValue(elg.y));
        } else if (key instanceof EcKeyParams) {
            ecGrip(sha1, (EcKeyParams) key);
        } else {
            throw new ProviderException("Unsupported key type for a keygrip.");
        }
        return sha1.digest();
    }

    private static void ecGrip(MessageDigest sha1, EcKeyParams key) throws ProviderException {
        byte[] q;
        if (key.curve == 3 || key.curve == 5) {
            BigInteger p = P25519;
            BigInteger n = new BigInteger(N25519, 16);
            byte[] a, b, g;
            if (key.curve == 3) {
                // Ed25519: a = -1 and d = -121665/121666, hashed as their magnitudes.
                a = BigInteger.ONE.toByteArray();
                b = new BigInteger("2DFC9311D490018C7338BF8688861767FF8FF5B2BEBE27548A14B235ECA6874A", 16).toByteArray();
                g = point(new BigInteger("216936D3CD6E53FEC0A4E231FDD6DC5C692CC7609525A7B2C9562D608F25D51A", 16),
                        new BigInteger("6666666666666666666666666666666666666666666666666666666666666658", 16), 32);
            } else {
                // Curve25519 in libgcrypt's form: a = (486662 - 2) / 4, b = 1, base point u = 9.
                a = BigInteger.valueOf(121665).toByteArray();
                b = BigInteger.ONE.toByteArray();
                g = point(BigInteger.valueOf(9),
                        new BigInteger("20AE19A1B8A086B4E01EDD2C7748D14C923D4D7E6D7C61B229E9C5A27ECED3D9", 16), 32);
            }
            element(sha1, 'p', unsigned(p.toByteArray()));
            element(sha1, 'a', unsigned(a));
            element(sha1, 'b', unsigned(b));
            element(sha1, 'g', g);
            element(sha1, 'n', unsigned(n.toByteArray()));
            q = key.publicKey;
            if (q != null && q.length == 33 && q[0] == 0x40) {
                q = StringUtil.copyRange(q, 1, 32);
            }
        } else {
            EcCurve curve = EcCurve.fromOid(EcKeyParams.getOid(key.curve));
            if (curve == null || key.publicX == null || key.publicY == null)
                throw new ProviderException("Unsupported curve for a keygrip.");
            int size = EcKeyParams.getFieldSize(key.curve);
            element(sha1, 'p', unsigned(curve.prime));
            element(sha1, 'a', unsigned(curve.coefficientA));
            element(sha1, 'b', unsigned(curve.coefficientB));
            element(sha1, 'g', point(new BigInteger(1, curve.generatorX), new BigInteger(1, curve.generatorY), size));
            element(sha1, 'n', unsigned(curve.order));
            q = point(new BigInteger(1, key.publicX), new BigInteger(1, key.publicY), size);
        }
        if (q == null)
            throw new ProviderException("The key has no public point.");
        element(sha1, 'q', q);
    }

    private static void element(MessageDigest sha1, char name, byte[] value) {
        sha1.update(("(1:" + name + value.length + ":").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        sha1.update(value);
        sha1.update((byte) ')');
    }

    /** 04 || x || y, each coordinate at the field size. */
    private static byte[] point(BigInteger x, BigInteger y, int size) {
        byte[] out = new byte[1 + 2 * size];
        out[0] = 4;
        byte[] bx = unsigned(x.toByteArray()), by = unsigned(y.toByteArray());
        System.arraycopy(bx, 0, out, 1 + size - bx.length, bx.length);
        System.arraycopy(by, 0, out, 1 + 2 * size - by.length, by.length);
        return out;
    }

    /** The number without leading zero bytes (empty for zero). */
    private static byte[] unsigned(byte[] v) {
        int i = 0;
        while (i < v.length && v[i] == 0)
            i++;
        return StringUtil.copyRange(v, i, v.length - i);
    }

    /** The number with one leading zero byte when its top bit is set, as a signed integer is written. */
    private static byte[] signedValue(byte[] v) throws ProviderException {
        if (v == null)
            throw new ProviderException("The key is missing a parameter.");
        byte[] u = unsigned(v);
        if (u.length > 0 && (u[0] & 0x80) != 0) {
            byte[] s = new byte[u.length + 1];
            System.arraycopy(u, 0, s, 1, u.length);
            return s;
        }
        return u;
    }
}
