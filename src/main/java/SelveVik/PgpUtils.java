/*
 * Static helpers for the OpenPGP code. They map numeric algorithm, packet and subpacket ids to
 * names and back, build FIPS-gated digest and cipher engines, and sign or verify after reshaping
 * hashes and r/s values for DSA and EC keys. They also canonicalise text and line endings and
 * handle paths, files and bytes. Four buffers hold the active symmetric, hash and compression
 * preference lists and a seed value; each getter fills an empty buffer from a default, and the
 * symmetric, hash and seed getters also replace a leftover non-FIPS default once
 * CryptoConfigBase.fipsCompliantApi is on. Digest contexts take data through updateContextRange
 * with the final flag false and finishContext with it true.
 */
package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

class PgpUtils
{
  /**
   * Platform path separator, added by appendDirSeparator when a directory path lacks a trailing
   * slash or backslash.
   */
  private static char separator = File.separatorChar;
  /**
   * Matches a name that has no parentheses or angle brackets. The name may be followed by
   * whitespace and a parenthesised comment, then by whitespace and an angle-bracketed address with
   * exactly one @ and text on both sides. The parts must come in that order, so a comment placed
   * after the address does not match.
   */
  private static final RegexMatcher userIdPattern = new RegexMatcher("^([^\\(\\)<>]{1,})(\\s+\\([^\\(\\)]+\\))?(\\s+<[^<>@]+@[^<>@]+>)?$");
  /**
   * When true, createSymmetricCipher asks CryptoFacade.isSupportedCipher about AES ids 7, 8 and 9
   * and throws if the key, IV and mode combination is refused.
   */
  private static boolean platformAesEnabled = false;
  private static PacketBuffer banner;
  /**
   * Active symmetric algorithm preference list, filled lazily by getPrimeBytes and overridden by
   * appendPrime.
   */
  private static PacketBuffer primeBuffer;
  /**
   * Seed bytes, filled lazily by getSeedBytes from getDefaultSeed and overridden by appendSeed.
   */
  private static PacketBuffer seedBuffer;
  /**
   * Active hash preference list; its first byte is the default id returned by getHashAlgorithmId
   * for an empty name.
   */
  private static PacketBuffer saltBuffer;
  /**
   * Active compression preference list, filled lazily with the first four bytes of
   * PgpConstants.DEFAULT_COMPRESSION_PREFS.
   */
  private static PacketBuffer ivBuffer;
  /**
   * Checked alongside CryptoConfigBase.fipsCompliantApi in createDigest, createAeadCipher and
   * createSymmetricCipher; either one being true restricts the accepted ids.
   */
  private static boolean fipsRequired = false;
  /**
   * Public and mutable; trimBuffer keeps unitSize * 2 characters, which is 16 with the value set
   * in the static initializer.
   */
  public static int unitSize;
  // CRC-24 lookup table
  public static int[] crc24Table;

  /**
   * The buffer is created in the static initializer, so it exists before any call reaches here.
   */
  public static String getBanner()
  {
    return banner.asString();
  }

  /**
   * Passes str to setText rather than append, the same call the path helpers use to start a
   * buffer's content.
   */
  public static void appendBanner(String str) {
    banner.setText(str);
  }

  /**
   * An empty buffer gets getDefaultPrime(), which is already the FIPS list when
   * CryptoConfigBase.fipsCompliantApi is set at fill time.
   */
  public static byte[] getPrimeBytes() {
    if (primeBuffer.length() <= 0) {
      primeBuffer.setBytes(getDefaultPrime());
    }
    // If the buffer still holds the non-FIPS default while FIPS mode is on, for example because it
    // was filled before the mode changed, it is replaced. The FIPS list is used, or its legacy
    // variant when CryptoFacade.allowsLegacyCipher() is true. A custom list set by appendPrime is
    // left as is.
    if ((CryptoConfigBase.fipsCompliantApi) && (primeBuffer.equalsBytes(PgpConstants.DEFAULT_SYMMETRIC_PREFS))) {
      primeBuffer.setBytes(CryptoFacade.allowsLegacyCipher() ? PgpConstants.FIPS_LEGACY_SYMMETRIC_PREFS : PgpConstants.FIPS_SYMMETRIC_PREFS);
    }

    return primeBuffer.getBytes();
  }

  /**
   * Calls getPrimeBytes for its side effect, so the length reflects the filled and FIPS-adjusted
   * list rather than an empty buffer.
   */
  public static int getPrimeLength() {
    getPrimeBytes();
    return primeBuffer.length();
  }

  /**
   * Stores the first paramInt bytes as the new list; a later FIPS read replaces it only if it
   * equals the non-FIPS default.
   */
  public static void appendPrime(byte[] paramArrayOfByte, int paramInt) {
    primeBuffer.setPrefix(paramArrayOfByte, paramInt);
  }

  /**
   * Same lazy fill as getPrimeBytes, using getDefaultSeed(); under FIPS that default is
   * CryptoConfigBase.EMPTY_BYTES.
   */
  public static byte[] getSeedBytes() {
    if (seedBuffer.length() <= 0) {
      seedBuffer.setBytes(getDefaultSeed());
    }

    // Swaps the non-FIPS default seed for PgpConstants.FIPS_SEED once FIPS mode is on, so a buffer
    // filled before the mode changed still follows it.
    if ((CryptoConfigBase.fipsCompliantApi) && (seedBuffer.equalsBytes(PgpConstants.DEFAULT_SEED))) {
      seedBuffer.setPrefix(PgpConstants.FIPS_SEED, PgpConstants.FIPS_SEED.length);
    }

    return seedBuffer.getBytes();
  }

  public static void appendSeed(byte[] paramArrayOfByte, int paramInt) {
    seedBuffer.setPrefix(paramArrayOfByte, paramInt);
  }

  /**
   * Under FIPS returns the FIPS list, or its legacy variant if allowed; otherwise
   * PgpConstants.DEFAULT_SYMMETRIC_PREFS. getSymmetricAlgorithmId uses this constant's first byte,
   * not primeBuffer.
   */
  public static byte[] getDefaultPrime() {
    return CryptoConfigBase.fipsCompliantApi ? CryptoFacade.allowsLegacyCipher() ? PgpConstants.FIPS_LEGACY_SYMMETRIC_PREFS : PgpConstants.FIPS_SYMMETRIC_PREFS : PgpConstants.DEFAULT_SYMMETRIC_PREFS;
  }

  public static byte[] getDefaultSeed() {
    return CryptoConfigBase.fipsCompliantApi ? CryptoConfigBase.EMPTY_BYTES : PgpConstants.DEFAULT_SEED;
  }

  /**
   * Lazily fills the hash list with the FIPS or default list, chosen by the mode at the time of
   * the first read.
   */
  public static byte[] getSaltBytes() {
    if (saltBuffer.length() <= 0)
    {
      saltBuffer.setBytes(CryptoConfigBase.fipsCompliantApi ? PgpConstants.FIPS_HASH_PREFS : PgpConstants.DEFAULT_HASH_PREFS);
    }

    // Replaces a leftover non-FIPS default with the first five bytes of
    // PgpConstants.FIPS_HASH_PREFS once FIPS mode is on; a list set through appendSalt is kept.
    if ((CryptoConfigBase.fipsCompliantApi) && (saltBuffer.equalsBytes(PgpConstants.DEFAULT_HASH_PREFS))) {
      saltBuffer.setPrefix(PgpConstants.FIPS_HASH_PREFS, 5);
    }

    return saltBuffer.getBytes();
  }

  /**
   * Reads through getSaltBytes first, so an unfilled buffer reports the default list's length
   * instead of zero.
   */
  public static int getSaltLength() {
    getSaltBytes();
    return saltBuffer.length();
  }

  public static void appendSalt(byte[] paramArrayOfByte, int paramInt) {
    saltBuffer.setPrefix(paramArrayOfByte, paramInt);
  }

  /**
   * Unlike getSaltBytes, this ignores saltBuffer and returns a constant:
   * PgpConstants.FIPS_HASH_PREFS under FIPS, else PgpConstants.BASE_HASH_PREFS.
   */
  public static byte[] getSaltSource() {
    return CryptoConfigBase.fipsCompliantApi ? PgpConstants.FIPS_HASH_PREFS : PgpConstants.BASE_HASH_PREFS;
  }

  /**
   * There is no FIPS substitution for this list, unlike the symmetric, hash and seed getters.
   */
  public static byte[] getIvBytes() {
    if (ivBuffer.length() <= 0) {
      ivBuffer.setPrefix(PgpConstants.DEFAULT_COMPRESSION_PREFS, 4);
    }
    return ivBuffer.getBytes();
  }

  /**
   * Forces the lazy fill before reading the length.
   */
  public static int getIvLength() {
    getIvBytes();
    return ivBuffer.length();
  }

  public static void appendIv(byte[] paramArrayOfByte, int paramInt) {
    ivBuffer.setPrefix(paramArrayOfByte, paramInt);
  }

  /**
   * Constant chosen by FIPS mode alone; it does not depend on ivBuffer.
   */
  public static byte[] getIvSource() {
    return CryptoConfigBase.fipsCompliantApi ? PgpConstants.FIPS_IV_SOURCE : PgpConstants.DEFAULT_IV_SOURCE;
  }

  public static boolean isFipsRequired() {
    return fipsRequired;
  }

  public static boolean isPlatformAesEnabled()
  {
    return platformAesEnabled;
  }

  /**
   * Read by createSymmetricCipher on each call, so a change affects only ciphers created
   * afterwards.
   */
  public static void setPlatformAesEnabled(boolean paramBoolean)
  {
    platformAesEnabled = paramBoolean;
  }

