package SelveVik;

import java.util.Vector;

public class FileTransferWasabiClient extends S3ClientBase<Request, Object, S3MultipartPart> {
	
	private Vector queuedRequests = new Vector();
	private Vector activeRequests = new Vector();
	private Vector finishedRequests = new Vector();

	private ProgressTracker progress = new ProgressTracker();
	private CryptoBuffers statistics = new CryptoBuffers();

	// Transfer configuration properties
	private boolean overwriteOnRename;

	// Callback interface
	private FileTransferWasabiClientListener listener = null;

	/**
	 * Constructs a new FileTransferWasabiClient
	 * 
	 * @param clientHandle
	 *            used as the listener when it is a FileTransferWasabiClientListener
	 * @param transferHandleId
	 *            passed on to the base class
	 */
	public FileTransferWasabiClient(Object clientHandle, Object transferHandleId) {
		// A client handle that is a FileTransferWasabiClientListener also receives the progress and event
		// callbacks.
		super(clientHandle, transferHandleId, 3);
		if (clientHandle instanceof FileTransferWasabiClientListener)
			listener = (FileTransferWasabiClientListener) clientHandle;
		initDefaults();
	}

	private void initDefaults() {
		overwriteOnRename = true;
		progress.reset();
		statistics.clearAll();
	}

	@Override
	protected S3MultipartPart createValue() {
		return new S3MultipartPart();
	}

	@Override
	protected Vector getBucketList() {
		// The request lists are created lazily if null, so callers always get a list back.
		if (queuedRequests == null)
			queuedRequests = new Vector();
		return queuedRequests;
	}

	@Override
	protected Vector getObjectList() {
		if (activeRequests == null)
			activeRequests = new Vector();
		return activeRequests;
	}

	@Override
	protected Vector getPartList() {
		if (finishedRequests == null)
			finishedRequests = new Vector();
		return finishedRequests;
	}

	/**
	 * Runs the base reset, then restores this handle's defaults.
	 */
	@Override
	public void reset() throws ProtocolException {
		super.reset();
		// Defaults are restored only after the base reset returns; if it throws, the old settings
		// stay.
		initDefaults();
	}

	/**
	 * Sets a configuration property for this transfer handle
	 * 
	 * @param property
	 *            property to set
	 * @return result of operation
	 */
	@Override
	protected String getConfigValue(PropertyAccessor property) throws ProtocolException {
		if (property.matchesName("OverwriteOnRename")) {
			// A bare property is a read and returns the current value as text; otherwise the value
			// is set and "" is returned.
			if (property.isBare())
				return overwriteOnRename + "";
			overwriteOnRename = property.getBoolean();
			return "";
		} else if (property.matchesName("EnableTransferAcceleration")
				|| property.matchesName("UseTransferAcceleration") || property.matchesName("StorageClass")
				|| property.matchesName("ProductToken") || property.matchesName("UserToken")
				|| property.matchesName("UseServerSideEncryption"))
			throw new ProtocolException(202,
					"Unknown config property name \"" + property.getName() + "\".");
		return super.getConfigValue(property);
	}

	/**
	 * Forwards a progress event to the listener, if any.
	 */
	@Override
	public void onFlags(int percentDone, int pace, boolean[] abort) {
		if (listener != null)
			listener.onFlags(percentDone, pace, abort);
	}

	/**
	 * Forwards an event to the listener, if any.
	 */
	@Override
	public void onEvent(int severity, String role, String filter, long dest, String handle, String result, String userData) {
		if (listener != null)
			listener.onTransferEvent(severity, role, filter, dest, handle, result, userData);
	}
}
