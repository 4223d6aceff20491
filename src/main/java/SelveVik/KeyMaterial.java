/*
 * Holds one asymmetric key as RSA, DSA, ECDSA or EdDSA parameter sets selected by keyType, plus a
 * table of named attributes such as the key name and public key blob. Type checks, presence checks
 * and the export getters all switch on keyType. Each getter returns a new parameter object that
 * shares the stored byte arrays, and throws ProviderException when the type or data does not fit.
 * Private RSA export fills missing CRT values on its copy, while DSA export computes a missing y
 * into the stored parameters. copy builds a public-only instance from the public getters, and
 * sameKeyAs compares every stored field byte by byte.
 */
package SelveVik;

import java.math.BigInteger;
import java.util.Hashtable;

class KeyMaterial {
    // Key type of key material
    public int keyType;

    /**
     * Only the set matching keyType is read by the getters; the others keep the empty defaults
     * that reset installs.
     */
    public RsaKeyData rsaParams = new RsaKeyData();

    public DsaKeyData dsaParams = new DsaKeyData();

    public EcKeyParams ecdsaParams = new EcKeyParams();

    /**
     * ECDSA and EdDSA share EcKeyParams: the ECDSA getters carry publicX and publicY, while the
     * EdDSA getters carry the single publicKey field.
     */
    public EcKeyParams eddsaParams = new EcKeyParams();

    // Miscellaneous named properties of the key
    public Hashtable attributes = new Hashtable();

    /**
     * Constructs a <code>KeyMaterial</code>
     */
    public KeyMaterial() {
        // The field initializers already create empty parameter sets; reset replaces them again
        // and sets keyType to 0, which no switch here treats as a key, so a new instance reports
        // no type and no key data.
        reset();
    }

    /**
     * Checks for the private part of the current key type, treating null and zero-length arrays
     * alike as absent; type 0 or any unknown value gives false.
     */
    public boolean hasKeyData() {
        switch (keyType) {
            case 1: // RSA
                // RSA needs a modulus plus either a private exponent or all four of primeP,
                // primeQ, primeExponentP and primeExponentQ, because && binds tighter than ||
                // inside the parentheses; crtCoefficient is not required.
                return rsaParams.modulus != null && rsaParams.modulus.length > 0 && (
                        rsaParams.privateExponent != null &&
                                rsaParams.privateExponent.length > 0 || rsaParams.primeP != null &&
                                rsaParams.primeP.length > 0 &&
                                rsaParams.primeQ != null &&
                                rsaParams.primeQ.length > 0 &&
                                rsaParams.primeExponentP != null &&
                                rsaParams.primeExponentP.length > 0 &&
                                rsaParams.primeExponentQ != null &&
                                rsaParams.primeExponentQ.length > 0);

            case 2: // DSA
                // DSA counts as private only with all of p, q, g and x; y is not checked here.
                return dsaParams.p != null &&
                        dsaParams.p.length > 0 &&
                        dsaParams.q != null &&
                        dsaParams.q.length > 0 &&
                        dsaParams.g != null &&
                        dsaParams.g.length > 0 &&
                        dsaParams.x != null &&
                        dsaParams.x.length > 0;

            case 3: // ECDSA
                return ecdsaParams.privateKey != null && ecdsaParams.privateKey.length > 0;

            case 4: // EdDSA
                return eddsaParams.privateKey != null &&
                        eddsaParams.privateKey.length > 0;

            default:
                return false;
        }
    }

    /**
     * Private means the same as having key data, so isPrivate and hasKeyData always agree.
     */
    public boolean isPrivate() {
        return hasKeyData();
    }

    /**
     * True when the public part is present: the RSA modulus and public exponent, the DSA y, or
     * the EC public key.
     */
    public boolean isPublic() {
        switch (keyType) {
            case 1: // RSA
                return rsaParams.modulus != null && rsaParams.modulus.length > 0 &&
                        rsaParams.publicExponent != null && rsaParams.publicExponent.length > 0;

            case 2: // DSA
                return dsaParams.y != null && dsaParams.y.length > 0;

            case 3: // ECDSA
                // The EC cases defer to EcKeyParams.hasPublicKey, so their presence rule lives in
                // that class.
                return ecdsaParams.hasPublicKey();

            case 4: // EdDSA
                return eddsaParams.hasPublicKey();

            default:
                return false;
        }
    }

