/*
 * Wraps an S/MIME processor preset for detached output, the 3DES cipher, SHA256 digests, the
 * signer certificate without its chain, plain output and overwriting, and forwards its log
 * callbacks to an optional parameter sink. decrypt reads a configuration value by name through the
 * processor.
 */
package SelveVik;

public class TripleDesCipherWrapper implements SmimeLogListener
{
	private SmimeProcessor engine = null;
	private ParameterSink listener = null;

	public TripleDesCipherWrapper()
	{
		this(null);
	}

	public TripleDesCipherWrapper(ParameterSink listener)
	{
		this(listener, null);
	}

	public TripleDesCipherWrapper(ParameterSink listener, Object owner)
	{
		this.listener = listener;

		try
		{
			// The processor reports back to this object; the owner falls back to this object when
			// null.
			engine = new SmimeProcessor(this, (owner == null) ? this : owner);
			engine.initializing = true;

			engine.onStatus(false);

			engine.setDetached(true);

			engine.setCipherName("3DES");

			engine.setIncludeSignerCert(true);

			engine.setIncludeCertChain(false);

			engine.setOutputEncoded(false);

			// Input and output start empty, with an empty byte array rather than null as the input
			// bytes.
			engine.setInputFile("");
			engine.setInputBytes(new byte[0]);

			engine.addInputHeader("");

			engine.setOutputFile("");

			engine.setOverwrite(true);

			engine.setDigestName("SHA256");

			engine.setUseOaep(false);

			engine.setUsePss(false);

		}
		catch (ProviderException ex)
		{
			// ignored
		}

		engine.initializing = false;
	}

	public String decrypt(String value)
	{
		try
		{
			value = engine.getConfigValueByName(value);
		}
		catch (ProviderException ex)
		{
			throw new CryptoRuntimeException(ex);
		}

		return value;
	}

	@Override
	public void logMessage(int level, String message)
	{
		if (listener != null)
			listener.setNamedValue(level, message);
	}

	@Override
	public void logRecord(String table, String record, String txid, String eventname)
	{
		if (listener != null)
			listener.setTextFields(table, record, txid, eventname);
	}

	@Override
	public void logRecordBytes(String table, String record, String txid, byte data[])
	{
		if (listener != null)
			listener.setBinaryField(table, record, txid, data);
	}

}
