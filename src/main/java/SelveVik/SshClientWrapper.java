/*
 * Creates a ShellTerminalSession that reports back to this wrapper and gives it starting settings
 * while initializing is set. A ProtocolException during that setup is swallowed. Callbacks are
 * relayed under new names: text, title and caption go to logMessage, logWarning and logError, and
 * results go to the three-argument logMessage. Auth methods, prompts, server keys and banners go
 * to writeLines, writeEntry, writeRecordBlock and logText. getOption rethrows a ProtocolException
 * as CryptoRuntimeException.
 */
package SelveVik;

/**
 * Wraps a ShellTerminalSession and forwards its ShellTerminalListener callbacks to an optional
 * SshSessionListener.
 */
public class SshClientWrapper implements ShellTerminalListener
{
	private ShellTerminalSession session = null;
	private SshSessionListener handler = null;

	public SshClientWrapper()
	{
		this(null);
	}
	public SshClientWrapper(SshSessionListener l)
	{
		this(l, null);
	}
	public SshClientWrapper(SshSessionListener l, Object anchor)
	{
		handler = l;
		try
		{
			// When no anchor is given, the session gets this wrapper as its anchor.
			session = new ShellTerminalSession(this, (anchor != null) ? anchor : this);
			session.initializing = true;

			
			session.onStatus(false);
			session.setLocalPort(0);
			// Compression, ciphers, host and port are set through the session's SshTransport view.
			// The port starts at 22 and the host starts empty.
			session.setAuthenticationMode(2);
			((SshTransport) session).setCompressionAlgorithms("none,zlib");
			((SshTransport) session).setEncryptionAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
			((SshTransport) session).setHost("");
			session.setPassword("");
			((SshTransport) session).setPort(22);
			session.setUsername("");
			// The timeout starts at 0; the password and username start empty.
			session.setTimeout(0);

		}
		catch (ProtocolException ipe)
		{
		}
		// The flag is cleared outside the try, so a swallowed ProtocolException still leaves it
		// off.
		session.initializing = false;
	}

	public String getOption(String key)
	{
		try
		{
			return session.getConfigValueByName(key);
		}
		catch (ProtocolException ipe)
		{
			throw new CryptoRuntimeException(ipe);
		}
	}

	@Override
	public void writeText(int snippet, String dataSer)
	{
		if (handler != null)
			handler.logMessage(snippet, dataSer);
	}

	@Override
	public void writeTitle(int snippet, String property)
	{
		if (handler != null)
			handler.logWarning(snippet, property);
	}

	@Override
	public void writeCaption(int snippet, String property)
	{
		if (handler != null)
			handler.logError(snippet, property);
	}

	@Override
	public void onResult(int snippet, String property, String payload)
	{
		if (handler != null)
			handler.logMessage(snippet, property, payload);
	}

	@Override
	public void onAuthMethods(String[] capturedItems)
	{
		if (handler != null)
			handler.writeLines(capturedItems);
	}

	/**
	 * The array is passed by reference, so entries the listener fills in are seen by the session.
	 */
	@Override
	public void onPrompt(String systemID, String justifier, String critic, String[] separation, boolean remover)
	{
		if (handler != null)
			handler.writeEntry(systemID, justifier, critic, separation, remover);
	}

	/**
	 * The boolean array is passed by reference; a flag the listener sets reaches the session.
	 */
	@Override
	public void onServerKey(byte[] sharedFormat, String elementExpression, String required, String binder, String tagName, String metadata, boolean[] metadataset)
	{
		if (handler != null)
			handler.writeRecordBlock(sharedFormat, elementExpression, required, binder, tagName, metadata, metadataset);
	}

	@Override
	public void onBanner(String s)
	{
		if (handler != null)
			handler.logText(s);
	}

	@Override
	public void writeBlock(byte[] intro)
	{
		if (handler != null)
			handler.writeBlock(intro);
	}

	@Override
	public void writeBuffer(byte[] intro)
	{
		if (handler != null)
			handler.writeBuffer(intro);
	}

}
