/*
 * Wraps the platform's asymmetric crypto API for RSA, DSA and EC keys. It can generate keys,
 * import and export them as plain parameter holders, sign and verify streams or ready-made hashes,
 * wrap and unwrap keys with RSA, and run ECDH key agreement. Each instance holds one key pair plus
 * a cached Signature and Cipher, which are reused while the requested algorithm name is unchanged.
 * For EC keys, call setCurveId before generating. Keys must come from importKey or exportKey
 * before any signing, verifying, wrapping or agreement, since those read the stored keys directly.
 * With the provider "BCFIPS", key generation also takes that provider's "DEFAULT" SecureRandom.
 */
package SelveVik;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the key pair and cached engines for one algorithm; keyLimits and keySize are inherited
 * from SymmetricCipherSpec.
 */
class AsymmetricCryptoSigner extends SymmetricCipherSpec
{
  /**
   * Cached signer, replaced only when the requested algorithm name differs from getAlgorithm(), so
   * calls for the same hash reuse the object.
   */
  private Signature signature;
  /**
   * Cached RSA cipher for wrapKey and unwrapKey, reused while the transformation string matches.
   */
  private Cipher cipher;
  private PrivateKey privateKey;
  private PublicKey publicKey;
  /**
   * 0 makes sign and signHash pass EC signatures through EcKeyParams.toRawSignature; any other
   * value returns the provider's output unchanged.
   */
  private int encodingMode = 0;
  /**
   * Curve selector used by curveName for generation and by EcKeyParams.fieldSize when exporting;
   * importKey overwrites it with the imported curve.
   */
  private int curveId;
  private String algorithm;
  /**
   * Empty means the platform's default provider lookup; every getInstance call branches on its
   * length.
   */
  private String provider = "";
  // DER-encoded DigestInfo prefixes prepended to a raw hash for PKCS#1 v1.5 RSA signatures
  private static final byte[] sha1DigestInfo = { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 };
  private static final byte[] sha256DigestInfo = { 48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32 };
  private static final byte[] sha384DigestInfo = { 48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48 };
  private static final byte[] sha512DigestInfo = { 48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64 };
  private static final byte[] sha224DigestInfo = { 48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28 };
  private static final byte[] md2DigestInfo = { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16 };
  private static final byte[] md5DigestInfo = { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16 };

  /**
   * Uppercases the algorithm, so "rsa" and "RSA" behave alike; the names ECC, ECDSA and ECDH all
   * become "EC".
   */
  public AsymmetricCryptoSigner(String algorithmName, String providerName)
  {
    this.algorithm = algorithmName.toUpperCase();

    // A null or empty provider name leaves the default "", so the default lookup is used.
    if (!(StringUtil2.isNullOrEmpty(providerName)))
      this.provider = providerName;

    // RSA and DSA both default to a 2048-bit key; EC sets no limits because the curve decides the
    // size.
    if (this.algorithm.equals("RSA")) {
      this.keyLimits = new KeySize[] { new KeySize(384, 4096, 8) };

      this.keySize = 2048; } else {
      if (this.algorithm.equals("DSA")) {
        this.keyLimits = new KeySize[] { new KeySize(512, 4096, 64) };

        this.keySize = 2048; } else {
        // Any name other than the EC aliases returns here with the uppercased name unchanged and
        // no limits set.
        if ((!(this.algorithm.equals("ECC"))) && (!(this.algorithm.equals("ECDSA"))) && (!(this.algorithm.equals("ECDH")))) return; this.algorithm = "EC";
      }
    }
  }

  /**
   * See encodingMode for how the value is read.
   */
  public void setEncodingMode(int mode) { this.encodingMode = mode; }

  /**
   * Lazily creates a key pair on first export, so exporting twice returns the same key. With
   * includePrivate false, only public values are filled.
   */
  public Object exportKey(boolean includePrivate) throws CertificateParseException
  {
    // The check is on the public key alone, so a state with only a private key still triggers
    // generation, which replaces both keys.
    if (this.publicKey == null)
      generateKeyPair();

    return toKeyData((includePrivate) ? this.privateKey : null, this.publicKey);
  }

