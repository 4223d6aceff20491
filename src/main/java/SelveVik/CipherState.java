package SelveVik;

/**
 * Working state of one AES-GCM message for AesGcmMode: the expanded AES key (indexes, position =
 * rounds), whether the message is set up (length == 2), the tag once made (block), and the GCM
 * values of NIST SP 800-38D.
 */
class CipherState {
    public int[] indexes = null;
    public int position = 0;
    public int length = 0;
    public byte[] block = null;

    /** Hash subkey H = E(K, 0^128). */
    byte[] hashKey = new byte[16];
    /** Pre-counter block J0. */
    byte[] preCounter = new byte[16];
    /** Counter block of the next keystream block. */
    byte[] counter = new byte[16];
    /** GHASH accumulator. */
    byte[] ghash = new byte[16];
    /** Keystream block and how much of it is used. */
    byte[] keystream = new byte[16];
    int keystreamUsed = 16;
    /** Ciphertext bytes not yet folded into GHASH (less than a block). */
    byte[] pending = new byte[16];
    int pendingLength = 0;
    long aadBytes = 0;
    long dataBytes = 0;
}
