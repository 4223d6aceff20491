/*
 * Gives a generic S3 client base class its part type and three lazily created Vector lists. It
 * also forwards progress and transfer-event callbacks to a listener. The listener is taken from
 * the request payload only when that payload implements the listener type. With no listener, both
 * callbacks do nothing.
 */
package SelveVik;

import java.util.Vector;

public class FileTransferAmazonS3Client extends S3ClientBase<Request, Object, S3MultipartPart> {

    private Vector cachedRows = new Vector();
    private Vector cachedColumns = new Vector();
    private Vector cachedIndexes = new Vector();
    private FileTransferAmazonS3ClientListener listener = null;

    public FileTransferAmazonS3Client(Object requestPayload, Object extension) {
        super(requestPayload, extension, 0);

        // Progress and event callbacks are forwarded only when the request payload is an
        // FileTransferAmazonS3ClientListener; otherwise they are dropped.
        if (requestPayload instanceof FileTransferAmazonS3ClientListener) listener = (FileTransferAmazonS3ClientListener) requestPayload;
    }

    @Override
    protected S3MultipartPart createValue() {
        return new S3MultipartPart();
    }

    /**
     * Recreates the list if the field was nulled, so callers always get a non-null Vector.
     * Repeated calls return the same instance.
     */
    @Override
    protected Vector getBucketList() {
        if (cachedRows == null) cachedRows = new Vector();
        return cachedRows;
    }

    /**
     * Same lazy, non-null rule as getBucketList, kept in a separate list.
     */
    @Override
    protected Vector getObjectList() {
        if (cachedColumns == null) cachedColumns = new Vector();
        return cachedColumns;
    }

    /**
     * Same lazy, non-null rule, with a third independent list.
     */
    @Override
    protected Vector getPartList() {
        if (cachedIndexes == null) cachedIndexes = new Vector();
        return cachedIndexes;
    }


    /**
     * Passes the three arguments unchanged to the listener's onFlags.
     */
    @Override
    public void onStatus(int progressType, int total, boolean[] done) {
        if (listener != null) listener.onFlags(progressType, total, done);
    }

    /**
     * All seven arguments, including both user name strings, go to onTransferEvent in the order
     * received.
     */
    @Override
    public void onEvent(int type, String username, String hostname, long packetSize, String database,
                        String username1, String source) {
        if (listener != null) listener.onTransferEvent(type, username, hostname, packetSize, database, username1, source);
    }


}