    /**
     * Returns <code>true</code> if this key store contains RSA data.
     *
     * @return <code>true</code> if this key store contains RSA data.
     */
    public boolean isRsa() {
        return (keyType == 1);
    }

    /**
     * Returns <code>true</code> if this key store contains DSA data.
     *
     * @return <code>true</code> if this key store contains DSA data.
     */
    public boolean isDsa() {
        return (keyType == 2);
    }

    /**
     * Returns <code>true</code> if this key store contains ECDSA data.
     *
     * @return <code>true</code> if this key store contains ECDSA data.
     */
    public boolean isEcdsa() {
        return (keyType == 3);
    }

    /**
     * Returns <code>true</code> if this key store contains EdDSA.
     *
     * @return <code>true</code> if this key store contains EdDSA.
     */
    public boolean isEddsa() {
        return (keyType == 4);
    }

    /**
     * Returns a new RsaKeyData carrying only the public exponent and modulus, sharing their
     * arrays; no presence check is made, so either may be null.
     */
    public RsaKeyData getRsaPublicParams() {
        if (keyType == 1) {
            RsaKeyData pubParams = new RsaKeyData();
            pubParams.publicExponent =
                    rsaParams.publicExponent;
            pubParams.modulus = rsaParams.modulus;
            return pubParams;
        } else {
            throw new ProviderException(288,
                    "Cannot export RSA parameters from a non-RSA key store.");
        }
    }

    /**
     * Copies all eight RSA fields into a new object and passes it to completeRsa, so CRT values
     * computed there land on the copy and rsaParams stays unchanged; each call recomputes them.
     */
    public RsaKeyData getRsaPrivateParams() {
        if (keyType == 1) {
            if (hasKeyData()) {
                RsaKeyData priParams =
                        new RsaKeyData();
                priParams.publicExponent =
                        rsaParams.publicExponent;
                priParams.modulus =
                        rsaParams.modulus;
                priParams.primeP =
                        rsaParams.primeP;
                priParams.primeQ =
                        rsaParams.primeQ;
                priParams.primeExponentP =
                        rsaParams.primeExponentP;
                priParams.primeExponentQ =
                        rsaParams.primeExponentQ;
                priParams.crtCoefficient =
                        rsaParams.crtCoefficient;
                priParams.privateExponent =
                        rsaParams.privateExponent;
                return completeRsa(priParams);
            } else {
                throw new ProviderException(288,
                        "Cannot export RSA private parameters.");
            }
        } else {
            throw new ProviderException(288,
                    "Cannot export RSA parameters from a non-RSA key store.");
        }
    }

    /**
     * Unlike the RSA getter, this one can change stored state: when y is missing but x is present,
     * completeDsa writes y into dsaParams itself, so later calls find it already filled.
     */
    public DsaKeyData getDsaPublicParams() {
        if (keyType == 2) {
            DsaKeyData pubParams = new DsaKeyData();
            pubParams.p = dsaParams.p;
            pubParams.q = dsaParams.q;
            pubParams.g = dsaParams.g;
            if (dsaParams.y == null) {
                if (dsaParams.x != null) {
                    dsaParams = completeDsa(dsaParams);
                } else {
                    throw new ProviderException(280,
                            "DSA key data contained no public or private values.");
                }
            }
            pubParams.y =
                    dsaParams.y;
            return pubParams;
        } else {
            throw new ProviderException(288,
                    "Cannot export DSA parameters from a non-DSA key store.");
        }
    }

    /**
     * Completes dsaParams before copying, so once hasKeyData has confirmed p, q, g and x, the
     * returned y is filled rather than null.
     */
    public DsaKeyData getDsaPrivateParams() {
        if (keyType == 2) {
            if (hasKeyData()) {
                DsaKeyData priParams = new DsaKeyData();
                dsaParams = completeDsa(dsaParams);
                priParams.p = dsaParams.p;
                priParams.q = dsaParams.q;
                priParams.g = dsaParams.g;
                priParams.y =
                        dsaParams.y;
                priParams.x =
                        dsaParams.x;
                return priParams;
            } else {
                throw new ProviderException(288,
                        "Cannot export DSA private parameters.");
            }
        } else {
            throw new ProviderException(288,
                    "Cannot export DSA parameters from a non-DSA key store.");
        }
    }

