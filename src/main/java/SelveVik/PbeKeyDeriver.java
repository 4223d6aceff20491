/*
 * Derives key, IV or MAC bytes from a password and salt using the PKCS#12 key derivation scheme
 * with 64-byte blocks. The algorithm, password and salt are set first. Each derive call then picks
 * a diversifier byte and runs deriveBytes, which repeatedly hashes the diversifier together with
 * the salt-plus-password material and mixes each hash back into that material.
 */
package SelveVik;

public class PbeKeyDeriver
{
  /**
   * Digest name passed to CipherEngine both for the output size and for hashing.
   */
  private String algorithm = "MD5";
  private String password = "";
  private byte[] salt = new byte[0];

  public PbeKeyDeriver() {}

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  /**
   * Each purpose fills the 64-byte diversifier with its own byte: 1 for keys, 2 for IVs and 3 for
   * MAC keys. The same password and salt therefore give different output for each purpose.
   */
  public byte[] deriveKey(int iterations, int length) throws Exception {
    byte[] diversifier = new byte[64]; for (int i = 0; i < 64; i++) { diversifier[i] = 1;
    }
    return deriveBytes(iterations, diversifier, length);
  }

  public byte[] deriveIv(int iterations, int length) throws Exception {
    byte[] diversifier = new byte[64]; for (int i = 0; i < 64; i++) { diversifier[i] = 2;
    }
    return deriveBytes(iterations, diversifier, length);
  }

  public byte[] deriveMac(int iterations, int length) throws Exception {
    byte[] diversifier = new byte[64]; for (int i = 0; i < 64; i++) { diversifier[i] = 3;
    }
    return deriveBytes(iterations, diversifier, length);
  }

  /**
   * Refuses to run in FIPS mode before looking at any input.
   */
  private byte[] deriveBytes(int iterations, byte[] diversifier, int length) throws Exception { if (CipherEngine.isFipsMode())
      throw new ProtocolException(9999, "PKCS12KDF is not supported in FIPS mode.");
    int digestSize = CipherEngine.digestSizeByName(this.algorithm);
    Object placeholder = null;

    byte[] saltBlock = null;
    if ((salt != null) && (salt.length != 0)) {
      // Example: a 20-byte salt fills 64 bytes by repeating from its start, so the last 4 bytes
      // are salt[0..3].
      saltBlock = new byte[64 * (int)Math.ceil(salt.length / 64.0D)];
      for (int j = 0; j < saltBlock.length; j++) { saltBlock[j] = salt[(j % salt.length)];
      }
    } else {
      saltBlock = EnvironmentConstants.EMPTY_BYTES;
    }
    byte[] passwordBytes = null;
    passwordBytes = encodePassword();

    int k;
    byte[] passwordBlock;
    if ((passwordBytes == null) || (passwordBytes.length == 0)) {
      passwordBlock = EnvironmentConstants.EMPTY_BYTES;
    } else {
      passwordBlock = new byte[64 * (int)Math.ceil(passwordBytes.length / 64.0D)];
      for (k = 0; k < passwordBlock.length; k++) { passwordBlock[k] = passwordBytes[(k % passwordBytes.length)];
      }
    }
    ArrayUtil builder = new ArrayUtil();
    builder.append(saltBlock);
    builder.append(passwordBlock);
    byte[] material = builder.toBytes();
    // Example: 24 bytes from MD5 with its 16-byte digest need 2 blocks, giving 32 bytes that are
    // cut to 24 at the end.
    int blockCount = (int)Math.ceil((double)length / digestSize);
    byte[] result = EnvironmentConstants.EMPTY_BYTES;

    CipherEngine engine = new CipherEngine();
    engine.initDigest(algorithm);

    for (k = 0; k < blockCount; k++) {
      engine.reset();
      engine.updateDigest(diversifier, false);
      engine.updateDigest(material, true);
      byte[] hash = engine.getDigestValue();
      // Iteration counts of 0 and 1 both leave a single hash.
      for (int n = 1; n < iterations; n++) {
        hash = CipherEngine.digest(algorithm, hash);
      }
      byte[] hashBlock = new byte[64];
      for (int m = 0; m < hashBlock.length; m++) { hashBlock[m] = hash[(m % hash.length)];
      }
      // add hashBlock + 1 to every 64-byte block of the material, big-endian with carry
      for (int m = 0; m < material.length / 64; m++)
      {
        // Starting carry at 1 supplies the +1, and any carry out of a block's first byte is
        // dropped. The material changes in place, so the next output block hashes different input;
        // with no salt and no password the material is empty and only the diversifier is hashed.
        int carry = 1;

        for (int i1 = 63; i1 >= 0; i1--) {
          carry = carry + (material[(m * 64 + i1)] & 0xFF) + (hashBlock[i1] & 0xFF);
          material[(m * 64 + i1)] = ((byte)carry);
          carry >>= 8;
        }
      }

      byte[] previous = ByteUtil.copy(result);
      byte[] combined = new byte[previous.length + hash.length];
      System.arraycopy(previous, 0, combined, 0, previous.length);
      System.arraycopy(hash, 0, combined, previous.length, hash.length);
      result = combined;
    }

    builder = new ArrayUtil();
    builder.append(result);
    // Trims the concatenated hashes to exactly length bytes.
    return builder.copyRange(0, length);
  }

  // UTF-16BE password followed by a two-byte null terminator
  private byte[] encodePassword()
    throws Exception
  {
    // An empty password gives no bytes at all, not even the terminator, so the material then holds
    // only the salt block.
    if (password.length() == 0) {
      return EnvironmentConstants.EMPTY_BYTES;
    }

    // The array is one UTF-16 unit longer than the password, and its last two bytes stay zero; for
    // "ab" it holds 00 61 00 62 00 00.
    byte[] encoded = new byte[(password.length() + 1) * 2];
    byte[] passwordBytes = password.getBytes("UTF-16BE");
    System.arraycopy(passwordBytes, 0, encoded, 0, passwordBytes.length);
    return encoded;
  }
}
