package SelveVik;

import java.io.IOException;

/**
 * This class encapsulates AES key strength information.
 *
 */
class AesKeyStrength {

    /** The number of bytes in a key size.
     */
    private int keyLength = 0;

    /** The number of bytes in one half of a key.
     */
    private int halfKeyLength = 0;

    /** Returns the number of bytes in a key.
     * @return the number of bytes in a key.
     */
    public int getKeyLength() {
        return keyLength;
    }

    /** Returns the number of bytes one half of a key.
     * @return the number of bytes one half of a key.
     */
    public int getHalfKeyLength() {
        return halfKeyLength;
    }

    /** Creates a new object of this class.
     * @param level
     * The strength of the encryption key. The possible values are:
     * 1 = 128 bit key
     * 2 = 192 bit key
     * 3 = 256 bit key
     * @throws java.io.IOException an error has occurred
     */
    public AesKeyStrength(int level)
            throws IOException {
        // Levels 1, 2 and 3 map to 16, 24 and 32 bytes; anything else throws.
        if (level == 3) {
            keyLength = 32;
        } else if (level == 2) {
            keyLength = 24;
        } else if (level == 1) {
            keyLength = 16;
        } else {
            throw new IOException("Unknown level of AES encryption strength.");
        }

        // Half the key length, e.g. 32 bytes gives 16.
        halfKeyLength = keyLength / 2;
    }

}
