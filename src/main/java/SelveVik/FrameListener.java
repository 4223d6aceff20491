/*
 * Callback interface receiving plain or detailed error notifications and binary data.
 */
package SelveVik;

public interface FrameListener
{
    void onError(int categories, String message);
    void onBinary(byte[] b);
    void onDetailedError(int severity, String message, int line, String code, String description, String actor, int category);
}
