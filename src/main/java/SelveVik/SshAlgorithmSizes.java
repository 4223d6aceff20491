/*
 * Maps SSH cipher and MAC algorithm names to block, key and MAC sizes, and throws
 * ProtocolException with code 1005 for names it does not recognise. Cipher names must match
 * exactly and case-sensitively, while MAC names are matched by prefix.
 */
package SelveVik;

public class SshAlgorithmSizes
{
  /**
   * Name checks call methods on the argument, so a null name ends in NullPointerException rather
   * than ProtocolException, and the same holds for the other two methods.
   */
  public static int getBlockSize(String cipherAlgorithm)
  throws ProtocolException
  {
    if( cipherAlgorithm.equals("aes256-cbc") ||
        cipherAlgorithm.equals("aes256-ctr") ||
        cipherAlgorithm.equals("aes192-cbc") ||
        cipherAlgorithm.equals("aes192-ctr") ||
        cipherAlgorithm.equals("aes128-cbc") ||
        cipherAlgorithm.equals("aes128-ctr")
      ) return 16;
    if(cipherAlgorithm.equals("3des-cbc")) return 8;
    if(cipherAlgorithm.equals("3des-ctr")) return 8;
    if(cipherAlgorithm.equals("cast128-cbc")) return 8;
    if(cipherAlgorithm.equals("blowfish-cbc")) return 8;
    if(cipherAlgorithm.equals("arcfour")) return 0;
    if(cipherAlgorithm.equals("arcfour128")) return 0;
    if(cipherAlgorithm.equals("arcfour256")) return 0;
    // The OpenSSH and AEAD_ spellings of AES-GCM are both recognised and share a size of 12.
    if(cipherAlgorithm.equals("aes128-gcm@openssh.com") ||
        cipherAlgorithm.equals("aes256-gcm@openssh.com") ||
        cipherAlgorithm.equals("AEAD_AES_128_GCM") ||
        cipherAlgorithm.equals("AEAD_AES_256_GCM")) return 12;
    if(cipherAlgorithm.equals("chacha20-poly1305@openssh.com")) return 8;

    String message="Cipher algorithm "+
      "\""+cipherAlgorithm+"\" not supported.";
    throw new ProtocolException(
        1005, message);
  }

  /**
   * The length depends only on the name, so the CBC and CTR variants of one cipher get the same
   * value, e.g. 32 for both aes256 modes, and chacha20-poly1305 gets 64.
   */
  public static int getKeyLength(String cipherAlgorithm)
  throws ProtocolException
  {
    if(cipherAlgorithm.equals("aes256-cbc")) return 32;
    if(cipherAlgorithm.equals("aes256-ctr")) return 32;
    if(cipherAlgorithm.equals("aes192-cbc")) return 24;
    if(cipherAlgorithm.equals("aes192-ctr")) return 24;
    if(cipherAlgorithm.equals("aes128-cbc")) return 16;
    if(cipherAlgorithm.equals("aes128-ctr")) return 16;
    if(cipherAlgorithm.equals("3des-cbc")) return 24;
    if(cipherAlgorithm.equals("3des-ctr")) return 24;
    if(cipherAlgorithm.equals("cast128-cbc")) return 16;
    if(cipherAlgorithm.equals("blowfish-cbc")) return 16;
    if(cipherAlgorithm.equals("arcfour")) return 16;
    if(cipherAlgorithm.equals("arcfour128")) return 16;
    if(cipherAlgorithm.equals("arcfour256")) return 32;
    if(cipherAlgorithm.equals("aes128-gcm@openssh.com")) return 16;
    if(cipherAlgorithm.equals("aes256-gcm@openssh.com")) return 32;
    if(cipherAlgorithm.equals("AEAD_AES_128_GCM")) return 16;
    if(cipherAlgorithm.equals("AEAD_AES_256_GCM")) return 32;
    if(cipherAlgorithm.equals("chacha20-poly1305@openssh.com")) return 64;

    String message="Cipher algorithm "+
      "\""+cipherAlgorithm+"\" not supported.";
    throw new ProtocolException(
      1005, message);
  }

  public static int getMacLength(String algorithm, boolean etm)
  throws ProtocolException
  {
    if(algorithm.startsWith("hmac-sha1"))
    {
      return etm? 16:20;
    }
    else if(algorithm.startsWith("hmac-md5"))
    {
      return 16;
    }
    else if(algorithm.startsWith("hmac-sha2-256"))
    {
      return 32;
    }
    else if(algorithm.startsWith("hmac-sha2-512"))
    {
      return 64;
    }
    else if(algorithm.startsWith("hmac-ripemd160"))
    {
      return 20;
    }
    else if(algorithm.startsWith("umac-"))
    {
      // Any name starting with umac- gets 16.
      return 16;
    }
    else
    {
      String message="HMAC algorithm "+
        "\""+algorithm+"\" not supported.";
      throw new ProtocolException(
          1005, message);
    }
  }
}