  /**
   * Chooses the generator by algorithm: EC from the curve name, RSA from keySize with public
   * exponent F4 (65537), and DSA from keySize alone. Any failure is rethrown with its message.
   */
  private void generateKeyPair() throws CertificateParseException {
    KeyPairGenerator generator = null;

    if (this.algorithm.equals("EC")) {
      try
      {
        ECGenParameterSpec ecSpec = new ECGenParameterSpec(curveName(this.curveId));

        // For EC, the BCFIPS branch must come before the generic provider branch, because it alone
        // supplies the FIPS random source.
        if (this.provider.equals("BCFIPS")) {
          generator = KeyPairGenerator.getInstance(this.algorithm, "BCFIPS");
          generator.initialize(ecSpec, SecureRandom.getInstance("DEFAULT", "BCFIPS"));
        }
        else if (this.provider.length() > 0) {
          generator = KeyPairGenerator.getInstance(this.algorithm, this.provider);
          generator.initialize(ecSpec); }
        else {
          generator = KeyPairGenerator.getInstance(this.algorithm);
          generator.initialize(ecSpec); }
      }
      catch (Exception e)
      {
        throw new CertificateParseException(e.getMessage()); }
    }
    else if (this.algorithm.equals("RSA")) {
      // The spec is built outside the try block, so the keySize inherited from SymmetricCipherSpec
      // is read before any provider lookup.
      RSAKeyGenParameterSpec rsaSpec = new RSAKeyGenParameterSpec(this.keySize, RSAKeyGenParameterSpec.F4);
      try
      {
        if (this.provider.length() > 0) {
          generator = KeyPairGenerator.getInstance(this.algorithm, this.provider);

          if (this.provider.equals("BCFIPS"))
            generator.initialize(rsaSpec, SecureRandom.getInstance("DEFAULT", "BCFIPS"));
          else
            generator.initialize(rsaSpec);
        }
        else {
          generator = KeyPairGenerator.getInstance(this.algorithm);
          generator.initialize(rsaSpec); }
      }
      catch (Exception e) {
        throw new CertificateParseException(e.getMessage());
      }
    } else if (this.algorithm.equals("DSA")) {
      try
      {
        if (this.provider.length() > 0) {
          generator = KeyPairGenerator.getInstance(this.algorithm, this.provider);

          // Uses the same BCFIPS rule for DSA, which is initialised by size alone with no explicit
          // parameters.
          if (this.provider.equals("BCFIPS"))
            generator.initialize(this.keySize, SecureRandom.getInstance("DEFAULT", "BCFIPS"));
          else
            generator.initialize(this.keySize);
        }
        else {
          generator = KeyPairGenerator.getInstance(this.algorithm);
          generator.initialize(this.keySize);
        }
      } catch (Exception e) {
        throw new CertificateParseException(e.getMessage());
      }
    }

    // Both fields are replaced together, discarding any previously imported keys.
    KeyPair keyPair = generator.generateKeyPair();

    this.privateKey = keyPair.getPrivate();
    this.publicKey = keyPair.getPublic();
  }

  /**
   * Converts a parameter holder into JCA keys, folding every failure into
   * CertificateParseException. A null argument does nothing.
   */
  public void importKey(Object keyData) throws CertificateParseException
  {
    try
    {
      loadKeyData(keyData);
    }
    catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Turns JCA keys into parameter holders, choosing the type from the public key. With no public
   * key, or an unknown key type, it returns null.
   */
  private Object toKeyData(PrivateKey privKey, PublicKey pubKey)
  {
    if ((privKey == null) && (pubKey == null)) {
      return null;
    }
    // EC coordinates and the scalar are padded to the field size of the stored curveId, so they
    // have a fixed width. For a 256-bit curve, a 31-byte X comes back at full field length.
    if ((pubKey instanceof ECPublicKey)) {
      EcKeyParams ecParams = new EcKeyParams();
      if (privKey != null) {
        // The private key is cast to ECPrivateKey without a check; it is assumed to match the
        // public key's type.
        ecParams.privateKey = EcKeyParams.padToLength(((ECPrivateKey)privKey).getS().toByteArray(), EcKeyParams.fieldSize(this.curveId));
      }
      ecParams.publicX = EcKeyParams.padToLength(((ECPublicKey)pubKey).getW().getAffineX().toByteArray(), EcKeyParams.fieldSize(this.curveId));

      ecParams.publicY = EcKeyParams.padToLength(((ECPublicKey)pubKey).getW().getAffineY().toByteArray(), EcKeyParams.fieldSize(this.curveId));

      ecParams.curve = this.curveId;
      return ecParams;
    }if ((pubKey instanceof RSAPublicKey)) {
      RsaKeyData rsaParams = new RsaKeyData();

      if (privKey != null) {
        // RSA values keep BigInteger.toByteArray's sign byte, so a 2048-bit modulus can export as
        // 257 bytes with a leading zero. toBigInteger reads these back unsigned.
        rsaParams.privateExponent = ((RSAPrivateKey)privKey).getPrivateExponent().toByteArray();
        if ((privKey instanceof RSAPrivateCrtKey)) {
          RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)privKey;
          rsaParams.primeP = crtKey.getPrimeP().toByteArray();
          rsaParams.primeQ = crtKey.getPrimeQ().toByteArray();
          rsaParams.primeExponentP = crtKey.getPrimeExponentP().toByteArray();
          rsaParams.primeExponentQ = crtKey.getPrimeExponentQ().toByteArray();
          rsaParams.crtCoefficient = crtKey.getCrtCoefficient().toByteArray();
        }
      }
      rsaParams.publicExponent = ((RSAPublicKey)pubKey).getPublicExponent().toByteArray();
      rsaParams.modulus = ((RSAPublicKey)pubKey).getModulus().toByteArray();
      return rsaParams;
    }if ((pubKey instanceof DSAPublicKey)) {
      DsaKeyData dsaParams = new DsaKeyData();
      DSAParams domainParams = ((DSAPublicKey)pubKey).getParams();
      // DSA values have the sign byte stripped through RandomBytes.stripLeadingZero, unlike the
      // RSA values above.
      dsaParams.p = RandomBytes.stripLeadingZero(domainParams.getP().toByteArray());
      dsaParams.q = RandomBytes.stripLeadingZero(domainParams.getQ().toByteArray());
      dsaParams.g = RandomBytes.stripLeadingZero(domainParams.getG().toByteArray());
      dsaParams.y = RandomBytes.stripLeadingZero(((DSAPublicKey)pubKey).getY().toByteArray());

      if (privKey != null) {
        dsaParams.x = RandomBytes.stripLeadingZero(((DSAPrivateKey)privKey).getX().toByteArray());
      }
      return dsaParams;
    }
    return null;
  }

