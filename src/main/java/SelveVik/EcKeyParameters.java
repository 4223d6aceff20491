package SelveVik;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The key EcCryptoEngine holds: an EcKeyParams with what the engine asks besides. cofactor is the
 * curve id copyParams makes a new key for (setCofactor); rawPrivateKey the private key of an
 * Edwards or Montgomery curve, the same bytes as privateKey; getDomain the curve's ECDSA domain.
 */
class EcKeyParameters extends EcKeyParams {
    private static final SecureRandom RANDOM = new SecureRandom();

    public int cofactor = -1;
    public byte[] rawPrivateKey = null;
    private EcKeyParams peer = null;

    /** params itself when it is an EcKeyParameters, else a copy with its private key. */
    static EcKeyParameters of(EcKeyParams params) {
        if (params instanceof EcKeyParameters) {
            return (EcKeyParameters) params;
        }
        EcKeyParameters copy = new EcKeyParameters();
        copy.copyFrom(params, true);
        return copy;
    }

    /** A new key pair on the curve with the given id. */
    static EcKeyParameters forCofactor(int curveId) throws CryptographicException {
        EcKeyParameters key = new EcKeyParameters();
        key.curve = curveId;
        key.cofactor = curveId;
        if (isEdwardsCurve(curveId) || isMontgomeryCurve(curveId)) {
            byte[] priv = new byte[getFieldSize(curveId)];
            RANDOM.nextBytes(priv);
            key.privateKey = priv;
            key.rawPrivateKey = priv;
        } else {
            EcDomain domain = EcDomain.forCurve(curveId);
            if (domain == null) {
                throw new CryptographicException("Invalid curve parameters");
            }
            BigInteger n = new BigInteger(1, domain.prime);
            BigInteger d;
            do {
                d = new BigInteger(n.bitLength(), RANDOM);
            } while (d.signum() == 0 || d.compareTo(n) >= 0);
            key.privateKey = padToLength(d.toByteArray(), (n.bitLength() + 7) / 8);
        }
        key.computePublicKey();
        return key;
    }

    void copyFrom(EcKeyParams source, boolean includePrivate) {
        curve = source.curve;
        cofactor = source.curve;
        encodedParams = source.encodedParams;
        publicX = source.publicX;
        publicY = source.publicY;
        publicKey = source.publicKey;
        privateKey = includePrivate ? source.privateKey : null;
        rawPrivateKey = includePrivate && (isEdwards() || isMontgomery()) ? source.privateKey : null;
    }

    /** Some key material is present. */
    boolean isSet() {
        return hasPublicKey() || hasPrivateKey();
    }

    /**
     * The curve is known and the key has a public or private part; strict also asks that a prime
     * curve's public point lie on the curve.
     */
    boolean isValidFor(boolean strict) {
        if (curve < 0 || !isSet()) {
            return false;
        }
        if (!strict || isEdwards() || isMontgomery() || publicX == null || publicY == null) {
            return true;
        }
        EcDomain domain = getDomain();
        if (domain == null) {
            return false;
        }
        BigInteger p = new BigInteger(1, domain.curveA);
        BigInteger a = new BigInteger(1, domain.curveB);
        BigInteger b = new BigInteger(1, domain.order);
        BigInteger x = new BigInteger(1, publicX);
        BigInteger y = new BigInteger(1, publicY);
        return x.compareTo(p) < 0 && y.compareTo(p) < 0
                && y.pow(2).mod(p).equals(x.pow(3).add(a.multiply(x)).add(b).mod(p));
    }

    EcDomain getDomain() {
        return EcDomain.forCurve(curve);
    }

    boolean isEd25519() {
        return curve == 3;
    }

    boolean isEd448() {
        return curve == 4;
    }

    boolean isX25519() {
        return curve == 5;
    }

    boolean isX448() {
        return curve == 6;
    }

    /** The other party of a key agreement. */
    void setPeer(EcKeyParams peer) {
        this.peer = peer;
    }

    EcKeyParams getPeer() {
        return peer;
    }

    /** The own private key for a key agreement. */
    byte[] getSecret() throws CryptographicException {
        if (!hasPrivateKey()) {
            throw new CryptographicException("Cannot derive a key without a private key.");
        }
        return privateKey;
    }

    static byte[] buildInfo(byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo, byte[] suppPrivInfo) {
        return RandomBytes.buildOtherInfo(algorithmId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo);
    }

    /** Forgets the key, keeping the curve. */
    void reset() {
        publicX = null;
        publicY = null;
        publicKey = null;
        privateKey = null;
        rawPrivateKey = null;
        peer = null;
    }
}
