/*
 * Wraps an AesCipherEngine behind methods that throw only unchecked exceptions. Each setter or
 * operation forwards to the engine and turns a ProviderException into an ErrorCodeException. The
 * engine is created with this object as its listener, and onMessage and onCount pass its events on
 * to the optional listener given at construction.
 */
package SelveVik;

/**
 * Provides symmetric encryption and decryption functions.
 */
public class SymmetricCipher extends Object implements SymmetricCipherListener
{


	private AesCipherEngine engine = null;

	/**
	 * Optional receiver of forwarded engine events; when it is null, events are dropped.
	 */
	private SymmetricCipherListener listener = null;
	

	public SymmetricCipher()
	{
		this(null);
	}
	

	public SymmetricCipher(SymmetricCipherListener listener)
	{
		this(listener, null);
	}
	

	/**
	 * owner defaults to this object when null. The default setup runs with initializing set and
	 * clears it afterwards. A ProviderException during setup is swallowed, which leaves the
	 * remaining defaults unset.
	 */
	public SymmetricCipher(SymmetricCipherListener listener, Object owner)
	{
		super();
		this.listener = listener;
		
		try
		{
				this.engine = new AesCipherEngine(this, owner != null ? owner : this);
		
				engine.initializing = true;
				engine.onStatus(false);
				engine.setMode(0);
				engine.setModeByName("");
				engine.setData(new byte[0]);
				engine.setIv(new byte[0]);
				engine.setAesKey(new byte[0]);
				engine.setPaddingByName("");
				engine.setIvText("");
				engine.setStrict(false);
				engine.setPadding(0);
				engine.setHmacEnabled(false);
		}
		catch(ProviderException ignore)
		{
		}
		engine.initializing = false;
	}
	

	public void setMode(int mode)
	{
		try
		{
				engine.setMode(mode);
			
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * Names match case-insensitively and map to fixed codes, CBC 0 through XTS 9 in the order
	 * listed. Null or an unknown name throws a ProviderException, which is rewrapped below as an
	 * ErrorCodeException.
	 */
	public void setModeByName(String mode)
	{
		try
		{
			int value;
			if (mode == null)
				throw new ProviderException("The Enum string value can't be null.");
			if (mode.equalsIgnoreCase("CBC")) 
				value = 0;
			else if (mode.equalsIgnoreCase("ECB")) 
				value = 1;
			else if (mode.equalsIgnoreCase("OFB")) 
				value = 2;
			else if (mode.equalsIgnoreCase("CFB")) 
				value = 3;
			else if (mode.equalsIgnoreCase("CTS")) 
				value = 4;
			else if (mode.equalsIgnoreCase("8OFB")) 
				value = 5;
			else if (mode.equalsIgnoreCase("GCM")) 
				value = 6;
			else if (mode.equalsIgnoreCase("8CFB")) 
				value = 7;
			else if (mode.equalsIgnoreCase("CTR")) 
				value = 8;
			else if (mode.equalsIgnoreCase("XTS")) 
				value = 9;
			else
				throw new ProviderException("The Enum string value '" + mode + "' is invalid.");
			
				this.setMode(value);
			
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * The array is cloned so later edits by the caller do not reach the engine; a null key is
	 * passed on as null.
	 */
	public void setKey(byte[] key)
	{
		try
		{
				engine.setData(key != null ? key.clone() : null);
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * The IV is cloned for the same reason as in setKey, and null is forwarded unchanged.
	 */
	public void setIv(byte[] iv)
	{
		try
		{
				engine.setIv(iv != null ? iv.clone() : null);
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * A null salt is forwarded as null rather than cloned.
	 */
	public void setSalt(byte[] salt)
	{
		try
		{
				engine.setAesKey(salt != null ? salt.clone() : null);
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * Copies len bytes starting at offset from buf into the engine's AES key.
	 */
	public void setAesKey(byte[] buf, int offset, int len)
	{
		try
		{
				engine.setAesKey(StringUtil.copyRange(buf, offset, len));
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * The text is turned into bytes with the engine's own charset before it is passed on.
	 */
	public void setIvText(String value)
	{
		try
		{
				engine.setAesKey(StringUtil.toBytes(value, engine.getCharset()));
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	public byte[] getResult()
	{
		return engine.getResult();
	}
	 

	public void setPadding(int padding)
	{
		try
		{
				engine.setPadding(padding);
			
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * Uses the same matching as setModeByName: PKCS7 0, ZEROS 1, NONE 2, ANSIX923 3, ISO10126 4.
	 */
	public void setPaddingByName(String padding)
	{
		try
		{
			int value;
			if (padding == null)
				throw new ProviderException("The Enum string value can't be null.");
			if (padding.equalsIgnoreCase("PKCS7")) 
				value = 0;
			else if (padding.equalsIgnoreCase("ZEROS")) 
				value = 1;
			else if (padding.equalsIgnoreCase("NONE")) 
				value = 2;
			else if (padding.equalsIgnoreCase("ANSIX923")) 
				value = 3;
			else if (padding.equalsIgnoreCase("ISO10126")) 
				value = 4;
			else
				throw new ProviderException("The Enum string value '" + padding + "' is invalid.");
			
				this.setPadding(value);
			
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * Returns the engine's value for the named configuration setting; config below is an alias for
	 * this method.
	 */
	public String transformString(String config)
	{
		try
		{
				return engine.getConfigValueByName(config);
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	public void init()
	{
		try
		{
				engine.init();
			
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * The statefull flag is passed to the engine unchanged; decrypt does the same.
	 */
	public byte[] encrypt(byte[] plain, boolean statefull)
	{
		try
		{
				return engine.encrypt(plain, statefull);
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	public void dispose()
	{
		try
		{
				engine.dispose();
			
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	public byte[] decrypt(byte[] encrypted, boolean statefull)
	{
		try
		{
				return engine.decrypt(encrypted, statefull);
		}
		catch(ProviderException e)
		{
			throw new ErrorCodeException(e);
		}
	}
	

	/**
	 * Called by the engine, because the constructor registered this object as its listener.
	 */
	@Override
	public void onMessage(int messageId, String message)
	{
		if (this.listener != null)
			this.listener.onMessage(messageId, message);
	}
	

	@Override
	public void onCount(long position, int position100)
	{
		if (this.listener != null)
			this.listener.onCount(position, position100);
	}
	

	// The names SslConfigHelper calls.
	public String config(String setting) { return transformString(setting); }
}