  /**
   * Keeps at most unitSize * 2 characters, 16 by default. Mode 6 keeps the head and any other mode
   * keeps the tail. A 40-character buffer becomes its first 16 characters with mode 6; otherwise
   * its 24 leading characters are dropped, keeping the last 16. Buffers of 16 or fewer characters
   * are untouched.
   */
  public static void trimBuffer(TextBuffer paramPacketBuffer, int paramInt) {
    int i = unitSize * 2;
    if (paramPacketBuffer.length() > i) {
      if (paramInt == 6)
        paramPacketBuffer.truncate(i);
      else
        paramPacketBuffer.removeLeading(paramPacketBuffer.length() - i);
    }
  }

  /**
   * Plain int arithmetic: 1 day gives 86400. Past 24855 days the product exceeds Integer.MAX_VALUE
   * and wraps negative.
   */
  public static int daysToSeconds(int paramInt)
  {
    return paramInt * 24 * 60 * 60;
  }

  public static void updateContext(CipherEngine paramCryptoFacade, byte[] paramArrayOfByte, int paramInt)
    throws ProtocolException
  {
    // Here paramInt serves as a length, because the range starts at 0.
    updateContextRange(paramCryptoFacade, paramArrayOfByte, 0, paramInt);
  }

  /**
   * paramInt2 is an exclusive end index, not a length: start 4 and end 10 feed 6 bytes. A null
   * engine, null data, or an empty or inverted range is skipped silently. The false flag marks the
   * update as not final.
   */
  public static void updateContextRange(CipherEngine paramCryptoFacade, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws ProtocolException
  {
    if ((paramCryptoFacade == null) || (paramArrayOfByte == null) || (paramInt2 <= paramInt1))
      return;
    paramCryptoFacade.update(paramArrayOfByte, paramInt1, paramInt2 - paramInt1, false);
  }

  /**
   * Sends the last chunk with the final flag true. Unlike updateContextRange, it still calls
   * update when the data is null, substituting CryptoConfigBase.EMPTY_BYTES with length 0, so the
   * context is closed even with nothing left to add. Only a null engine is skipped.
   */
  public static void finishContext(CipherEngine paramCryptoFacade, byte[] paramArrayOfByte, int paramInt)
    throws ProtocolException
  {
    if (paramCryptoFacade == null) {
      return;
    }
    if (paramArrayOfByte == null) {
      paramArrayOfByte = CryptoConfigBase.EMPTY_BYTES;
      paramInt = 0;
    }

    paramCryptoFacade.update(paramArrayOfByte, 0, paramInt, true);
  }

  /**
   * Appends the engine's getDigestValue(); writeContextDigest does the same into a
   * ByteStringBuilder. Neither checks for a null engine.
   */
  public static void appendContextDigest(CipherEngine paramCryptoFacade, TextBuffer paramPacketBuffer)
  {
    paramPacketBuffer.appendBytes(paramCryptoFacade.getDigestValue());
  }

  public static void writeContextDigest(CipherEngine paramCryptoFacade, ByteStringBuilder paramByteStringBuilder)
  {
    paramByteStringBuilder.append(paramCryptoFacade.getDigestValue());
  }

  public static CryptoFacade createDigest(int paramInt)
  {
    // Under FIPS (either flag) only hash ids 2, 8, 9, 10 and 11 pass, which getHashAlgorithmName
    // names SHA1, SHA256, SHA384, SHA512 and SHA224. Id 3 throws 126 with the message 'RIPEMD160
    // is not a FIPS compliant algorithm.'.
    if (((fipsRequired) || (CryptoConfigBase.fipsCompliantApi)) && (paramInt != 2) && (paramInt != 8) && (paramInt != 9) && (paramInt != 10) && (paramInt != 11))
    {
      PacketBuffer localPacketBuffer = new PacketBuffer();
      localPacketBuffer.setText(getHashAlgorithmName(paramInt));
      localPacketBuffer.append(" is not a FIPS compliant algorithm.");
      throw new ProviderException(126, localPacketBuffer.asString());
    }
    // The engine is initialised with the name from getHashAlgorithmName; a ProtocolException there
    // is rethrown wrapped in ProviderException.
    try {
      CryptoFacade localCryptoFacade = new CryptoFacade();
      localCryptoFacade.initHash(getHashAlgorithmName(paramInt));
      return localCryptoFacade;
    } catch (ProtocolException e) {
      throw new ProviderException(e);
    }
  }

  /**
   * Any exception from copy(), checked or not, is rethrown wrapped in ProviderException.
   */
  public static CipherEngine copyContext(CipherEngine paramCryptoFacade)
  {
    try {
      return paramCryptoFacade.copy();
    } catch (Exception e) {
      throw new ProviderException(e); }
  }

  /**
   * Checks the hash in the third array against the key object, dispatching on its runtime type.
   * The first two arrays, with their lengths, are the signature parts: the RSA branch joins them
   * as given, while the DSA and EC branches left-pad them as r and s. Engine ProtocolExceptions
   * and unknown key types give false; ElGamal keys and too-short hashes throw ProviderException.
   */
  public static boolean verifySignature(Object paramObject, byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2, byte[] paramArrayOfByte3, int paramInt3, String paramString)
  {
    PacketBuffer localPacketBuffer = new PacketBuffer();
    // The unpadded join used by the RSA branch; the DSA and EC branches clear it and rebuild it.
    localPacketBuffer.appendPrefix(paramArrayOfByte1, paramInt1);
    localPacketBuffer.appendPrefix(paramArrayOfByte2, paramInt2);

    if ((paramObject instanceof ElGamalKeyData))
      throw new ProviderException(134, "Could not create asymmetric algorithm: \"ElGamal" + "\" signature not supported.");
    if ((paramObject instanceof DsaKeyData)) {
      DsaKeyData localDsaKeyData = (DsaKeyData)paramObject;
      // A hash shorter than q.length bytes is refused: with a 32-byte q, a 20-byte hash throws 120
      // asking for a 256 bit or larger hash.
      if (localDsaKeyData.q.length > paramInt3) {
        throw new ProviderException(120, "Incorrect hash size for DSA.  Requires a " + localDsaKeyData.q.length * 8 + " bit or larger hash.");
      }

      // A longer hash is cut to its leftmost q.length bytes, and paramInt3 becomes that size, so
      // the padding below targets q.length.
      if (localDsaKeyData.q.length < paramInt3) {
        paramInt3 = localDsaKeyData.q.length;
        paramArrayOfByte3 = StringUtil.subArray(paramArrayOfByte3, 0, paramInt3);
      }

      // left-pad r and s to the hash size before concatenating them
      localPacketBuffer.clear();
      // Padding is counted through the buffer length, so the second loop includes r and its zeros.
      // With paramInt3 of 20, a 19-byte r gets one zero byte and a 20-byte s gets none, giving 40
      // bytes. A part already longer than paramInt3 gets no padding.
      while (paramInt1 + localPacketBuffer.length() < paramInt3)
        localPacketBuffer.appendChar('\0');
      localPacketBuffer.appendPrefix(paramArrayOfByte1, paramInt1);
      while (paramInt2 + localPacketBuffer.length() < paramInt3 * 2)
        localPacketBuffer.appendChar('\0');
      localPacketBuffer.appendPrefix(paramArrayOfByte2, paramInt2);
      // A ProtocolException from key setup or verification counts as a failed verification, not an
      // error.
      try {
        CryptoFacade localCryptoFacade1 = new CryptoFacade();
        localCryptoFacade1.setDsaKey(localDsaKeyData);
        return localCryptoFacade1.verifyDsa(localPacketBuffer.getBytes(), paramArrayOfByte3, paramString);
      } catch (ProtocolException localProtocolException1) {
        return false;
      }
    }
    if ((paramObject instanceof EcKeyParams)) {
      EcKeyParams localEcKeyParams = (EcKeyParams)paramObject;
      // The minimum hash size is derived from the curve id: curve 0 gives 256 bits, so hashes
      // under 32 bytes throw 120. A curve id that getEccFieldBits does not know throws 144 before
      // this check.
      int i = getEccFieldBits(localEcKeyParams.curve) / 8;
      if (i > paramInt3) {
        throw new ProviderException(120, "Incorrect hash size for ECDSA.  Requires a " + i * 8 + " bit or larger hash.");
      }

      localPacketBuffer.clear();
      // Unlike the DSA branch, r and s are padded to the key's getFieldSize(), not to the hash
      // length, and the hash is not truncated.
      int n = localEcKeyParams.getFieldSize();
      while (paramInt1 + localPacketBuffer.length() < n)
        localPacketBuffer.appendChar('\0');
      localPacketBuffer.appendPrefix(paramArrayOfByte1, paramInt1);
      while (paramInt2 + localPacketBuffer.length() < n * 2)
        localPacketBuffer.appendChar('\0');
      localPacketBuffer.appendPrefix(paramArrayOfByte2, paramInt2);
      try {
        CryptoFacade localCryptoFacade2 = new CryptoFacade();
        localCryptoFacade2.setEcKey(localEcKeyParams);
        // Edwards keys use edVerifyDefault and other keys use verifyEcdsa. Both take the hash
        // first and the padded r||s second, the reverse of verifyDsa's order, and paramString is
        // not passed on this path.
        return localEcKeyParams.isEdwardsCurve() ? localCryptoFacade2.edVerifyDefault(paramArrayOfByte3, localPacketBuffer.getBytes()) : localCryptoFacade2.verifyEcdsa(paramArrayOfByte3, localPacketBuffer.getBytes());
      } catch (ProtocolException localProtocolException2) {
        return false;
      }
    }
    if ((paramObject instanceof RsaKeyData)) {
      RsaKeyData localRsaKeyData = (RsaKeyData)paramObject;
      try {
        CryptoFacade localCryptoFacade3 = new CryptoFacade();
        localCryptoFacade3.setRsaKey(localRsaKeyData);
        // Uses the unpadded join built at the top and passes paramString with the hash to
        // verifyRsa.
        return localCryptoFacade3.verifyRsa(localPacketBuffer.getBytes(), paramArrayOfByte3, paramString);
      }
      catch (ProtocolException localProtocolException3) {
        return false;
      }
    }

    // Any other key type, including null, ends as a failed verification instead of an exception.
    return false;
  }

  /**
   * Signs the hash in paramArrayOfByte1 with the key and appends the raw signature bytes to
   * paramPacketBuffer. ElGamal and unknown key types throw 134, and a hash shorter than the key
   * needs throws 120. Unlike verifySignature, engine ProtocolExceptions reach the caller.
   */
  public static void createSignature(int paramInt1, Object paramObject, byte[] paramArrayOfByte1, int paramInt2, String paramString, TextBuffer paramPacketBuffer) throws ProtocolException {
    byte[] arrayOfByte = null;
    if ((paramObject instanceof ElGamalKeyData))
      throw new ProviderException(134, "Could not create asymmetric algorithm: \"ElGamal" + "\" signature not supported.");
    if ((paramObject instanceof DsaKeyData)) {
      DsaKeyData localDsaKeyData = (DsaKeyData)paramObject;
      if (localDsaKeyData.q.length > paramInt2) {
        PacketBuffer localPacketBuffer1 = new PacketBuffer();
        localPacketBuffer1.setText("Incorrect hash size for DSA.  Requires a ");
        localPacketBuffer1.appendInt(localDsaKeyData.q.length * 8);
        localPacketBuffer1.append(" bit or larger hash.");
        throw new ProviderException(120, localPacketBuffer1.asString());
      }

      // As in verifySignature, a hash longer than q.length is cut to its leftmost q.length bytes;
      // the original array is signed when no cut is needed.
      if (localDsaKeyData.q.length < paramInt2) {
        arrayOfByte = StringUtil.subArray(paramArrayOfByte1, 0, localDsaKeyData.q.length);
        paramInt2 = localDsaKeyData.q.length;
      }

      CryptoFacade localCryptoFacade = new CryptoFacade();
      localCryptoFacade.setDsaKey(localDsaKeyData);
      paramPacketBuffer.appendBytes(localCryptoFacade.signDsa(arrayOfByte != null ? arrayOfByte : paramArrayOfByte1, paramString));
    }
    else if ((paramObject instanceof EcKeyParams)) {
      EcKeyParams localEcKeyParams = (EcKeyParams)paramObject;
      int i = getEccFieldBits(localEcKeyParams.curve) / 8;
      // The minimum hash size in bytes is getEccFieldBits(curve) / 8, and the message states it in
      // bits, for example 384 for curve 1 or 16.
      if (i > paramInt2) {
        PacketBuffer localPacketBuffer2 = new PacketBuffer();
        localPacketBuffer2.appendFormat("Incorrect hash size for ECDSA.  Requires a %d bit or larger hash.", new Object[] { Integer.valueOf(i * 8) });
        throw new ProviderException(120, localPacketBuffer2.asString());
      }

      // A longer hash is cut to the field size only when paramInt1 is 19, the ECDSA id from
      // getPublicKeyAlgorithmId; for other ids, such as EdDSA 22, the full hash is signed. ECDSA
      // on curve 0 with a 48-byte hash signs its first 32 bytes.
      if ((paramInt1 == 19) && (i < paramInt2)) {
        arrayOfByte = StringUtil.subArray(paramArrayOfByte1, 0, i);
        paramInt2 = i;
      }

      CryptoFacade localCryptoFacade = new CryptoFacade();
      localCryptoFacade.setEcKey(localEcKeyParams);

      paramPacketBuffer.appendBytes(localEcKeyParams.isEdwardsCurve() ? localCryptoFacade.edSignDefault(arrayOfByte != null ? arrayOfByte : paramArrayOfByte1) : localCryptoFacade.signEcdsa(arrayOfByte != null ? arrayOfByte : paramArrayOfByte1));
    }
    else if ((paramObject instanceof RsaKeyData)) {
      RsaKeyData localRsaKeyData = (RsaKeyData)paramObject;
      CryptoFacade localCryptoFacade = new CryptoFacade();
      localCryptoFacade.setRsaKey(localRsaKeyData);
      // Passes paramString and the full hash to signRsa; no size check is made on this path.
      paramPacketBuffer.appendBytes(localCryptoFacade.signRsa(paramArrayOfByte1, paramString));
    }
    else {
      throw new ProviderException(134, "Unsupported asymmetric algorithm.");
    }
  }

  /**
   * For DSA (17), ECDSA (19), EdDSA (22), Ed25519 (27) and Ed448 (28), returns a hash of at least
   * paramInt bits. That is paramByte if it is large enough, else the first fit among SHA1, SHA224,
   * SHA256, SHA384 and SHA512. For ECDSA with paramByte 2 and paramInt 256, SHA1 (160) and SHA224
   * (224) fall short, so 8 is returned. If none fits, or for other algorithms, paramByte is
   * returned.
   */
  public static byte selectHashAlgorithm(String paramString, int paramInt, byte paramByte)
  {
    byte b = 1;
    try
    {
      // An unknown name throws, is swallowed here and leaves b at 1, so paramByte comes back
      // unchanged; a null or empty name also yields 1.
      b = getPublicKeyAlgorithmId(paramString);
    }
    catch (ProviderException localProviderException)
    {
    }

    if ((b == 17) || (b == 19) || (b == 22) || (b == 27) || (b == 28))
    {
      // getHashDigestBits throws 126 for an unknown paramByte before any fallback is tried.
      if (getHashDigestBits(paramByte) >= paramInt) return paramByte;
      if (getHashDigestBits(2) >= paramInt) return 2;
      if (getHashDigestBits(11) >= paramInt) return 11;
      if (getHashDigestBits(8) >= paramInt) return 8;
      if (getHashDigestBits(9) >= paramInt) return 9;
      if (getHashDigestBits(10) >= paramInt) return 10;
    }
    return paramByte;
  }

  /**
   * Builds a cipher named '<base>-<mode>'; symmetric id 9 with mode 3 gives 'AES-GCM'. The key and
   * the second array go to initAeadCipher with paramBoolean. The second array then goes again,
   * with paramInt3 and the third array, to setAeadParameters.
   */
  public static CryptoFacade createAeadCipher(int paramInt1, int paramInt2, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3, int paramInt3, boolean paramBoolean)
  {
    String str = getSymmetricCipherBaseName(paramInt1) + "-" + getAeadModeName(paramInt2);
    // Under FIPS only OCB (2) and GCM (3) pass, and EAX (1) throws 125. The symmetric id is not
    // checked here.
    if (((fipsRequired) || (CryptoConfigBase.fipsCompliantApi)) && (paramInt2 != 3) && (paramInt2 != 2))
    {
      str = str + " is not a FIPS compliant algorithm.";
      throw new ProviderException(125, str);
    }
    try
    {
      CryptoFacade localCryptoFacade = new CryptoFacade();
      localCryptoFacade.initAeadCipher(str, paramArrayOfByte1, paramArrayOfByte2, paramBoolean, 1, 2);
      localCryptoFacade.setAeadParameters(paramArrayOfByte2, paramInt3, paramArrayOfByte3);
      return localCryptoFacade;
    } catch (ProtocolException localProtocolException) {
      throw new ProviderException(localProtocolException); }
  }

  public static CryptoFacade createSymmetricCipher(int paramInt1, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, boolean paramBoolean, int paramInt2, int paramInt3)
  {
    // Under FIPS only AES ids 7, 8 and 9 pass, plus TripleDES (2) when
    // CryptoFacade.allowsLegacyCipher() is true. Anything else throws 125 naming the algorithm,
    // for example 'CAST5 is not a FIPS compliant algorithm.'.
    if (((fipsRequired) || (CryptoConfigBase.fipsCompliantApi)) && (paramInt1 != 7) && (paramInt1 != 8) && (paramInt1 != 9) && ((paramInt1 != 2) || (!CryptoFacade.allowsLegacyCipher())))
    {
      PacketBuffer localPacketBuffer = new PacketBuffer();
      localPacketBuffer.setText(getSymmetricAlgorithmName(paramInt1));
      localPacketBuffer.append(" is not a FIPS compliant algorithm.");
      throw new ProviderException(125, localPacketBuffer.asString());
    }
    try
    {
      CryptoFacade localCryptoFacade = new CryptoFacade();

      // With platform AES on, an AES id is refused unless CryptoFacade.isSupportedCipher accepts
      // the key length, IV length and the two mode arguments. Both arrays are dereferenced on this
      // path, so they must be non-null.
      if ((platformAesEnabled) && ((paramInt1 == 7) || (paramInt1 == 8) || (paramInt1 == 9)) && (!CryptoFacade.isSupportedCipher("aes", paramArrayOfByte1.length, paramArrayOfByte2.length, paramInt2, paramInt3, "")))
      {
        throw new ProviderException("The platform AES implementation is not supported with this cipher and padding.");
      }

      // All three AES ids map to the base name 'AES' and the id itself is not passed on, so only
      // the key array carries the size into initCipher.
      localCryptoFacade.initCipher(getSymmetricCipherBaseName(paramInt1), paramArrayOfByte1, paramArrayOfByte2, paramBoolean, paramInt2, paramInt3, "");
      return localCryptoFacade;
    }
    catch (ProtocolException localProtocolException) {
      throw new ProviderException(localProtocolException); }
  }

  /**
   * Looks up by base name, so ids 7, 8 and 9 all report the same AES block size.
   */
  public static int getSymmetricBlockSize(int paramInt) {
    return CryptoFacade.cipherBlockSize(getSymmetricCipherBaseName(paramInt));
  }

  public static byte[] encodeMpi(BigInteger paramBigInteger) {
    return RandomBytes.toUnsignedBytes(paramBigInteger);
  }

  /**
   * Writes paramInt fresh bytes from CryptoFacade.randomBytes; appendScalar does the same into a
   * TextBuffer.
   */
  public static void writeScalar(ByteStringBuilder paramByteStringBuilder, int paramInt) {
    paramByteStringBuilder.append(CryptoFacade.randomBytes(paramInt));
  }

  public static void appendScalar(TextBuffer paramPacketBuffer, int paramInt) {
    paramPacketBuffer.appendBytes(CryptoFacade.randomBytes(paramInt));
  }

  /**
   * Requires the 64 (0x40) prefix octet and throws 109 without it, whereas toRawPoint returns such
   * input unchanged. An empty array fails on the index before the check.
   */
  public static byte[] stripEdPrefix(byte[] paramArrayOfByte) {
    if (paramArrayOfByte[0] != 64) {
      throw new ProviderException(109, "Unsupported EdDSA point format.");
    }
    return StringUtil.subArray(paramArrayOfByte, 1, paramArrayOfByte.length - 1);
  }

  /**
   * Same result as toMpiPoint: a new array one byte longer, with 64 (0x40) in front.
   */
  public static byte[] addEdPrefix(byte[] paramArrayOfByte) {
    byte[] arrayOfByte = new byte[paramArrayOfByte.length + 1];
    arrayOfByte[0] = 64;
    System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 1, paramArrayOfByte.length);
    return arrayOfByte;
  }

