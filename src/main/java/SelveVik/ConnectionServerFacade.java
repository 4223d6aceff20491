package SelveVik;

import java.util.Hashtable;

/**
 * This class wraps a <code>ConnectionServer</code> and forwards its callback
 * events to an optional event handler.
 *
 */
public class ConnectionServerFacade implements ResponseWriter {

	/**
	 * The server instance of <code>ConnectionServer</code>
	 */
	private ConnectionServer server = null;

	/**
	 * The event handler which handles the callback events.
	 */
	private ConnectionServerFacadeListener handler = null;

	/**
	 * Creates a wrapper without an event handler.
	 */
	public ConnectionServerFacade() {
		this(null);
	}

	/**
	 * Creates a wrapper handling the callback events with specified <code>controller</code>
	 * if necessary.
	 * 
	 * @param controller
	 *            the event handler. It can be null if there is no registered
	 *            event handler to be executed.
	 */
	public ConnectionServerFacade(ConnectionServerFacadeListener controller) {
		this(controller, null);
	}

	/**
	 * Creates a wrapper, processing the callback events
	 * with specified <code>controller</code> if necessary.
	 * 
	 * @param controller
	 *            the event handler. It can be null if there is no registered
	 *            event handler to be executed.
	 * @param owner
	 *            the owner of the server; this wrapper if null.
	 */
	public ConnectionServerFacade(ConnectionServerFacadeListener controller, Object owner) {
		handler = controller;
		try {
			// With no owner given, this wrapper acts as the owner.
			server = new ConnectionServer(this, owner == null ? this : owner);
			// configuring is raised only while the defaults below are applied.
			server.initializing = true;
			server.onStatus(false);
			server.handleSocksBindAddress(new byte[0]);
			server.waitForConnect(0);
			server.setMaxLineLength(2048);
			server.setRequireAuth(false);
			server.setDefaultConnectionTimeout(0);
			server.setTcpKeepAlive(false);
			server.setLinger(true);
			server.setLingerTime(0);
			server.setListening(false);
			server.setLocalPort(0);
			server.setSslMode(3);
		} catch (ProviderException err) {
		}
		// Cleared outside the try so it is also reset when a setter fails.
		server.initializing = false;
	}

	/**
	 * Gets the keys of the server's connections.
	 * 
	 * @return the key array
	 */
	public Object[] getKeys() {
		// The keys are copied into an array, so later changes to the connections are not
		// reflected.
		Hashtable h = server.getConnections();
		Object[] keys = h.keySet().toArray();
		return keys;
	}

	/**
	 * Returns whether the key is contained in the server's connections.
	 * 
	 * @param key
	 *            the key to check.
	 * @return whether the key is contained.
	 */
	public boolean hasConnection(String key) {
		return server.getConnections().containsKey(key);
	}

	/**
	 * Gets the bytes available on the connection mapped to the key.
	 * 
	 * @param key
	 *            the key of the connection.
	 * @return the integer value of the connection.
	 */
	public int getIntValue(Object key) {
		// The key must be present in the connections table; the looked-up value is used with no
		// null check. The same holds for the getters below.
		ClientConnection cc = (ClientConnection) server.getConnections().get(key);
		return cc.getBytesAvailable();
	}

	/**
	 * Returns whether the connection mapped to the key is connected.
	 * 
	 * @param key
	 *            the key of the connection.
	 * @return the boolean value of the connection.
	 */
	public boolean getBooleanValue(Object key) {
		ClientConnection cc = (ClientConnection) server.getConnections().get(key);
		return cc.isConnected();
	}

	/**
	 * Returns whether the connection mapped to the key is ready to send.
	 * 
	 * @param key
	 *            the key of the connection.
	 * @return the setting of the compression status.
	 */
	public boolean isCompressed(Object key) {
		ClientConnection cc = (ClientConnection) server.getConnections().get(key);
		return cc.getResponseFlag();
	}

	/**
	 * Gets the remote host of the connection mapped to the key.
	 * 
	 * @param key
	 *            the key of the connection.
	 * @return the string value of the connection.
	 */
	public String getStringValue(Object key) {
		ClientConnection cc = (ClientConnection) server.getConnections().get(key);
		return cc.getRemoteHost();
	}

	/**
	 * Gets the remote port of the connection mapped to the key.
	 * 
	 * @param key
	 *            the key of the connection.
	 * @return the flags of the connection.
	 */
	public int getFlags(Object key) {
		ClientConnection cc = (ClientConnection) server.getConnections().get(key);
		return cc.getRemotePort();
	}

	/**
	 * Gets the maximum line length of the server.
	 */
	public int getSize() {
		return server.getMaxLineLength();
	}