    /**
     * Copies curve, encoded parameters and both coordinates without checking that they are
     * present, so an ECDSA key with no data yields an empty copy rather than an error.
     */
    public EcKeyParams getEcdsaPublicParams() {
        if (keyType == 3) {
            EcKeyParams pubParams = new EcKeyParams();
            pubParams.curve = ecdsaParams.curve;
            pubParams.encodedParams = ecdsaParams.encodedParams;
            pubParams.publicX = ecdsaParams.publicX;
            pubParams.publicY = ecdsaParams.publicY;
            return pubParams;
        } else {
            throw new ProviderException(288,
                    "Cannot export ECDSA parameters from a non-ECDSA key store.");
        }
    }

    /**
     * The private copy adds privateKey to the public fields and is refused when hasKeyData finds
     * no private key.
     */
    public EcKeyParams getEcdsaPrivateParams() {
        if (keyType == 3) {
            if (hasKeyData()) {
                EcKeyParams priParams = new EcKeyParams();
                priParams.curve = ecdsaParams.curve;
                priParams.encodedParams = ecdsaParams.encodedParams;
                priParams.publicX = ecdsaParams.publicX;
                priParams.publicY = ecdsaParams.publicY;
                priParams.privateKey =
                        ecdsaParams.privateKey;
                return priParams;
            } else {
                throw new ProviderException(288,
                        "Cannot export ECDSA private parameters.");
            }
        } else {
            throw new ProviderException(288,
                    "Cannot export ECDSA parameters from a non-ECDSA key store.");
        }
    }

    /**
     * Unlike the ECDSA getter, this throws when hasPublicKey is false, which also makes copy throw
     * for an EdDSA key without a public part.
     */
    public EcKeyParams getEddsaPublicParams() {
        if (keyType == 4) {
            if (eddsaParams.hasPublicKey()) {
                EcKeyParams pubParams =
                        new EcKeyParams();
                pubParams.curve = eddsaParams.curve;
                pubParams.encodedParams =
                        eddsaParams.encodedParams;
                pubParams.publicKey =
                        eddsaParams.publicKey;
                return pubParams;
            } else {
                throw new ProviderException(288,
                        "Cannot export EdDSA public parameters.");
            }
        } else {
            throw new ProviderException(288,
                    "Cannot export EdDSA parameters from a non-EdDSA key store.");
        }
    }

    /**
     * Gated on EcKeyParams.hasPrivateKey rather than hasKeyData, so the rule for what counts as
     * present comes from that class.
     */
    public EcKeyParams getEddsaPrivateParams() {
        if (keyType == 4) {
            if (eddsaParams.hasPrivateKey()) {
                EcKeyParams priParams =
                        new EcKeyParams();
                priParams.curve = eddsaParams.curve;
                priParams.encodedParams =
                        eddsaParams.encodedParams;
                priParams.publicKey =
                        eddsaParams.publicKey;
                priParams.privateKey =
                        eddsaParams.privateKey;
                return priParams;
            } else {
                throw new ProviderException(288,
                        "Cannot export EdDSA private parameters.");
            }
        } else {
            throw new ProviderException(288,
                    "Cannot export EdDSA parameters from a non-EdDSA key store.");
        }
    }

    /**
     * Creates a <code>KeyMaterial</code> holding only the public part of this one.
     *
     * @return A <code>KeyMaterial</code> with the public data of this one
     */
    public KeyMaterial copy() {
        // The new instance starts empty and its attributes table is not filled from this one, so
        // key name and public key blob are not carried over; private fields stay empty because
        // only the public getters are used.
        KeyMaterial result = new KeyMaterial();
        result.keyType = keyType;
        if (isRsa()) {
            result.rsaParams =
                    getRsaPublicParams();
        } else if (isDsa()) {
            result.dsaParams =
                    getDsaPublicParams();
        } else if (isEcdsa()) {
            result.ecdsaParams = getEcdsaPublicParams();
        } else if (isEddsa()) {
            result.eddsaParams =
                    getEddsaPublicParams();
        }
        // For keyType 0 or an unknown value no branch runs, and the result is an empty key of that
        // type.
        return result;
    }

