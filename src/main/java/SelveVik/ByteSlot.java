/*
 * Pairs a byte array with a distance; a new slot holds -1 and CryptoConfigBase.EMPTY_BYTES.
 */
package SelveVik;

class ByteSlot {
    public int  distance;
    public byte[] data;

    public ByteSlot() {
     distance = -1;
     data = CryptoConfigBase.EMPTY_BYTES;
    }
}
