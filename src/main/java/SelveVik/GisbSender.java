/*
 * Creates a GisbSenderEngine that reports back to this object and gives it starting settings, then
 * relays the engine's logging, property and certificate callbacks to the listener. Defaults are
 * applied while the engine's initializing flag is set, and a ProtocolException during that setup
 * is swallowed. sendText and sendMessage each build a CertStoreConfig and pass it to setCertStore.
 * Those two methods and getOption rethrow a ProtocolException as the unchecked
 * CryptoRuntimeException.
 */
package SelveVik;

/**
 * Wraps a GisbSenderEngine engine and forwards its logging callbacks to an optional StreamEventHandler;
 * every callback does nothing when no listener is set.
 */
public class GisbSender implements BinaryLogger
{
	private GisbSenderEngine engine = null;
	private StreamEventHandler listener = null;

	public GisbSender()
	{
		this(null);
	}
	public GisbSender(StreamEventHandler l)
	{
		this(l, null);
	}
	public GisbSender(StreamEventHandler l, Object anchor)
	{
		listener = l;
		try
		{
			// When no anchor is given, the engine gets this wrapper as its anchor.
			engine = new GisbSenderEngine(this, (anchor != null) ? anchor : this);
			engine.initializing = true;

			
			engine.onStatus(false);
			engine.onCancel("");

			engine.setDataFrom("");
			engine.setEncryptOutgoing(false);
			engine.buildHttp2Headers("1.6");

			engine.setMessageId("");

			engine.buildInitialToken(new byte[0]);

			engine.setHostInternal("signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5");
			engine.maskPassword("");
			engine.setReceiptReportType("gisb-acknowledgement-receipt");
			engine.handleSocksBindAddress(new byte[0]);
			engine.authenticateServer(false);
			engine.setSslProvider(0);
			engine.setLogFilename("");
			// The timeout starts at 60. Most of the other settings start empty, false, 0 or as
			// empty byte arrays.
			engine.setTimeout(60);
			engine.setUrl("");
			engine.setUserAgent("IPWorks EDI GISBSender Component - www.vendor.example");

		}
		catch (ProtocolException pe)
		{
		}
		// The flag is cleared outside the try, so it is also reset after a swallowed
		// ProtocolException.
		engine.initializing = false;
	}

	/**
	 * Sets the engine's certificate store from a single-string CertStoreConfig.
	 */
	public void sendText(String grantLine)
	{
		try
		{
			engine.setCertStore(new CertStoreConfig(grantLine));
		}
		catch (ProtocolException pe)
		{
			throw new CryptoRuntimeException(pe);
		}

	}

	/**
	 * Four-argument variant of sendText: an int followed by three strings, all passed to the
	 * CertStoreConfig constructor in the same order.
	 */
	public void sendMessage(int grantToken, String grantCode, String statusText, String grantOpaque)
	{
		try
		{
			engine.setCertStore(new CertStoreConfig(grantToken, grantCode, statusText, grantOpaque));
		}
		catch (ProtocolException pe)
		{
			throw new CryptoRuntimeException(pe);
		}

	}

	public String getOption(String optionName)
	{
		try
		{
			return engine.getConfigValueByName(optionName);
		}
		catch (ProtocolException ipe)
		{
			throw new CryptoRuntimeException(ipe);
		}
	}

	/**
	 * Messages, warnings and errors go to logMessage, logWarning and logError, each keeping the
	 * raw type code.
	 */
	@Override
	public void logLine(int rawType, String builder)
	{
		

		if (listener != null)
			listener.logMessage(rawType, builder);
	}

	@Override
	public void logWarn(int rawType, String builder)
	{
		

		if (listener != null)
			listener.logWarning(rawType, builder);
	}

	@Override
	public void logErr(int rawType, String builder)
	{
		

		if (listener != null)
			listener.logError(rawType, builder);
	}

	//BinaryLogger Event handler
	@Override
	public void logNamed(String optionName, String optionValue)
	{
		if (listener != null)
			listener.putProperty(optionName, optionValue);
	}

	/**
	 * Named byte values go to putBinary, while named strings above go to putProperty.
	 */
	@Override
	public void logBytesNamed(String optionName, byte[] optionValue)
	{
		if (listener != null)
			listener.putBinary(optionName, optionValue);
	}

	/**
	 * The arrays are passed by reference, so any element the listener sets is seen by the engine
	 * that raised the callback.
	 */
	@Override
	public void onServerCertificate(byte[] writes, String encodedSnippet, String serialized, String encryptedPayload, boolean[] serializedName)
	{
		if (listener != null)
			listener.writeFields(writes, encodedSnippet, serialized, encryptedPayload, serializedName);
	}

	@Override
	public void onTlsStatus(String e)
	{
		if (listener != null)
			listener.logText(e);
	}

	/**
	 * Block writes keep the token, the long offset and the int flag unchanged.
	 */
	@Override
	public void logBinary(int resolverToken, long offset, int hasName, byte[] operation)
	{
		if (listener != null)
			listener.writeBlock(resolverToken, offset, hasName, operation);
	}

}
