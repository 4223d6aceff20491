package SelveVik;

/**
 * Callback set for transfer events, logging, errors and server certificate checks.
 */
public interface ReceiptAdapterListener {


    public void onEntry(String name,String value,boolean flag,long size,
    		String text);


    public void onRecord(String name,int code,
    			String text);


    /**
     * A handler can set accept[0] to decide whether the server certificate is accepted.
     */
    public void onServerAuthentication(byte[] certEncoded,String certSubject,String certIssuer,
    				String status,boolean[] accept);


    public void onLog(String message);


    public void onEndTransfer(int direction);


    public void onTransfer(int direction,long bytesTransferred,
                            int percentDone,byte[] text);


    public void onStartTransfer(int direction);


    public void onStatus(int code,String message);


    public void onError(int code,String description);


    public void onBinaryData(String name,byte[] data);
}
