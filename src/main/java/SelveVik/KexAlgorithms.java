package SelveVik;

import java.util.Vector;

/**
 * SSH algorithm names (RFC 4253, 4419, 4462, 5656, 8268, 8308, 8731) with the lists a transport
 * offers by default, the filters that drop names this code does not implement (and, in FIPS mode,
 * those FIPS does not approve), and the MODP safe primes (RFC 2409 group 2, RFC 3526 groups 14,
 * 16 and 18) that a server picks from for Diffie-Hellman group exchange.
 */
public class KexAlgorithms
{
  public static final String KEX_DH_GROUP1_SHA1 = "diffie-hellman-group1-sha1";
  public static final String KEX_DH_GROUP14_SHA1 = "diffie-hellman-group14-sha1";
  public static final String KEX_DH_GROUP14_SHA256 = "diffie-hellman-group14-sha256";
  public static final String KEX_DH_GROUP16_SHA512 = "diffie-hellman-group16-sha512";
  public static final String KEX_DH_GROUP18_SHA512 = "diffie-hellman-group18-sha512";
  public static final String KEX_DH_GEX_SHA1 = "diffie-hellman-group-exchange-sha1";
  public static final String KEX_DH_GEX_SHA256 = "diffie-hellman-group-exchange-sha256";
  /** The group exchange whose exchange hash is SHA-256 (RFC 4419). */
  public static final String DH_SHA256 = KEX_DH_GEX_SHA256;

  // GSS-API key exchange (RFC 4462, RFC 8732): the name ends with the base64 MD5 hash of the
  // DER-encoded mechanism OID; this suffix is the one of Kerberos V5 (1.2.840.113554.1.2.2).
  private static final String KRB5_MECH_SUFFIX = "toWM5Slw5Ew8Mqkay+al2g==";
  public static final String KEX_GSS_GROUP14_SHA1 = "gss-group14-sha1-" + KRB5_MECH_SUFFIX;
  public static final String KEX_GSS_GROUP14_SHA256 = "gss-group14-sha256-" + KRB5_MECH_SUFFIX;
  public static final String KEX_GSS_GROUP16_SHA512 = "gss-group16-sha512-" + KRB5_MECH_SUFFIX;
  public static final String KEX_GSS_GEX_SHA1 = "gss-gex-sha1-" + KRB5_MECH_SUFFIX;
  public static final String KEX_GSS_NISTP256_SHA256 = "gss-nistp256-sha256-" + KRB5_MECH_SUFFIX;
  public static final String KEX_GSS_CURVE25519_SHA256 = "gss-curve25519-sha256-" + KRB5_MECH_SUFFIX;
  // The elliptic-curve GSS exchanges under the names the client's ECDH code compares with (added by sshc).
  public static final String KEX_CURVE25519 = KEX_GSS_CURVE25519_SHA256;
  public static final String KEX_ECDH_NISTP256 = KEX_GSS_NISTP256_SHA256;

  public static final String[] SUPPORTED_KEX_ALGORITHMS = {
    "curve25519-sha256", "curve25519-sha256@libssh.org", "ecdh-sha2-nistp256", "ecdh-sha2-nistp384",
    "ecdh-sha2-nistp521", KEX_DH_GEX_SHA256, KEX_DH_GROUP16_SHA512, KEX_DH_GROUP18_SHA512, KEX_DH_GROUP14_SHA256,
    KEX_DH_GROUP14_SHA1, KEX_DH_GEX_SHA1, KEX_DH_GROUP1_SHA1, "gss-group14-sha256", "gss-group16-sha512",
    "gss-nistp256-sha256", "gss-curve25519-sha256", "gss-group14-sha1", "gss-gex-sha1" };
  public static final String[] SUPPORTED_HOST_KEY_ALGORITHMS = {
    "ssh-ed25519", "ssh-ed448", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521",
    "rsa-sha2-256", "rsa-sha2-512", "ssh-rsa", "ssh-dss", "x509v3-sign-rsa", "x509v3-sign-dss" };
  public static final String[] SUPPORTED_ENCRYPTION_ALGORITHMS = {
    "aes256-ctr", "aes192-ctr", "aes128-ctr", "3des-ctr", "aes256-gcm@openssh.com", "aes128-gcm@openssh.com",
    "chacha20-poly1305@openssh.com", "aes256-cbc", "aes192-cbc", "aes128-cbc", "3des-cbc", "blowfish-cbc",
    "cast128-cbc" };
  public static final String[] SUPPORTED_MAC_ALGORITHMS = {
    "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1", "hmac-sha1-96", "hmac-md5", "hmac-md5-96", "hmac-ripemd160",
    "hmac-sha2-256-96", "hmac-sha2-512-96", "hmac-sha2-256-etm@openssh.com", "hmac-sha2-512-etm@openssh.com",
    "hmac-sha1-etm@openssh.com", "hmac-sha2-256-96-etm@openssh.com", "hmac-sha2-512-96-etm@openssh.com" };
  public static final String[] SUPPORTED_COMPRESSION_ALGORITHMS = { "none", "zlib", "zlib@openssh.com" };