    /**
     * Returns <code>true</code> if this instance and the specified <code>KeyMaterial</code> represent the same key material.
     *
     * @param k Another <code>KeyMaterial</code>
     * @return <code>true</code> if this instance and the specified <code>KeyMaterial</code>
     * represent the same key material; <code>false</code> otherwise
     */
    public boolean sameKeyAs(KeyMaterial k) {
        // Keys of different types, or with keyType 0, never match; within a type every listed
        // field must match, with null equal only to null, so a public-only copy differs from a
        // private original.
        if (isRsa() && k.isRsa()) {
            return (bytesEqual(rsaParams.publicExponent, k.rsaParams.publicExponent) && bytesEqual(rsaParams.modulus,
                    k.rsaParams.modulus) && bytesEqual(rsaParams.primeP, k.rsaParams.primeP) && bytesEqual(
                    rsaParams.primeQ, k.rsaParams.primeQ) && bytesEqual(rsaParams.primeExponentP, k.rsaParams.primeExponentP) &&
                    bytesEqual(rsaParams.primeExponentQ, k.rsaParams.primeExponentQ) && bytesEqual(rsaParams.crtCoefficient,
                    k.rsaParams.crtCoefficient) && bytesEqual(rsaParams.privateExponent, k.rsaParams.privateExponent));
        } else if (isDsa() && k.isDsa()) {
            // DSA also compares seed, counter and version, which none of the export getters copy.
            return (bytesEqual(dsaParams.p, k.dsaParams.p) && bytesEqual(dsaParams.q, k.dsaParams.q) &&
                    bytesEqual(dsaParams.g, k.dsaParams.g) && bytesEqual(dsaParams.y,
                    k.dsaParams.y) && bytesEqual(dsaParams.seed, k.dsaParams.seed) &&
                    bytesEqual(dsaParams.x, k.dsaParams.x) &&
                    bytesEqual(dsaParams.counter, k.dsaParams.counter) &&
                    dsaParams.version == k.dsaParams.version);
        } else if (isEcdsa() && k.isEcdsa()) {
            return (ecdsaParams.curve == k.ecdsaParams.curve && bytesEqual(ecdsaParams.publicX,
                    k.ecdsaParams.publicX) && bytesEqual(ecdsaParams.publicY,
                    k.ecdsaParams.publicY) && bytesEqual(
                    ecdsaParams.privateKey,
                    k.ecdsaParams.privateKey));
        } else if (isEddsa() && k.isEddsa()) {
            return (eddsaParams.curve == k.eddsaParams.curve && bytesEqual(eddsaParams.publicKey,
                    k.eddsaParams.publicKey) && bytesEqual(eddsaParams.privateKey,
                    k.eddsaParams.privateKey));
        } else {
            return false;
        }
    }

    /**
     * (Re-)Initializes this key material.
     */
    public void reset() {
        keyType = 0;
        rsaParams = new RsaKeyData();
        dsaParams = new DsaKeyData();
        ecdsaParams = new EcKeyParams();
        eddsaParams = new EcKeyParams();
        attributes.clear();
    }

