/*
 * Callbacks for a block cipher run: start and end, plain and cipher data slices given as array,
 * offset and length, status and message text, and the settings used for each encrypt or decrypt.
 */
package SelveVik;

public interface BlockCallback
{
    void onCipherData(byte[] input, int offset, int length);
    void onStatus(int wParam, String message);
    void onEncrypted(byte[] blockCipher, String algorithm, String mode, String paddingScheme, boolean[] readEntropy);
    void onStart();
    void onPlainData(byte[] input, int offset, int length);
    void onEnd();
    void onDecrypted(byte[] blockCipher, String algorithm, String mode, String paddingScheme, boolean[] writeEntropy);
    void onMessage(String message);
}