  public static final String[] DEFAULT_KEX_ALGORITHMS = {
    "curve25519-sha256", "curve25519-sha256@libssh.org", "ecdh-sha2-nistp256", "ecdh-sha2-nistp384",
    "ecdh-sha2-nistp521", KEX_DH_GEX_SHA256, KEX_DH_GROUP16_SHA512, KEX_DH_GROUP18_SHA512, KEX_DH_GROUP14_SHA256,
    KEX_DH_GROUP14_SHA1 };
  public static final String[] DEFAULT_HOST_KEY_ALGORITHMS = {
    "ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521", "rsa-sha2-256",
    "rsa-sha2-512", "ssh-rsa", "ssh-dss", "x509v3-sign-rsa", "x509v3-sign-dss" };
  public static final String[] DEFAULT_ENCRYPTION_ALGORITHMS = {
    "aes256-ctr", "aes192-ctr", "aes128-ctr", "3des-ctr", "aes256-gcm@openssh.com", "aes128-gcm@openssh.com",
    "chacha20-poly1305@openssh.com" };
  public static final String[] DEFAULT_MAC_ALGORITHMS = {
    "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1", "hmac-sha2-256-etm@openssh.com",
    "hmac-sha2-512-etm@openssh.com" };
  public static final String[] DEFAULT_COMPRESSION_ALGORITHMS = { "none", "zlib" };
  /** Signature algorithms accepted for public key user authentication (RFC 8332, RFC 8709). */
  public static final String[] DEFAULT_SIGNATURE_ALGORITHMS = {
    "ssh-rsa", "rsa-sha2-256", "rsa-sha2-512", "x509v3-sign-rsa", "ssh-dss", "x509v3-sign-dss",
    "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521", "ssh-ed25519" };

  // The names a server configuration reads its defaults by.
  public static final String[] defaultKexAlgorithms = DEFAULT_KEX_ALGORITHMS;
  public static final String[] defaultPublicKeyAlgorithms = DEFAULT_HOST_KEY_ALGORITHMS;
  public static final String[] defaultEncryptionAlgorithms = DEFAULT_ENCRYPTION_ALGORITHMS;
  public static final String[] defaultMacAlgorithms = DEFAULT_MAC_ALGORITHMS;
  public static final String[] defaultCompressionAlgorithms = DEFAULT_COMPRESSION_ALGORITHMS;

  /** Sizes in bits of the safe primes below, smallest first. */
  public static final int[] DH_GROUP_SIZES = { 1024, 2048, 4096, 8192 };
  /** Hexadecimal safe primes whose generator is 2, matching DH_GROUP_SIZES. */
  public static final String[] DH_GROUP_PRIMES = {
    "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
      + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF",
    "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
      + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
      + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
      + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
      + "15728E5A8AACAA68FFFFFFFFFFFFFFFF",
    "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
      + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
      + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
      + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
      + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
      + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
      + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7"
      + "88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6"
      + "287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9"
      + "93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF",
    "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
      + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
      + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
      + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
      + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
      + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
      + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7"
      + "88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6"
      + "287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9"
      + "93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BD"
      + "F8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1B"
      + "DB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6"
      + "D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AA"
      + "CC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55C"
      + "DA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E4"
      + "38777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F568"
      + "3423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B"
      + "4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A36"
      + "4597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F92"
      + "4009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E71"
      + "60C980DD98EDD3DFFFFFFFFFFFFFFFFF" };
  public static final int[] primeSizes = DH_GROUP_SIZES;
  public static final String[] safePrimes = DH_GROUP_PRIMES;

  public static boolean isGroupExchange(String kex)
  {
    return kex != null && (kex.startsWith("diffie-hellman-group-exchange-") || kex.startsWith("gss-gex-"));
  }

  public static boolean isDhGroupExchange(String kex)
  {
    return isGroupExchange(kex);
  }

  /** Elliptic curve Diffie-Hellman over a NIST curve (RFC 5656). */
  public static boolean isEcdhKex(String kex)
  {
    return kex != null && kex.startsWith("ecdh-sha2-");
  }

  /** Diffie-Hellman over Curve25519 or Curve448 (RFC 8731). */
  public static boolean isCurveKex(String kex)
  {
    return kex != null && (kex.startsWith("curve25519-") || kex.startsWith("curve448-"));
  }

  /** Any elliptic curve exchange, NIST curve or Curve25519/448. */
  public static boolean isEcdh(String kex)
  {
    return isEcdhKex(kex) || isCurveKex(kex);
  }

  public static boolean isGssKex(String kex)
  {
    return kex != null && kex.startsWith("gss-");
  }

  public static boolean isGssKeyExchange(String kex)
  {
    return isGssKex(kex);
  }

