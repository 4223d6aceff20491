/*
 * Creates an OftpConnection that reports back to this wrapper and applies starting settings while
 * the initializing flag is set. A ProtocolException during that setup is swallowed. Each listener
 * callback is passed on with its arguments unchanged, and is skipped when there is no listener.
 * sendText and sendMessage build a CertStoreConfig for setSslAcceptServerCert. Those two methods
 * and getOption rethrow a ProtocolException as the unchecked CryptoRuntimeException. The three
 * one-line methods at the end are aliases of getOption, sendText and sendMessage.
 */
package SelveVik;

/**
 * Wraps an OftpConnection and forwards every OftpListener callback to an optional
 * OftpListener.
 */
public class SecureSenderWrapper implements OftpListener
{
	private OftpConnection client = null;
	private OftpListener listener = null;

	public SecureSenderWrapper()
	{
		this(null);
	}
	public SecureSenderWrapper(OftpListener l)
	{
		this(l, null);
	}
	public SecureSenderWrapper(OftpListener l, Object anchor)
	{
		listener = l;
		try
		{
			// When no anchor is given, the connection gets this wrapper as its anchor.
			client = new OftpConnection(this, (anchor != null) ? anchor : this);
			client.initializing = true;
			client.onStatus(false);
			client.setSessionPassword("");
			client.setSfidDestination("");
			client.setSsidCode("");
			// The output directory starts as the working directory, "./".
			client.setOutputDirectory("./");
			client.setMaxRecordSize(0);
			client.setOverwrite(false);
			client.setVirtualFileDateFormat("");
			client.setPassword("");
			client.setSfid("");
			client.setSsid("");
			// The timeout starts at 60 and the protocol version at 3. The other settings start
			// empty, 0 or false.
			client.setTimeout(60);
			client.setProtocolVersion(3);
			client.setDateStamp("");
		}
		catch (ProtocolException ipe)
		{
		}
		// The flag is cleared outside the try, so it is also reset after a swallowed
		// ProtocolException.
		client.initializing = false;
	}

	/**
	 * Sets the accepted server certificate from a single-string CertStoreConfig.
	 */
	public void sendText(String capturedLine)
	{
		try
		{
			client.setSslAcceptServerCert(new CertStoreConfig(capturedLine));
		}
		catch (ProtocolException pe)
		{
			throw new CryptoRuntimeException(pe);
		}

	}

	/**
	 * Four-argument variant: an int and three strings, in the order in which setServerCert passes
	 * storeType, store, password and subject.
	 */
	public void sendMessage(int capturedToken, String capturedCode, String capturedContext, String capturedValue)
	{
		try
		{
			client.setSslAcceptServerCert(new CertStoreConfig(capturedToken, capturedCode, capturedContext, capturedValue));
		}
		catch (ProtocolException pe)
		{
			throw new CryptoRuntimeException(pe);
		}

	}

	public String getOption(String key)
	{
		try
		{
			return client.getConfigValueByName(key);
		}
		catch (ProtocolException ipe)
		{
			throw new CryptoRuntimeException(ipe);
		}
	}

	/**
	 * Array parameters are passed by reference, so values the listener writes into them are seen
	 * by the connection.
	 */
	@Override
	public void writeMeta(String decodedElement, String e, String v8, String quarterOfTheYear, boolean[] entrySpan, String[] layer, boolean[] receiver, int[] length, String[] fractional)
	{
		if (listener != null)
			listener.writeMeta(decodedElement, e, v8, quarterOfTheYear, entrySpan, layer, receiver, length, fractional);
	}

	@Override
	public void writeCount(String rawType, int isOption)
	{
		if (listener != null)
			listener.writeCount(rawType, isOption);
	}

	@Override
	public void writeRecord(String versionNo, String i, String processed, String type, String tag, int maxv, String creator, String[] requiredId, String name, int boxStatus)
	{
		if (listener != null)
			listener.writeRecord(versionNo, i, processed, type, tag, maxv, creator, requiredId, name, boxStatus);
	}

	@Override
	public void writeRow(int recordId, String optionSubNo, String i, String pullType, String refId, String descId, int boxStatus, String vccId, long sleeveSpec, String productId, boolean[] shedShelfQty)
	{
		if (listener != null)
			listener.writeRow(recordId, optionSubNo, i, pullType, refId, descId, boxStatus, vccId, sleeveSpec, productId, shedShelfQty);
	}

	@Override
	public void writeValue(int rawType, String event)
	{
		if (listener != null)
			listener.writeValue(rawType, event);
	}

	@Override
	public void writeTag(int calculationResult, String expected, String processed)
	{
		if (listener != null)
			listener.writeTag(calculationResult, expected, processed);
	}

	@Override
	public void writeBytes(int offset, byte[] b, int found, String bounds)
	{
		if (listener != null)
			listener.writeBytes(offset, b, found, bounds);
	}

	/**
	 * The boolean array is passed by reference, so a flag the listener sets reaches the
	 * connection.
	 */
	@Override
	public void onCertificate(byte[] buffer, String lookup, String handle, String binder, boolean[] queries)
	{
		if (listener != null)
			listener.onCertificate(buffer, lookup, handle, binder, queries);
	}

	@Override
	public void onTlsStatus(String e)
	{
		if (listener != null)
			listener.onTlsStatus(e);
	}

	@Override
	public void writeList(int obj, String[] data, String destination, String xpath, String key, String keyValue)
	{
		if (listener != null)
			listener.writeList(obj, data, destination, xpath, key, keyValue);
	}

	@Override
	public void writeBlob(int uid, String name, String customerID, String description, String type, String md5, long length, byte[] buf)
	{
		if (listener != null)
			listener.writeBlob(uid, name, customerID, description, type, md5, length, buf);
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return getOption(setting); }
	/**
	 * The path is passed on as the single-string certificate store config.
	 */
	public void loadServerCertFile(String path) { sendText(path); }
	/**
	 * The arguments are passed on in the same order to the four-argument CertStoreConfig.
	 */
	public void setServerCert(int storeType, String store, String password, String subject) { sendMessage(storeType, store, password, subject); }
}
