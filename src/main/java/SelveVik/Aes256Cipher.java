/*
 * Wraps one shared SymmetricCipher with a fixed 32-byte key and a 16-byte IV, both split from a
 * single decoded key string. It turns UTF-8 text into Base64 ciphertext and back.
 */
package SelveVik;

class Aes256Cipher extends CryptoKey
{
  private final byte[] key;
  private final byte[] iv;
  private final SymmetricCipher cipher = new SymmetricCipher();

  private Aes256Cipher(byte[] key, byte[] iv) throws Exception
  {
    cipher.setPadding(1);
    cipher.setMode(3);
    this.key = key;
    this.iv = iv;
  }

  public static Aes256Cipher fromKeyString(String keyStr) throws Exception
  {
    // The decoded key must be 48 bytes long. Bytes 0–31 become the key and bytes 32–47 become the
    // IV.
    byte[] fullKey = CryptoKey.decodeKey(keyStr, 32 + 16);
    byte[] key = new byte[32];
    byte[] iv = new byte[16];
    System.arraycopy(fullKey, 0, key, 0, 32);
    System.arraycopy(fullKey, 32, iv, 0, 16);
    return new Aes256Cipher(key, iv);
  }

  @Override
  public String getName()
  {
    return "AES256";
  }

  @Override
  public String encrypt(String plaintext) throws Exception
  {
    // Every call reconfigures the same cipher instance. Calls made at the same time on one object
    // therefore share its state.
    byte[] bytes = StringUtil.getBytes(plaintext, "utf-8");
    cipher.setSalt(key);
    cipher.setIv(iv);
    cipher.setKey(bytes);
    return StringUtil.encodeBase64String(cipher.getResult());
  }

  @Override
  public String decrypt(String cipherText) throws Exception
  {
    // Decrypt sets the key and IV in the same order of calls as encrypt.
    byte[] bytes = StringUtil.decodeBase64Bytes(cipherText);
    cipher.setSalt(key);
    cipher.setIv(iv);
    cipher.setKey(bytes);
    cipher.init();
    return StringUtil.decode(cipher.getResult(), "utf-8");
  }

  @Override
  public void clearSecret()
  {
  }
}