  /**
   * Milliseconds since the epoch, taken from DateUtil.now().
   */
  public static long getCurrentTime() {
    return toEpochMillis(DateUtil.now());
  }

  /**
   * Sums the first paramInt bytes as unsigned values modulo 65536 and appends the total as two
   * bytes, high byte first. Bytes 0xFF and 0x02 sum to 257 and give 0x01 0x01; a null array gives
   * 0x00 0x00.
   */
  public static void appendChecksum16(byte[] paramArrayOfByte, int paramInt, TextBuffer paramPacketBuffer)
  {
    int i = 0;

    for (int j = 0; (paramArrayOfByte != null) && (j < paramInt); j++) {
      i = (i + (paramArrayOfByte[j] & 0xFF)) % 65536;
    }
    paramPacketBuffer.appendByte((byte)((i & 0xFF00) >> 8 & 0xFF));
    paramPacketBuffer.appendByte((byte)(i & 0xFF));
  }

  public static byte[] deriveKey(int paramInt, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3, int paramInt1) throws Exception
  {
    // HKDF (RFC 5869): extract with the second array as salt from the third, then expand over the first,
    // producing paramInt1 bytes.
    byte[] arrayOfByte = CipherSuite.hkdfExtract(paramInt, paramArrayOfByte2, paramArrayOfByte3);
    return CipherSuite.hkdfExpand(paramInt, arrayOfByte, paramArrayOfByte1, paramInt1);
  }

