package SelveVik;

/**
 * An elliptic-curve key engine as CipherEngine drives it: ECDSA on a hash (sign/verify), EdDSA
 * with an optional pre-hash flag and context (signWithFlag/verifyWithFlag), and ECDH with the two
 * key derivations. EcCryptoEngineAdapter runs the tree's own curves, EcSignatureEngine the platform's.
 */
public interface EdDsaEngine {
    void initEdDsa(EcKeyParams key) throws ProtocolException;

    void reset();

    EcKeyParams getParams();

    /** The signature encoding (0 raw r || s, else DER). */
    void setSize(int mode);

    byte[] sign(byte[] hash) throws ProtocolException;

    boolean verify(byte[] hash, byte[] signature) throws ProtocolException;

    byte[] signWithFlag(byte[] message, boolean preHash, byte[] context) throws ProtocolException;

    boolean verifyWithFlag(byte[] message, byte[] signature, boolean preHash, byte[] context) throws ProtocolException;

    byte[] deriveKeyInt(EcKeyParams peer, int kdf, byte[] label, byte[] seed, byte[] extra) throws ProtocolException;

    byte[] deriveKeyString(EcKeyParams peer, String hashName, byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo,
            byte[] suppPubInfo, byte[] suppPrivInfo) throws ProtocolException;
}