  /**
   * Builds public and private KeySpecs from whichever values are present, then runs them through a
   * KeyFactory for this.algorithm. Empty arrays count as missing.
   */
  private void loadKeyData(Object keyData) throws Exception {
    if (keyData == null)
      return;

    KeyFactory keyFactory = null;
    KeySpec publicSpec = null;
    KeySpec privateSpec = null;

    if ((keyData instanceof RsaKeyData)) {
      RsaKeyData rsaParams = (RsaKeyData)keyData;
      if (this.provider.length() > 0) keyFactory = KeyFactory.getInstance(this.algorithm, this.provider); else {
        keyFactory = KeyFactory.getInstance(this.algorithm);
      }
      // A public key is built only when the public exponent is present; the modulus is used for it
      // as well.
      if (!(isEmpty(rsaParams.publicExponent)))
        publicSpec = new RSAPublicKeySpec(toBigInteger(rsaParams.modulus), toBigInteger(rsaParams.publicExponent));

      if (!(isEmpty(rsaParams.privateExponent)))
      {
        // A CRT private key is built when e, p and q are all given. Missing CRT parts are derived:
        // dP = d mod (p-1) and dQ = d mod (q-1), and qInv is q's inverse mod p. For example, d=23
        // and p=11 give dP=3; q=3 and p=11 give qInv=4, since 3*4=12, which is 1 mod 11.
        if ((!isEmpty(rsaParams.publicExponent)) && (!isEmpty(rsaParams.primeP)) && (!isEmpty(rsaParams.primeQ))) {
          privateSpec = new RSAPrivateCrtKeySpec(toBigInteger(rsaParams.modulus), toBigInteger(rsaParams.publicExponent), toBigInteger(rsaParams.privateExponent), toBigInteger(rsaParams.primeP), toBigInteger(rsaParams.primeQ), (!(isEmpty(rsaParams.primeExponentP))) ? toBigInteger(rsaParams.primeExponentP) : toBigInteger(rsaParams.privateExponent).mod(toBigInteger(rsaParams.primeP).subtract(BigInteger.ONE)), (!(isEmpty(rsaParams.primeExponentQ))) ? toBigInteger(rsaParams.primeExponentQ) : toBigInteger(rsaParams.privateExponent).mod(toBigInteger(rsaParams.primeQ).subtract(BigInteger.ONE)), (!(isEmpty(rsaParams.crtCoefficient))) ? toBigInteger(rsaParams.crtCoefficient) : toBigInteger(rsaParams.primeQ).modInverse(toBigInteger(rsaParams.primeP)));
        }
        else
        {
          // With no public exponent or primes, only the modulus and private exponent are used.
          privateSpec = new RSAPrivateKeySpec(toBigInteger(rsaParams.modulus), toBigInteger(rsaParams.privateExponent));
        }
      }

    }
    else if ((keyData instanceof EcKeyParams)) {
      EcKeyParams ecParams = (EcKeyParams)keyData;
      if (this.provider.length() > 0) keyFactory = KeyFactory.getInstance(this.algorithm, this.provider); else {
        keyFactory = KeyFactory.getInstance(this.algorithm);
      }
      BigInteger x = null;
      BigInteger y = null;
      BigInteger s = null;
      if ((!isEmpty(ecParams.publicX)) && (!isEmpty(ecParams.publicY))) {
        x = toBigInteger(ecParams.publicX);
        y = toBigInteger(ecParams.publicY);
      }
      if (!(isEmpty(ecParams.privateKey))) s = toBigInteger(ecParams.privateKey);

      // At least a complete point or a scalar is required. A lone X or Y counts as missing.
      if (((x == null) || (y == null)) && (s == null)) {
        throw new CertificateParseException("EC key data contained no public or private values.");
      }

      // Both specs share the curve taken from the holder's curve id through EcKeyData.
      ECParameterSpec curveSpec = EcKeyData.getCurveParameters(ecParams.curve);
      if ((x != null) && (y != null))
      {
        publicSpec = new ECPublicKeySpec(new ECPoint(x, y), curveSpec);
      }

      if (s != null)
      {
        privateSpec = new ECPrivateKeySpec(s, curveSpec);
      }

      // Updated only after the specs are built, so a failure earlier leaves the previous curve in
      // place.
      this.curveId = ecParams.curve;
    }
    else if ((keyData instanceof DsaKeyData)) {
      DsaKeyData dsaParams = (DsaKeyData)keyData;

      BigInteger primeP = null; BigInteger subprimeQ = null; BigInteger baseG = null; BigInteger y = null; BigInteger x = null;
      if (!(isEmpty(dsaParams.p))) primeP = toBigInteger(dsaParams.p);
      if (!(isEmpty(dsaParams.q))) subprimeQ = toBigInteger(dsaParams.q);
      if (!(isEmpty(dsaParams.g))) baseG = toBigInteger(dsaParams.g);
      if (!(isEmpty(dsaParams.y))) y = toBigInteger(dsaParams.y);
      if (!(isEmpty(dsaParams.x))) x = toBigInteger(dsaParams.x);

      // The domain parameters p, q and g are mandatory, even for a public-only key.
      if ((primeP == null) || (subprimeQ == null) || (baseG == null)) {
        throw new CertificateParseException("DSA key data is missing one or more parameters.");
      }
      if ((y == null) && (x == null))
        throw new CertificateParseException("DSA key data contained no public or private values.");
      // derive the public value from the private one when only the latter is given
      if (y == null) y = baseG.modPow(x, primeP);
      // The KeyFactory is created after validation, so bad DSA data fails with the messages above
      // rather than a provider error.
      if (this.provider.length() > 0) keyFactory = KeyFactory.getInstance(this.algorithm, this.provider); else {
        keyFactory = KeyFactory.getInstance(this.algorithm);
      }
      publicSpec = new DSAPublicKeySpec(y, primeP, subprimeQ, baseG);

      if (x != null) {
        privateSpec = new DSAPrivateKeySpec(x, primeP, subprimeQ, baseG);
      }
    }

    // Each key field is replaced only when its spec was built; otherwise it keeps its earlier
    // value.
    if (publicSpec != null) this.publicKey = keyFactory.generatePublic(publicSpec);
    if (privateSpec != null) this.privateKey = keyFactory.generatePrivate(privateSpec);
  }