  /**
   * Wraps epoch milliseconds in DateUtil for appendFormattedTime; toEpochMillis reverses this for
   * getCurrentTime.
   */
  private static DateUtil wrapTimestamp(long paramLong) {
    return new DateUtil(new Date(paramLong));
  }

  private static long toEpochMillis(DateUtil paramDateUtil) {
    return paramDateUtil.getDate().getTime();
  }

  public static int lengthOrZero(byte[] paramArrayOfByte) {
    return paramArrayOfByte == null ? 0 : paramArrayOfByte.length;
  }

  /**
   * True when the high bit is clear, that is values 0 to 127 read unsigned.
   */
  public static boolean isOneOctetLength(byte paramByte) {
    return (paramByte & 0x80) == 0;
  }

  /**
   * Bit 6 set marks a new-format header whose tag is the low six bits, so 0xC2 gives 2. Otherwise
   * the tag sits in bits 5 to 2: 0x88 masks to 0x08 and shifts to 2. Bit 7 is not examined.
   */
  public static int getPacketTag(byte paramByte) {
    if (isBitSet(paramByte, 6)) {
      return paramByte & 0x3F;
    }

    return (paramByte & 0x3C) >> 2;
  }

  /**
   * True for a null or empty path or for an existing directory.
   */
  public static boolean isEmptyOrDirectory(String paramString1, String paramString2, String paramString3) {
    if (isNullOrEmpty(paramString1)) return true;
    return isDirectory(paramString1);
  }

  /**
   * Resolves paramString2 against paramString1. An empty first argument gives paramString2. A
   * directory gives paramString2 alone when it is absolute, otherwise the two joined, so '/keys'
   * and 'pub.asc' give '/keys/pub.asc' on a slash platform. A first argument that is not an
   * existing directory is used on its own.
   */
  public static void appendJoinedPath(String paramString1, String paramString2, TextBuffer paramPacketBuffer) {
    if (isNullOrEmpty(paramString1)) {
      paramPacketBuffer.setText(paramString2);
    } else if (isDirectory(paramString1)) {
      if (isAbsolutePath(paramString2))
        paramPacketBuffer.setText(paramString2);
      else
        joinPath(paramString1, paramString2, paramPacketBuffer);
    }
    else paramPacketBuffer.setText(paramString1);
  }

  /**
   * Decides from the text alone, whatever the host OS: a leading slash or backslash counts, and so
   * does a colon at index 1 after any single character, not only a letter. Empty text is relative.
   */
  public static boolean isAbsolutePath(String paramString) {
    PacketBuffer localPacketBuffer = new PacketBuffer();
    localPacketBuffer.setText(paramString);

    if (localPacketBuffer.length() == 0) return false;
    if ((localPacketBuffer.startsWith("\\")) || (localPacketBuffer.startsWith("/")))
      return true;
    // a drive letter such as "C:"
    if (localPacketBuffer.indexOf(':') == 1) {
      return true;
    }

    return false;
  }

  /**
   * A missing path gives false, just as a regular file does.
   */
  public static boolean isDirectory(String paramString) { File localFile = new File(paramString);
    return localFile.isDirectory(); }

  public static boolean fileExists(String paramString)
  {
    File localFile = new File(paramString);
    return localFile.exists();
  }

  /**
   * A missing path is skipped without error.
   */
  public static void deleteFile(String paramString)
  {
    File localFile = new File(paramString);
    if (localFile.exists())
    {
      if (!localFile.delete())
      {
        // a failed delete is ignored
      }
    }
  }

  /**
   * Sets the buffer to paramString and adds the platform separator unless the text is empty or
   * already ends in '/' or '\'. So 'keys' becomes 'keys/' on a slash platform, and 'keys\' stays
   * as is.
   */
  public static void appendDirSeparator(String paramString, TextBuffer paramPacketBuffer)
  {
    paramPacketBuffer.setText(paramString);

    if (paramPacketBuffer.length() == 0)
      return;
    if ((paramPacketBuffer.endsWith("\\")) || (paramPacketBuffer.endsWith("/"))) {
      return;
    }

    paramPacketBuffer.appendChar(separator);
  }

  /**
   * The result is paramString1, then one separator if paramString1 was non-empty and lacked one,
   * then paramString2. A leading separator on paramString2 is kept, so 'a/' and '/b' give 'a//b'.
   */
  public static void joinPath(String paramString1, String paramString2, TextBuffer paramPacketBuffer)
  {
    paramPacketBuffer.clear();
    appendDirSeparator(paramString1, paramPacketBuffer);
    paramPacketBuffer.append(paramString2);
  }

  /**
   * Appends the file in 4096-byte chunks after whatever the buffer already holds. Any IOException,
   * a missing file included, becomes ProviderException 115 with the cause described, and an error
   * on close is ignored. The loop ends when read returns -1 at end of file.
   */
  public static void readFileInto(String paramString, TextBuffer paramPacketBuffer) throws ProviderException {
    byte[] arrayOfByte = new byte[4096];
    FileInputStream localFileInputStream = null;
    try
    {
      localFileInputStream = new FileInputStream(paramString);

      int i;
      while ((i = localFileInputStream.read(arrayOfByte)) > 0)
        paramPacketBuffer.appendPrefix(arrayOfByte, i);
    }
    catch (IOException localIOException) {
      throw new ProviderException(115, "Read key file error: " + ProviderException.describe(localIOException));
    }
    finally
    {
      if (localFileInputStream != null)
        try {
          localFileInputStream.close();
        }
        catch (IOException localIOException2)
        {
        }
    }
  }

  /**
   * Null and empty both give 0.
   */
  public static int lengthOfString(String paramString)
  {
    if (isNullOrEmpty(paramString)) return 0;
    return paramString.length();
  }

  /**
   * Removes CR and LF from both ends one character at a time, keeping spaces and inner breaks;
   * '\r\nabc\n' becomes 'abc'.
   */
  public static void trimLineBreaks(TextBuffer paramPacketBuffer)
  {
    while ((paramPacketBuffer.startsWith("\r")) || (paramPacketBuffer.startsWith("\n"))) {
      paramPacketBuffer.removeLeading(1);
    }
    while ((paramPacketBuffer.endsWith("\r")) || (paramPacketBuffer.endsWith("\n")))
      paramPacketBuffer.retainRange(0, paramPacketBuffer.length() - 1);
  }

  /**
   * Copies paramInt bytes and inserts a CR before each LF not already preceded by one, so
   * 'a\nb\r\nc' becomes 'a\r\nb\r\nc'; a lone CR stays. The previous byte is looked up only within
   * this call, so an LF at index 0 always gets a CR, even after a call that ended with one.
   */
  public static void writeCrlfBytes(byte[] paramArrayOfByte, int paramInt, ByteStringBuilder paramByteStringBuilder) {
    for (int i = 0; i < paramInt; i++) {
      char c = (char)paramArrayOfByte[i];

      if (c == '\n') {
        if (i == 0)
          paramByteStringBuilder.appendChar('\r');
        else if ((char)paramArrayOfByte[(i - 1)] != '\r') {
          paramByteStringBuilder.appendChar('\r');
        }
      }
      paramByteStringBuilder.appendChar(c);
    }
  }

