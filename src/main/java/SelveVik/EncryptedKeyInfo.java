package SelveVik;

/**
 * The parts of one XML Encryption EncryptedKey element (XML Encryption 1.1) that are needed to unwrap
 * its key: the key transport parameters (RSA-OAEP) or the key agreement and derivation parameters
 * (ECDH-ES / X25519 / X448 with ConcatKDF or HKDF). Values are the element text or Algorithm URI;
 * a part the element does not carry stays null.
 */
class EncryptedKeyInfo {
   public String keyWrapAlgorithm;
   public String cipherValue;
   public String digestMethod;
   public String mgfAlgorithm;
   public String oaepParams;
   public String agreementMethod;
   public String derivationMethod;
   public String kdfDigestMethod;
   public String hmacMethod;
   public String salt;
   public String info;
   public int derivedKeyLength;
   public String publicKey;
   public String curveOid;
   public String issuerName;
   public String serialNumber;
}
