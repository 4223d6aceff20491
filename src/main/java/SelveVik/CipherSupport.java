/*
 * Creates and configures a symmetric cipher transform from a name, key bytes and an option string,
 * and tests whether the platform can build a given cipher configuration. initAlgorithm picks the
 * algorithm object by its lowercased name and then calls initParams. initParams applies block
 * size, key, IV, feedback size, mode and padding, then creates an encryptor or decryptor.
 * isSupported probes the platform once per transformation and key length and keeps the answer in a
 * table shared by all instances.
 */
package SelveVik;

import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherSupport extends SymmetricCipherBase {

  /**
   * Shared by all instances and never cleared, so each transformation and key length pair is
   * probed once.
   */
  private static final Hashtable<String,Boolean> SUPPORT_CACHE = new Hashtable<String,Boolean>();

  @Override
  public void initAlgorithm(String name, byte[] iv, byte[] primary, boolean isAuth, int mTagLen, int randomLen, String parameter) throws CertificateParseException {
    // Names match case-insensitively, so "AES-GCM" and "aesgcm" both select the AEAD type; an
    // unknown name throws before any parameter is applied.
    String lowerName = name.toLowerCase();
    if (lowerName.equals("aes-gcm") || lowerName.equals("aesgcm") || lowerName.equals("chacha20-poly1305")) {
      algorithm = new AeadCipher(lowerName, null);
    }
    else if (lowerName.equals("aes") || lowerName.equals("3des") || lowerName.equals("tripledes")
        || lowerName.equals("des") || lowerName.equals("blowfish") || lowerName.equals("rc2")
        || lowerName.equals("rc4") || lowerName.equals("arcfour")) {
      algorithm = new SymmetricCipherFactory(lowerName, null);
    }
    else {
      throw new CertificateParseException("Could not create symmetric algorithm: \"" + name + "\" not supported.");
    }

    // Initialize
    initParams(iv, primary, isAuth, mTagLen, randomLen, parameter);
  }

  public void initParams(byte[] key, byte[] primary, boolean isAuth, int mTagLen, int randomLen, String parameter) throws CertificateParseException {
    int prf = 0;
    // parameter must be non-null and holds comma-separated Key=Value pairs; a pair without exactly
    // one '=' is skipped. For "BlockSize=128,FeedbackSize=8" the block size is set at once, while
    // 8 is held until the key and IV have been set.
    if (parameter.length() > 0) {
      String[] mParamArr = parameter.split(",");
      for (int n = 0; n < mParamArr.length; n++) {
        String[] mParamVal = mParamArr[n].split("=");
        if (mParamVal.length == 2) {
          TextBuffer mSb1 = new TextBuffer();
          TextBuffer mSb2 = new TextBuffer();
          mSb1.append(mParamVal[0]);
          mSb2.append(mParamVal[1]);

          if (mSb1.matches("BlockSize")) {
            algorithm.setBlockSize(mSb2.toInt());
          }
          else if (mSb1.matches("FeedbackSize")) {
            prf = mSb2.toInt();
          }
        }
      }
    }

    algorithm.setKey(key);
    // An empty array leaves the algorithm's own IV in place; primary must be non-null.
    if (primary.length > 0) {
      algorithm.setIv(primary);
    }

    if (prf > 0) {
      algorithm.setFeedbackSize(prf);
    }

    // mTagLen and randomLen carry the cipher mode and the padding mode.
    if (mTagLen > 0) {
      algorithm.setMode(mTagLen);
    }

    if (randomLen > 0) {
      algorithm.setPadding(randomLen);
    }

    // isAuth picks an encryptor (true) or a decryptor (false). This step comes last, so the
    // transform is created only after key, IV, mode and padding are applied.
    encrypting = isAuth;
    if (encrypting) {
      transform = algorithm.createEncryptor();
    }
    else {
      transform = algorithm.createDecryptor();
    }
  }

  public static boolean isSupported(String algorithm, int blockSize, int feedbackSize, int randomLen, int mTagLen, String parameter) {
    String transformation = SymmetricCipherFactory.transformName(algorithm, blockSize, feedbackSize, mTagLen, parameter);
    // The cache key joins the transformation and the key length, e.g. transformation T with 16
    // bytes gives "T/16".
    String key = transformation + "/" + randomLen;

    if (SUPPORT_CACHE.containsKey(key)) {
      return SUPPORT_CACHE.get(key).booleanValue();
    }

    try {
      Cipher provider = Cipher.getInstance(transformation);
      // These names are matched exactly as passed, without lowercasing; the AEAD names are
      // replaced by "aes" so the probe key carries the base algorithm name.
      if (algorithm.equals("aes-gcm") || algorithm.equals("aesgcm") || algorithm.equals("aesccm")) {
        algorithm = "aes";
      }

      SecretKey filter = new SecretKeySpec(new byte[randomLen], algorithm);
      provider.init(Cipher.ENCRYPT_MODE, filter);
      SUPPORT_CACHE.put(key, true);
      return true;
    }
    catch (Exception e) {
      SUPPORT_CACHE.put(key, false);
      return false;
    }
  }
}