  /**
   * Prepares the cached Signature for streaming use. PSS builds "<hash>withRSAandMGF1"; otherwise
   * it builds "<hash>with<alg>", using ECDSA for EC keys. Signing uses the stored private key and
   * verifying the public key, so keys must already be loaded.
   */
  public void initSignature(String hashName, boolean forSigning, boolean usePss, int saltLength) throws CertificateParseException {
    String signatureName;
    try {
      if (usePss) {
        signatureName = hashName + "withRSAandMGF1";

        // Reuses the existing engine only if the full algorithm string is identical. A change of
        // hash, for example SHA256 to SHA384, creates a new one.
        if ((this.signature == null) || (!(signatureName.equals(this.signature.getAlgorithm())))) {
          this.signature = (this.provider.length() > 0) ? Signature.getInstance(signatureName, this.provider) : Signature.getInstance(signatureName);
        }
        // A negative salt length means "use the hash length"; if RandomBytes.hashBits reports 256,
        // the salt is 32 bytes.
        if (saltLength < 0) saltLength = RandomBytes.hashBits(hashName) / 8;

        // Parameters are set on every call, even on a reused engine, so a new salt length takes
        // effect. The hash name is used for both the digest and MGF1.
        this.signature.setParameter(new PSSParameterSpec(hashName, "MGF1", new MGF1ParameterSpec(hashName), saltLength, PSSParameterSpec.DEFAULT.getTrailerField()));
      }
      else
      {
        String keyAlgorithm = this.algorithm;
        if (keyAlgorithm.equalsIgnoreCase("EC")) keyAlgorithm = "ECDSA";
        signatureName = hashName + "with" + keyAlgorithm;

        if ((this.signature == null) || (!(signatureName.equals(this.signature.getAlgorithm())))) {
          this.signature = (this.provider.length() > 0) ? Signature.getInstance(signatureName, this.provider) : Signature.getInstance(signatureName);
        }
      }

      // initSign or initVerify also resets any data fed earlier, so each init starts a fresh
      // message.
      if (forSigning) {
        this.signature.initSign(this.privateKey);
      }
      else {
        this.signature.initVerify(this.publicKey);
      }
    }
    catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Requires an earlier initSignature; it feeds the given slice into the current signing or
   * verification.
   */
  public void updateSignature(byte[] data, int offset, int length) throws CertificateParseException {
    try {
      this.signature.update(data, offset, length);
    }
    catch (SignatureException e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Completes a signature started with initSignature and updateSignature.
   */
  public byte[] sign() throws CertificateParseException {
    try {
      byte[] sigBytes = this.signature.sign();

      // Only EC is converted. DSA signatures are returned in the provider's encoding even when
      // encodingMode is 0.
      if ((this.algorithm.equals("EC")) && (this.encodingMode == 0)) sigBytes = EcKeyParams.toRawSignature(sigBytes, this.curveId);

      return sigBytes;
    } catch (SignatureException e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Completes a verification started with initSignature(..., false, ...).
   */
  public boolean verify(byte[] sigBytes) throws CertificateParseException {
    try {
      // For EC and DSA, bytes that RandomBytes.matchesPair does not accept are first converted
      // with EcKeyParams.toDerSignature, so both encodings from sign can be verified.
      if (((this.algorithm.equals("EC")) || (this.algorithm.equals("DSA"))) && (!(RandomBytes.matchesPair(sigBytes, new ByteArrayPair())))) {
        sigBytes = EcKeyParams.toDerSignature(sigBytes);
      }
      return this.signature.verify(sigBytes);
    } catch (SignatureException e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Returns null for null or zero-length input, which callers use as "value absent".
   */
  private static BigInteger toBigInteger(byte[] data)
  {
    if (isEmpty(data)) {
      return null;
    }

    // Signum 1 reads the bytes as unsigned big-endian, so {0x80} becomes 128, not -128, and a
    // leading zero byte has no effect.
    return new BigInteger(1, data);
  }

  private static boolean isEmpty(byte[] data) {
    return (data == null) || (data.length == 0);
  }

  /**
   * Hashes and signs the stream in one pass. Errors from init, reading or signing are all rethrown
   * as CertificateParseException.
   */
  public byte[] signStream(String hashName, InputStream input, boolean usePss, int saltLength) throws CertificateParseException {
    try {
      // The read buffer is 256 KiB (262144 bytes); the stream is fed in slices of up to that size.
      byte[] buffer = new byte[262144];

      initSignature(hashName, true, usePss, saltLength);

      int read=0;
      do
      {
        // The loop ends when read returns -1 at end of stream, and also on a 0-byte read.
        read = input.read(buffer);

        if (read>0)
          updateSignature(buffer, 0, read);
      }
      while (read>0);

      return sign();
    }
    catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * The verifying counterpart of signStream. The signature is checked only after the whole stream
   * is consumed.
   */
  public boolean verifyStream(InputStream input, String hashName, byte[] sigBytes, boolean usePss, int saltLength) throws CertificateParseException {
    try {
      initSignature(hashName, false, usePss, saltLength);

      byte[] buffer = new byte[262144];
      int read=0;
      do
      {
        read = input.read(buffer);

        if (read>0)
          updateSignature(buffer, 0, read);
      }
      while (read>0);

      // A leading zero byte is stripped from the signature before the EC/DSA format check in
      // verify.
      return verify(RandomBytes.stripLeadingZero(sigBytes));
    }
    catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Convenience form: PKCS#1 v1.5 with a DigestInfo prefix, no PSS, and a salt length of -1.
   */
  public byte[] signHash(byte[] hash, String hashName) throws CertificateParseException {
    return signHash(hash, hashName, false, hashName, -1, true);
  }

  /**
   * Signs an already-computed hash with a "NONEwith<alg>" engine, so the provider does no hashing.
   * For RSA, the DER prefix for hashName is fed first, so the signed block is DigestInfo followed
   * by the hash.
   */
  public byte[] signHash(byte[] hash, String hashName, boolean usePss, String mgfHashName, int saltLength, boolean addDigestInfo) throws CertificateParseException {
    try {
      String keyAlgorithm = this.algorithm;
      if (keyAlgorithm.equalsIgnoreCase("EC")) keyAlgorithm = "ECDSA";
      // Reuses the cached engine only if it is already the NONEwith variant; otherwise it replaces
      // any engine left by initSignature.
      if ((this.signature == null) || (!(("NONEwith" + keyAlgorithm).equals(this.signature.getAlgorithm())))) {
        if (this.provider.length() > 0) {
          this.signature = Signature.getInstance("NONEwith" + keyAlgorithm, this.provider);
        }
        else {
          this.signature = Signature.getInstance("NONEwith" + keyAlgorithm);
        }
      }
      // Initialised on every call, so data left from an unfinished streaming signature is
      // discarded.
      this.signature.initSign(this.privateKey);

      if (this.algorithm.equals("RSA")) {
        if (usePss) {
          throw new CertificateParseException("RSA-PSS in signHash is not supported.");
        }
        // The prefix must come before the hash; reversing the order yields a block that other
        // verifiers reject. With addDigestInfo false, the bare hash is signed.
        if (addDigestInfo) {
          this.signature.update(digestInfoPrefix(hashName));
        }
      }
      this.signature.update(hash);
      byte[] sigBytes = this.signature.sign();

      if ((this.algorithm.equals("EC")) && (this.encodingMode == 0)) sigBytes = EcKeyParams.toRawSignature(sigBytes, this.curveId);

      return sigBytes;
    } catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Convenience form with the DigestInfo prefix on and no PSS.
   */
  public boolean verifyHash(byte[] hash, String hashName, byte[] sigBytes) throws CertificateParseException {
    return verifyHash(hash, hashName, sigBytes, false, hashName, 0, true);
  }

  /**
   * Mirrors signHash for verification. For RSA the prefix is required, and EC/DSA signatures are
   * normalised before checking.
   */
  public boolean verifyHash(byte[] hash, String hashName, byte[] sigBytes, boolean usePss, String mgfHashName, int saltLength, boolean addDigestInfo) throws CertificateParseException {
    try {
      String keyAlgorithm = this.algorithm;
      if (keyAlgorithm.equalsIgnoreCase("EC")) keyAlgorithm = "ECDSA";
      if ((this.signature == null) || (!(("NONEwith" + keyAlgorithm).equals(this.signature.getAlgorithm())))) {
        if (this.provider.length() > 0) {
          this.signature = Signature.getInstance("NONEwith" + keyAlgorithm, this.provider);
        }
        else {
          this.signature = Signature.getInstance("NONEwith" + keyAlgorithm);
        }
      }
      this.signature.initVerify(this.publicKey);

      if (this.algorithm.equals("RSA")) {
        if (usePss)
          throw new CertificateParseException("RSA-PSS in verifyHash is not supported.");
        // The NONEwithRSA verifier compares the whole recovered block, so the prefix has to be fed
        // here for a prefixed signature to match.
        if (addDigestInfo)
          this.signature.update(digestInfoPrefix(hashName));
        else {
          // Verifying a bare RSA hash is rejected outright rather than attempted.
          throw new CertificateParseException("RSA error: Java platform crypto implementation requires checking DigestInfo.");
        }
      }

      // The same format normalisation as in verify, applied before the hash is fed.
      if (((this.algorithm.equals("EC")) || (this.algorithm.equals("DSA"))) && (!(RandomBytes.matchesPair(sigBytes, new ByteArrayPair())))) {
        sigBytes = EcKeyParams.toDerSignature(sigBytes);
      }

      this.signature.update(hash);

      // As in verifyStream, a leading zero byte is stripped before the final check.
      return this.signature.verify(RandomBytes.stripLeadingZero(sigBytes));
    } catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    }
  }

  /**
   * Maps a hash name, case-insensitively, to one of the constant DigestInfo prefixes.
   */
  private byte[] digestInfoPrefix(String hashName) throws CertificateParseException
  {
    byte[] prefix = null;

    // Only non-empty names are uppercased; an empty name is left as "", matches no case and is
    // rejected.
    if (!(StringUtil2.isNullOrEmpty(hashName)))
      hashName = hashName.toUpperCase();

    // A null name selects SHA1. Hyphenated names such as "SHA-256" match no case and fail.
    if ((hashName == null) || (hashName.equals("SHA1")))
      prefix = sha1DigestInfo;
    else if (hashName.equals("SHA256"))
      prefix = sha256DigestInfo;
    else if (hashName.equals("SHA384"))
      prefix = sha384DigestInfo;
    else if (hashName.equals("SHA512"))
      prefix = sha512DigestInfo;
    else if (hashName.equals("SHA224"))
      prefix = sha224DigestInfo;
    else if (hashName.equals("MD2"))
      prefix = md2DigestInfo;
    else if (hashName.equals("MD5"))
      prefix = md5DigestInfo;
    else {
      // Hashes outside the seven listed names, including SHA-3 names, cannot be used with RSA
      // signHash or verifyHash.
      throw new CertificateParseException("Unsupported hash.");
    }
    return prefix;
  }

  /**
   * Takes effect at the next key generation or export. Importing an EC key overwrites it.
   */
  public void setCurveId(int id) { this.curveId = id; }

  /**
   * Maps the supported curve ids to JCA curve names: 0 to 2 are NIST prime curves and 7 to 10 are
   * Koblitz curves.
   */
  private String curveName(int id) {
    if (id == 0)
      return "secp256r1";
    if (id == 1)
      return "secp384r1";
    if (id == 2) {
      return "secp521r1";
    }

    if (id == 10) {
      return "secp256k1";
    }
    if (id == 9) {
      return "secp224k1";
    }
    if (id == 8) {
      return "secp192k1";
    }
    if (id == 7) {
      return "secp160k1";
    }

    // Any other id yields "", which ECGenParameterSpec and the generator then reject, surfacing as
    // CertificateParseException.
    return "";
  }

  /**
   * Converts compact names to the hyphenated form used by MGF1ParameterSpec and OAEPParameterSpec,
   * for example "sha256" becomes "SHA-256". Other names, such as "md5", are only uppercased to
   * "MD5".
   */
  public static String toStandardHashName(String hashName) { String upper = hashName.toUpperCase();
    if (upper.equals("SHA1"))
      return "SHA-1";
    if (upper.equals("SHA224"))
      return "SHA-224";
    if (upper.equals("SHA256"))
      return "SHA-256";
    if (upper.equals("SHA384"))
      return "SHA-384";
    if (upper.equals("SHA512"))
      return "SHA-512";

    return upper; }

  /**
   * Encrypts keyBytes under the stored RSA public key. It uses OAEP when asked, and PKCS#1 v1.5
   * padding otherwise. Non-RSA instances fail before any cipher is created.
   */
  public byte[] wrapKey(byte[] keyBytes, boolean useOaep, byte[] label, Object oaepDigest, String hashName) throws CertificateParseException
  {
    String transformation;
    if (!(this.algorithm.equals("RSA"))) throw new CertificateParseException("Only support RSA encrypt.");

    if (useOaep) {
      try {
        // The transformation puts hashName unmodified into the string, so it must be in the
        // provider's expected spelling.
        transformation = "RSA/NONE/OAEPwith" + hashName + "andMGF1Padding";

        if ((this.cipher == null) || (!(transformation.equals(this.cipher.getAlgorithm())))) {
          this.cipher = (this.provider.length() > 0) ? Cipher.getInstance(transformation, this.provider) : Cipher.getInstance(transformation);
        }
        // Mode 3 is Cipher.WRAP_MODE. Without oaepDigest, the provider's default OAEP parameters
        // apply and label is ignored. With it, the digest comes from oaepDigest.toString() and
        // MGF1 uses hashName, with both standardised.
        if (oaepDigest == null)
          this.cipher.init(3, this.publicKey);
        else {
          this.cipher.init(3, this.publicKey, new OAEPParameterSpec(toStandardHashName(oaepDigest.toString()), "MGF1", new MGF1ParameterSpec(toStandardHashName(hashName)), new PSource.PSpecified(label)));
        }

        // The bytes are wrapped as a SecretKeySpec, so a null or empty keyBytes fails there and is
        // rethrown.
        return this.cipher.wrap(new SecretKeySpec(keyBytes, "RSA"));
      } catch (Exception e) {
        throw new CertificateParseException(e.getMessage());
      }
    }

    try {
      // PKCS#1 v1.5 path; the cached cipher is swapped if the last call used OAEP.
      if ((this.cipher == null) || (!("RSA/NONE/PKCS1Padding".equals(this.cipher.getAlgorithm())))) this.cipher = (this.provider.length() > 0) ? Cipher.getInstance("RSA/NONE/PKCS1Padding", this.provider) : Cipher.getInstance("RSA/NONE/PKCS1Padding");

      this.cipher.init(3, this.publicKey);

      return this.cipher.wrap(new SecretKeySpec(keyBytes, "RSA"));
    } catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    } }

  /**
   * The inverse of wrapKey, using the stored private key. The OAEP settings and label must match
   * those used when wrapping.
   */
  public byte[] unwrapKey(byte[] wrappedKey, boolean useOaep, byte[] label, Object oaepDigest, String hashName) throws CertificateParseException {
    String transformation;
    if (!(this.algorithm.equals("RSA"))) throw new CertificateParseException("Only support RSA decrypt.");

    if (useOaep) {
      try {
        transformation = "RSA/NONE/OAEPwith" + hashName + "andMGF1Padding";

        if ((this.cipher == null) || (!(transformation.equals(this.cipher.getAlgorithm())))) {
          this.cipher = (this.provider.length() > 0) ? Cipher.getInstance(transformation, this.provider) : Cipher.getInstance(transformation);
        }
        if (oaepDigest == null)
          this.cipher.init(4, this.privateKey);
        else
          this.cipher.init(4, this.privateKey, new OAEPParameterSpec(toStandardHashName(oaepDigest.toString()), "MGF1", new MGF1ParameterSpec(toStandardHashName(hashName)), new PSource.PSpecified(label)));

        // Mode 4 is Cipher.UNWRAP_MODE, and key type 3 is Cipher.SECRET_KEY. getEncoded returns
        // the raw key bytes that were wrapped.
        return this.cipher.unwrap(wrappedKey, "RSA", 3).getEncoded();
      }
      catch (Exception e) {
        throw new CertificateParseException(e.getMessage());
      }
    }
    try
    {
      if ((this.cipher == null) || (!("RSA/NONE/PKCS1Padding".equals(this.cipher.getAlgorithm())))) this.cipher = (this.provider.length() > 0) ? Cipher.getInstance("RSA/NONE/PKCS1Padding", this.provider) : Cipher.getInstance("RSA/NONE/PKCS1Padding");

      this.cipher.init(4, this.privateKey);

      return this.cipher.unwrap(wrappedKey, "RSA", 3).getEncoded();
    } catch (Exception e) {
      throw new CertificateParseException(e.getMessage());
    } }

  /**
   * Runs ECDH through the provider's "with<hash>CKDF" agreement, with OtherInfo built from the
   * five parts. The result is cut to the hash length.
   */
  public byte[] deriveSharedSecret(EcKeyParams peerKey, String hashName, byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo, byte[] suppPrivInfo) throws CertificateParseException
  {
    // Cofactor is off and the KDF is on; our own key comes from the stored pair.
    byte[] secret = ecdhSecret(peerKey, hashName, false, true, RandomBytes.buildOtherInfo(algorithmId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo));

    int hashLength = RandomBytes.hashBits(hashName) / 8;
    // For example, if the agreement yields 48 bytes and the hash is 256 bits, the first 32 bytes
    // are returned; if both are 32, the secret is returned as is.
    if (hashLength > secret.length) throw new CertificateParseException("Hash size is longer than agree length.");
    if (hashLength == secret.length) return secret;

    // Keeps the leading bytes and drops the tail.
    byte[] truncated = new byte[hashLength];
    System.arraycopy(secret, 0, truncated, 0, hashLength);

    return truncated; }

  /**
   * Computes a plain ECDH secret, then post-processes it by kdfId. Ids 0 to 6 hash prepend, secret
   * and append. Ids 7 to 11 run an HMAC over the same three parts keyed with hmacKey. Id 99
   * returns the raw secret.
   */
  public byte[] deriveKeyWithKdf(EcKeyParams peerKey, int kdfId, byte[] prepend, byte[] append, byte[] hmacKey) throws CertificateParseException
  {
    // Id 12 is rejected before any agreement is done.
    if (kdfId == 12) throw new CertificateParseException("FIPS does not support KDF TLS.");

    byte[] secret = ecdhSecret(peerKey, "", false, false, null);
    // The raw secret is returned without touching prepend, append or hmacKey, so they may be null
    // here.
    if (kdfId == 99)
      return secret;
    PlatformDigestEngine digest;
    // prepend and append are dereferenced for their lengths and must be non-null. Only the last
    // write passes true, which ends the input.
    if ((kdfId >= 0) && (kdfId <= 6))
    {
      String digestName = kdfDigestName(kdfId);

      digest = new PlatformDigestEngine();
      digest.setAlgorithm(this.provider);
      digest.writeString(digestName);
      digest.writeBytes(prepend, 0, prepend.length, false);
      digest.writeBytes(secret, 0, secret.length, false);
      digest.writeBytes(append, 0, append.length, true);

      return digest.readAll();
    }
    // The MAC is keyed through writeEntry before any data, in the same prepend, secret, append
    // order as the digest branch.
    if ((kdfId >= 7) && (kdfId <= 11)) {
      String digestName = kdfDigestName(kdfId);

      MacCalculator mac = new MacCalculator();
      mac.setAlgorithm(this.provider);
      mac.writeEntry(digestName, hmacKey);
      mac.writeBlock(prepend, 0, prepend.length, false);
      mac.writeBlock(secret, 0, secret.length, false);
      mac.writeBlock(append, 0, append.length, true);

      return mac.readData();
    }

    throw new CertificateParseException("ECDH KDF algorithm is not supported.");
  }

  /**
   * Maps KDF ids 0 to 6 to digest names and 7 to 11 to HMAC names. Any other id falls back to the
   * "SHA1" default, though callers only pass 0 to 11.
   */
  private static String kdfDigestName(int kdfId) {
    String name = "SHA1";
    switch (kdfId)
    {
    case 0:
      name = "SHA1";
      break;
    case 1:
      name = "SHA256";
      break;
    case 2:
      name = "SHA384";
      break;
    case 3:
      name = "SHA512";
      break;
    case 4:
      name = "MD2";
      break;
    case 5:
      name = "MD4";
      break;
    case 6:
      name = "MD5";
      break;
    case 7:
      name = "HMACSHA1";
      break;
    case 8:
      name = "HMACSHA256";
      break;
    case 9:
      name = "HMACSHA384";
      break;
    case 10:
      name = "HMACSHA512";
      break;
    case 11:
      name = "HMACMD5";
    }

    return name;
  }

  /**
   * Exports the stored pair with toKeyData to get our own EC scalar, then delegates to ecdhAgree
   * with this instance's provider. An EC key pair must be loaded.
   */
  private byte[] ecdhSecret(EcKeyParams peerKey, String hashName, boolean cofactor, boolean useKdf, byte[] keyingMaterial) throws CertificateParseException
  {
    EcKeyParams ownKey = (EcKeyParams)toKeyData(this.privateKey, this.publicKey);

    return ecdhAgree(ownKey, peerKey, hashName, cofactor, useKdf, keyingMaterial, this.provider);
  }

  /**
   * Rebuilds both keys on the private side's curve, then runs a single-phase agreement. With
   * useKdf, it uses "ECCDHwith<hash>CKDF" with the keying material; otherwise "ECCDH" when
   * cofactor is set, else "ECDH".
   */
  public static byte[] ecdhAgree(EcKeyParams privateParams, EcKeyParams publicParams, String hashName, boolean cofactor, boolean useKdf, byte[] keyingMaterial, String providerName)
    throws CertificateParseException
  {
    try
    {
      KeyFactory keyFactory;
      if (providerName.length() > 0) keyFactory = KeyFactory.getInstance("EC", providerName); else {
        keyFactory = KeyFactory.getInstance("EC");
      }
      BigInteger x = toBigInteger(publicParams.publicX);
      BigInteger y = toBigInteger(publicParams.publicY);

      BigInteger s = toBigInteger(privateParams.privateKey);

      // The peer point is placed on the same curve as the private key, so both holders are
      // expected to share a curve id.
      ECParameterSpec curveSpec = EcKeyData.getCurveParameters(privateParams.curve);

      ECPublicKeySpec publicSpec = new ECPublicKeySpec(new ECPoint(x, y), curveSpec);

      ECPrivateKeySpec privateSpec = new ECPrivateKeySpec(s, curveSpec);

      ECPrivateKey ecPrivateKey = (ECPrivateKey)keyFactory.generatePrivate(privateSpec);
      ECPublicKey ecPublicKey = (ECPublicKey)keyFactory.generatePublic(publicSpec);

      KeyAgreement agreement = null;

      // The KDF variant needs UserKeyingMaterialSpec at init; a provider without that class fails
      // here with ClassNotFoundException, which is rethrown.
      if (useKdf) {
        if (StringUtil2.isNullOrEmpty(providerName)) agreement = KeyAgreement.getInstance("ECCDHwith" + hashName + "CKDF"); else {
          agreement = KeyAgreement.getInstance("ECCDHwith" + hashName + "CKDF", providerName);
        }
        agreement.init(ecPrivateKey, createUserKeyingMaterialSpec(keyingMaterial));
      }
      else {
        if (StringUtil2.isNullOrEmpty(providerName)) agreement = KeyAgreement.getInstance(cofactor ? "ECCDH" : "ECDH"); else {
          agreement = KeyAgreement.getInstance(cofactor ? "ECCDH" : "ECDH", providerName);
        }
        agreement.init(ecPrivateKey);
      }
      // lastPhase is true because a two-party agreement has only the peer's public key to apply.
      agreement.doPhase(ecPublicKey, true);

      return agreement.generateSecret();
    }
    catch (Exception e) {
    	throw new CertificateParseException(e.getMessage());
    }
  }

  // loaded reflectively so the class works without Bouncy Castle on the compile path
  private static AlgorithmParameterSpec createUserKeyingMaterialSpec(byte[] keyingMaterial) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
  {
    // If the class is not on the runtime class path, forName throws ClassNotFoundException, which
    // ecdhAgree catches and rethrows.
    Class<?> specClass = Class.forName("org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec");

    Constructor<?> constructor = specClass.getConstructor(new Class[] { byte[].class });
    Object spec = constructor.newInstance(new Object[] { keyingMaterial });
    return ((AlgorithmParameterSpec)spec);
  }

  /**
   * Drops both keys, so the next exportKey generates a new pair. The cached Signature and Cipher
   * are kept.
   */
  public void clearKeys()
  {
    this.privateKey = null;
    this.publicKey = null; }
}
