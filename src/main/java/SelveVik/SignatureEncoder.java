/*
 * Wraps a signature processor, set up non-strict and with unsigned input disallowed, and relays
 * its error, block and info callbacks to an optional listener. decrypt looks up a configuration
 * value by name through the processor and rethrows provider errors as unchecked exceptions.
 */
package SelveVik;

public class SignatureEncoder implements SignatureProcessorListener
{
	private SignatureProcessor engine = null;
	private SignatureEncoderListener listener = null;

	public SignatureEncoder()
	{
		this(null);
	}

	public SignatureEncoder(SignatureEncoderListener listener)
	{
		this(listener, null);
	}

	public SignatureEncoder(SignatureEncoderListener listener, Object owner)
	{
		this.listener = listener;

		// Setup errors become unchecked.
		try
		{
			// The processor reports back to this object; the owner defaults to this object when
			// none is given.
			engine = new SignatureProcessor(this, (owner == null) ? this : owner);
			engine.initializing = true;

			engine.setStrictMode(false);

			engine.setAllowUnsigned(false);

		}
		catch (ProviderException ex)
		{
			throw new CryptoRuntimeException(ex);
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
	public void onError(int code, String description)
	{
		if (listener != null)
			listener.onEvent(code, description);
	}

	@Override
	public void onBlock(long offset, int bytesRead, int bytesTotal, boolean[] async)
	{
		if (listener != null)
			listener.onPacket(offset, bytesRead, bytesTotal, async);
	}

	@Override
	public void onInfo(String info)
	{
		if (listener != null)
			listener.onMessage(info);
	}

}
