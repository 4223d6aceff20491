package SelveVik;

import java.net.Socket;

/**
 * Listener for block-framed data with configurable start, end, EOL, ACK and NAK characters.
 */
public class ProtocolServer extends ConnectionServer
{
	/**
	 * Mode is fixed at 2 here and by reset(); no config option in this class changes it.
	 */
	private int mode = 2;
	/**
	 * The block, EOL, ACK and NAK bytes each travel with a display string, and the two are always
	 * updated together.
	 */
	private byte startBlockChar = 0x0b;
	private byte endBlockChar = 0x1c;
	private byte eolChar = 0x0d;
	private byte ackChar = 0x06;
	private byte nakChar = 0x15;
	/**
	 * Zero disables the per-client receive deadline check in waitFor().
	 */
	private int receiveTimeout = 0;
	/**
	 * Messages with a level above this are dropped; 1 passes INFO only, 2 also passes VERBOSE.
	 */
	private int logLevel = 1;
	private String startBlockString = "0x0B";
	private String endBlockString = "0x1C";
	private String eolString = "0x0D";
	private String ackString = "0x06";
	private String nakString = "0x15";
	private ParameterSetter eventListener = null;

	/**
	 * Constructs a new <code>ProtocolServer</code> object.
	 * @param listener object that receives the events; used only if it is a %ParameterSetter.
	 * @param configObj options for configuring the protocol listener.
	 */
	public ProtocolServer(Object listener, Object configObj)
	{
		super(listener, configObj);
		// Any other listener type is passed to the base class only, and every notify and fire
		// method here becomes a no-op.
		if (listener instanceof ParameterSetter) {
			eventListener = (ParameterSetter)listener;
		}
	}

	/**
	 * Returns {@code true} if the mode is 2.
	 */
	public boolean isModeTwo()
	{
		return mode == 2;
	}

	/**
	 * Returns the receive timeout.
	 */
	public int getReceiveTimeout()
	{
		return receiveTimeout;
	}

	/**
	 * Returns the start-of-block character.
	 */
	public byte getStartBlockChar()
	{
		return startBlockChar;
	}

	/**
	 * Returns the end-of-block character.
	 */
	public byte getEndBlockChar()
	{
		return endBlockChar;
	}

	/**
	 * Returns the end-of-line character.
	 */
	public byte getEolChar()
	{
		return eolChar;
	}

	/**
	 * Returns the acknowledgment character.
	 */
	public byte getAckChar()
	{
		return ackChar;
	}

	/**
	 * Returns the non-acknowledgment character.
	 */
	public byte getNakChar()
	{
		return nakChar;
	}

	/**
	 * Sets or returns the configuration option specified.
	 *
	 * @param tree node containing the configuration option.
	 * @return The option's current value if only queried, otherwise an empty string.
	 */
	@Override
	protected String getConfigValue(ConfigSetting tree)
	{
		if (tree.matchesName("StartBlockChar")) {
			// A bare node is a query and returns the stored display string, not the byte.
			if (tree.isBare()) {
				return startBlockString;
			}
			// Only the low 8 bits are kept, so 0x10B becomes 0x0B; the display string keeps the
			// text as given.
			startBlockChar = (byte)(tree.getInt() & 0xff);
			startBlockString = tree.getValueString();
		} else if (tree.matchesName("EndBlockChar")) {
			if (tree.isBare()) {
				return endBlockString;
			}
			endBlockChar = (byte)(tree.getInt() & 0xff);
			endBlockString = tree.getValueString();
		} else if (tree.matchesName("EOLChar")) {
			if (tree.isBare()) {
				return eolString;
			}
			eolChar = (byte)(tree.getInt() & 0xff);
			eolString = tree.getValueString();
		} else if (tree.matchesName("ACKChar")) {
			if (tree.isBare()) {
				return ackString;
			}
			ackChar = (byte)(tree.getInt() & 0xff);
			ackString = tree.getValueString();
		} else if (tree.matchesName("NAKChar")) {
			if (tree.isBare()) {
				return nakString;
			}
			nakChar = (byte)(tree.getInt() & 0xff);
			nakString = tree.getValueString();
		} else if (tree.matchesName("ReceiveTimeout")) {
			if (tree.isBare()) {
				// Numeric options are returned as decimal text, for example "0" for a disabled
				// timeout.
				return receiveTimeout + "";
			}
			receiveTimeout = tree.getInt();
		} else if (tree.matchesName("LogLevel")) {
			if (tree.isBare()) {
				return logLevel + "";
			}
			logLevel = tree.getInt();
		} else {
			// Unknown names go to the base class, and its answer is returned as given.
			return super.getConfigValue(tree);
		}
		// Every set operation returns an empty string, matching the contract for non-queries.
		return "";
	}

	/**
	 * Resets configuration options to their defaults.
	 */
	@Override
	public void reset()
	{
		// The base reset runs first so these defaults are not overwritten afterwards; they must
		// stay in step with the field initialisers.
		super.reset();
		mode = 2;
		startBlockChar = 0x0b;
		endBlockChar = 0x1c;
		eolChar = 0x0d;
		ackChar = 0x06;
		nakChar = 0x15;
		receiveTimeout = 0;
		startBlockString = "0x0B";
		endBlockString = "0x1C";
		eolString = "0x0D";
		ackString = "0x06";
		nakString = "0x15";
		logLevel = 1;
	}

	/**
	 * Makes a new connection handler.
	 *
	 * @param socket current client's socket for communication.
	 * @param sessionId unique ID associated with the current session.
	 */
	@Override
	protected SecureTcpClient createConnection(Socket socket, String sessionId)
	{
		// waitFor() casts every connection to MllpServerConnection, so this factory must keep returning
		// that type.
		return new MllpServerConnection(this, socket, syncObject, sessionId);
	}

