package SelveVik;

/**
 * Passes the protocol server's connection events to its connector: activity keeps a connection's
 * idle timestamp fresh, a disconnect drops it, errors and log lines go to the connector's log.
 */
class ConnectionEventLogger implements DataVisitor {
	private final AbstractConnector connector;

	ConnectionEventLogger(AbstractConnector connector) {
		this.connector = connector;
	}

	/** A connection opened. */
	@Override
	public void putString(String key, int code, String text) {
		connector.updateTimestamp(key, false);
	}

	/** A connection closed. */
	@Override
	public void putStringOptional(String key, int code, String text) {
		connector.updateTimestamp(key, true);
	}

	/** A connection error. */
	@Override
	public void putStringAlt(String key, int code, String text) {
		connector.logErrorFormatted(connector.getVendor(), code, "[{0}] {1}", new String[] { key, text });
	}

	@Override
	public void putBooleans(String key, int code, boolean[] flags) {
		connector.updateTimestamp(key, false);
	}

	/** Data sent or received on a connection. */
	@Override
	public void putBytes(String key, byte[] data, int offset, int length) {
		connector.updateTimestamp(key, false);
	}

	@Override
	public void putBytesAlt(String key, byte[] data, int offset, int length) {
		connector.updateTimestamp(key, false);
	}

	@Override
	public void putObject(Object value, String name) {
		connector.logDebug(name + ": " + value);
	}

	/** A log line of the server. */
	@Override
	public void putText(String key, String text) {
		connector.logDebugFormatted(connector.getVendor(), 0, "[{0}] {1}", new String[] { key, text });
	}
}
