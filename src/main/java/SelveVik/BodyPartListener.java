/*
 * Callback that receives a body part either as binary data with file details or as text.
 */
package SelveVik;

public interface BodyPartListener {
    void onData(byte[] attachment, String fileName, String fileTitle, String mimeType, boolean[] remainingFileCount);

    void onText(String text);
}
