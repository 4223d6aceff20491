/*
 * XORs a buffer in place with an RC4 keystream of the same length; decrypting is the same
 * operation.
 */
package SelveVik;

public class XorCipher extends Rc4Cipher {



  static void xorKeystream(byte[] buf, Rc4Engine rc4) {
    byte[]                       ks        = new byte[buf.length];
    rc4.update(ks);
    for (int i = 0; i < buf.length; i++) {
      buf[i] ^= ks[i];
    }
  }



  static void decrypt(byte[] buf, Rc4Engine rc4) {
    xorKeystream(buf, rc4);
  }

}
