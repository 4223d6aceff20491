package SelveVik;

/**
 * Fixed byte code tables. Each field is one shared array instance, and any element change is seen
 * by every user.
 */
class PgpConstants
{
  public static final byte[] CIPHER_CODES_PRIMARY=new byte[] {
      (byte)0x08,
      (byte)0x09,
      (byte)0x0A,
      (byte)0x0B,
      (byte)0x02,
      (byte)0x01,
      (byte)0x03,
      (byte)0x0C,
      (byte)0x0E,
  };
  /**
   * Holds the same entries, in the same order, as the first seven of CIPHER_CODES_PRIMARY. Keep
   * the two in step when editing.
   */
  public static final byte[] CIPHER_CODES_SHORT=new byte[] {
      (byte)0x08,
      (byte)0x09,
      (byte)0x0A,
      (byte)0x0B,
      (byte)0x02,
      (byte)0x01,
      (byte)0x03,
  };
  public static final byte[] MAC_CODES=new byte[] {
      (byte)0x08,
      (byte)0x09,
      (byte)0x0A,
      (byte)0x02,
      (byte)0x0B,
  };
  public static final byte[] DH_GROUP_CODES=new byte[] {
      (byte)0x01,
      (byte)0x10,
      (byte)0x11,
      (byte)0x13,
      (byte)0x16,
      (byte)0x1b,
      (byte)0x1c,
  };
  public static final byte[] KEY_EXCHANGE_CODES=new byte[] {
      (byte)0x01,
      (byte)0x11,
      (byte)0x13,
  };
  public static final byte[] HASH_CODES=new byte[] {
      (byte)0x09,
      (byte)0x08,
      (byte)0x07,
      (byte)0x04,
      (byte)0x0A,
      (byte)0x01,
      (byte)0x02,
      (byte)0x03,
  };
  public static final byte[] SIGNATURE_CODES=new byte[] {
      (byte)0x09,
      (byte)0x08,
      (byte)0x07,
  };
  public static final byte[] PUBKEY_CODES=new byte[] {
      (byte)0x02,
      (byte)0x09,
      (byte)0x08,
      (byte)0x07,
  };
  /**
   * Refers to the same array object as AlgorithmCodes.SHARED_CODES, not a copy.
   */
  public static final byte[] SHARED_CODES=AlgorithmCodes.SHARED_CODES;
  /**
   * 0x00 is a real entry here, in last position.
   */
  public static final byte[] PADDING_CODES=new byte[] {
      (byte)0x01,
      (byte)0x02,
      (byte)0x03,
      (byte)0x00,
  };
  public static final byte[] RSA_PAIR_CODES=new byte[] {
      (byte)0x09,
      (byte)0x02,
      (byte)0x09,
      (byte)0x03,
      (byte)0x08,
      (byte)0x02,
      (byte)0x08,
      (byte)0x03,
      (byte)0x07,
      (byte)0x02,
      (byte)0x07,
      (byte)0x03,
  };
  public static final byte[] OID_NIST_P256=new byte[] {
      (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0xCE, (byte)0x3D, (byte)0x03, (byte)0x01, (byte)0x07,
  };
  /**
   * OID_ARC_34, OID_ARC_35 and OID_ARC_10 share their first four bytes and differ only in the
   * final byte.
   */
  public static final byte[] OID_ARC_34=new byte[] {
      (byte)0x2B, (byte)0x81, (byte)0x04, (byte)0x00, (byte)0x22,
  };
  public static final byte[] OID_ARC_35=new byte[] {
      (byte)0x2B, (byte)0x81, (byte)0x04, (byte)0x00, (byte)0x23,
  };
  public static final byte[] OID_ARC_10=new byte[] {
      (byte)0x2B, (byte)0x81, (byte)0x04, (byte)0x00, (byte)0x0A,
  };
  public static final byte[] OID_PREFIX_1=new byte[] {
      (byte)0x2B, (byte)0x06, (byte)0x01, (byte)0x04, (byte)0x01, (byte)0xDA, (byte)0x47, (byte)0x0F, (byte)0x01,
  };
  public static final byte[] OID_PREFIX_2=new byte[] {
      (byte)0x2B, (byte)0x06, (byte)0x01, (byte)0x04, (byte)0x01, (byte)0x97, (byte)0x55, (byte)0x01, (byte)0x05, (byte)0x01,
  };
  /**
   * OID_PREFIX_3 to OID_PREFIX_5 share their first eight bytes and differ only in the last.
   */
  public static final byte[] OID_PREFIX_3=new byte[] {
      (byte)0x2B, (byte)0x24, (byte)0x03, (byte)0x03, (byte)0x02, (byte)0x08, (byte)0x01, (byte)0x01, (byte)0x07,
  };
  public static final byte[] OID_PREFIX_4=new byte[] {
      (byte)0x2B, (byte)0x24, (byte)0x03, (byte)0x03, (byte)0x02, (byte)0x08, (byte)0x01, (byte)0x01, (byte)0x0B,
  };
  public static final byte[] OID_PREFIX_5=new byte[] {
      (byte)0x2B, (byte)0x24, (byte)0x03, (byte)0x03, (byte)0x02, (byte)0x08, (byte)0x01, (byte)0x01, (byte)0x0D,
  };
  // The tables above under the names the OpenPGP classes read them by; the values are OpenPGP
  // algorithm ids (RFC 4880, RFC 9580) and curve OIDs.
  // Symmetric: AES-256, AES-192, AES-128, Blowfish, Twofish, IDEA, 3DES, CAST5; FIPS: the AES ones,
  // with 3DES when legacy ciphers are allowed.
  public static final byte[] DEFAULT_SYMMETRIC_PREFS=HASH_CODES;
  public static final byte[] FIPS_SYMMETRIC_PREFS=SIGNATURE_CODES;
  public static final byte[] FIPS_LEGACY_SYMMETRIC_PREFS=PUBKEY_CODES;
  // Hash: SHA-256, SHA-384, SHA-512, SHA-224, SHA-1, MD5, RIPEMD-160, SHA3-256, SHA3-512.
  public static final byte[] DEFAULT_HASH_PREFS=CIPHER_CODES_PRIMARY;
  public static final byte[] BASE_HASH_PREFS=CIPHER_CODES_SHORT;
  public static final byte[] FIPS_HASH_PREFS=MAC_CODES;
  // Compression: ZIP, ZLIB, BZip2, uncompressed.
  public static final byte[] DEFAULT_COMPRESSION_PREFS=PADDING_CODES;
  public static final byte[] DEFAULT_PREFERRED_ALGORITHMS=PADDING_CODES;
  public static final byte[] DEFAULT_FEATURES=PADDING_CODES;
  // AEAD ciphersuites as (cipher, mode) pairs: AES-256/192/128 with OCB and GCM.
  public static final byte[] DEFAULT_AEAD_SUITES=RSA_PAIR_CODES;
  public static final byte[] DEFAULT_SEED=RSA_PAIR_CODES;
  // In FIPS mode the default AEAD suite list is empty (PgpUtils.getDefaultSeed), so the default
  // list is replaced by the empty one.
  public static final byte[] FIPS_SEED=CryptoConfigBase.EMPTY_BYTES;
  // Public-key algorithms: RSA, ElGamal, DSA, ECDSA, EdDSA, Ed25519, Ed448; FIPS: RSA, DSA, ECDSA.
  public static final byte[] DEFAULT_IV_SOURCE=DH_GROUP_CODES;
  public static final byte[] FIPS_IV_SOURCE=KEY_EXCHANGE_CODES;
  public static final byte[] OID_SECP256R1=OID_NIST_P256;
  public static final byte[] OID_SECP384R1=OID_ARC_34;
  public static final byte[] OID_SECP521R1=OID_ARC_35;
  public static final byte[] OID_SECP256K1=OID_ARC_10;
  public static final byte[] OID_ED25519=OID_PREFIX_1;
  public static final byte[] OID_CURVE25519=OID_PREFIX_2;
  public static final byte[] OID_BRAINPOOL_P256R1=OID_PREFIX_3;
  public static final byte[] OID_BRAINPOOL_P384R1=OID_PREFIX_4;
  public static final byte[] OID_BRAINPOOL_P512R1=OID_PREFIX_5;
}