  /** A GSS-API exchange over an elliptic curve (RFC 8732). */
  public static boolean isGssEcdh(String kex)
  {
    return kex != null && (kex.startsWith("gss-nistp") || kex.startsWith("gss-curve25519-"));
  }

  /** Clamps a preferred group size to the range a group exchange may ask for (RFC 4419, 8270). */
  public static int normalizeGroupBits(int bits)
  {
    if (bits < DH_GROUP_SIZES[0])
      return DH_GROUP_SIZES[0];
    if (bits > DH_GROUP_SIZES[DH_GROUP_SIZES.length - 1])
      return DH_GROUP_SIZES[DH_GROUP_SIZES.length - 1];
    return bits;
  }

  public static int normalizeMaxGroupBits(int bits)
  {
    return normalizeGroupBits(bits);
  }

  public static String[] filterKexAlgorithms(String[] value)
  {
    return filter(value, SUPPORTED_KEX_ALGORITHMS);
  }

  public static String[] filterHostKeyAlgorithms(String[] value)
  {
    return filter(value, SUPPORTED_HOST_KEY_ALGORITHMS);
  }

  public static String[] filterEncryptionAlgorithms(String[] value)
  {
    return filter(value, SUPPORTED_ENCRYPTION_ALGORITHMS);
  }

  public static String[] filterMacAlgorithms(String[] value)
  {
    return filter(value, SUPPORTED_MAC_ALGORITHMS);
  }

  public static String[] filterCompressionAlgorithms(String[] value)
  {
    return filter(value, SUPPORTED_COMPRESSION_ALGORITHMS);
  }

  public static String[] filterSignatureAlgorithms(String[] value)
  {
    return filter(value, SUPPORTED_HOST_KEY_ALGORITHMS);
  }

  public static String[] checkKexAlgorithms(String[] value)
  {
    return filterKexAlgorithms(value);
  }

  public static String[] checkPublicKeyAlgorithms(String[] value)
  {
    return filterHostKeyAlgorithms(value);
  }

  public static String[] checkEncryptionAlgorithms(String[] value)
  {
    return filterEncryptionAlgorithms(value);
  }

  public static String[] checkMacAlgorithms(String[] value)
  {
    return filterMacAlgorithms(value);
  }

  public static String[] checkCompressionAlgorithms(String[] value)
  {
    return filterCompressionAlgorithms(value);
  }

  public static String[] checkSignatureAlgorithms(String[] value)
  {
    return filterSignatureAlgorithms(value);
  }

  /**
   * The names of preferred that also stand in available, in the order of preferred (the first is
   * the one negotiated, RFC 4253 7.1). Throws when none is common.
   */
  public static String[] intersect(String[] preferred, String kind, String[] available) throws ProtocolException
  {
    Vector v = new Vector();
    for (int i = 0; i < preferred.length; i++) {
      for (int j = 0; j < available.length; j++) {
        if (preferred[i].equals(available[j]) && !v.contains(preferred[i])) {
          v.add(preferred[i]);
          break;
        }
      }
    }
    if (v.size() == 0)
      throw new ProtocolException(1005, "No matching " + kind + " algorithm found.");
    return (String[]) v.toArray(new String[0]);
  }

  /**
   * Keeps the names of value that this code implements, in their order, without repeats; in FIPS
   * mode it also drops those that FIPS 140 does not approve.
   */
  private static String[] filter(String[] value, String[] supported)
  {
    Vector v = new Vector();
    if (value == null)
      return new String[0];
    for (int i = 0; i < value.length; i++) {
      String name = value[i] == null ? "" : value[i].trim();
      if (name.length() == 0 || v.contains(name))
        continue;
      boolean known = false;
      for (int j = 0; j < supported.length; j++) {
        if (supported[j].equals(name)) {
          known = true;
          break;
        }
      }
      if (known && (!AbstractStore.fipsCompliantApi || isFipsApproved(name)))
        v.add(name);
    }
    return (String[]) v.toArray(new String[0]);
  }

  /**
   * The GSS-API mechanism OIDs a client offers for gssapi-with-mic (RFC 4462, 3.2): 1 Kerberos V5
   * only, 2 SPNEGO only, any other value both (added by sshc).
   */
  public static String[] getGssMechanismOids(int mechanisms)
  {
    if (mechanisms == 1)
      return new String[] { "1.2.840.113554.1.2.2" };
    if (mechanisms == 2)
      return new String[] { "1.3.6.1.5.5.2" };
    return new String[] { "1.2.840.113554.1.2.2", "1.3.6.1.5.5.2" };
  }

  private static boolean isFipsApproved(String name)
  {
    return !(name.indexOf("curve25519") >= 0 || name.indexOf("curve448") >= 0 || name.indexOf("ed25519") >= 0
      || name.indexOf("ed448") >= 0 || name.startsWith("chacha20") || name.startsWith("blowfish")
      || name.startsWith("cast128") || name.startsWith("hmac-md5") || name.startsWith("hmac-ripemd")
      || name.equals(KEX_DH_GROUP1_SHA1));
  }
}