    private RsaKeyData completeRsa(RsaKeyData theParams) {
        if (theParams.modulus == null) {
            throw new ProviderException(280,
                    "RSA key data contained no modulus.");
        } else if (theParams.publicExponent == null && theParams.privateExponent == null) {
            throw new ProviderException(280,
                    "RSA key data contained no public or private values.");
        }
        try {
            // Derivation runs only when both exponents and both primes are present; otherwise the
            // parameters come back unchanged after the checks above.
            if (theParams.privateExponent != null && theParams.publicExponent != null) {
                if (theParams.primeP != null && theParams.primeQ != null) {
                    // With p = 61, q = 53 and d = 2753 the steps below give primeExponentP = 2753
                    // mod 60 = 53, primeExponentQ = 2753 mod 52 = 49 and crtCoefficient = 53^-1
                    // mod 61 = 38, since 53 * 38 = 2014 = 33 * 61 + 1.
                    BigInteger d = new BigInteger(1, theParams.privateExponent);
                    BigInteger p1 = new BigInteger(1, theParams.primeP);
                    BigInteger p2 = new BigInteger(1, theParams.primeQ);
                    if (theParams.primeExponentP == null) {
                        theParams.primeExponentP = d.mod(p1.subtract(BigInteger.ONE)).toByteArray();
                    }
                    if (theParams.primeExponentQ == null) {
                        theParams.primeExponentQ = d.mod(p2.subtract(BigInteger.ONE)).toByteArray();
                    }
                    if (theParams.crtCoefficient == null) {
                        // toByteArray gives two's-complement bytes, so a value whose top bit is
                        // set gains a leading zero byte.
                        theParams.crtCoefficient = p2.modInverse(p1).toByteArray();
                    }
                }
            }
        } catch (Exception ex) {
            // Any arithmetic failure, such as q having no inverse modulo p or a prime of 1 making
            // a modulus zero, is turned into a ProviderException with code 280.
            throw new ProviderException(280,
                    "Could not validate RSA key data.");
        }
        return theParams;
    }

    private DsaKeyData completeDsa(DsaKeyData theParams) {
        if (dsaParams.p == null || dsaParams.q == null || theParams.g == null) {
            throw new ProviderException(280,
                    "DSA key data is missing one or more parameters.");
        } else if (theParams.y == null && theParams.x == null) {
            throw new ProviderException(280,
                    "DSA key data contained no public or private values.");
        } else if (theParams.y == null) {
            // y is derived as g^x mod p; for example p = 23, g = 5 and x = 6 give 5^6 = 15625, and
            // 15625 mod 23 = 8.
            BigInteger y = new BigInteger(1, theParams.g).modPow(new BigInteger(1, theParams.x),
                    new BigInteger(1, theParams.p));
            theParams.y = y.toByteArray();
        }
        // The same object is returned after being filled in place, which is why callers that pass
        // dsaParams see y stored.
        return theParams;
    }

    public String getKeyName() {
        // A missing name gives an empty string rather than null.
        if (!attributes.containsKey("__KEY_NAME__")) {
            return "";
        }
        return (String) HashtableUtil.getValue(attributes, "__KEY_NAME__");
    }

    public void setKeyName(String keyName) {
        HashtableUtil.putValue(attributes, "__KEY_NAME__", keyName);
    }

    /** Keeps the base64 public key blob the key was read from. */
    public void setKeyBlob(byte[] blob) {
        setPublicKeyPem(blob);
    }

    /**
     * The String form converts with StringUtil.toBytes; both forms store into the same attribute
     * as setPublicKeyPem, so getPublicKeyPem returns whichever blob was set last.
     */
    public void setKeyBlob(String blob) {
        setPublicKeyPem(StringUtil.toBytes(blob));
    }

    public void setPublicKeyPem(byte[] publicKeyPem) {
        HashtableUtil.putValue(attributes, "__PUBLIC_KEY_PEM_BODY__", publicKeyPem);
    }
    public byte[] getPublicKeyPem() {
        if (!HashtableUtil.hasKey(attributes, "__PUBLIC_KEY_PEM_BODY__")) {
            // Absent data yields the shared CryptoConfigBase.EMPTY_BYTES constant instead of null.
            return CryptoConfigBase.EMPTY_BYTES;
        }
        return (byte[]) HashtableUtil.getValue(attributes, "__PUBLIC_KEY_PEM_BODY__");
    }

    /**
     * Two nulls count as equal and one null never equals an array; otherwise
     * ArrayUtil.contentEquals compares the contents.
     */
    private boolean bytesEqual(byte[] b1, byte[] b2) {
        if (b1 == null && b2 == null) {
            return true;
        } else if (b1 == null || b2 == null) {
            return false;
        } else {
            return (ArrayUtil.contentEquals(b1, b2));
        }
    }
}
