/*
 * Answers the crypto factory calls by lower-casing the requested name, checking it against the
 * lists filled in the constructor or against literal names, and building the matching object with
 * the provider name "BCFIPS". Any other name throws ProtocolException naming the request. Matching
 * is case-insensitive, and a null name fails at toLowerCase. listAsymmetricAlgorithms returns the
 * algorithmNames field itself.
 */
package SelveVik;

import java.util.List;
import java.util.Vector;

class FipsCryptoProvider extends CryptoProviderBase {
  private List algorithmNames = new Vector();
  private List hashNames = new Vector();
  private List macNames = new Vector();
  private List rngNames = new Vector();
  private List cipherNames = new Vector();

  public FipsCryptoProvider() {
    algorithmNames.add("dsa");
    algorithmNames.add("ecdsa");
    algorithmNames.add("rsa");
    
    hashNames.add("sha1");
    hashNames.add("sha224");
    hashNames.add("sha-224");
    hashNames.add("sha256");
    hashNames.add("sha-256");
    hashNames.add("sha384");
    hashNames.add("sha-384");
    hashNames.add("sha512");
    hashNames.add("sha-512");
    
    macNames.add("hmacsha1");
    macNames.add("hmacsha224");
    macNames.add("hmacsha256");
    macNames.add("hmacsha384");
    macNames.add("hmacsha512");

    rngNames.add("default");
    rngNames.add("nonceandiv");
    
    cipherNames.add("aes");
    cipherNames.add("aes-gcm");
  }

  @Override
  public String getName() {
    return "/n software FIPS-Compliant Crypto Provider";
  }
  
  @Override
  public List listAsymmetricAlgorithms() {
    return algorithmNames;
  }
  
  @Override
  public SymmetricCipherSpec createAsymmetric(String algorithm) throws ProtocolException {
    String name = algorithm.toLowerCase();
    // ecdh is accepted for key agreement even though listAsymmetricAlgorithms does not report it.
    if (algorithmNames.contains(name)
      || name.equals("ecdh"))
    {
      return new AsymmetricCryptoSigner(name, "BCFIPS");
    }
    throw new ProtocolException("Could not create asymmetric algorithm: \"" + algorithm + "\" not supported.");
  }

  @Override
  public DigestCodec createHash(String algorithm) throws ProtocolException {
    String name = algorithm.toLowerCase();
    // Both dashed and undashed SHA-2 spellings are in hashNames, so sha-256 and sha256 both
    // succeed.
    if (hashNames.contains(name)) {
      return new DigestHash(name, "BCFIPS");
    } else if (name.equals("md5") || name.equals("md2")) {
      throw new ProtocolException("Hash algorithm \"" + algorithm + "\" is not supported in FIPS compliance mode.");
    } else {
      throw new ProtocolException("Could not create hash algorithm: \"" + algorithm + "\" not supported.");
    }
  }
  
  @Override
  public KeyedDigest createKeyedHash(String algorithm) throws ProtocolException {
    String name = algorithm.toLowerCase();
    if (macNames.contains(name)) {
      return new HmacDigest(name, "BCFIPS");
    } else {
      throw new ProtocolException("Could not create keyed hash algorithm: \"" + algorithm + "\" not supported.");
    }
  }
  
  @Override
  public RandomByteGenerator createRandom(String algorithm) throws ProtocolException {
    String name = algorithm.toLowerCase();
    // Only the literal name rng, in any case, is accepted.
    if (name.equals("rng")) {
      return new SecureRandomFiller(false, "BCFIPS", null);
    } else {
      throw new ProtocolException("Could not create random number generator: \"" + algorithm + "\" not supported.");
    }
  }

  @Override
  public SymmetricAlgorithm createSymmetric(String cipher) throws ProtocolException {
    String name = cipher.toLowerCase();
    // && binds tighter than ||, so this reads aes, or 3des with allow3DESInFips, or tripledes with
    // allow3DESInFips; with the flag off, 3DES names fall through to the error.
    if (name.equals("aes")
      || name.equals("3des") && CryptoConfigBase.allow3DESInFips
      || name.equals("tripledes") && CryptoConfigBase.allow3DESInFips)
    {
      return new SymmetricCipherFactory(name, "BCFIPS");
    } else if (name.equals("aes-gcm")
      || name.equals("aesgcm")
      || name.equals("aes-ccm"))
    {
      return new AeadCipher(name, "BCFIPS");
    } else {
      throw new ProtocolException("Could not create symmetric algorithm: \"" + cipher + "\" not supported.");
    }
  }

}
