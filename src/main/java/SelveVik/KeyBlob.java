/*
 * Holder for a key type code plus key data and IV bytes.
 */
package SelveVik;

class KeyBlob {
    public int type;
    public byte[] data;
    public byte[] iv;
}
