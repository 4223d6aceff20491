package SelveVik;

/**
 * Receives transfer events with the same arguments as IbmCloudStorageClient.onTransferEvent.
 */
interface TransferListener
    extends ComponentBaseListener
{

    public abstract void onTransferEvent(int i, String s, String s1, long l, String s2, String s3, String s4);
}
