/*
 * Base for named string ciphers: create picks an implementation by exact algorithm name, and
 * decodeKey fits a key string into a fixed-size byte array.
 */
package SelveVik;

public abstract class CryptoKey
{
  public static final byte[] prefixBytes = { 95, 101, 120, 97, 109, 112, 108, 101 };

  /**
   * Names are matched case-sensitively with equals; an unknown name returns null, and a null name
   * throws NullPointerException.
   */
  public static CryptoKey create(String name, String key)
    throws Exception
  {
    if (name.equals("AES256"))
      return Aes256Cipher.fromKeyString(key);
    if (name.equals("AES256PK"))
      return Aes256PkCipher.fromPassword(key);
    if (name.equals("AES256PKNEW"))
      return Aes256PkCipher.fromEncodedKey(key);
    if (name.equals("PASSWORD")) {
      return PasswordCipher.of(key);
    }
    return null;
  }

  public static byte[] decodeKey(String encodedKey, int size) throws Exception
  {
    byte[] b1 = StringUtil.toLatin1Bytes(encodedKey);
    byte[] b = new byte[size];
    // Copies at most size bytes and zero-pads the rest, so "abc" with size 5 gives a, b, c, 0, 0.
    System.arraycopy(b1, 0, b, 0, b1.length > size ? size : b1.length);

    return b;
  }

  public abstract String getName();

  public abstract String encrypt(String paramString)
    throws Exception;

  public abstract String decrypt(String paramString)
    throws Exception;

  public abstract void clearSecret();
}