	/**
	 * Checks the receive timeout value and reports an error for each client whose deadline
	 * for sending a full data block has passed, then resets that client.
	 *
	 * @param wait amount of time to wait.
	 * @throws ProviderException if waiting fails.
	 */
	@Override
	void waitFor(int wait) throws ProviderException
	{
		super.waitFor(wait);
		// When the timeout is zero or negative, deadlines are never checked.
		if (getReceiveTimeout() > 0) {
			Enumerator keys = HashtableUtil.keysOf(getConnections());
			while (keys.fetchNextItem()) {
				String key = (String)keys.getValue();
				MllpServerConnection conn = (MllpServerConnection)HashtableUtil.get(getConnections(), key);
				// A deadline of zero means no transfer is in progress, so that client is skipped.
				if (conn.getDeadline() > 0 && System.currentTimeMillis() > conn.getDeadline()) {
					String msg = "Receive Timeout. Client failed to send full data block; data received as part of the current incoming transfer may be invalid and will be ignored.";
					// The error is reported before the client is reset so the listener still sees
					// the session ID of the dropped transfer.
					fireError(conn.onEnd(), 671, msg);
					conn.resetFrameState();
				}
			}
		}
	}

	/**
	 * Called when a connection is established.
	 *
	 * @param id unique connection ID.
	 * @param code code passed to the listener.
	 * @param msg message passed to the listener.
	 */
	@Override
	protected void fireEvent(String id, int code, String msg)
	{
		// Every call logs a connect message at INFO level, whatever the code and message.
		logInfo(id, "Remote host connected.");
		if (eventListener != null) {
			eventListener.setStringValue(id, code, msg);
		}
	}

	/**
	 * Called to accept or reject a connection.
	 *
	 * @param id unique connection ID.
	 * @param code code passed to the listener.
	 * @param accept flags passed to the listener.
	 */
	@Override
	protected void fireAcceptEvent(String id, int code, boolean[] accept)
	{
		if (eventListener != null) {
			eventListener.setBooleanArrayValue(id, code, accept);
		}
	}

	/**
	 * Called when a connection is disconnected.
	 *
	 * @param id unique connection ID.
	 * @param noError code passed to the listener.
	 * @param errorMessage message passed to the listener.
	 */
	@Override
	protected void fireClose(String id, int noError, String errorMessage)
	{
		logInfo(id, "Remote host disconnected.");
		if (eventListener != null) {
			eventListener.setTextValue(id, noError, errorMessage);
		}
	}

	/**
	 * Forwards a null-value notification to the listener.
	 *
	 * @param id unique connection ID.
	*/
	public void notifyNullValue(String id)
	{
		if (eventListener != null) {
			eventListener.setNullValue(id);
		}
	}

	/**
	 * Forwards a transfer-end notification to the listener.
	 *
	 * @param id unique connection ID.
	*/
	public void notifyTransferEnd(String id)
	{
		if (eventListener != null) {
			eventListener.setEmptyValue(id);
		}
	}

	/**
	 * Forwards a received data block to the listener.
	 * 
	 * @param id unique connection ID.
	 * @param lbound offset passed to the listener.
	 * @param arr data passed to the listener.
	 */
	public void notifyDataBlock(String id, long lbound, byte[] arr)
	{
		if (eventListener != null) {
			eventListener.setBinaryValue(id, lbound, arr);
		}
	}

	/**
	 * Forwards a log message to the listener.
	 *
	 * @param id unique connection ID.
	 * @param err log level.
	 * @param facility log message.
	 * @param str log entry type.
	 */
	public void forwardLog(String id, int err, String facility, String str)
	{
		if (eventListener != null) {
			eventListener.setQualifiedValue(id, err, facility, str);
		}
	}

	/**
	 * Indicates an error occurred when using the server.
	 *
	 * @param id unique connection ID.
	 * @param err error code.
	 * @param str free-form text describing the error.
	 */
	@Override
	public void fireError(String id, int err, String str)
	{
		if (eventListener != null) {
			eventListener.setFixedValue(id, err, str);
		}
	}

	/**
	 * Forwards a flag for the connection to the listener.
	 *
	 * @param id unique connection ID.
	 * @param flag new value of the flag.
	 */
	public void setHostFlag(String id, boolean flag)
	{
		if (eventListener != null) {
			eventListener.setBooleanValue(id, flag);
		}
	}

	/**
	 * Forwards flags for the connection to the listener.
	 *
	 * @param id unique connection ID.
	 * @param flags flags passed to the listener.
	 */
	public void setHostFlags(String id, boolean[] flags)
	{
		if (eventListener != null) {
			eventListener.setBooleanArray(id, flags);
		}
	}

	/**
	 * Used to log information-level messages.
	 *
	 * @param id unique connection ID.
	 * @param str free-form log message.
	 */
	public void logInfo(String id, String str)
	{
		logMessage(id, 1, str, "INFO");
	}

	/**
	 * Used to log verbose messages.
	 *
	 * @param id unique connection ID.
	 * @param str free-form log message.
	 */
	public void logVerbose(String id, String str)
	{
		logMessage(id, 2, str, "VERBOSE");
	}

	/**
	 * Forwards the message only if its level does not exceed the configured log level.
	 *
	 * @param id unique connection ID.
	 * @param logWhat log level of the message.
	 * @param msg free-form log message.
	 * @param type log entry type.
	 */
	public void logMessage(String id, int logWhat, String msg, String type)
	{
		// A higher number means more detail; the message passes only when its level is at or below
		// the configured level.
		if (logWhat > logLevel) {
			return;
		}
		// The type and message are passed in swapped order relative to forwardLog's parameter
		// names.
		forwardLog(id, logWhat, msg, type);
	}
}
