package SelveVik;

import java.util.Vector;

/**
 * Uses the IbmCloudStorageClientListener owner, if given, as the progress and event sink.
 */
public class IbmCloudStorageClient extends S3ClientBase<Request, Object, S3MultipartPart>
{

    public IbmCloudStorageClient(Object obj, Object obj1)
    {
        super(obj, obj1, 7);
        columns = new Vector();
        rows = new Vector();
        keys = new Vector();
        listener = null;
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
        return getColumns();
    }

    protected Vector getObjectList()
    {
        return getRows();
    }

    protected Vector getPartList()
    {
        return getKeys();
    }

    /**
     * Lazy creation keeps these non-null even after a field was nulled.
     */
    protected Vector getColumns()
    {
        if(columns == null)
            columns = new Vector();
        return columns;
    }

    protected Vector getRows()
    {
        if(rows == null)
            rows = new Vector();
        return rows;
    }

    protected Vector getKeys()
    {
        if(keys == null)
            keys = new Vector();
        return keys;
    }

    protected String checkProperty(ConfigSetting attribute7)
        throws ProtocolException
    {
        // These names are rejected as unknown here even though the base class may accept them.
        if(attribute7.hasName("EnableTransferAcceleration") || attribute7.hasName("UseTransferAcceleration") || attribute7.hasName("ProductToken") || attribute7.hasName("UserToken") || attribute7.hasName("UseServerSideEncryption"))
            throw new ProtocolException(202, (new StringBuilder()).append("Unknown config property name \"").append(attribute7.getName()).append("\".").toString());
        else
            return super.checkProperty(attribute7);
    }

    /**
     * With no listener, events are dropped.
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

    private Vector columns;
    private Vector rows;
    private Vector keys;
    private IbmCloudStorageClientListener listener;
}
