/*
 * Holds a fixed registry of cipher suite descriptors keyed by numeric id, picks and filters suites
 * for a handshake, and carries per-connection record state for one chosen suite. Static tables are
 * built at class load: suitesById and supportedSuites by the static block, namesById for display,
 * and defaultNames as the base of the enabled list. forId and select hand out copies, so each
 * connection gets its own CipherEngine pair and its own key fields. On a copy, callers set keys
 * through setupCipher, setIvs or initMac and then call encrypt, decrypt or computeMac, which
 * initialise readCipher on first use when needsInit reports it. Static HKDF helpers encode labels
 * and expand secrets with the HMAC chosen by a hash id.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

public class CipherSuite
{
  /**
   * Registry of every suite listed in the static block's suites array, keyed by Integer id. forId,
   * select and find read it, and its entries are the shared originals that forId and select copy
   * before returning.
   */
  private static Hashtable suitesById = new Hashtable();
  /**
   * Ordered default list filled from the static block's defaults array. suiteIds starts from it
   * for a wildcard list and isDefault checks membership in it, so its order is the preference
   * order for wildcard configurations.
   */
  private static Vector supportedSuites = new Vector();
  /**
   * Display labels by id, built by buildNameTable. Only name() reads it, so it may hold ids that
   * have no CipherSuite object.
   */
  private static Hashtable namesById = buildNameTable();
  
  /**
   * Base list copied by enabledSuiteNames. Static fields initialise in textual order, so this is
   * set before the static block runs and before any static method can reach enabledSuiteNames.
   */
  private static Vector defaultNames = defaultSuiteNames();
  
  private String name;
  
  /**
   * Wire identifier, e.g. 4865 for TLS_AES_128_GCM_SHA256, which name() shows as 0x1301.
   */
  private int id;
  
  private int keyExchange;
  
  /**
   * Hash code that getHashName and hmacName translate (1 MD5, 2 SHA1, 3 SHA256, 4 SHA384). It
   * selects the MAC algorithm and, through getPad1 and getPad2, the pad arrays.
   */
  private int hashId;
  
  /**
   * Returned by getPrfHash for qualifying versions. In the table every SHA384 suite carries 2 and
   * every other suite 1.
   */
  private int supportMask;
  
  /**
   * Flags handed back by getExtFlags. The three suites with minVersion 772 carry 0 and every other
   * entry 12.
   */
  private int extFlags;
  
  private String cipherName;
  
  /**
   * Key length in bytes: the constructor's bit count divided by 8 with integer division, so 40
   * bits gives 5 and 192 gives 24.
   */
  private int keyBytes;
  
  /**
   * Engine keyed by initMac and used by computeMac. Each instance creates its own engine in the
   * constructor.
   */
  private CipherEngine writeCipher;
  
  /**
   * MAC key last handed to initMac, or whatever setWriteKey stored. Within this class only
   * getWriteKey reads it.
   */
  private byte[] writeKey;
  
  /**
   * Engine behind encrypt, decrypt and the AEAD setup. It is initialised on first use, or replaced
   * by a freshly initialised one in setupCipher. Later calls skip init while needsInit reports
   * false, so the direction flag of the first initialising call stays in effect.
   */
  private CipherEngine readCipher;
  
  /**
   * First key-material argument to readCipher.init. setupCipher and setCipherKey store the cipher
   * key here, setIvs a client IV, and getCipherKey returns it.
   */
  private byte[] clientIv;
  
  /**
   * Second key-material argument to readCipher.init; setupCipher stores the nonce here.
   */
  private byte[] serverIv;
  
  /**
   * Bytes that encrypt appends after the plaintext for AEAD suites. prepareAead sets it from a
   * non-empty trailer and setupCipher empties it.
   */
  private byte[] explicitNonce;
  
  /**
   * Only setMacKey and getMacKey use this field; initMac does not read it.
   */
  private byte[] macKey;
  
  /**
   * Lowest protocol version the suite may be used with. suiteIds drops suites above maxVersion,
   * and select and the handshakeMode filter treat the value 772 specially.
   */
  private int minVersion;
  
  /**
   * 48 bytes of 0x36, returned by getPad1 when hashId is 1. Together with the 40-byte SHA array
   * below, these are the inner pad lengths of the SSL 3.0 MAC.
   */
  public static final byte[] IPAD_MD5 = { 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
    54, 54, 54, 54, 54, 54, 54, 54 };
  
  /**
   * 40 bytes of 0x36, the getPad1 result for every hashId other than 1.
   */
  public static final byte[] IPAD_SHA = { 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54 };
  
  /**
   * 48 bytes of 0x5c, returned by getPad2 when hashId is 1.
   */
  public static final byte[] OPAD_MD5 = { 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 
    92, 92, 92, 92, 92, 92, 92, 92 };
  
  /**
   * 40 bytes of 0x5c, the getPad2 result for every hashId other than 1.
   */
  public static final byte[] OPAD_SHA = { 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92 };
  
  /**
   * Arguments in order: name, wire id, key exchange code, hash id, cipher name, key bits,
   * supportMask, extFlags, and in the nine-argument form minVersion. forId and select return
   * copies of these registry objects rather than the objects themselves.
   */
  static CipherSuite TLS_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_AES_128_GCM_SHA256", 
    4865, 0, 3, 
    "AES-GCM", 128, 1, 0, 772);
  
  static CipherSuite TLS_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_AES_256_GCM_SHA384", 
    4866, 0, 4, 
    "AES-GCM", 256, 2, 0, 772);
  
  /**
   * getIvLength gives 12 for this suite because of its id, and isAead is true because of its
   * cipher name.
   */
  static CipherSuite TLS_CHACHA20_POLY1305_SHA256 = new CipherSuite(
    "TLS_CHACHA20_POLY1305_SHA256", 
    4867, 0, 3, 
    "CHACHA20-POLY1305", 256, 1, 0, 772);
  
  static CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite(
    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 
    107, 7, 3, "AES", 256, 1, 12, 771);
  
  static CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 = new CipherSuite(
    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 
    106, 5, 3, "AES", 256, 1, 12, 771);
  
  /**
   * Eight-argument form, so minVersion defaults to 768 and any maxVersion of at least 768 keeps
   * this suite in suiteIds and select.
   */
  static CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 
    57, 7, 2, "AES", 256, 1, 12);
  
  static CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 
    56, 5, 2, "AES", 256, 1, 12);
  
  static CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 
    103, 7, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 
    64, 5, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 
    51, 7, 2, "AES", 128, 1, 12);
  
  static CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 
    50, 5, 2, "AES", 128, 1, 12);
  
  static CipherSuite TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 
    22, 7, 2, "3DES", 192, 1, 12);
  
  static CipherSuite TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 
    19, 5, 2, "3DES", 192, 1, 12);
  
  static CipherSuite TLS_DHE_RSA_WITH_DES_CBC_SHA = new CipherSuite(
    "TLS_DHE_RSA_WITH_DES_CBC_SHA", 
    21, 7, 2, "DES", 64, 1, 12);
  
  static CipherSuite TLS_DHE_DSS_WITH_DES_CBC_SHA = new CipherSuite(
    "TLS_DHE_DSS_WITH_DES_CBC_SHA", 
    18, 5, 2, "DES", 64, 1, 12);
  
  /**
   * Export suite with code 6: its 40 key bits give keyBytes 5, while getMaterialKeyLength reports
   * 8 because the cipher is DES.
   */
  static CipherSuite TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(
    "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 
    17, 6, 2, "DES", 40, 1, 12);
  
  static CipherSuite TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(
    "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 
    20, 8, 2, "DES", 40, 1, 12);
  
  static CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite(
    "TLS_RSA_WITH_AES_256_CBC_SHA256", 
    61, 1, 3, "AES", 256, 1, 12, 771);
  
  static CipherSuite TLS_DH_ANON_WITH_AES_256_CBC_SHA256 = new CipherSuite(
    "TLS_DH_ANON_WITH_AES_256_CBC_SHA256", 
    109, 9, 3, "AES", 256, 1, 12, 771);
  
  static CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_RSA_WITH_AES_256_CBC_SHA", 
    53, 1, 2, "AES", 256, 1, 12);
  
  static CipherSuite TLS_DH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_DH_ANON_WITH_AES_256_CBC_SHA", 
    58, 9, 2, "AES", 256, 1, 12);
  
  static CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_RSA_WITH_AES_128_CBC_SHA256", 
    60, 1, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_DH_ANON_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_DH_ANON_WITH_AES_128_CBC_SHA256", 
    108, 9, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_RSA_WITH_AES_128_CBC_SHA", 
    47, 1, 2, "AES", 128, 1, 12);
  
  static CipherSuite TLS_DH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_DH_ANON_WITH_AES_128_CBC_SHA", 
    52, 9, 2, "AES", 128, 1, 12);
  
  static CipherSuite TLS_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_RSA_WITH_3DES_EDE_CBC_SHA", 
    10, 1, 2, "3DES", 192, 1, 12);
  
  static CipherSuite TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA", 
    27, 9, 2, "3DES", 192, 1, 12);
  
  static CipherSuite TLS_RSA_WITH_DES_CBC_SHA = new CipherSuite(
    "TLS_RSA_WITH_DES_CBC_SHA", 
    9, 1, 2, "DES", 64, 1, 12);
  
  static CipherSuite TLS_DH_ANON_WITH_DES_CBC_SHA = new CipherSuite(
    "TLS_DH_ANON_WITH_DES_CBC_SHA", 
    26, 9, 2, "DES", 64, 1, 12);
  
  /**
   * Code 2 is accepted by both isExport and usesRsaCertificate. suiteIds and select drop this
   * suite unless export is allowed.
   */
  static CipherSuite TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(
    "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", 
    8, 2, 2, "DES", 40, 1, 12);
  
  static CipherSuite TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(
    "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 
    25, 10, 2, "DES", 40, 1, 12);
  
  static CipherSuite TLS_RSA_WITH_RC4_128_MD5 = new CipherSuite(
    "TLS_RSA_WITH_RC4_128_MD5", 
    4, 1, 1, "RC4", 128, 1, 12);
  
  static CipherSuite TLS_RSA_WITH_RC4_128_SHA = new CipherSuite(
    "TLS_RSA_WITH_RC4_128_SHA", 
    5, 1, 2, "RC4", 128, 1, 12);
  
  static CipherSuite TLS_DH_anon_WITH_RC4_128_MD5 = new CipherSuite(
    "TLS_DH_anon_WITH_RC4_128_MD5", 
    24, 9, 1, "RC4", 128, 1, 12);
  
  static CipherSuite TLS_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_RSA_WITH_AES_128_GCM_SHA256", 
    156, 1, 3, "AES-GCM", 128, 1, 12, 771);
  
  /**
   * Hash id 4 and supportMask 2, so getPrfHash returns 2 for this suite at version 771.
   */
  static CipherSuite TLS_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_RSA_WITH_AES_256_GCM_SHA384", 
    157, 1, 4, "AES-GCM", 256, 2, 12, 771);
  
  static CipherSuite TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 
    158, 7, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 
    159, 7, 4, "AES-GCM", 256, 2, 12, 771);
  
  /**
   * getKeyExchangeName calls code 4 "DH", so select never picks this suite, even though it is
   * registered and usesRsaCertificate accepts code 4.
   */
  static CipherSuite TLS_DH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_DH_RSA_WITH_AES_128_GCM_SHA256", 
    160, 4, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_DH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_DH_RSA_WITH_AES_256_GCM_SHA384", 
    161, 4, 4, "AES-GCM", 256, 2, 12, 771);
  
  static CipherSuite TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 
    162, 5, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 
    163, 5, 4, "AES-GCM", 256, 2, 12, 771);
  
  static CipherSuite TLS_DH_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_DH_DSS_WITH_AES_128_GCM_SHA256", 
    164, 3, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_DH_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_DH_DSS_WITH_AES_256_GCM_SHA384", 
    165, 3, 4, "AES-GCM", 256, 2, 12, 771);
  
  static CipherSuite TLS_DH_anon_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_DH_anon_WITH_AES_128_GCM_SHA256", 
    166, 9, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_DH_anon_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_DH_anon_WITH_AES_256_GCM_SHA384", 
    167, 9, 4, "AES-GCM", 256, 2, 12, 771);
  
  /**
   * These ECC suites with SHA-1 set minVersion 769 explicitly, so a maxVersion of 768 filters them
   * out while the eight-argument entries stay.
   */
  static CipherSuite TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 
    49155, 13, 2, "3DES", 192, 1, 12, 769);
  
  static CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 
    49156, 13, 2, "AES", 128, 1, 12, 769);
  
  static CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 
    49157, 13, 2, "AES", 256, 1, 12, 769);
  
  static CipherSuite TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 
    49160, 11, 2, "3DES", 192, 1, 12, 769);
  
  static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 
    49161, 11, 2, "AES", 128, 1, 12, 769);
  
  static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 
    49162, 11, 2, "AES", 256, 1, 12, 769);
  
  static CipherSuite TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 
    49165, 14, 2, "3DES", 192, 1, 12, 769);
  
  static CipherSuite TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 
    49166, 14, 2, "AES", 128, 1, 12, 769);
  
  static CipherSuite TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 
    49167, 14, 2, "AES", 256, 1, 12, 769);
  
  static CipherSuite TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 
    49170, 12, 2, "3DES", 192, 1, 12, 769);
  
  static CipherSuite TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 
    49171, 12, 2, "AES", 128, 1, 12, 769);
  
  static CipherSuite TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 
    49172, 12, 2, "AES", 256, 1, 12, 769);
  
  /**
   * Code 15 is accepted by both isAnonymous and isEcdh. select routes it through the anonymous
   * branch before any credential check.
   */
  static CipherSuite TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite(
    "TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA", 
    49175, 15, 2, "3DES", 192, 1, 12, 769);
  
  static CipherSuite TLS_ECDH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite(
    "TLS_ECDH_ANON_WITH_AES_128_CBC_SHA", 
    49176, 15, 2, "AES", 128, 1, 12, 769);
  
  static CipherSuite TLS_ECDH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite(
    "TLS_ECDH_ANON_WITH_AES_256_CBC_SHA", 
    49177, 15, 2, "AES", 256, 1, 12, 769);
  
  /**
   * These suites with SHA256 or SHA384 in their names carry minVersion 771, so suiteIds drops them
   * when maxVersion is 769 or 770.
   */
  static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 
    49187, 11, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite(
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 
    49188, 11, 4, "AES", 256, 2, 12, 771);
  
  static CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 
    49189, 13, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite(
    "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 
    49190, 13, 4, "AES", 256, 2, 12, 771);
  
  static CipherSuite TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 
    49191, 12, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite(
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 
    49192, 12, 4, "AES", 256, 2, 12, 771);
  
  static CipherSuite TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite(
    "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 
    49193, 14, 3, "AES", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite(
    "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 
    49194, 14, 4, "AES", 256, 2, 12, 771);
  
  static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 
    49195, 11, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 
    49196, 11, 4, "AES-GCM", 256, 2, 12, 771);
  
  static CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 
    49197, 13, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 
    49198, 13, 4, "AES-GCM", 256, 2, 12, 771);
  
  static CipherSuite TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 
    49199, 12, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 
    49200, 12, 4, "AES-GCM", 256, 2, 12, 771);
  
  static CipherSuite TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite(
    "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 
    49201, 14, 3, "AES-GCM", 128, 1, 12, 771);
  
  static CipherSuite TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite(
    "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 
    49202, 14, 4, "AES-GCM", 256, 2, 12, 771);
  
  /**
   * Runs after every suite field above has been constructed, because Java runs static initialisers
   * in textual order. If this block were moved above those fields, both arrays would hold nulls
   * and getId would throw. The suites array decides what forId, select and find can see, and the
   * defaults array becomes supportedSuites in the same order.
   */
  static
  {
    // every known suite, registered by id
    CipherSuite[] suites = { 
      TLS_AES_256_GCM_SHA384, 
      TLS_CHACHA20_POLY1305_SHA256, 
      TLS_AES_128_GCM_SHA256, 
      TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384, 
      TLS_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256, 
      TLS_DHE_DSS_WITH_AES_256_GCM_SHA384, 
      TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_DHE_DSS_WITH_AES_128_GCM_SHA256, 
      TLS_DH_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_DH_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_DH_DSS_WITH_AES_128_GCM_SHA256, 
      TLS_DH_DSS_WITH_AES_256_GCM_SHA384, 
      TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384, 
      TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384, 
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA256, 
      TLS_RSA_WITH_AES_256_CBC_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384, 
      TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384, 
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA256, 
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA256, 
      TLS_RSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA, 
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDH_RSA_WITH_AES_256_CBC_SHA, 
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA, 
      TLS_RSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDH_RSA_WITH_AES_128_CBC_SHA, 
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA, 
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA, 
      TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA, 
      TLS_RSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_RSA_WITH_DES_CBC_SHA, 
      TLS_DHE_RSA_WITH_DES_CBC_SHA, 
      TLS_DHE_DSS_WITH_DES_CBC_SHA, 
      TLS_RSA_WITH_RC4_128_MD5, 
      TLS_RSA_WITH_RC4_128_SHA, 
      TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, 
      TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, 
      TLS_RSA_EXPORT_WITH_DES40_CBC_SHA, 
      TLS_DH_anon_WITH_AES_256_GCM_SHA384, 
      TLS_DH_anon_WITH_AES_128_GCM_SHA256, 
      TLS_DH_ANON_WITH_AES_256_CBC_SHA256, 
      TLS_ECDH_ANON_WITH_AES_256_CBC_SHA, 
      TLS_DH_ANON_WITH_AES_256_CBC_SHA, 
      TLS_DH_ANON_WITH_AES_128_CBC_SHA256, 
      TLS_ECDH_ANON_WITH_AES_128_CBC_SHA, 
      TLS_DH_ANON_WITH_AES_128_CBC_SHA, 
      TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA, 
      TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA, 
      TLS_DH_ANON_WITH_DES_CBC_SHA, 
      TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA, 
      TLS_DH_anon_WITH_RC4_128_MD5 };
    
    // suites used when the configured list is a wildcard
    CipherSuite[] defaults = { 
      TLS_AES_256_GCM_SHA384, 
      TLS_CHACHA20_POLY1305_SHA256, 
      TLS_AES_128_GCM_SHA256, 
      TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384, 
      TLS_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256, 
      TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384, 
      TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, 
      TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384, 
      TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384, 
      TLS_RSA_WITH_AES_256_CBC_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384, 
      TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384, 
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA256, 
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256, 
      TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256, 
      TLS_RSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA, 
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA, 
      TLS_ECDH_RSA_WITH_AES_256_CBC_SHA, 
      TLS_RSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDH_RSA_WITH_AES_128_CBC_SHA, 
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA, 
      TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA, 
      TLS_RSA_WITH_3DES_EDE_CBC_SHA };
    
    // Clearing before filling leaves the two tables holding exactly the contents of the two
    // arrays.
    supportedSuites.clear();
    suitesById.clear();
    for (int i = 0; i < suites.length; i++) {
      // Keyed by the suite's id as an Integer; forId and select look entries up by the same id,
      // and find walks these keys.
      MapUtil.put(suitesById, new Integer(suites[i].getId()), suites[i]);
    }
    for (int i = 0; i < defaults.length; i++) {
      supportedSuites.add(defaults[i]);
    }
  }
  
  /**
   * Builds a new list on each call: the eight default names, plus name groups added when
   * CipherEngine.isCbcShaEnabled, isRsaKeyTransportEnabled and isTripleDesEnabled report true,
   * some groups only in combination. With all three true the list holds 8+4+4+1+2+1 = 20 names;
   * with none true, only the eight. Nothing is cached, so a changed switch shows up on the next
   * call.
   */
  private static Vector enabledSuiteNames()
  {
    Vector names = new Vector();
    // Copies defaultNames instead of sharing it, so the adds below never grow the static list.
    names.addAll(defaultNames);
    if (CipherEngine.isCbcShaEnabled()) {
      names.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
      names.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
      names.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
      names.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
    }
    if (CipherEngine.isRsaKeyTransportEnabled()) {
      names.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
      names.add("TLS_RSA_WITH_AES_128_GCM_SHA256");
      names.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
      names.add("TLS_RSA_WITH_AES_256_GCM_SHA384");
    }
    // Both switches are needed here, so isRsaKeyTransportEnabled alone adds the four RSA names
    // above but not this one.
    if (CipherEngine.isCbcShaEnabled() && CipherEngine.isRsaKeyTransportEnabled()) {
      names.add("TLS_RSA_WITH_AES_256_CBC_SHA");
    }
    if (CipherEngine.isCbcShaEnabled() && CipherEngine.isTripleDesEnabled()) {
      names.add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
      names.add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
    }
    // All three switches must be true; isCbcShaEnabled and isTripleDesEnabled alone add only the
    // two ECDHE triple-DES names.
    if (CipherEngine.isCbcShaEnabled() && CipherEngine.isTripleDesEnabled() && CipherEngine.isRsaKeyTransportEnabled()) {
      names.add("TLS_RSA_WITH_3DES_EDE_CBC_SHA");
    }
    return names;
  }
  
  /**
   * Looks the id up in namesById, independent of the registry. name(4865) gives
   * "TLS_AES_128_GCM_SHA256 (0x1301)", while an id absent from the table, such as 71, gives
   * "Unknown (71)".
   */
  static String name(int suiteId)
  {
    String n = (String)MapUtil.get(namesById, Integer.valueOf(suiteId));
    if (StringUtil.isEmpty(n)) {
      n = "Unknown (" + suiteId + ")";
    }
    return n;
  }
  
  /**
   * Returns a new Vector holding the eight base names on each call. Its order is the order
   * filterEnabled emits for a wildcard list.
   */
  static Vector defaultSuiteNames()
  {
    Vector names = new Vector();
    names.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
    names.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
    names.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
    names.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
    names.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
    names.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
    names.add("TLS_AES_128_GCM_SHA256");
    names.add("TLS_AES_256_GCM_SHA384");
    return names;
  }
  
  /**
   * Maps ids to labels that end in the id's hex form. It holds far more ids than the registry, and
   * entries above 65535 use the three-byte codes their labels show. Only name() reads the result.
   */
  static Hashtable buildNameTable()
  {
    Hashtable n = new Hashtable();
    MapUtil.put(n, Integer.valueOf(1), "TLS_RSA_WITH_NULL_MD5 (0x0001)");
    MapUtil.put(n, Integer.valueOf(2), "TLS_RSA_WITH_NULL_SHA (0x0002)");
    MapUtil.put(n, Integer.valueOf(3), "TLS_RSA_EXPORT_WITH_RC4_40_MD5 (0x0003)");
    MapUtil.put(n, Integer.valueOf(4), "TLS_RSA_WITH_RC4_128_MD5 (0x0004)");
    MapUtil.put(n, Integer.valueOf(5), "TLS_RSA_WITH_RC4_128_SHA (0x0005)");
    MapUtil.put(n, Integer.valueOf(6), "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 (0x0006)");
    MapUtil.put(n, Integer.valueOf(7), "TLS_RSA_WITH_IDEA_CBC_SHA (0x0007)");
    MapUtil.put(n, Integer.valueOf(8), "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0008)");
    MapUtil.put(n, Integer.valueOf(9), "TLS_RSA_WITH_DES_CBC_SHA (0x0009)");
    MapUtil.put(n, Integer.valueOf(10), "TLS_RSA_WITH_3DES_EDE_CBC_SHA (0x000a)");
    MapUtil.put(n, Integer.valueOf(11), "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA (0x000b)");
    MapUtil.put(n, Integer.valueOf(12), "TLS_DH_DSS_WITH_DES_CBC_SHA (0x000c)");
    MapUtil.put(n, Integer.valueOf(13), "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA (0x000d)");
    MapUtil.put(n, Integer.valueOf(14), "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA (0x000e)");
    MapUtil.put(n, Integer.valueOf(15), "TLS_DH_RSA_WITH_DES_CBC_SHA (0x000f)");
    MapUtil.put(n, Integer.valueOf(16), "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA (0x0010)");
    MapUtil.put(n, Integer.valueOf(17), "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA (0x0011)");
    MapUtil.put(n, Integer.valueOf(18), "TLS_DHE_DSS_WITH_DES_CBC_SHA (0x0012)");
    MapUtil.put(n, Integer.valueOf(19), "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x0013)");
    MapUtil.put(n, Integer.valueOf(20), "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0014)");
    MapUtil.put(n, Integer.valueOf(21), "TLS_DHE_RSA_WITH_DES_CBC_SHA (0x0015)");
    MapUtil.put(n, Integer.valueOf(22), "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA (0x0016)");
    MapUtil.put(n, Integer.valueOf(23), "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 (0x0017)");
    MapUtil.put(n, Integer.valueOf(24), "TLS_DH_anon_WITH_RC4_128_MD5 (0x0018)");
    MapUtil.put(n, Integer.valueOf(25), "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA (0x0019)");
    MapUtil.put(n, Integer.valueOf(26), "TLS_DH_anon_WITH_DES_CBC_SHA (0x001a)");
    MapUtil.put(n, Integer.valueOf(27), "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA (0x001b)");
    MapUtil.put(n, Integer.valueOf(28), "SSL_FORTEZZA_KEA_WITH_NULL_SHA (0x001c)");
    MapUtil.put(n, Integer.valueOf(29), "SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA (0x001d)");
    MapUtil.put(n, Integer.valueOf(30), "TLS_KRB5_WITH_DES_CBC_SHA (0x001e)");
    MapUtil.put(n, Integer.valueOf(31), "TLS_KRB5_WITH_3DES_EDE_CBC_SHA (0x001f)");
    MapUtil.put(n, Integer.valueOf(32), "TLS_KRB5_WITH_RC4_128_SHA (0x0020)");
    MapUtil.put(n, Integer.valueOf(33), "TLS_KRB5_WITH_IDEA_CBC_SHA (0x0021)");
    MapUtil.put(n, Integer.valueOf(34), "TLS_KRB5_WITH_DES_CBC_MD5 (0x0022)");
    MapUtil.put(n, Integer.valueOf(35), "TLS_KRB5_WITH_3DES_EDE_CBC_MD5 (0x0023)");
    MapUtil.put(n, Integer.valueOf(36), "TLS_KRB5_WITH_RC4_128_MD5 (0x0024)");
    MapUtil.put(n, Integer.valueOf(37), "TLS_KRB5_WITH_IDEA_CBC_MD5 (0x0025)");
    MapUtil.put(n, Integer.valueOf(38), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA (0x0026)");
    MapUtil.put(n, Integer.valueOf(39), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA (0x0027)");
    MapUtil.put(n, Integer.valueOf(40), "TLS_KRB5_EXPORT_WITH_RC4_40_SHA (0x0028)");
    MapUtil.put(n, Integer.valueOf(41), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5 (0x0029)");
    MapUtil.put(n, Integer.valueOf(42), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5 (0x002a)");
    MapUtil.put(n, Integer.valueOf(43), "TLS_KRB5_EXPORT_WITH_RC4_40_MD5 (0x002b)");
    MapUtil.put(n, Integer.valueOf(44), "TLS_PSK_WITH_NULL_SHA (0x002c)");
    MapUtil.put(n, Integer.valueOf(45), "TLS_DHE_PSK_WITH_NULL_SHA (0x002d)");
    MapUtil.put(n, Integer.valueOf(46), "TLS_RSA_PSK_WITH_NULL_SHA (0x002e)");
    MapUtil.put(n, Integer.valueOf(47), "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)");
    MapUtil.put(n, Integer.valueOf(48), "TLS_DH_DSS_WITH_AES_128_CBC_SHA (0x0030)");
    MapUtil.put(n, Integer.valueOf(49), "TLS_DH_RSA_WITH_AES_128_CBC_SHA (0x0031)");
    MapUtil.put(n, Integer.valueOf(50), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA (0x0032)");
    MapUtil.put(n, Integer.valueOf(51), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)");
    MapUtil.put(n, Integer.valueOf(52), "TLS_DH_anon_WITH_AES_128_CBC_SHA (0x0034)");
    MapUtil.put(n, Integer.valueOf(53), "TLS_RSA_WITH_AES_256_CBC_SHA (0x0035)");
    MapUtil.put(n, Integer.valueOf(54), "TLS_DH_DSS_WITH_AES_256_CBC_SHA (0x0036)");
    MapUtil.put(n, Integer.valueOf(55), "TLS_DH_RSA_WITH_AES_256_CBC_SHA (0x0037)");
    MapUtil.put(n, Integer.valueOf(56), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA (0x0038)");
    MapUtil.put(n, Integer.valueOf(57), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA (0x0039)");
    MapUtil.put(n, Integer.valueOf(58), "TLS_DH_anon_WITH_AES_256_CBC_SHA (0x003a)");
    MapUtil.put(n, Integer.valueOf(59), "TLS_RSA_WITH_NULL_SHA256 (0x003b)");
    MapUtil.put(n, Integer.valueOf(60), "TLS_RSA_WITH_AES_128_CBC_SHA256 (0x003c)");
    MapUtil.put(n, Integer.valueOf(61), "TLS_RSA_WITH_AES_256_CBC_SHA256 (0x003d)");
    MapUtil.put(n, Integer.valueOf(62), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256 (0x003e)");
    MapUtil.put(n, Integer.valueOf(63), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256 (0x003f)");
    MapUtil.put(n, Integer.valueOf(64), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 (0x0040)");
    MapUtil.put(n, Integer.valueOf(65), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0041)");
    MapUtil.put(n, Integer.valueOf(66), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0042)");
    MapUtil.put(n, Integer.valueOf(67), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0043)");
    MapUtil.put(n, Integer.valueOf(68), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0044)");
    MapUtil.put(n, Integer.valueOf(69), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0045)");
    MapUtil.put(n, Integer.valueOf(70), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA (0x0046)");
    MapUtil.put(n, Integer.valueOf(96), "TLS_RSA_EXPORT1024_WITH_RC4_56_MD5 (0x0060)");
    MapUtil.put(n, Integer.valueOf(97), "TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5 (0x0061)");
    MapUtil.put(n, Integer.valueOf(98), "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA (0x0062)");
    MapUtil.put(n, Integer.valueOf(99), "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA (0x0063)");
    MapUtil.put(n, Integer.valueOf(100), "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA (0x0064)");
    MapUtil.put(n, Integer.valueOf(101), "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA (0x0065)");
    MapUtil.put(n, Integer.valueOf(102), "TLS_DHE_DSS_WITH_RC4_128_SHA (0x0066)");
    MapUtil.put(n, Integer.valueOf(103), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 (0x0067)");
    MapUtil.put(n, Integer.valueOf(104), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256 (0x0068)");
    MapUtil.put(n, Integer.valueOf(105), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256 (0x0069)");
    MapUtil.put(n, Integer.valueOf(106), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 (0x006a)");
    MapUtil.put(n, Integer.valueOf(107), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 (0x006b)");
    MapUtil.put(n, Integer.valueOf(108), "TLS_DH_anon_WITH_AES_128_CBC_SHA256 (0x006c)");
    MapUtil.put(n, Integer.valueOf(109), "TLS_DH_anon_WITH_AES_256_CBC_SHA256 (0x006d)");
    MapUtil.put(n, Integer.valueOf(128), "TLS_GOSTR341094_WITH_28147_CNT_IMIT (0x0080)");
    MapUtil.put(n, Integer.valueOf(129), "TLS_GOSTR341001_WITH_28147_CNT_IMIT (0x0081)");
    MapUtil.put(n, Integer.valueOf(130), "TLS_GOSTR341094_WITH_NULL_GOSTR3411 (0x0082)");
    MapUtil.put(n, Integer.valueOf(131), "TLS_GOSTR341001_WITH_NULL_GOSTR3411 (0x0083)");
    MapUtil.put(n, Integer.valueOf(132), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0084)");
    MapUtil.put(n, Integer.valueOf(133), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0085)");
    MapUtil.put(n, Integer.valueOf(134), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0086)");
    MapUtil.put(n, Integer.valueOf(135), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0087)");
    MapUtil.put(n, Integer.valueOf(136), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0088)");
    MapUtil.put(n, Integer.valueOf(137), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA (0x0089)");
    MapUtil.put(n, Integer.valueOf(138), "TLS_PSK_WITH_RC4_128_SHA (0x008a)");
    MapUtil.put(n, Integer.valueOf(139), "TLS_PSK_WITH_3DES_EDE_CBC_SHA (0x008b)");
    MapUtil.put(n, Integer.valueOf(140), "TLS_PSK_WITH_AES_128_CBC_SHA (0x008c)");
    MapUtil.put(n, Integer.valueOf(141), "TLS_PSK_WITH_AES_256_CBC_SHA (0x008d)");
    MapUtil.put(n, Integer.valueOf(142), "TLS_DHE_PSK_WITH_RC4_128_SHA (0x008e)");
    MapUtil.put(n, Integer.valueOf(143), "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA (0x008f)");
    MapUtil.put(n, Integer.valueOf(144), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA (0x0090)");
    MapUtil.put(n, Integer.valueOf(145), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA (0x0091)");
    MapUtil.put(n, Integer.valueOf(146), "TLS_RSA_PSK_WITH_RC4_128_SHA (0x0092)");
    MapUtil.put(n, Integer.valueOf(147), "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA (0x0093)");
    MapUtil.put(n, Integer.valueOf(148), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA (0x0094)");
    MapUtil.put(n, Integer.valueOf(149), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA (0x0095)");
    MapUtil.put(n, Integer.valueOf(150), "TLS_RSA_WITH_SEED_CBC_SHA (0x0096)");
    MapUtil.put(n, Integer.valueOf(151), "TLS_DH_DSS_WITH_SEED_CBC_SHA (0x0097)");
    MapUtil.put(n, Integer.valueOf(152), "TLS_DH_RSA_WITH_SEED_CBC_SHA (0x0098)");
    MapUtil.put(n, Integer.valueOf(153), "TLS_DHE_DSS_WITH_SEED_CBC_SHA (0x0099)");
    MapUtil.put(n, Integer.valueOf(154), "TLS_DHE_RSA_WITH_SEED_CBC_SHA (0x009a)");
    MapUtil.put(n, Integer.valueOf(155), "TLS_DH_anon_WITH_SEED_CBC_SHA (0x009b)");
    MapUtil.put(n, Integer.valueOf(156), "TLS_RSA_WITH_AES_128_GCM_SHA256 (0x009c)");
    MapUtil.put(n, Integer.valueOf(157), "TLS_RSA_WITH_AES_256_GCM_SHA384 (0x009d)");
    MapUtil.put(n, Integer.valueOf(158), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 (0x009e)");
    MapUtil.put(n, Integer.valueOf(159), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 (0x009f)");
    MapUtil.put(n, Integer.valueOf(160), "TLS_DH_RSA_WITH_AES_128_GCM_SHA256 (0x00a0)");
    MapUtil.put(n, Integer.valueOf(161), "TLS_DH_RSA_WITH_AES_256_GCM_SHA384 (0x00a1)");
    MapUtil.put(n, Integer.valueOf(162), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 (0x00a2)");
    MapUtil.put(n, Integer.valueOf(163), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 (0x00a3)");
    MapUtil.put(n, Integer.valueOf(164), "TLS_DH_DSS_WITH_AES_128_GCM_SHA256 (0x00a4)");
    MapUtil.put(n, Integer.valueOf(165), "TLS_DH_DSS_WITH_AES_256_GCM_SHA384 (0x00a5)");
    MapUtil.put(n, Integer.valueOf(166), "TLS_DH_anon_WITH_AES_128_GCM_SHA256 (0x00a6)");
    MapUtil.put(n, Integer.valueOf(167), "TLS_DH_anon_WITH_AES_256_GCM_SHA384 (0x00a7)");
    MapUtil.put(n, Integer.valueOf(168), "TLS_PSK_WITH_AES_128_GCM_SHA256 (0x00a8)");
    MapUtil.put(n, Integer.valueOf(169), "TLS_PSK_WITH_AES_256_GCM_SHA384 (0x00a9)");
    MapUtil.put(n, Integer.valueOf(170), "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256 (0x00aa)");
    MapUtil.put(n, Integer.valueOf(171), "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384 (0x00ab)");
    MapUtil.put(n, Integer.valueOf(172), "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256 (0x00ac)");
    MapUtil.put(n, Integer.valueOf(173), "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384 (0x00ad)");
    MapUtil.put(n, Integer.valueOf(174), "TLS_PSK_WITH_AES_128_CBC_SHA256 (0x00ae)");
    MapUtil.put(n, Integer.valueOf(175), "TLS_PSK_WITH_AES_256_CBC_SHA384 (0x00af)");
    MapUtil.put(n, Integer.valueOf(176), "TLS_PSK_WITH_NULL_SHA256 (0x00b0)");
    MapUtil.put(n, Integer.valueOf(177), "TLS_PSK_WITH_NULL_SHA384 (0x00b1)");
    MapUtil.put(n, Integer.valueOf(178), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256 (0x00b2)");
    MapUtil.put(n, Integer.valueOf(179), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384 (0x00b3)");
    MapUtil.put(n, Integer.valueOf(180), "TLS_DHE_PSK_WITH_NULL_SHA256 (0x00b4)");
    MapUtil.put(n, Integer.valueOf(181), "TLS_DHE_PSK_WITH_NULL_SHA384 (0x00b5)");
    MapUtil.put(n, Integer.valueOf(182), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256 (0x00b6)");
    MapUtil.put(n, Integer.valueOf(183), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384 (0x00b7)");
    MapUtil.put(n, Integer.valueOf(184), "TLS_RSA_PSK_WITH_NULL_SHA256 (0x00b8)");
    MapUtil.put(n, Integer.valueOf(185), "TLS_RSA_PSK_WITH_NULL_SHA384 (0x00b9)");
    MapUtil.put(n, Integer.valueOf(186), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00ba)");
    MapUtil.put(n, Integer.valueOf(187), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bb)");
    MapUtil.put(n, Integer.valueOf(188), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00bc)");
    MapUtil.put(n, Integer.valueOf(189), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bd)");
    MapUtil.put(n, Integer.valueOf(190), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00be)");
    MapUtil.put(n, Integer.valueOf(191), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256 (0x00bf)");
    MapUtil.put(n, Integer.valueOf(192), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c0)");
    MapUtil.put(n, Integer.valueOf(193), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c1)");
    MapUtil.put(n, Integer.valueOf(194), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c2)");
    MapUtil.put(n, Integer.valueOf(195), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c3)");
    MapUtil.put(n, Integer.valueOf(196), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c4)");
    MapUtil.put(n, Integer.valueOf(197), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256 (0x00c5)");
    MapUtil.put(n, Integer.valueOf(49153), "TLS_ECDH_ECDSA_WITH_NULL_SHA (0xc001)");
    MapUtil.put(n, Integer.valueOf(49154), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA (0xc002)");
    MapUtil.put(n, Integer.valueOf(49155), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc003)");
    MapUtil.put(n, Integer.valueOf(49156), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA (0xc004)");
    MapUtil.put(n, Integer.valueOf(49157), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA (0xc005)");
    MapUtil.put(n, Integer.valueOf(49158), "TLS_ECDHE_ECDSA_WITH_NULL_SHA (0xc006)");
    MapUtil.put(n, Integer.valueOf(49159), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA (0xc007)");
    MapUtil.put(n, Integer.valueOf(49160), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc008)");
    MapUtil.put(n, Integer.valueOf(49161), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)");
    MapUtil.put(n, Integer.valueOf(49162), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA (0xc00a)");
    MapUtil.put(n, Integer.valueOf(49163), "TLS_ECDH_RSA_WITH_NULL_SHA (0xc00b)");
    MapUtil.put(n, Integer.valueOf(49164), "TLS_ECDH_RSA_WITH_RC4_128_SHA (0xc00c)");
    MapUtil.put(n, Integer.valueOf(49165), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA (0xc00d)");
    MapUtil.put(n, Integer.valueOf(49166), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA (0xc00e)");
    MapUtil.put(n, Integer.valueOf(49167), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA (0xc00f)");
    MapUtil.put(n, Integer.valueOf(49168), "TLS_ECDHE_RSA_WITH_NULL_SHA (0xc010)");
    MapUtil.put(n, Integer.valueOf(49169), "TLS_ECDHE_RSA_WITH_RC4_128_SHA (0xc011)");
    MapUtil.put(n, Integer.valueOf(49170), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA (0xc012)");
    MapUtil.put(n, Integer.valueOf(49171), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (0xc013)");
    MapUtil.put(n, Integer.valueOf(49172), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (0xc014)");
    MapUtil.put(n, Integer.valueOf(49173), "TLS_ECDH_anon_WITH_NULL_SHA (0xc015)");
    MapUtil.put(n, Integer.valueOf(49174), "TLS_ECDH_anon_WITH_RC4_128_SHA (0xc016)");
    MapUtil.put(n, Integer.valueOf(49175), "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA (0xc017)");
    MapUtil.put(n, Integer.valueOf(49176), "TLS_ECDH_anon_WITH_AES_128_CBC_SHA (0xc018)");
    MapUtil.put(n, Integer.valueOf(49177), "TLS_ECDH_anon_WITH_AES_256_CBC_SHA (0xc019)");
    MapUtil.put(n, Integer.valueOf(49178), "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA (0xc01a)");
    MapUtil.put(n, Integer.valueOf(49179), "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA (0xc01b)");
    MapUtil.put(n, Integer.valueOf(49180), "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA (0xc01c)");
    MapUtil.put(n, Integer.valueOf(49181), "TLS_SRP_SHA_WITH_AES_128_CBC_SHA (0xc01d)");
    MapUtil.put(n, Integer.valueOf(49182), "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA (0xc01e)");
    MapUtil.put(n, Integer.valueOf(49183), "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA (0xc01f)");
    MapUtil.put(n, Integer.valueOf(49184), "TLS_SRP_SHA_WITH_AES_256_CBC_SHA (0xc020)");
    MapUtil.put(n, Integer.valueOf(49185), "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA (0xc021)");
    MapUtil.put(n, Integer.valueOf(49186), "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA (0xc022)");
    MapUtil.put(n, Integer.valueOf(49187), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 (0xc023)");
    MapUtil.put(n, Integer.valueOf(49188), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 (0xc024)");
    MapUtil.put(n, Integer.valueOf(49189), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 (0xc025)");
    MapUtil.put(n, Integer.valueOf(49190), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 (0xc026)");
    MapUtil.put(n, Integer.valueOf(49191), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (0xc027)");
    MapUtil.put(n, Integer.valueOf(49192), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 (0xc028)");
    MapUtil.put(n, Integer.valueOf(49193), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 (0xc029)");
    MapUtil.put(n, Integer.valueOf(49194), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 (0xc02a)");
    MapUtil.put(n, Integer.valueOf(49195), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b)");
    MapUtil.put(n, Integer.valueOf(49196), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02c)");
    MapUtil.put(n, Integer.valueOf(49197), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02d)");
    MapUtil.put(n, Integer.valueOf(49198), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02e)");
    MapUtil.put(n, Integer.valueOf(49199), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f)");
    MapUtil.put(n, Integer.valueOf(49200), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (0xc030)");
    MapUtil.put(n, Integer.valueOf(49201), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 (0xc031)");
    MapUtil.put(n, Integer.valueOf(49202), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 (0xc032)");
    MapUtil.put(n, Integer.valueOf(49203), "TLS_ECDHE_PSK_WITH_RC4_128_SHA (0xc033)");
    MapUtil.put(n, Integer.valueOf(49204), "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA (0xc034)");
    MapUtil.put(n, Integer.valueOf(49205), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA (0xc035)");
    MapUtil.put(n, Integer.valueOf(49206), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA (0xc036)");
    MapUtil.put(n, Integer.valueOf(49207), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 (0xc037)");
    MapUtil.put(n, Integer.valueOf(49208), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384 (0xc038)");
    MapUtil.put(n, Integer.valueOf(49209), "TLS_ECDHE_PSK_WITH_NULL_SHA (0xc039)");
    MapUtil.put(n, Integer.valueOf(49210), "TLS_ECDHE_PSK_WITH_NULL_SHA256 (0xc03a)");
    MapUtil.put(n, Integer.valueOf(49211), "TLS_ECDHE_PSK_WITH_NULL_SHA384 (0xc03b)");
    MapUtil.put(n, Integer.valueOf(49212), "TLS_RSA_WITH_ARIA_128_CBC_SHA256 (0xc03c)");
    MapUtil.put(n, Integer.valueOf(49213), "TLS_RSA_WITH_ARIA_256_CBC_SHA384 (0xc03d)");
    MapUtil.put(n, Integer.valueOf(49214), "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256 (0xc03e)");
    MapUtil.put(n, Integer.valueOf(49215), "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384 (0xc03f)");
    MapUtil.put(n, Integer.valueOf(49216), "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc040)");
    MapUtil.put(n, Integer.valueOf(49217), "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc041)");
    MapUtil.put(n, Integer.valueOf(49218), "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256 (0xc042)");
    MapUtil.put(n, Integer.valueOf(49219), "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384 (0xc043)");
    MapUtil.put(n, Integer.valueOf(49220), "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc044)");
    MapUtil.put(n, Integer.valueOf(49221), "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc045)");
    MapUtil.put(n, Integer.valueOf(49222), "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256 (0xc046)");
    MapUtil.put(n, Integer.valueOf(49223), "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384 (0xc047)");
    MapUtil.put(n, Integer.valueOf(49224), "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc048)");
    MapUtil.put(n, Integer.valueOf(49225), "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc049)");
    MapUtil.put(n, Integer.valueOf(49226), "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc04a)");
    MapUtil.put(n, Integer.valueOf(49227), "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc04b)");
    MapUtil.put(n, Integer.valueOf(49228), "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04c)");
    MapUtil.put(n, Integer.valueOf(49229), "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04d)");
    MapUtil.put(n, Integer.valueOf(49230), "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04e)");
    MapUtil.put(n, Integer.valueOf(49231), "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04f)");
    MapUtil.put(n, Integer.valueOf(49232), "TLS_RSA_WITH_ARIA_128_GCM_SHA256 (0xc050)");
    MapUtil.put(n, Integer.valueOf(49233), "TLS_RSA_WITH_ARIA_256_GCM_SHA384 (0xc051)");
    MapUtil.put(n, Integer.valueOf(49234), "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc052)");
    MapUtil.put(n, Integer.valueOf(49235), "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc053)");
    MapUtil.put(n, Integer.valueOf(49236), "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc054)");
    MapUtil.put(n, Integer.valueOf(49237), "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc055)");
    MapUtil.put(n, Integer.valueOf(49238), "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256 (0xc056)");
    MapUtil.put(n, Integer.valueOf(49239), "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384 (0xc057)");
    MapUtil.put(n, Integer.valueOf(49240), "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256 (0xc058)");
    MapUtil.put(n, Integer.valueOf(49241), "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384 (0xc059)");
    MapUtil.put(n, Integer.valueOf(49242), "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256 (0xc05a)");
    MapUtil.put(n, Integer.valueOf(49243), "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384 (0xc05b)");
    MapUtil.put(n, Integer.valueOf(49244), "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05c)");
    MapUtil.put(n, Integer.valueOf(49245), "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05d)");
    MapUtil.put(n, Integer.valueOf(49246), "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05e)");
    MapUtil.put(n, Integer.valueOf(49247), "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05f)");
    MapUtil.put(n, Integer.valueOf(49248), "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc060)");
    MapUtil.put(n, Integer.valueOf(49249), "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc061)");
    MapUtil.put(n, Integer.valueOf(49250), "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc062)");
    MapUtil.put(n, Integer.valueOf(49251), "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc063)");
    MapUtil.put(n, Integer.valueOf(49252), "TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xc064)");
    MapUtil.put(n, Integer.valueOf(49253), "TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xc065)");
    MapUtil.put(n, Integer.valueOf(49254), "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc066)");
    MapUtil.put(n, Integer.valueOf(49255), "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc067)");
    MapUtil.put(n, Integer.valueOf(49256), "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256 (0xc068)");
    MapUtil.put(n, Integer.valueOf(49257), "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384 (0xc069)");
    MapUtil.put(n, Integer.valueOf(49258), "TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06a)");
    MapUtil.put(n, Integer.valueOf(49259), "TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06b)");
    MapUtil.put(n, Integer.valueOf(49260), "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06c)");
    MapUtil.put(n, Integer.valueOf(49261), "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06d)");
    MapUtil.put(n, Integer.valueOf(49262), "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06e)");
    MapUtil.put(n, Integer.valueOf(49263), "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06f)");
    MapUtil.put(n, Integer.valueOf(49264), "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc070)");
    MapUtil.put(n, Integer.valueOf(49265), "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc071)");
    MapUtil.put(n, Integer.valueOf(49266), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc072)");
    MapUtil.put(n, Integer.valueOf(49267), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc073)");
    MapUtil.put(n, Integer.valueOf(49268), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc074)");
    MapUtil.put(n, Integer.valueOf(49269), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc075)");
    MapUtil.put(n, Integer.valueOf(49270), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc076)");
    MapUtil.put(n, Integer.valueOf(49271), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc077)");
    MapUtil.put(n, Integer.valueOf(49272), "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc078)");
    MapUtil.put(n, Integer.valueOf(49273), "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc079)");
    MapUtil.put(n, Integer.valueOf(49274), "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07a)");
    MapUtil.put(n, Integer.valueOf(49275), "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07b)");
    MapUtil.put(n, Integer.valueOf(49276), "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07c)");
    MapUtil.put(n, Integer.valueOf(49277), "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07d)");
    MapUtil.put(n, Integer.valueOf(49278), "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07e)");
    MapUtil.put(n, Integer.valueOf(49279), "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07f)");
    MapUtil.put(n, Integer.valueOf(49280), "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc080)");
    MapUtil.put(n, Integer.valueOf(49281), "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc081)");
    MapUtil.put(n, Integer.valueOf(49282), "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc082)");
    MapUtil.put(n, Integer.valueOf(49283), "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc083)");
    MapUtil.put(n, Integer.valueOf(49284), "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256 (0xc084)");
    MapUtil.put(n, Integer.valueOf(49285), "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384 (0xc085)");
    MapUtil.put(n, Integer.valueOf(49286), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc086)");
    MapUtil.put(n, Integer.valueOf(49287), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc087)");
    MapUtil.put(n, Integer.valueOf(49288), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc088)");
    MapUtil.put(n, Integer.valueOf(49289), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc089)");
    MapUtil.put(n, Integer.valueOf(49290), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08a)");
    MapUtil.put(n, Integer.valueOf(49291), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08b)");
    MapUtil.put(n, Integer.valueOf(49292), "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08c)");
    MapUtil.put(n, Integer.valueOf(49293), "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08d)");
    MapUtil.put(n, Integer.valueOf(49294), "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc08e)");
    MapUtil.put(n, Integer.valueOf(49295), "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc08f)");
    MapUtil.put(n, Integer.valueOf(49296), "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc090)");
    MapUtil.put(n, Integer.valueOf(49297), "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc091)");
    MapUtil.put(n, Integer.valueOf(49298), "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc092)");
    MapUtil.put(n, Integer.valueOf(49299), "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc093)");
    MapUtil.put(n, Integer.valueOf(49300), "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc094)");
    MapUtil.put(n, Integer.valueOf(49301), "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc095)");
    MapUtil.put(n, Integer.valueOf(49302), "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc096)");
    MapUtil.put(n, Integer.valueOf(49303), "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc097)");
    MapUtil.put(n, Integer.valueOf(49304), "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc098)");
    MapUtil.put(n, Integer.valueOf(49305), "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc099)");
    MapUtil.put(n, Integer.valueOf(49306), "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc09a)");
    MapUtil.put(n, Integer.valueOf(49307), "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc09b)");
    MapUtil.put(n, Integer.valueOf(49308), "TLS_RSA_WITH_AES_128_CCM (0xc09c)");
    MapUtil.put(n, Integer.valueOf(49309), "TLS_RSA_WITH_AES_256_CCM (0xc09d)");
    MapUtil.put(n, Integer.valueOf(49310), "TLS_DHE_RSA_WITH_AES_128_CCM (0xc09e)");
    MapUtil.put(n, Integer.valueOf(49311), "TLS_DHE_RSA_WITH_AES_256_CCM (0xc09f)");
    MapUtil.put(n, Integer.valueOf(49312), "TLS_RSA_WITH_AES_128_CCM_8 (0xc0a0)");
    MapUtil.put(n, Integer.valueOf(49313), "TLS_RSA_WITH_AES_256_CCM_8 (0xc0a1)");
    MapUtil.put(n, Integer.valueOf(49314), "TLS_DHE_RSA_WITH_AES_128_CCM_8 (0xc0a2)");
    MapUtil.put(n, Integer.valueOf(49315), "TLS_DHE_RSA_WITH_AES_256_CCM_8 (0xc0a3)");
    MapUtil.put(n, Integer.valueOf(49316), "TLS_PSK_WITH_AES_128_CCM (0xc0a4)");
    MapUtil.put(n, Integer.valueOf(49317), "TLS_PSK_WITH_AES_256_CCM (0xc0a5)");
    MapUtil.put(n, Integer.valueOf(49318), "TLS_DHE_PSK_WITH_AES_128_CCM (0xc0a6)");
    MapUtil.put(n, Integer.valueOf(49319), "TLS_DHE_PSK_WITH_AES_256_CCM (0xc0a7)");
    MapUtil.put(n, Integer.valueOf(49320), "TLS_PSK_WITH_AES_128_CCM_8 (0xc0a8)");
    MapUtil.put(n, Integer.valueOf(49321), "TLS_PSK_WITH_AES_256_CCM_8 (0xc0a9)");
    MapUtil.put(n, Integer.valueOf(49322), "TLS_PSK_DHE_WITH_AES_128_CCM_8 (0xc0aa)");
    MapUtil.put(n, Integer.valueOf(49323), "TLS_PSK_DHE_WITH_AES_256_CCM_8 (0xc0ab)");
    MapUtil.put(n, Integer.valueOf(49324), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM (0xc0ac)");
    MapUtil.put(n, Integer.valueOf(49325), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM (0xc0ad)");
    MapUtil.put(n, Integer.valueOf(49326), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 (0xc0ae)");
    MapUtil.put(n, Integer.valueOf(49327), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 (0xc0af)");
    MapUtil.put(n, Integer.valueOf(52243), "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc13)");
    MapUtil.put(n, Integer.valueOf(52244), "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc14)");
    MapUtil.put(n, Integer.valueOf(52245), "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc15)");
    MapUtil.put(n, Integer.valueOf(65278), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xfefe)");
    MapUtil.put(n, Integer.valueOf(65279), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xfeff)");
    MapUtil.put(n, Integer.valueOf(65504), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xffe0)");
    MapUtil.put(n, Integer.valueOf(65505), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xffe1)");
    MapUtil.put(n, Integer.valueOf(65664), "SSL2_RC4_128_WITH_MD5 (0x010080)");
    MapUtil.put(n, Integer.valueOf(131200), "SSL2_RC4_128_EXPORT40_WITH_MD5 (0x020080)");
    MapUtil.put(n, Integer.valueOf(196736), "SSL2_RC2_128_CBC_WITH_MD5 (0x030080)");
    MapUtil.put(n, Integer.valueOf(262272), "SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 (0x040080)");
    MapUtil.put(n, Integer.valueOf(327808), "SSL2_IDEA_128_CBC_WITH_MD5 (0x050080)");
    MapUtil.put(n, Integer.valueOf(393280), "SSL2_DES_64_CBC_WITH_MD5 (0x060040)");
    MapUtil.put(n, Integer.valueOf(458944), "SSL2_DES_192_EDE3_CBC_WITH_MD5 (0x0700c0)");
    MapUtil.put(n, Integer.valueOf(4865), "TLS_AES_128_GCM_SHA256 (0x1301)");
    MapUtil.put(n, Integer.valueOf(4866), "TLS_AES_256_GCM_SHA384 (0x1302)");
    MapUtil.put(n, Integer.valueOf(4867), "TLS_CHACHA20_POLY1305_SHA256 (0x1303)");
    MapUtil.put(n, Integer.valueOf(4868), "TLS_AES_256_GCM_SHA384 (0x1304)");
    MapUtil.put(n, Integer.valueOf(4869), "TLS_AES_128_GCM_SHA256 (0x1305)");
    return n;
  }
  
  // keeps only the enabled suites of a ';'-separated list; "*" selects all enabled suites
  public static String filterEnabled(String list)
  {
    // Explicit names keep the order of the input list; a wildcard yields the enabledSuiteNames
    // order. Example: "TLS_AES_128_GCM_SHA256;FOO;TLS_AES_256_GCM_SHA384" gives
    // "TLS_AES_128_GCM_SHA256;TLS_AES_256_GCM_SHA384" because FOO is not enabled. list must be
    // non-null, since indexOf is called on it.
    StringBuilder builder = new StringBuilder();
    // Computed once per call, so every name is checked against the same snapshot of the switches.
    Vector enabled = enabledSuiteNames();
    // A '*' anywhere, even inside a longer entry, selects the wildcard branch, and the rest of the
    // list is then ignored.
    if (list.indexOf("*") == -1) {
      String[] names = StringUtil.split(list, ";", true);
      for (int i = 0; i < names.length; i++) {
        // Vector.contains compares with String.equals, so case must match exactly, and a name
        // listed twice is emitted twice.
        if (enabled.contains(names[i])) {
          // The separator goes before every kept name except the first, so skipped names leave no
          // leading, trailing or doubled ';'.
          if (builder.length() > 0) {
            builder.append(";");
          }
          builder.append(names[i]);
        }
      }
    } else {
      for (int i = 0; i < enabled.size(); i++) {
        if (i > 0) {
          builder.append(";");
        }
        builder.append(enabled.get(i));
      }
    }
    return builder.toString();
  }
  
  /**
   * Delegates with minVersion 768, the lowest value any registry entry carries.
   */
  public CipherSuite(String aname, int aid, int akeyExchange, int ahashId, String acipherName, int akeyBits, int asupportMask, int aextFlags)
  {
    this(aname, aid, akeyExchange, ahashId, acipherName, akeyBits, asupportMask, aextFlags, 768);
  }
  
  /**
   * Every instance, whether a registry entry or a copy, gets its own two CipherEngines, so key
   * state set on one copy is not seen by another.
   */
  public CipherSuite(String aname, int aid, int akeyExchange, int ahashId, String acipherName, int akeyBits, int asupportMask, int aextFlags, int aminVersion)
  {
    this.name = aname;
    this.id = aid;
    this.keyExchange = akeyExchange;
    this.hashId = ahashId;
    this.supportMask = asupportMask;
    this.extFlags = aextFlags;
    this.cipherName = acipherName;
    // Bits to bytes by integer division: 128 gives 16 and 40 gives 5. copy multiplies by 8 to
    // rebuild the bit count, e.g. 16 back to 128.
    this.keyBytes = akeyBits / 8;
    this.minVersion = aminVersion;
    this.writeCipher = new CipherEngine();
    this.readCipher = new CipherEngine();
  }
  
  public String getCipherName()
  {
    return cipherName;
  }
  
  /**
   * Asks CipherEngine for the MAC length of this suite's HMAC name; for a hashId outside 1–4 the
   * name passed is the empty string.
   */
  public int getMacLength()
  {
    return CipherEngine.macLength(hmacName(hashId));
  }
  
  /**
   * Block size as CipherEngine.blockBits reports it for the cipher name; getIvLength divides this
   * value by 8.
   */
  public int getBlockBits()
  {
    return CipherEngine.blockBits(cipherName);
  }
  
  /**
   * Returns the same value as getBlockBits, in bits.
   */
  public int getBlockSize()
  {
    return getBlockBits();
  }
  
  /**
   * Same as forId: a copy of the registry entry, or null for an unregistered id.
   */
  public static CipherSuite getSuite(int suiteId) throws Exception
  {
    return forId(suiteId);
  }
  
  public int getKeyLength()
  {
    return keyBytes;
  }
  
  public int getKeyBytes()
  {
    return getKeyLength();
  }
  
  /**
   * Export suites report a fixed key-material length larger than their effective key. DES export
   * (40 bits, keyBytes 5) gives 8, and any other export cipher gives 16. Non-export suites return
   * keyBytes, e.g. 32 for AES with 256 bits.
   */
  public int getMaterialKeyLength()
  {
    if (isExport()) {
      return cipherName.equals("DES") ? 8 : 16;
    }
    return getKeyLength();
  }
  
  /**
   * The three ids 4865–4867 use a 12-byte IV. Every other suite uses its block size in bytes,
   * getBlockBits divided by 8, so a cipher reported as 128 bits gives 16.
   */
  public int getIvLength()
  {
    if (id != 4865 && id != 4866 && id != 4867) {
      return getBlockBits() / 8;
    }
    return 12;
  }
  
  public int getKeyExchange()
  {
    return keyExchange;
  }
  
  /**
   * Collapses key exchange codes into families, export and non-export alike: 1 and 2 are RSA, 5–8
   * DH Ephemeral, 9 and 10 DH Anonymous. select compares the result with "DH" to exclude codes 3
   * and 4.
   */
  public String getKeyExchangeName()
  {
    switch (getKeyExchange())
    {
    case 1: 
    case 2: 
      return "RSA";
    case 3: 
    case 4: 
      return "DH";
    case 5: 
    case 6: 
    case 7: 
    case 8: 
      return "DH Ephemeral";
    case 9: 
    case 10: 
      return "DH Anonymous";
    case 11: 
      return "ECDH Ephemeral ECDSA";
    case 12: 
      return "ECDH Ephemeral RSA";
    case 13: 
    case 14: 
      return "ECDH";
    case 15: 
      return "ECDH Anonymous";
    // Code 0, carried by the three suites with minVersion 772, ends up here.
    default: 
      return null;
    }
  }
  
  /**
   * Puts the key into clientIv and the iv into serverIv, the slots readCipher.init reads. Anything
   * setIvs or setupCipher stored there is overwritten.
   */
  public void setCipherKey(byte[] key, byte[] iv)
  {
    this.clientIv = key;
    this.serverIv = iv;
  }
  
  /**
   * Returns clientIv, which holds whatever setCipherKey, setIvs or setupCipher last stored there.
   */
  public byte[] getCipherKey()
  {
    return clientIv;
  }
  
  /**
   * Keys writeCipher with the HMAC for hashId and then records the key; computeMac relies on this
   * call having been made first. If initMac throws, writeKey keeps its earlier value, because the
   * assignment comes afterwards.
   */
  public void initMac(byte[] key) throws CryptoException
  {
    writeCipher.initMac(hmacName(hashId), key);
    this.writeKey = key;
  }
  
  public void setMacKey(byte[] key)
  {
    this.macKey = key;
  }
  
  public byte[] getMacKey()
  {
    return macKey;
  }
  
  /**
   * 16 for the GCM and ChaCha20-Poly1305 suites; 0 for all others.
   */
  public int getTagLength()
  {
    return isAead() ? 16 : 0;
  }
  
  public byte[] getWriteKey()
  {
    return writeKey;
  }
  
  public void setWriteKey(byte[] key)
  {
    this.writeKey = key;
  }
  
  public void setIvs(byte[] clientIv, byte[] serverIv)
  {
    this.clientIv = clientIv;
    this.serverIv = serverIv;
  }
  
  public boolean isRc4()
  {
    return getCipherName().equals("RC4");
  }
  
  /**
   * Decided by cipher name alone, so only AES-GCM and CHACHA20-POLY1305 suites count, whatever
   * their minVersion.
   */
  public boolean isAead()
  {
    return getCipherName().equals("AES-GCM") || getCipherName().equals("CHACHA20-POLY1305");
  }
  
  /**
   * hashId 1 selects the 48-byte MD5 array. Every other id, including SHA256 and SHA384, gets the
   * 40-byte SHA array.
   */
  public byte[] getPad1()
  {
    if (hashId == 1) {
      return IPAD_MD5;
    }
    return IPAD_SHA;
  }
  
  /**
   * Same selection as getPad1, but over the 0x5c arrays.
   */
  public byte[] getPad2()
  {
    if (hashId == 1) {
      return OPAD_MD5;
    }
    return OPAD_SHA;
  }
  
  /**
   * Code 5 maps to SHA512 here but has no case in hmacName, and no registry entry uses it.
   */
  public String getHashName()
  {
    switch (hashId)
    {
    case 1: 
      return "MD5";
    case 2: 
      return "SHA1";
    case 3: 
      return "SHA256";
    case 4: 
      return "SHA384";
    case 5: 
      return "SHA512";
    default: 
      return null;
    }
  }
  
  public int getMinVersion()
  {
    return minVersion;
  }
  
  public int getHashId()
  {
    return hashId;
  }
  
  /**
   * Ids outside 1–4 give an empty string, not null, so callers passing the name on never receive
   * null from this method.
   */
  public static String hmacName(int hash)
  {
    switch (hash)
    {
    case 1: 
      return "HMACMD5";
    case 2: 
      return "HMACSHA1";
    case 3: 
      return "HMACSHA256";
    case 4: 
      return "HMACSHA384";
    default: 
      return "";
    }
  }
  
  /**
   * Resets writeCipher first so each call covers only this data. writeCipher must already have
   * been keyed by initMac.
   */
  public byte[] computeMac(byte[] data) throws CryptoException
  {
    writeCipher.reset();
    writeCipher.update(data, true);
    return writeCipher.doFinal();
  }
  
  /**
   * Does nothing for non-AEAD suites. Otherwise it initialises readCipher only if it still needs
   * it: with the encrypt flag when a non-empty trailer is given, and with the decrypt flag
   * otherwise. On every call it then sets the nonce, a 16-byte tag length and the associated data.
   */
  public void prepareAead(byte[] nonce, byte[] aad, byte[] trailer) throws Exception
  {
    if (!isAead()) {
      return;
    }
    if (trailer != null && trailer.length > 0) {
      // Both branches check needsInit before init, so once readCipher is initialised, a later call
      // with the other kind of trailer keeps the first direction.
      if (readCipher.needsInit()) {
        readCipher.init(cipherName, clientIv, serverIv, true, 1, 1);
      }
      // encrypt appends this trailer to the plaintext. The else branch leaves explicitNonce at its
      // earlier value.
      this.explicitNonce = trailer;
      readCipher.setAead(nonce, 16, aad);
    } else {
      if (readCipher.needsInit()) {
        readCipher.init(cipherName, clientIv, serverIv, false, 1, 1);
      }
      readCipher.setAead(nonce, 16, aad);
    }
  }
  
  /**
   * Keys the AEAD cipher for one packet (QUIC packet protection): key and nonce, and the
   * associated data. With associated data the next call is encrypt, without it decrypt.
   */
  public void setupCipher(byte[] nonce, byte[] key, byte[] aad) throws Exception
  {
    this.clientIv = key;
    this.serverIv = nonce;
    // Empty, so encrypt adds nothing after the plaintext for this packet.
    this.explicitNonce = new byte[0];
    // A fresh engine per call discards state from the previous packet, so init runs every time
    // instead of depending on needsInit.
    readCipher = new CipherEngine();
    readCipher.init(cipherName, key, nonce, aad != null, 1, 1);
    // Null associated data becomes an empty array here, while init above received the decrypt flag
    // for it.
    readCipher.setAead(nonce, 16, aad == null ? new byte[0] : aad);
  }
  
  /**
   * Initialises readCipher for decryption if needed, from clientIv and serverIv. AEAD suites go
   * through aeadDecrypt and all others through decrypt, each over the whole array.
   */
  public byte[] decrypt(byte[] data) throws Exception
  {
    if (readCipher.needsInit()) {
      readCipher.init(cipherName, clientIv, serverIv, false, 1, 1);
    }
    if (isAead()) {
      return readCipher.aeadDecrypt(data, 0, data.length, true);
    }
    return readCipher.decrypt(data, 0, data.length, false);
  }
  
  /**
   * Initialises readCipher for encryption if needed. For AEAD suites explicitNonce must already be
   * non-null, set by prepareAead with a trailer or by setupCipher, because its length is read.
   */
  public byte[] encrypt(byte[] data) throws Exception
  {
    if (readCipher.needsInit()) {
      readCipher.init(cipherName, clientIv, serverIv, true, 1, 1);
    }
    if (isAead()) {
      // The input is data followed by explicitNonce: 10 data bytes and an 8-byte trailer give an
      // 18-byte input.
      byte[] input = new byte[data.length + explicitNonce.length];
      System.arraycopy(data, 0, input, 0, data.length);
      System.arraycopy(explicitNonce, 0, input, data.length, explicitNonce.length);
      return readCipher.aeadEncrypt(input, 0, input.length, true);
    }
    return readCipher.encrypt(data, 0, data.length, false);
  }
  
  public String getName()
  {
    return name;
  }
  
  public int getId()
  {
    return id;
  }
  
  /**
   * Codes 9, 10 and 15; select checks these against allowAnonymous before looking at any
   * credential.
   */
  public boolean isAnonymous()
  {
    return keyExchange == 9 || keyExchange == 10 || keyExchange == 15;
  }
  
  /**
   * Codes 1, 2, 4, 7, 8 and 12. Code 4 also reports "DH" from getKeyExchangeName, which select
   * excludes.
   */
  public boolean usesRsaCertificate()
  {
    return keyExchange == 1 || keyExchange == 2 || keyExchange == 4 || keyExchange == 7 || keyExchange == 8 || keyExchange == 12;
  }
  
  /**
   * Codes 3, 5 and 6. Code 3 is excluded by select through its "DH" name.
   */
  public boolean usesDssCertificate()
  {
    return keyExchange == 3 || keyExchange == 5 || keyExchange == 6;
  }
  
  /**
   * Codes 2, 6, 8 and 10; getMaterialKeyLength and the allowExport filters in suiteIds and select
   * depend on it.
   */
  public boolean isExport()
  {
    return keyExchange == 2 || keyExchange == 8 || keyExchange == 6 || keyExchange == 10;
  }
  
  /**
   * True for codes 11 to 15.
   */
  public boolean isEcc()
  {
    return isEcdhe() || isEcdh();
  }
  
  /**
   * Static ECDH codes 13 and 14, plus anonymous 15. For non-anonymous suites of this kind, select
   * requires the credential's curve to have been offered.
   */
  public boolean isEcdh()
  {
    return keyExchange == 13 || keyExchange == 14 || keyExchange == 15;
  }
  
  public boolean isEcdhe()
  {
    return keyExchange == 11 || keyExchange == 12;
  }
  
  /**
   * Linear scan that compares each entry with this suite's name through StringUtil.isEqual; an
   * empty array gives false.
   */
  public boolean matchesAny(String[] names)
  {
    for (int i = 0; i < names.length; i++) {
      if (StringUtil.isEqual(names[i], name)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns supportMask only for version 771, for a version ProtocolVersion.isTls13 accepts, or
   * for one whose low 16 bits equal 65277; any other version gives 0. For a SHA384 suite, 771
   * gives 2 and 769 gives 0.
   */
  public int getPrfHash(int version)
  {
    // The last two checks look only at the low 16 bits, while the first compares the full value.
    if (version != 771 && !ProtocolVersion.isTls13((short) (version & 0xffff)) && (version & 0xffff) != 65277) {
      return 0;
    }
    return supportMask;
  }
  
  public int getExtFlags()
  {
    return extFlags;
  }
  
  /**
   * Returns the registry id for a name, or -1. With enabledOnly, the upper-cased name must appear
   * in enabledSuiteNames. find then compares the name exactly as given, so both tests must pass.
   */
  public static int idOf(String suiteName, boolean enabledOnly)
  {
    if (enabledOnly && !enabledSuiteNames().contains(suiteName.toUpperCase())) {
      return -1;
    }
    CipherSuite suite = find(suiteName);
    return suite == null ? -1 : suite.id;
  }
  
  /**
   * Builds the id list for an outgoing offer. It starts from the defaults for a wildcard, or from
   * the listed registry names in list order. It then drops export suites unless allowed, suites
   * above maxVersion, suites below 772 when handshakeMode is 12288, and, if asked, suites that are
   * not enabled. Example: "TLS_RSA_WITH_AES_128_CBC_SHA;TLS_AES_128_GCM_SHA256" with maxVersion
   * 771 gives [47], because the second suite needs 772.
   */
  public static int[] suiteIds(String list, int maxVersion, boolean allowExport, int handshakeMode, boolean enabledOnly)
  {
    // Copies supportedSuites so the removals below never touch the shared static list.
    Vector suites = new Vector();
    for (int i = 0; i < supportedSuites.size(); i++) {
      suites.add(supportedSuites.get(i));
    }
    // Without '*' the default copy is discarded. Names missing from the registry are skipped
    // without error, and a repeated name appears twice.
    if (list.indexOf("*") == -1) {
      String[] names = StringUtil.split(list, ";", true);
      suites = new Vector();
      for (int i = 0; i < names.length; i++) {
        // find returns the shared registry object, but only its id leaves this method.
        CipherSuite suite = find(names[i]);
        if (suite != null) {
          suites.add(suite);
        }
      }
    }
    // Builds a new Vector instead of removing in place; the surviving order is unchanged.
    if (!allowExport) {
      Vector all = suites;
      suites = new Vector();
      for (int i = 0; i < all.size(); i++) {
        CipherSuite suite = (CipherSuite)all.get(i);
        if (!suite.isExport()) {
          suites.add(suite);
        }
      }
    }
    // Walks backwards, so removeElementAt does not shift unvisited elements into an index already
    // passed.
    for (int i = suites.size() - 1; i >= 0; i--) {
      CipherSuite suite = (CipherSuite)suites.get(i);
      if (suite.minVersion > maxVersion) {
        suites.removeElementAt(i);
      } else if (handshakeMode == 12288 && suite.minVersion < 772) {
        suites.removeElementAt(i);
      }
    }
    if (enabledOnly) {
      for (int i = suites.size() - 1; i >= 0; i--) {
        CipherSuite suite = (CipherSuite)suites.get(i);
        // enabledSuiteNames is rebuilt for each suite checked, and the comparison uses the exact
        // registry name.
        if (!enabledSuiteNames().contains(suite.name)) {
          suites.removeElementAt(i);
        }
      }
    }
    // The ids keep the surviving order: the supportedSuites order for a wildcard, the list order
    // otherwise.
    int[] ids = new int[suites.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = ((CipherSuite)suites.get(i)).id;
    }
    return ids;
  }
  
  /**
   * Returns a copy, so the caller's keys and cipher engines are kept apart from the registry entry
   * and from other callers. An unknown id gives null, not an exception.
   */
  public static CipherSuite forId(int suiteId) throws Exception
  {
    CipherSuite suite = (CipherSuite)MapUtil.get(suitesById, new Integer(suiteId));
    if (suite != null) {
      return suite.copy();
    }
    return null;
  }
  
  // picks the first offered suite that the configuration and the server credential allow
  public static CipherSuite select(int[] offered, ServerCredential credential, Vector curves, String list, boolean allowAnonymous, boolean allowExport, boolean preferTls13, int maxVersion)
    throws Exception
  {
    // For a wildcard, any offered suite that is in supportedSuites may pass. Otherwise an offered
    // suite must match one of the listed names.
    boolean wildcard = list.indexOf("*") >= 0;
    String[] names = StringUtil.split(list, ";", true);
    Vector candidates = new Vector();
    // Curve id of the credential's EC key, or -1 when the key type is neither 3 nor 4. Key type 3
    // reads the signing key and type 4 the agreement key.
    int certCurve = -1;
    if (credential != null && credential.keyType() == 3) {
      certCurve = NamedCurve.idOf(((EcKey)KeyUtil.ecSigningKey(credential)).curve);
    } else if (credential != null && credential.keyType() == 4) {
      certCurve = NamedCurve.idOf(((EcKey)KeyUtil.ecAgreementKey(credential)).curve);
    }
    // hasEcCurve records whether some offered group is an EC curve per SupportedGroups, and
    // certCurveOffered whether the credential's curve is among the groups. A null curves list
    // leaves both false, which rules out every ECC suite for an EC credential.
    boolean hasEcCurve = false;
    boolean certCurveOffered = false;
    for (int i = 0; curves != null && i < curves.size(); i++) {
      // Elements must be Integers, because the cast and the unboxing fail on anything else.
      int curve = (Integer)curves.get(i);
      if (SupportedGroups.isEcCurve(curve)) {
        hasEcCurve = true;
      }
      if (curve == certCurve) {
        certCurveOffered = true;
      }
    }
    // Iterates in the peer's offered order, so the candidates keep that order and the peer's
    // preference decides among suites that pass.
    for (int i = 0; i < offered.length; i++) {
      CipherSuite suite = (CipherSuite)MapUtil.get(suitesById, new Integer(offered[i]));
      // A suite passes if it is registered, is not named "DH" (codes 3 and 4), is non-export
      // unless export is allowed, and is in the configured list or, for a wildcard, in
      // supportedSuites.
      if (suite != null && !StringUtil.isEqual(suite.getKeyExchangeName(), "DH") && (allowExport || !suite.isExport()) && (wildcard || suite.matchesAny(names))
        && (!wildcard || isDefault(suite.getName()))) {
        // Anonymous suites need allowAnonymous but no credential.
        if (suite.isAnonymous()) {
          if (allowAnonymous) {
            candidates.add(suite);
          }
        } else if (credential != null) {
          // With preferTls13, a suite with minVersion 772 is accepted whatever the credential's
          // key type.
          if (preferTls13 && suite.minVersion == 772) {
            candidates.add(suite);
          } else if (credential.keyType() == 1 && suite.usesRsaCertificate()) {
            candidates.add(suite);
          } else if (credential.keyType() == 2 && suite.usesDssCertificate()) {
            candidates.add(suite);
          } else if ((credential.keyType() == 3 || credential.keyType() == 4) && suite.isEcc() && hasEcCurve && (!suite.isEcdh() || certCurveOffered)) {
            candidates.add(suite);
          }
        }
      }
    }
    if (candidates.size() > 0) {
      // The first pass returns the earliest candidate with minVersion 772, ignoring maxVersion.
      // Example: offered [49199, 4865], a wildcard list, an RSA credential of key type 1 and
      // preferTls13 yield 4865, even though 49199 was offered first.
      if (preferTls13) {
        for (int i = 0; i < candidates.size(); i++) {
          CipherSuite suite = (CipherSuite)candidates.get(i);
          if (suite.minVersion == 772) {
            return suite.copy();
          }
        }
      }
      // Otherwise the earliest candidate whose minVersion does not exceed maxVersion wins. With
      // preferTls13 false, the same offer and maxVersion 771 yield 49199, because 4865 never
      // became a candidate.
      for (int i = 0; i < candidates.size(); i++) {
        CipherSuite suite = (CipherSuite)candidates.get(i);
        if (suite.minVersion <= maxVersion) {
          return suite.copy();
        }
      }
    }
    // null when no offered suite fits.
    return null;
  }
  
  @Override
  public String toString()
  {
    // The name followed, in parentheses, by the literal "0x" and the id in hex from
    // StringUtil.toHex.
    return name + " (0x" + StringUtil.toHex(id, 2, false) + ")";
  }
  
  /**
   * Key length goes back in as bits: keyBytes 16 gives 128. The nine-argument constructor is used
   * here, so minVersion is kept.
   */
  public CipherSuite copy() throws Exception
  {
    return new CipherSuite(name, id, keyExchange, hashId, cipherName, keyBytes * 8, supportMask, extFlags, minVersion);
  }
  
  /**
   * Linear scan over the registry keys using exact, case-sensitive String.equals; null when no
   * registered suite has that name. It returns the shared entry, not a copy; callers here use it
   * only for its id or to build a list of ids.
   */
  private static CipherSuite find(String suiteName)
  {
    KeyIterator keys = MapUtil.keys(suitesById);
    while (keys.hasNext()) {
      int key = (Integer)keys.next();
      CipherSuite suite = (CipherSuite)MapUtil.get(suitesById, Integer.valueOf(key));
      if (suiteName.equals(suite.getName())) {
        return suite;
      }
    }
    return null;
  }
  
  /**
   * True when some entry of supportedSuites has this name per StringUtil.isEqual. select uses it
   * to limit wildcard configurations to the default list.
   */
  private static boolean isDefault(String suiteName)
  {
    for (int i = 0; i < supportedSuites.size(); i++) {
      if (StringUtil.isEqual(suiteName, ((CipherSuite)supportedSuites.get(i)).getName())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Passes the salt and then the input key to CipherEngine.hmac under the HMAC name for hash; an
   * unknown hash gives the empty name.
   */
  public static byte[] hkdfExtract(int hash, byte[] salt, byte[] inputKey) throws Exception
  {
    return CipherEngine.hmac(hmacName(hash), salt, inputKey);
  }
  
  /**
   * Iterated expansion: block i is the HMAC over the previous block, info and the counter byte i.
   * Blocks are concatenated until length bytes exist, and the result is cut to length. Any
   * failure, including one from the engine, is rethrown as CryptoRuntimeException.
   */
  public static byte[] hkdfExpand(int hash, byte[] secret, byte[] info, int length)
  {
    try {
      CipherEngine mac = new CipherEngine();
      mac.initMac(hmacName(hash), secret);
      // upper bound on rounds; the loop stops once enough output exists
      int rounds = length;
      // rounds becomes the larger of length and the MAC output size. The break is reached within
      // that many rounds as long as each round adds at least one byte.
      if (mac.outputLength() > rounds) {
        rounds = mac.outputLength();
      }
      // A length of zero or less asks for one full MAC output: with a 32-byte output, rounds is 32
      // and length becomes 32.
      if (length <= 0) {
        length = rounds;
      }
      ByteArrayBuilder output = new ByteArrayBuilder();
      // The first block starts from empty bytes, so block 1 is the HMAC over info followed by the
      // byte 1.
      byte[] previous = new byte[0];
      for (int i = 1; i <= rounds; i++) {
        ByteArrayBuilder block = new ByteArrayBuilder(previous);
        block.append(info);
        // The counter byte keeps only the low 8 bits of i.
        block.appendByte((byte) (i & 0xff));
        mac.reset();
        mac.update(block.toByteArray(), true);
        byte[] digest = mac.doFinal();
        output.append(digest);
        // Example: a 32-byte output and length 42. Round 1 gives 32 bytes, round 2 brings the
        // total to 64, the loop breaks, and slice keeps the first 42.
        if (output.length() >= length) {
          break;
        }
        previous = digest;
      }
      // slice trims the last block; when length is a multiple of the output size, nothing is cut.
      return output.slice(0, length);
    } catch (Exception e) {
      throw new CryptoRuntimeException(e);
    }
  }
  
  /**
   * Layout: a 2-byte length, a 1-byte length of prefix plus label, the prefix, the label, a 1-byte
   * context length, then the context. With length 16, a 6-byte prefix, a 3-byte label and a
   * 32-byte context, the result is 2+1+9+1+32 = 45 bytes, and its third byte is 9.
   */
  public static byte[] buildHkdfLabel(byte[] label, int length, byte[] context, byte[] prefix)
  {
    ByteArrayBuilder writer = new ByteArrayBuilder();
    writer.writeUint16(length);
    // Each one-byte length field holds 0–255, which bounds prefix plus label and, below, the
    // context.
    writer.writeUint8(prefix.length + label.length);
    writer.write(prefix);
    writer.write(label);
    writer.writeUint8(context.length);
    writer.write(context);
    return writer.toByteArray();
  }
  
  /**
   * The same length goes into both the label encoding and the expansion, so the output size
   * matches the encoded length.
   */
  public static byte[] hkdfExpandLabel(int hash, byte[] secret, byte[] label, byte[] context, int length, byte[] prefix)
  {
    return hkdfExpand(hash, secret, buildHkdfLabel(label, length, context, prefix), length);
  }
  
  /**
   * The output length is whatever CipherEngine.macLength reports for the HMAC name of hash, e.g.
   * the HMACSHA256 output size for hash 3.
   */
  public static byte[] deriveSecret(int hash, byte[] secret, byte[] label, byte[] context, byte[] prefix) throws Exception
  {
    return hkdfExpandLabel(hash, secret, label, context, CipherEngine.macLength(hmacName(hash)), prefix);
  }
  
  /**
   * Explicit-length form. Unlike the other overload it declares no checked exception, because
   * hkdfExpand wraps failures.
   */
  public static byte[] deriveSecret(int hash, byte[] secret, byte[] label, byte[] context, int length, byte[] prefix)
  {
    return hkdfExpandLabel(hash, secret, label, context, length, prefix);
  }
  
  /**
   * True for ids 49153–49177 and 49187–49202, which the name table shows as 0xc001–0xc019 and
   * 0xc023–0xc032. The SRP entries 49178–49186 lie between the two ranges, and the TLS_AES_* ids
   * fall outside both.
   */
  public static boolean isEcSuite(int suiteId)
  {
    return suiteId >= 49153 && suiteId <= 49177 || suiteId >= 49187 && suiteId <= 49202;
  }
  
  /**
   * Returns true at the first id inside an EC range; an empty array gives false.
   */
  public static boolean containsEcSuite(int[] suiteIds)
  {
    for (int i = 0; i < suiteIds.length; i++) {
      if (isEcSuite(suiteIds[i])) {
        return true;
      }
    }
    return false;
  }
}
