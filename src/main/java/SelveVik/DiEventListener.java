/*
 * Declares the callbacks a listener receives on top of those in TlsEventListener: log messages,
 * events, connects and closes, progress counts, values, status details, flags, attachments,
 * counts, errors and data blocks with their size and flags.
 */
package SelveVik;

public interface DiEventListener
    extends TlsEventListener
{

    public void logMessage(int id, String message);


    public void onEvent(String name, int dataSize, String codepageName);


    public void onConnect(int Number, String Source);


    public void reportProgress(int completed);


    public void onClosed(int id,String source);


    public void onValue(String label, String message);


    public void onStatusDetail(int id, String status, String detail);


    public void onFlags(String strA, boolean[] bA);


    public void onAttach(String strA, String strB, String strC, String strD, String strE, boolean flag);


    public void onCount(int code);


    public void onError(String source,int id, String message);


    public void onDataBlock(int value, long size, int flags, byte[] data);
}