  /**
   * Treats the builder as complete input: the final flag is true and there is no carry, so the
   * last line is trimmed too.
   */
  public static void canonicalizeText(ByteStringBuilder paramByteStringBuilder1, ByteStringBuilder paramByteStringBuilder2) {
    byte[] arrayOfByte = paramByteStringBuilder1.getBytes();
    canonicalizeLines(arrayOfByte, paramByteStringBuilder1.getLength(), true, paramByteStringBuilder2, null);
  }

  // Drops trailing spaces and tabs from every line. An unterminated last line is
  // trimmed when the input is final, otherwise it is kept in the carry buffer.
  public static void canonicalizeLines(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean, ByteStringBuilder paramByteStringBuilder1, ByteStringBuilder paramByteStringBuilder2)
  {
    // j marks the start of the pending line and k the index just past its last non-blank byte, so
    // bytes j to k-1 are the line without trailing spaces or tabs.
    byte[] arrayOfByte = (byte[])null;
    int j = 0;
    int k = 0;
    char c = '\000';

    // Text held back by an earlier call is placed before the new bytes, so a line split across
    // calls is trimmed as one. The merged array replaces paramArrayOfByte, and paramInt grows by
    // the carry length.
    if ((paramByteStringBuilder2 != null) && (paramByteStringBuilder2.getLength() > 0)) {
      arrayOfByte = new byte[paramInt];
      System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, paramInt);
      paramInt += paramByteStringBuilder2.getLength();
      paramArrayOfByte = new byte[paramInt];
      System.arraycopy(paramByteStringBuilder2.getBytes(), 0, paramArrayOfByte, 0, paramByteStringBuilder2.getLength());
      System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramByteStringBuilder2.getLength(), arrayOfByte.length);
    }

    for (int i = 0; i < paramInt; i++) {
      c = (char)paramArrayOfByte[i];

      // At each CR or LF the trimmed line is written, then the break itself, and both markers move
      // past it. A CRLF pair writes the line at the CR and only the LF at the next step; a line of
      // only blanks writes just its break.
      if ((c == '\r') || (c == '\n')) {
        if (k > j) {
          arrayOfByte = new byte[k - j];
          System.arraycopy(paramArrayOfByte, j, arrayOfByte, 0, arrayOfByte.length);

          paramByteStringBuilder1.append(arrayOfByte);
        }

        paramByteStringBuilder1.appendChar(c);
        k = i + 1;
        j = k;
      }
      else if ((c != ' ') && (c != '\t')) {
        k = i + 1;
      }
    }
    // Bytes after the last break form an unterminated line. For 'ab \t\ncd ', the loop writes 'ab'
    // and the LF, and the tail 'cd ' becomes 'cd' when final. When not final, the tail is saved
    // untrimmed in the carry, or dropped if there is no carry builder.
    if (j < paramInt) {
      arrayOfByte = new byte[paramInt - j];
      System.arraycopy(paramArrayOfByte, j, arrayOfByte, 0, arrayOfByte.length);

      if (paramBoolean) {
        int i;
        // Scans back over spaces (32) and tabs (9); an all-blank tail leaves i at -1 and appends
        // nothing.
        for (i = arrayOfByte.length - 1; (i >= 0) && ((arrayOfByte[i] == 32) || (arrayOfByte[i] == 9)); i--);
        paramByteStringBuilder1.appendPrefix(arrayOfByte, i + 1);
      }
      else if (paramByteStringBuilder2 != null) paramByteStringBuilder2.setBytes(arrayOfByte);
    }
    else if (paramByteStringBuilder2 != null) {
      // The input ended right after a break, so no carry is needed and the old one is cleared.
      paramByteStringBuilder2.clear();
    }
  }

  public static boolean isNullOrEmpty(String paramString)
  {
    return (paramString == null) || (paramString.length() <= 0);
  }

  public static String formatErrorMessage(int paramInt, String paramString)
  {
    // Joins the fixed message and the detail with a space: 103 and 'bad data' give 'Checksum
    // failed. bad data'. An unknown code yields a leading space.
    return getErrorMessage(paramInt) + " " + paramString;
  }

  /**
   * Unlisted codes, such as 108 or the 125 used by the cipher factories, return an empty string.
   */
  public static String getErrorMessage(int paramInt)
  {
    switch (paramInt)
    {
    case 101:
      return "Cannot decode ASCII Armor data.";
    case 102:
      return "Unknown ASCII Armor data type.";
    case 103:
      return "Checksum failed.";
    case 104:
      return "Unknown ASCII Armor header.";
    case 105:
      return "Cannot decode PGP Packet.";
    case 106:
      return "Cannot encode PGP Packet.";
    case 107:
      return "Unknown PGP Packet tag.";
    case 111:
      return "Internal error.";
    case 112:
      return "Feature not supported.";
    case 113:
      return "Secret data was not encrypted.";
    case 114:
      return "Cannot find the key.";
    case 120:
      return "Cannot create signature.";
    case 121:
      return "Invalid UserId.";
    case 122:
      return "Invalid passphrase.";
    case 123:
      return "Data encryption failed.";
    case 128:
      return "Invalid key usage.";
    case 129:
      return "Component is busy.";
    case 130:
      return "Cannot decrypt data.";
    case 131:
      return "Data is not compressed.";
    case 141:
      return "No input data.";
    case 147:
      return "Cannot decode kbx keyring." ;
    }

    return "";
  }

  /**
   * Writes paramLong into a new array of paramInt bytes via StringUtil.putLong and appends the
   * whole array.
   */
  public static void appendLongBytes(TextBuffer paramPacketBuffer, long paramLong, int paramInt) {
    byte[] arrayOfByte = new byte[paramInt];
    StringUtil.putLong(paramLong, arrayOfByte, 0, paramInt);
    paramPacketBuffer.appendBytes(arrayOfByte);
  }

  public static int readInt32(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    return StringUtil.readInt(paramArrayOfByte, paramInt1, paramInt2);
  }

  public static long readLongBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    return StringUtil.readLong(paramArrayOfByte, paramInt1, paramInt2);
  }

  public static void appendBytesRange(TextBuffer paramPacketBuffer, byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    paramPacketBuffer.appendBytes(StringUtil.slice(paramArrayOfByte, paramInt1, paramInt2));
  }

  public static void writeStringBytes(ByteStringBuilder paramByteStringBuilder, String paramString) {
    paramByteStringBuilder.append(stringToBytes(paramString));
  }

  public static byte[] stringToBytes(String paramString) {
    return StringUtil.toByteArray(paramString);
  }

  /**
   * Modes 1, 2 and 3 (EAX, OCB and GCM in getAeadModeName) all use a 16-byte tag; any other value,
   * including 0 from getAeadModeId, throws 125.
   */
  public static int getAeadTagLength(int paramInt)
  {
    if ((paramInt == 1) || (paramInt == 2) || (paramInt == 3)) return 16;
    throw new ProviderException(125, "Invalid AEAD algorithm.");
  }

  /**
   * Nonce bytes per mode: EAX 16, OCB 15, GCM 12; other values throw 125.
   */
  public static int getAeadNonceLength(int paramInt) {
    if (paramInt == 1) return 16;
    if (paramInt == 2) return 15;
    if (paramInt == 3) return 12;
    throw new ProviderException(125, "Invalid AEAD algorithm.");
  }

  /**
   * Key length in bytes for the listed ids, 16, 24 or 32; id 13 and all unlisted ids give 0.
   */
  public static int getCipherKeySize(int paramInt) {
    switch (paramInt) {
    case 8:
    case 11:
    case 12:
      return 16;
    case 9:
      return 24;
    case 10:
    case 14:
      return 32;
    case 13:
    }return 0;
  }

  /**
   * Keeps only the last path component via File.getName: 'dir/key.asc' gives 'key.asc'.
   */
  public static void appendFileName(String paramString, TextBuffer paramPacketBuffer) {
    File localFile = new File(paramString);
    paramPacketBuffer.setText(localFile.getName());
  }

  /**
   * Bit 0 is the least significant; sign extension of paramByte leaves bits 0 to 7 unchanged.
   */
  public static boolean isBitSet(byte paramByte, int paramInt) {
    return (paramByte & 1 << paramInt) != 0;
  }

  public static void copyBytes(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2, int paramInt3) {
    HashtableUtil.copyBytes(paramArrayOfByte1, paramInt1, paramArrayOfByte2, paramInt2, paramInt3);
  }

  public static int minInt(int paramInt1, int paramInt2) {
    return paramInt1 < paramInt2 ? paramInt1 : paramInt2;
  }

  /**
   * Key size in bits by the symmetric ids of getSymmetricAlgorithmName. IDEA, CAST5, Blowfish and
   * AES128 give 128; TripleDES and AES192 give 192; AES256 and Twofish give 256. Plaintext (0) and
   * unknown ids give 0.
   */
  public static int getCipherKeyBits(int paramInt) {
    switch (paramInt) {
    case 0:
      return 0;
    case 1:
      return 128;
    case 2:
      return 192;
    case 3:
      return 128;
    case 4:
      return 128;
    case 7:
      return 128;
    case 8:
      return 192;
    case 9:
      return 256;
    case 10:
      return 256;
    default:
      return 0;
    }
  }

  /**
   * Linear scan; a null or empty array gives false.
   */
  public static boolean containsByte(byte[] paramArrayOfByte, byte paramByte) {
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length <= 0)) {
      return false;
    }

    for (int i = 0; i < paramArrayOfByte.length; i++) {
      if (paramArrayOfByte[i] == paramByte) {
        return true;
      }
    }

    return false;
  }

  /**
   * ASCII letters and digits only; accented letters and other Unicode alphanumerics give false.
   */
  public static boolean isAlphanumeric(char paramChar) {
    if ((paramChar >= 'a') && (paramChar <= 'z'))
      return true;
    if ((paramChar >= 'A') && (paramChar <= 'Z'))
      return true;
    if ((paramChar >= '0') && (paramChar <= '9')) {
      return true;
    }

    return false;
  }

  // Native (Edwards/Montgomery) points are stored in the packet MPI behind a 0x40 prefix octet
  // (RFC 9580 11.2.1); these two strip and add it.
  public static byte[] toRawPoint(byte[] mpiPoint) {
    // Null, empty or unprefixed input is returned as the same array reference.
    if (mpiPoint != null && mpiPoint.length > 0 && mpiPoint[0] == 0x40) {
      return StringUtil.copyRange(mpiPoint, 1, mpiPoint.length - 1);
    }
    return mpiPoint;
  }

  public static byte[] toMpiPoint(byte[] rawPoint) {
    byte[] result = new byte[rawPoint.length + 1];
    result[0] = 0x40;
    System.arraycopy(rawPoint, 0, result, 1, rawPoint.length);
    return result;
  }

  /**
   * Maps an OID to the curve id used by getCurveName and getEccFieldBits, or -1 if it is unknown.
   * getCurveOid reverses it for the same nine ids but throws 144 instead. Ids 4 and 6, which
   * getCurveName knows, have no OID here.
   */
  public static int identifyCurveOid(byte[] paramArrayOfByte)
  {
    if (StringUtil.bytesEqual(PgpConstants.OID_SECP256R1, paramArrayOfByte))
      return 0;
    if (StringUtil.bytesEqual(PgpConstants.OID_SECP384R1, paramArrayOfByte))
      return 1;
    if (StringUtil.bytesEqual(PgpConstants.OID_SECP521R1, paramArrayOfByte))
      return 2;
    if (StringUtil.bytesEqual(PgpConstants.OID_ED25519, paramArrayOfByte))
      return 3;
    if (StringUtil.bytesEqual(PgpConstants.OID_CURVE25519, paramArrayOfByte))
      return 5;
    if (StringUtil.bytesEqual(PgpConstants.OID_SECP256K1, paramArrayOfByte))
      return 10;
    if (StringUtil.bytesEqual(PgpConstants.OID_BRAINPOOL_P256R1, paramArrayOfByte))
      return 14;
    if (StringUtil.bytesEqual(PgpConstants.OID_BRAINPOOL_P384R1, paramArrayOfByte))
      return 16;
    if (StringUtil.bytesEqual(PgpConstants.OID_BRAINPOOL_P512R1, paramArrayOfByte)) {
      return 17;
    }

    return -1;
  }

  public static byte[] getCurveOid(int paramInt) {
    if (paramInt == 0)
      return PgpConstants.OID_SECP256R1;
    if (paramInt == 1)
      return PgpConstants.OID_SECP384R1;
    if (paramInt == 2)
      return PgpConstants.OID_SECP521R1;
    if (paramInt == 3)
      return PgpConstants.OID_ED25519;
    if (paramInt == 5)
      return PgpConstants.OID_CURVE25519;
    if (paramInt == 10)
      return PgpConstants.OID_SECP256K1;
    if (paramInt == 14)
      return PgpConstants.OID_BRAINPOOL_P256R1;
    if (paramInt == 16)
      return PgpConstants.OID_BRAINPOOL_P384R1;
    if (paramInt == 17) {
      return PgpConstants.OID_BRAINPOOL_P512R1;
    }
    throw new ProviderException(144, "Unknown ecc algorithm: " + paramInt + ".");
  }

  /**
   * Only the ids listed here are known. Others, including 5, throw.
   */
  public static int getEccFieldBits(int paramInt) {
    // Callers divide by 8 for byte sizes: id 16 gives 384 bits, or 48 bytes, and id 2 gives 512
    // bits, or 64 bytes.
    if (paramInt == 0)
      return 256;
    if (paramInt == 1)
      return 384;
    if (paramInt == 2)
      return 512;
    if (paramInt == 3)
      return 256;
    if (paramInt == 10)
      return 256;
    if (paramInt == 14)
      return 256;
    if (paramInt == 16)
      return 384;
    if (paramInt == 4 || paramInt == 17) {
      return 512;
    }
    throw new ProviderException(144, "Unknown algorithm: " + paramInt + ".");
  }

  /**
   * Signature types absent from the switch, such as 21, give 'Unsupported Signature Type'.
   */
  public static String getSignatureTypeName(int paramInt)
  {
    switch (paramInt) {
    case 0:
      return "Signature of a binary document";
    case 1:
      return "Signature of a canonical text document";
    case 2:
      return "Standalone signature";
    case 16:
      return "Generic certification of a User ID and Public-Key packet";
    case 17:
      return "Persona certification of a User ID and Public-Key packet";
    case 18:
      return "Casual certification of a User ID and Public-Key packet";
    case 19:
      return "Positive certification of a User ID and Public-Key packet";
    case 32:
      return "Key revocation signature";
    case 40:
      return "Subkey revocation signature";
    case 48:
      return "Certification revocation signature";
    case 24:
      return "Subkey Binding Signature";
    case 25:
      return "Primary Key Binding Signature";
    case 31:
      return "Signature directly on a key";
    case 64:
      return "Timestamp signature";
    case 80:
      return "Third-Party Confirmation signature";
    }
    return "Unsupported Signature Type";
  }

  /**
   * Unlisted tags, such as 0, give 'UNKNOWN Packet'.
   */
  public static String getPacketTypeName(int paramInt) {
    switch (paramInt) {
    case 1:
      return "Public-Key Encrypted Session Key Packet";
    case 2:
      return "Signature Packet";
    case 3:
      return "Symmetric-Key Encrypted Session Key Packet";
    case 4:
      return "One-Pass Signature Packet";
    case 11:
      return "Literal Data Packet";
    case 8:
      return "Compressed Data Packet";
    case 9:
      return "Symmetrically Encrypted Data Packet";
    case 10:
      return "Marker Packet (Obsolete Literal Packet)";
    case 12:
      return "Trust Packet";
    case 18:
      return "Symmetrically Encrypted Integrity Protected Data Packet";
    case 19:
      return "Modification Detection Code Packet";
    case 20:
      return "Reserved (AEAD Encrypted Data Packet)";
    case 21:
      return "Padding Packet";
    case 6:
      return "Public-Key Packet";
    case 14:
      return "Public-Subkey Packet";
    case 5:
      return "Secret-Key Packet";
    case 7:
      return "Secret-Subkey Packet";
    case 13:
      return "User ID Packet";
    case 17:
      return "User Attribute Packet";
    }return "UNKNOWN Packet";
  }

  /**
   * The cases listed without a return, 0, 1, 8 and the rest, fall out of the switch to the same
   * 'UNKNOWN Subpacket' as unlisted values.
   */
  public static String getSubpacketTypeName(int paramInt)
  {
    switch (paramInt) {
    case 2:
      return "Signature Creation Time";
    case 3:
      return "Signature Expiration Time";
    case 4:
      return "Exportable Certification";
    case 5:
      return "Trust Signature";
    case 6:
      return "Regular Expression";
    case 7:
      return "Revocable";
    case 9:
      return "Key Expiration Time";
    case 10:
      return "Placeholder for backward compatibility";
    case 11:
      return "Preferred Symmetric Algorithms";
    case 12:
      return "Revocation Key";
    case 16:
      return "Issuer";
    case 20:
      return "Notation Data";
    case 21:
      return "Preferred Hash Algorithms";
    case 22:
      return "Preferred Compression Algorithms";
    case 23:
      return "Key Server Preferences";
    case 24:
      return "Preferred Key Server";
    case 25:
      return "Primary User ID";
    case 26:
      return "Policy URI";
    case 27:
      return "Key Flags";
    case 28:
      return "Signer's User ID";
    case 29:
      return "Reason for Revocation";
    case 30:
      return "Features";
    case 31:
      return "Signature Target";
    case 32:
      return "Embedded Signature";
    case 33:
      return "Issuer Fingerprint";
    case 35:
      return "Intended Recipient Fingerprint";
    case 34:
      return "Reserved (Preferred AEAD Algorithms)";
    case 39:
      return "Preferred AEAD cipher suites";
    case 0:
    case 1:
    case 8:
    case 13:
    case 14:
    case 15:
    case 17:
    case 18:
    case 19:
    case 36:
    case 37:
    case 38:
    }return "UNKNOWN Subpacket";
  }

  /**
   * The name is upper-cased first, so 'sha256' gives 8, and both 'SHA3_256' and 'SHA3-256' give
   * 12. A null or empty name gives the first byte of the hash list from getSaltBytes, so
   * appendSalt changes this default. Unknown names throw 126.
   */
  public static byte getHashAlgorithmId(String paramString)
  {
    if (isNullOrEmpty(paramString)) {
      return getSaltBytes()[0];
    }
    PacketBuffer localPacketBuffer = new PacketBuffer();
    localPacketBuffer.setText(paramString);
    localPacketBuffer.toUpperCase();

    if (localPacketBuffer.equalsText("MD5"))
      return 1;
    if (localPacketBuffer.equalsText("SHA1"))
      return 2;
    if (localPacketBuffer.equalsText("RIPEMD160"))
      return 3;
    if (localPacketBuffer.equalsText("SHA256"))
      return 8;
    if (localPacketBuffer.equalsText("SHA384"))
      return 9;
    if (localPacketBuffer.equalsText("SHA512"))
      return 10;
    if (localPacketBuffer.equalsText("SHA224"))
      return 11;
    if ((localPacketBuffer.equalsText("SHA3_256")) || (localPacketBuffer.equalsText("SHA3-256")))
      return 12;
    if ((localPacketBuffer.equalsText("SHA3_512")) || (localPacketBuffer.equalsText("SHA3-512"))) {
      return 14;
    }
    throw new ProviderException(126, "Unknown hash: " + paramString + ".");
  }

  /**
   * Counts ids 1, 2 and 3; the -1 that getPublicKeyAlgorithmId returns for 'RSA-LEGACY' is not
   * included.
   */
  public static boolean isRsaAlgorithm(int paramInt) {
    return (paramInt == 1) || (paramInt == 2) || (paramInt == 3);
  }

  /**
   * The name is upper-cased, so 'ecdsa' gives 19, and the names round-trip with
   * getPublicKeyAlgorithmName. Null or empty defaults to 1 (RSA), unknown names throw 109, and
   * 'RSA-LEGACY' maps to -1, the only negative result.
   */
  public static byte getPublicKeyAlgorithmId(String paramString) {
    if (isNullOrEmpty(paramString)) {
      return 1;
    }
    PacketBuffer localPacketBuffer = new PacketBuffer();
    localPacketBuffer.setText(paramString);
    localPacketBuffer.toUpperCase();

    if (localPacketBuffer.equalsText("RSA"))
      return 1;
    if (localPacketBuffer.equalsText("RSA-LEGACY"))
      return -1;
    if (localPacketBuffer.equalsText("RSA ENCRYPT-ONLY"))
      return 2;
    if (localPacketBuffer.equalsText("RSA SIGN-ONLY"))
      return 3;
    if (localPacketBuffer.equalsText("ELGAMAL"))
      return 16;
    if (localPacketBuffer.equalsText("DSA"))
      return 17;
    if (localPacketBuffer.equalsText("ECDH"))
      return 18;
    if (localPacketBuffer.equalsText("ECDSA"))
      return 19;
    if (localPacketBuffer.equalsText("EDDSA"))
      return 22;
    if (localPacketBuffer.equalsText("X25519"))
      return 25;
    if (localPacketBuffer.equalsText("X448"))
      return 26;
    if (localPacketBuffer.equalsText("ED25519"))
      return 27;
    if (localPacketBuffer.equalsText("ED448")) {
      return 28;
    }
    throw new ProviderException(109, "Unknown public-key algorithm: " + paramString + ".");
  }

  /**
   * With positive flags in paramInt2, paramBoolean1 needs bit 0x04 or 0x08 and paramBoolean2 needs
   * 0x02, so flags 0x03 pass paramBoolean2 but not paramBoolean1. With flags 0 or below, the id in
   * paramInt1 decides. DSA, RSA Sign-Only, ECDSA, EdDSA, Ed25519 and Ed448 fail paramBoolean1;
   * ElGamal, RSA Encrypt-Only, ECDH, X25519 and X448 fail paramBoolean2. With both booleans false
   * the result is true.
   */
  public static boolean isKeyUsageAllowed(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2)
  {
    if (paramInt2 > 0) {
      if ((paramBoolean1) && ((paramInt2 & 0x4) == 0) && ((0x8 & paramInt2) == 0))
        return false;
      if ((paramBoolean2) && ((paramInt2 & 0x2) == 0))
        return false;
    }
    else {
      if ((paramBoolean1) && ((paramInt1 == 17) || (paramInt1 == 3) || (paramInt1 == 19) || (paramInt1 == 22) || (paramInt1 == 27) || (paramInt1 == 28)))
        return false;
      if ((paramBoolean2) && ((paramInt1 == 16) || (paramInt1 == 2) || (paramInt1 == 18) || (paramInt1 == 25) || (paramInt1 == 26))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Unknown ids give an empty string rather than an exception.
   */
  public static String getCurveName(int paramInt) {
    if (paramInt == 0)
      return "secp256r1";
    if (paramInt == 1)
      return "secp384r1";
    if (paramInt == 2)
      return "secp521r1";
    if (paramInt == 3)
      return "Ed25519";
    if (paramInt == 4)
      return "Ed448";
    if (paramInt == 5)
      return "Curve25519";
    if (paramInt == 6)
      return "Curve448";
    if (paramInt == 10)
      return "secp256k1";
    if (paramInt == 14)
      return "BrainpoolP256r1";
    if (paramInt == 16)
      return "BrainpoolP384r1";
    if (paramInt == 17) {
      return "BrainpoolP512r1";
    }
    return "";
  }

  /**
   * Upper-cases before matching. Null or empty gives the first byte of getDefaultPrime(), the
   * constant list, not primeBuffer as changed by appendPrime. Other names need an OCB, GCM or EAX
   * suffix and an AES128, AES192 or AES256 prefix: 'aes256-gcm' gives 9, while 'TWOFISH-OCB'
   * throws the AEAD message and 'SERPENT' the plain one.
   */
  public static byte getSymmetricAlgorithmId(String paramString) {
    if (isNullOrEmpty(paramString)) {
      return getDefaultPrime()[0];
    }
    PacketBuffer localPacketBuffer = new PacketBuffer();
    localPacketBuffer.setText(paramString);
    localPacketBuffer.toUpperCase();

    if (localPacketBuffer.equalsText("PLAINTEXT"))
      return 0;
    if (localPacketBuffer.equalsText("IDEA"))
      return 1;
    if ((localPacketBuffer.equalsText("TRIPLEDES")) || (localPacketBuffer.equalsText("3DES")))
      return 2;
    if ((localPacketBuffer.equalsText("CAST5")) || (localPacketBuffer.equalsText("CAST")))
      return 3;
    if (localPacketBuffer.equalsText("BLOWFISH"))
      return 4;
    if (localPacketBuffer.equalsText("AES128"))
      return 7;
    if (localPacketBuffer.equalsText("AES192"))
      return 8;
    if (localPacketBuffer.equalsText("AES256"))
      return 9;
    if (localPacketBuffer.equalsText("TWOFISH"))
      return 10;
    if ((!localPacketBuffer.endsWith("OCB")) && (!localPacketBuffer.endsWith("GCM")) && (!localPacketBuffer.endsWith("EAX")))
      throw new ProviderException(109, "Unknown symmetric algorithm: " + paramString + ".");
    if (localPacketBuffer.startsWith("AES128"))
      return 7;
    if (localPacketBuffer.startsWith("AES192"))
      return 8;
    if (localPacketBuffer.startsWith("AES256"))
      return 9;
    throw new ProviderException(109, "Unknown AEAD symmetric algorithm: " + paramString + ".");
  }

  /**
   * Suffix match after upper-casing: 'AES128-OCB' gives 2, a GCM suffix 3, an EAX suffix 1, and
   * anything else 0. A null name throws NullPointerException.
   */
  public static int getAeadModeId(String paramString) {
    String str = paramString.toUpperCase();
    if (str.endsWith("OCB"))
      return 2;
    if (str.endsWith("GCM"))
      return 3;
    if (str.endsWith("EAX")) {
      return 1;
    }
    return 0;
  }

  /**
   * paramLong is epoch milliseconds, and paramString is the pattern handed to DateUtil.formatDate.
   */
  public static void appendFormattedTime(long paramLong, String paramString, TextBuffer paramPacketBuffer) {
    DateUtil localDateUtil = wrapTimestamp(paramLong);
    paramPacketBuffer.append(DateUtil.formatDate(localDateUtil.getDate(), paramString));
  }

  public static void appendFingerprintHex(byte[] paramArrayOfByte, int paramInt, TextBuffer paramPacketBuffer)
  {
    // The first paramInt bytes as hex (key ids, salts, key material in the packet dumps).
    paramPacketBuffer.append(StringUtil.toHex(paramArrayOfByte, 0, paramInt));
  }

  /**
   * Same as appendFingerprintHex; formatBytes below also forwards here.
   */
  public static void appendHex(byte[] paramArrayOfByte, int paramInt, TextBuffer paramTextBuffer) {
    paramTextBuffer.append(StringUtil.toHex(paramArrayOfByte, 0, paramInt));
  }

  public static void formatBytes(byte[] paramArrayOfByte, int paramInt, TextBuffer paramTextBuffer) {
    appendHex(paramArrayOfByte, paramInt, paramTextBuffer);
  }

  /**
   * Encodes the string with StringUtil.encodeString, passes the bytes to StringUtil.decode with
   * first argument 8, and appends that result.
   */
  public static void appendStringHash(String paramString, TextBuffer paramPacketBuffer) {
    byte[] arrayOfByte1 = StringUtil.encodeString(paramString);
    byte[] arrayOfByte2 = StringUtil.decode(8, arrayOfByte1);
    paramPacketBuffer.appendBytes(arrayOfByte2);
  }

  /**
   * Maps the literal data format octet, for example 98 to 'Binary' and 117 to 'UTF8'; other values
   * give 'Unsupported Literal Format'.
   */
  public static String getLiteralFormatName(int paramInt) {
    switch (paramInt)
    {
    case 98:
      return "Binary";
    case 117:
      return "UTF8";
    case 116:
      return "Text";
    case 108:
      return "Local";
    }
    return "Unsupported Literal Format";
  }

  /**
   * Digest size in bits by hash id: 8 (SHA256) gives 256, and 2 or 3 (SHA1, RIPEMD160) give 160.
   * Ids 4 to 7, 13 and unlisted ids throw 126, and the message reads 'Unknown hash: Unsupported
   * Hash Algorithm.' because it uses getHashAlgorithmName.
   */
  public static int getHashDigestBits(int paramInt) {
    switch (paramInt)
    {
    case 11:
      return 224;
    case 8:
      return 256;
    case 12:
      return 256;
    case 9:
      return 384;
    case 2:
    case 3:
      return 160;
    case 1:
      return 128;
    case 14:
      return 512;
    case 10:
      return 512;
    case 4:
    case 5:
    case 6:
    case 7:
    case 13:
    }throw new ProviderException(126, "Unknown hash: " + getHashAlgorithmName(paramInt) + ".");
  }

  /**
   * Reverses getHashAlgorithmId for its ids with the underscore SHA3 spelling; createDigest
   * initialises engines with these names.
   */
  public static String getHashAlgorithmName(int paramInt)
  {
    switch (paramInt) {
    case 12:
      return "SHA3_256";
    case 14:
      return "SHA3_512";
    case 11:
      return "SHA224";
    case 8:
      return "SHA256";
    case 9:
      return "SHA384";
    case 10:
      return "SHA512";
    case 2:
      return "SHA1";
    case 3:
      return "RIPEMD160";
    case 1:
      return "MD5";
    case 4:
    case 5:
    case 6:
    case 7:
    case 13:
    }return "Unsupported Hash Algorithm";
  }

  public static String getPublicKeyAlgorithmName(int paramInt)
  {
    switch (paramInt) {
    case 1:
      return "RSA";
    case -1:
      return "RSA-Legacy";
    case 2:
      return "RSA Encrypt-Only";
    case 3:
      return "RSA Sign-Only";
    case 16:
      return "ElGamal";
    case 17:
      return "DSA";
    case 18:
      return "ECDH";
    case 19:
      return "ECDSA";
    case 22:
      return "EdDSA";
    case 25:
      return "X25519";
    case 26:
      return "X448";
    case 27:
      return "Ed25519";
    case 28:
      return "Ed448";
    }

    return "Unsupported public-key Algorithm";
  }

  /**
   * Null or empty gives the first byte of PgpConstants.DEFAULT_COMPRESSION_PREFS; 'NONE' and
   * 'UNCOMPRESSED' both give 0, and unknown names throw 109.
   */
  public static byte getCompressionAlgorithmId(String paramString) {
    if (isNullOrEmpty(paramString)) {
      return PgpConstants.DEFAULT_COMPRESSION_PREFS[0];
    }
    PacketBuffer localPacketBuffer = new PacketBuffer();
    localPacketBuffer.setText(paramString);
    localPacketBuffer.toUpperCase();

    if ((localPacketBuffer.equalsText("NONE")) || (localPacketBuffer.equalsText("UNCOMPRESSED")))
      return 0;
    if (localPacketBuffer.equalsText("ZIP"))
      return 1;
    if (localPacketBuffer.equalsText("ZLIB"))
      return 2;
    if (localPacketBuffer.equalsText("BZIP2"))
      return 3;
    throw new ProviderException(109, "Unknown compression algorithm: " + paramString + ".");
  }

  public static String getCompressionAlgorithmName(int paramInt)
  {
    switch (paramInt) {
    case 0:
      return "Uncompressed";
    case 1:
      return "ZIP";
    case 2:
      return "ZLIB";
    case 3:
      return "BZip2";
    }
    return "UNKNOWN Compression Algorithm";
  }

  /**
   * Display names; the cipher factories use getSymmetricCipherBaseName instead, which folds the
   * three AES ids into 'AES'.
   */
  public static String getSymmetricAlgorithmName(int paramInt)
  {
    switch (paramInt) {
    case 0:
      return "Plaintext";
    case 1:
      return "IDEA";
    case 2:
      return "TripleDES";
    case 3:
      return "CAST5";
    case 4:
      return "Blowfish";
    case 7:
      return "AES128";
    case 8:
      return "AES192";
    case 9:
      return "AES256";
    case 10:
      return "Twofish";
    case 5:
    case 6:
    case 11:
    case 12:
    case 13:
    }return "UNKNOWN Symmetric-Key Algorithm";
  }

  /**
   * Id 0 and unknown ids fall through to the 'UNKNOWN Symmetric-Key Algorithm' text rather than
   * throwing.
   */
  public static String getSymmetricCipherBaseName(int paramInt)
  {
    switch (paramInt) {
    case 1:
      return "IDEA";
    case 2:
      return "TripleDES";
    case 3:
      return "CAST5";
    case 4:
      return "Blowfish";
    case 7:
    case 8:
    case 9:
      return "AES";
    case 10:
      return "Twofish";
    case 0:
    case 5:
    case 6:
    case 11:
    case 12:
    case 13:
    }return "UNKNOWN Symmetric-Key Algorithm";
  }

  public static String getAeadModeName(int paramInt)
  {
    switch (paramInt) {
    case 1:
      return "EAX";
    case 2:
      return "OCB";
    case 3:
      return "GCM";
    }
    return "UNKNOWN AEAD Algorithm";
  }

  /**
   * Renders a preference list for display, with paramInt the subpacket type as in
   * getSubpacketTypeName. Type 11 is symmetric, 21 hash, 22 compression, 34 AEAD modes, and 39
   * cipher and mode pairs; other types give an empty string. Type 21 with bytes 8, 2 gives
   * 'SHA256, SHA1'.
   */
  public static String describePreferences(int paramInt, byte[] paramArrayOfByte)
  {
    PacketBuffer localPacketBuffer = new PacketBuffer();

    // A null array throws here; an empty one gives an empty string for the listed types.
    int i = paramArrayOfByte.length;
    int j;
    switch (paramInt)
    {
    case 11:
      for (j = 0; j < i; j++) {
        localPacketBuffer.append(getSymmetricAlgorithmName(paramArrayOfByte[j]));
        localPacketBuffer.append(j == i - 1 ? "" : ", ");
      }
      break;
    case 21:
      for (j = 0; j < i; j++) {
        localPacketBuffer.append(getHashAlgorithmName(paramArrayOfByte[j]));
        localPacketBuffer.append(j == i - 1 ? "" : ", ");
      }
      break;
    case 22:
      for (j = 0; j < i; j++) {
        localPacketBuffer.append(getCompressionAlgorithmName(paramArrayOfByte[j]));
        localPacketBuffer.append(j == i - 1 ? "" : ", ");
      }
      break;
    case 34:
      for (j = 0; j < i; j++) {
        localPacketBuffer.append(getAeadModeName(paramArrayOfByte[j]));
        localPacketBuffer.append(j == i - 1 ? "" : ", ");
      }
      break;
    case 39:
      // entries are (symmetric algorithm, AEAD mode) pairs
      for (j = 0; j < i; j += 2) {
        // Expects an even length. Bytes 9, 3, 7, 2 give 'AES256-GCM, AES128-OCB', with no comma
        // after the pair that starts at i - 2.
        localPacketBuffer.append(getSymmetricAlgorithmName(paramArrayOfByte[j]));
        localPacketBuffer.append("-");
        localPacketBuffer.append(getAeadModeName(paramArrayOfByte[(j + 1)]));
        localPacketBuffer.append(j == i - 2 ? "" : ", ");
      }
      break;
    default:
      return "";
    }
    return localPacketBuffer.asString();
  }

  /**
   * Creates the five buffers before any static method can use them, then sets the banner text,
   * unitSize and the lookup table.
   */
  static
  {
    banner = new PacketBuffer();
    primeBuffer = new PacketBuffer();
    seedBuffer = new PacketBuffer();
    saltBuffer = new PacketBuffer();
    ivBuffer = new PacketBuffer();

    banner.setText("Acme Crypto Suite 2024");

    unitSize = 8;

    crc24Table = new int[] { 0, 8801531, 9098509, 825846, 9692897, 1419802, 1651692, 10452759, 10584377, 2608578, 2839604, 11344079, 3303384, 11807523, 12104405, 4128302, 12930697, 4391538, 5217156, 13227903, 5679208, 13690003, 14450021, 5910942, 6606768, 14844747, 15604413, 6837830, 16197969, 7431594, 8256604, 16494759, 840169, 9084178, 8783076, 18463, 10434312, 1670131, 1434117, 9678590, 11358416, 2825259, 2590173, 10602790, 4109873, 12122826, 11821884, 3289031, 13213536, 5231515, 4409965, 12912278, 5929345, 14431610, 13675660, 5693559, 6823513, 15618722, 14863188, 6588335, 16513208, 8238147, 7417269, 16212302, 1680338, 10481449, 9664223, 1391140, 9061683, 788936, 36926, 8838341, 12067563, 4091408, 3340262, 11844381, 2868234, 11372785, 10555655, 2579964, 14478683, 5939616, 5650518, 13661357, 5180346, 13190977, 12967607, 4428364, 8219746, 16457881, 16234863, 7468436, 15633027, 6866552, 6578062, 14816117, 1405499, 9649856, 10463030, 1698765, 8819930, 55329, 803287, 9047340, 11858690, 3325945, 4072975, 12086004, 2561507, 10574104, 11387118, 2853909, 13647026, 5664841, 5958079, 14460228, 4446803, 12949160, 13176670, 5194661, 7454091, 16249200, 16476294, 8201341, 14834538, 6559633, 6852199, 15647388, 3360676, 11864927, 12161705, 4185682, 10527045, 2551230, 2782280, 11286707, 9619101, 1346150, 1577872, 10379115, 73852, 8875143, 9172337, 899466, 16124205, 7357910, 8182816, 16421083, 6680524, 14918455, 15678145, 6911546, 5736468, 13747439, 14507289, 5968354, 12873461, 4334094, 5159928, 13170435, 4167245, 12180150, 11879232, 3346363, 11301036, 2767959, 2532769, 10545498, 10360692, 1596303, 1360505, 9604738, 913813, 9157998, 8856728, 92259, 16439492, 8164415, 7343561, 16138546, 6897189, 15692510, 14936872, 6662099, 5986813, 14488838, 13733104, 5750795, 13156124, 5174247, 4352529, 12855018, 2810998, 11315341, 10498427, 2522496, 12124823, 4148844, 3397530, 11901793, 9135439, 862644, 110658, 8912057, 1606574, 10407765, 9590435, 1317464, 15706879, 6940164, 6651890, 14889737, 8145950, 16384229, 16161043, 7394792, 5123014, 13133629, 12910283, 4370992, 14535975, 5997020, 5707818, 13718737, 2504095, 10516836, 11329682, 2796649, 11916158, 3383173, 4130419, 12143240, 8893606, 129117, 876971, 9121104, 1331783, 9576124, 10389322, 1625009, 14908182, 6633453, 6925851, 15721184, 7380471, 16175372, 16402682, 8127489, 4389423, 12891860, 13119266, 5137369, 13704398, 5722165, 6015427, 14517560 };
  }
}
