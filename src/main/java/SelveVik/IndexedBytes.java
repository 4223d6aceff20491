/*
 * Pairs a byte array with an integer position. The defaults are index -1 and
 * CryptoConfigBase.EMPTY_BYTES.
 */
package SelveVik;

class IndexedBytes {
   public int index = -1;
   public byte[] data = CryptoConfigBase.EMPTY_BYTES;

   public IndexedBytes() {}

   public IndexedBytes(int index, byte[] bytes) {
      this.index = index;
      data = bytes;
   }
}
