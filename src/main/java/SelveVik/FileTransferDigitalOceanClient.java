/*
 * Specializes S3ClientBase with three lazily recreated part lists, a configuration filter that
 * rejects six property names, and event forwarding to an optional ResultReporter. The base
 * constructor receives the listener whatever its type, while this class keeps a typed reference
 * only for forwarding.
 */
package SelveVik;

import java.util.Vector;

/**
 * Transfer client that forwards progress and record events to the listener only when it implements
 * ResultReporter (TransferListener with the flags event); otherwise events are dropped.
 */
public class FileTransferDigitalOceanClient extends
        S3ClientBase<Request, Object, S3MultipartPart> {
    private Vector uploadedParts = new Vector();
    private Vector failedParts = new Vector();
    private Vector pendingParts = new Vector();
    private ResultReporter listener = null;

    public FileTransferDigitalOceanClient(Object listener, Object settings) {
        super(listener, settings, 1);
        if (listener instanceof ResultReporter)
            this.listener = (ResultReporter) listener;
    }

    @Override
    protected S3MultipartPart createValue() {
        return new S3MultipartPart();
    }

    @Override
    protected Vector getBucketList() {
        // Recreates the list if the field was nulled, so callers get a non-null Vector; the other
        // two getters follow the same rule.
        if (this.uploadedParts == null)
            this.uploadedParts = new Vector();
        return this.uploadedParts;
    }

    @Override
    protected Vector getObjectList() {
        if (this.failedParts == null)
            this.failedParts = new Vector();
        return this.failedParts;
    }

    @Override
    protected Vector getPartList() {
        if (this.pendingParts == null)
            this.pendingParts = new Vector();
        return this.pendingParts;
    }

    @Override
    protected String getConfigValue(PropertyAccessor p) throws ProviderException {
        // These six names throw ProviderException with code 202 before the base lookup runs; any
        // other name falls through to the superclass.
        if (p.hasName("EnableTransferAcceleration") || p.hasName("UseTransferAcceleration")
                || p.hasName("StorageClass") || p.hasName("ProductToken")
                || p.hasName("UserToken") || p.hasName("UseServerSideEncryption")) {
            throw new ProviderException(202,
                    "Unknown config property name \"" + p.getName() + "\".");
        }
        return super.getConfigValue(p);
    }

    @Override
    public void onFlags(int recordsWritten, int recordsFailed,
            boolean[] ignoredParameters) {
        // Without a ResultReporter listener the call is silently dropped; onEvent below follows
        // the same rule and forwards as onTransferEvent with the arguments in the same order.
        if (listener != null) {
            listener.onFlags(recordsWritten, recordsFailed, ignoredParameters);
        }
    }

    @Override
    public void onEvent(int recordType, String errorType, String logicalName,
            long offset, String partitionInfo, String reserved,
            String physicalName) {
        if (listener != null) {
            listener.onTransferEvent(recordType, errorType, logicalName, offset, partitionInfo,
                    reserved, physicalName);
        }
    }
}