	/**
	 * Sets TCP keep-alive on the server socket.
	 * 
	 * @throws ErrorCodeException
	 */
	public void setAutoFlush(boolean enableAutoFlush) {
		try {
			// A ProviderException is rethrown as ErrorCodeException, as in the methods below, so
			// callers see one exception type.
			server.setTcpKeepAlive(enableAutoFlush);
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Sets the linger time to <code>bytes</code> seconds.
	 * 
	 * @param bytes the threshold level
	 * 
	 * @throws ErrorCodeException
	 */
	public void setLevel(int bytes) {
		try {
			server.setLingerTime(bytes);
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Starts or stops listening. 
	 * 
	 * @param strict
	 *            flag to turn on strict format mode.
	 * @throws ErrorCodeException
	 */
	public void setStrict(boolean strict) {
		try {
			server.setListening(strict);
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Sets the server's SSL certificate.
	 * 
	 * @param privilege
	 *            the certificate store type.
	 * @param certNo
	 *            the certificate store.
	 * @param user
	 *            the store password.
	 * @param objectName
	 *            the certificate subject.
	 * @throws ErrorCodeException
	 */
	public void addCertificate(int privilege, String certNo, String user, String objectName) {
		try {
			server.setPrivateCertificate(new CertificateEntry(privilege, certNo, user, objectName));
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Reads or writes the configuration setting in <code>entryName</code>.
	 * 
	 * @param entryName
	 *            the name of the entry to be read.
	 * @return the text string.
	 * @throws ErrorCodeException
	 */
	public String readText(String entryName) {
		try {
			return server.getConfigValueByName(entryName);
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Disconnects the connection whose id is <code>message</code>.
	 * 
	 * @param message
	 *            the connection id.
	 * @throws ErrorCodeException
	 */
	public void writeText(String message) {
		try {
			server.closeConnection(message);
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Processes pending events.
	 * 
	 * @throws ErrorCodeException
	 */
	public void flushBuffer() {
		try {
			server.doEvents();
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Sends the binary data through the server.
	 * 
	 * @param entryName
	 *            name of the data entry.
	 * @param data
	 *            array of binary data.
	 * @param start
	 *            offset position in the byte array to start reading from.
	 * @param length
	 *            length of bytes to be sent.
	 * @throws ErrorCodeException
	 */
	public void sendBytes(String entryName, byte[] data, int start, int length) {
		try {
			// start and length select bytes from data.
			server.sendDataRange(entryName, data, start, length);
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Stops listening and closes all connections.
	 * 
	 * @throws ErrorCodeException
	 */
	public void clearBuffer() {
		try {
			server.stop();
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Starts listening.
	 * 
	 * @throws ErrorCodeException
	 */
	public void closeStream() {
		try {
			server.listen();
		} catch (ProviderException err) {
			throw new ErrorCodeException(err);
		}
	}

	/**
	 * Forwards a name/value entry to the handler.
	 * 
	 * @param name
	 *            the field name.
	 * @param id
	 *            the identifier for the message.
	 * @param value
	 *            the string value.
	 */
	@Override
	public void writeEntry(String name, int id, String value) {
		// Each callback below is forwarded only when a handler was given; otherwise it is dropped.
		if (handler != null) {
			handler.onStringValue(name, id, value);
		}
	}

	/**
	 * Forwards a set of flags to the handler.
	 * 
	 * @param name
	 *            the field name.
	 * @param id
	 *            the index identifier.
	 * @param flags
	 *            the flag array
	 */
	@Override
	public void writeEntryFlags(String name, int id, boolean[] flags) {
		if (handler != null) {
			handler.onBooleanArray(name, id, flags);
		}
	}

	/**
	 * Forwards an array of bytes to the handler.
	 * 
	 * @param name
	 *            the name of the entry
	 * @param data
	 *            the array of bytes
	 * @param singleTrans
	 *            the flag passed on with the data.
	 */
	@Override
	public void writeBytes(String name, byte[] data, boolean singleTrans) {
		if (handler != null) {
			handler.onBinary(name, data, singleTrans);
		}
	}

	/**
	 * Forwards a single record to the handler.
	 * 
	 * @param tableName
	 *            the name of the entry
	 * @param id
	 *            the index identifier.
	 * @param value
	 *            the string value.
	 */
	@Override
	public void writeRecord(String tableName, int id, String value) {
		if (handler != null) {
			handler.onNamedValue(tableName, id, value);
		}
	}

	/**
	 * Forwards a labeled value to the handler.
	 * 
	 * @param tableName
	 *            the table name
	 * @param tableInfo
	 *            the index identifier
	 * @param layout
	 *            the string value
	 */
	@Override
	public void writeTrailer(String tableName, int tableInfo, String layout) {
		if (handler != null) {
			handler.onLabeledValue(tableName, tableInfo, layout);
		}
	}

	/**
	 * Forwards a message to the handler.
	 * 
	 * @param statusLine The message.
	 */
	@Override
	public void flushResponse(String statusLine) {
		if (handler != null) {
			handler.onMessage(statusLine);
		}
	}

	/**
	 * Writes a table record by arrays.
	 * 
	 * @param tableName the name of the table entry. 
	 */
	@Override
	public void onBlob(String tableName, byte[] primaryKey, String tableInfo, String layout, String values, boolean[] nullFlags) {
		if (handler != null) {
			handler.onRecord(tableName, primaryKey, tableInfo, layout, values, nullFlags);
		}
	}

	/**
	 * Writes a full table by arrays.
	 * 
	 * @param tableName the name of the table entry.
	 */
	@Override
	public void onTable(String tableName, String primaryKey, String refkey, int[] keyCounts, String[] tableInfo, String[] layout, String[] values) {
		if (handler != null) {
			handler.onTable(tableName, primaryKey, refkey, keyCounts, tableInfo, layout, values);
		}
	}

	/**
	 * Forwards a name/value pair to the handler.
	 * 
	 * @param entryName
	 *            name of the entry.
	 * @param value
	 *            the value.
	 */
	@Override
	public void onValue(String entryName, String value) {
		if (handler != null) {
			handler.onPair(entryName, value);
		}
	}
}
