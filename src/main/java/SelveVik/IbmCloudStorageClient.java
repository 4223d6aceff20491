/*
 * Specializes S3ClientBase with the constant 7, with S3MultipartPart entries, and with three
 * Vector lists for buckets, objects and parts. Each list getter recreates its list if the field is
 * null. Five config property names are rejected before the base class checks any other name.
 * Progress and transfer callbacks are passed on only when a listener was captured at construction.
 */
package SelveVik;

import java.util.Vector;

/**
 * Uses the IbmCloudStorageClientListener owner, if given, as the progress and event sink.
 */
public class IbmCloudStorageClient extends S3ClientBase<Request, Object, S3MultipartPart>
{

    public IbmCloudStorageClient(Object obj, Object obj1)
    {
        // The 7 goes to S3ClientBase unchanged, and its meaning is defined there.
        super(obj, obj1, 7);
        buckets = new Vector();
        objects = new Vector();
        parts = new Vector();
        listener = null;
        // Without a matching first argument the listener stays null, so onProgress and
        // onTransferEvent do nothing.
        if(obj instanceof IbmCloudStorageClientListener)
            listener = (IbmCloudStorageClientListener)obj;
    }

    protected S3MultipartPart createEntry()
    {
        return new S3MultipartPart();
    }

    // The names S3ClientBase declares for the entry factory and the three lists.
    protected S3MultipartPart createValue()
    {
        return createEntry();
    }

    protected Vector getBucketList()
    {
        return ensureBucketList();
    }

    protected Vector getObjectList()
    {
        return ensureObjectList();
    }

    protected Vector getPartList()
    {
        return ensurePartList();
    }

    /**
     * Returns the same Vector on each call and creates a new one only when the field is null, so
     * callers never get null. The two methods below follow the same rule.
     */
    protected Vector ensureBucketList()
    {
        if(buckets == null)
            buckets = new Vector();
        return buckets;
    }

    protected Vector ensureObjectList()
    {
        if(objects == null)
            objects = new Vector();
        return objects;
    }

    protected Vector ensurePartList()
    {
        if(parts == null)
            parts = new Vector();
        return parts;
    }

    protected String checkProperty(ConfigSetting attribute7)
        throws ProtocolException
    {
        // Any of these five names raises error 202 quoting the name as given. Every other name
        // goes to the base class check.
        if(attribute7.hasName("EnableTransferAcceleration") || attribute7.hasName("UseTransferAcceleration") || attribute7.hasName("ProductToken") || attribute7.hasName("UserToken") || attribute7.hasName("UseServerSideEncryption"))
            throw new ProtocolException(202, (new StringBuilder()).append("Unknown config property name \"").append(attribute7.getName()).append("\".").toString());
        else
            return super.checkProperty(attribute7);
    }

    /**
     * The flag array is passed on as it is, with no copy.
     */
    public void onProgress(int i, int j, boolean aflag[])
    {
        if(listener != null)
            listener.onFlags(i, j, aflag);
    }

    public void onTransferEvent(int i, String s, String s1, long l, String s2, String s3, String s4)
    {
        if(listener != null)
            listener.onTransferEvent(i, s, s1, l, s2, s3, s4);
    }

    private Vector buckets;
    private Vector objects;
    private Vector parts;
    private IbmCloudStorageClientListener listener;
}
