package SelveVik;

/**
 * A GraphDriveConnector which handles the OneDriveResourceIndex
 * field: reading it returns the last stored index, writing it
 * stores a new one.
 */
class FileTransferOneDriveClient extends GraphDriveConnector {
	private FileTransferSession resource = null;
	private int lastIndex = 0;

	/**
	 * Constructor.
	 * 
	 * @param resource The route.
	 */
	public FileTransferOneDriveClient(Object batchInterval, Object alias, FileTransferSession resource) {
		super(batchInterval, alias);
		this.resource = resource;
		// -1 means no index has been stored yet; a bare read returns "-1".
		this.lastIndex = -1;
	}

	/**
	 * Returns a pseudo field value based on the given
	 * Expression.
	 * 
	 * @param expression The expression to use.
	 * @return The pseudo field to use.
	 * @throws ProviderException Thrown if the data could not be retrieved.
	 */
	@Override
	protected String handleProperty(ConfigSetting expression) throws ProviderException {
		if (expression.matchesName("OneDriveResourceIndex")) {
			// A bare reference reads the stored index. Any other form stores its int value and
			// returns an empty string.
			if (expression.isBare()) return this.lastIndex + "";
			this.lastIndex = expression.getInt();
			return "";
		} else {
			return super.handleProperty(expression);
		}
	}
}
