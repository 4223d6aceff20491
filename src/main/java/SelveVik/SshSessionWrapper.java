/*
 * Wraps an ScpClient, routes its events to an optional ScpClientListener and exposes option lookup
 * through exec. The constructor fills in defaults while the session's initializing flag is set,
 * then clears it, and exec wraps provider errors in the unchecked ErrorCodeException.
 */
package SelveVik;

public class SshSessionWrapper implements EventLogger {
	private ScpClient session = null;
	private ScpClientListener listener = null;

	public SshSessionWrapper() {
		this(null);
	}

	public SshSessionWrapper(ScpClientListener listener) {
		this(listener, null);
	}

	public SshSessionWrapper(ScpClientListener listener, Object callback) {
		this.listener = listener;
		try {
			// Without an explicit callback, the wrapper is passed as both event sink and callback.
			session = new ScpClient(this, callback == null ? this : callback);
			session.initializing = true;
			session.onStatus(false);
			// Put options here:
			session.setFilePermissions("0600");
			session.setLocalFile("");
			session.setLocalPort(0);
			session.setOverwrite(false);
			session.setRemoteFile("");
			session.setRemotePath("");
			// The transport settings below are applied through an SshTransport cast, so a session
			// that is not one throws ClassCastException out of the constructor.
			session.setAuthenticationMode(2);
			((SshTransport) session).setCompressionAlgorithms("none,zlib");
			((SshTransport) session).setEncryptionAlgorithms(
					"aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
			((SshTransport) session).setHost("");
			session.setPassword("");
			((SshTransport) session).setPort(22);
			session.setUsername("");
			session.setTimeout(60);

		} catch (ProviderException ex) {
		}
		// A ProviderException from any setter is caught and ignored. Setup stops at that setter,
		// and the flag is still cleared here.
		session.initializing = false;
	}

	public String exec(final String method) {
		try {
			return session.getConfigValueByName(method);
		} catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
	}

	/***************************************************************************
	 * Events and listeners
	 **************************************************************************/
	@Override
	public void log(int code, String message) {
		// Every callback forwards only when a listener exists. log goes to onStatus, logNamed to
		// onSession, logWarning to onNotice, logDetail to onRecord and logEntry to
		// onRecordExtended.
		if (listener != null)
			listener.onStatus(code, message);
	}

	@Override
	public void logNamed(String connectionId, int code, String data) {
		if (listener != null)
			listener.onSession(connectionId, code, data);
	}

	@Override
	public void logWarning(int code, String message) {
		if (listener != null)
			listener.onNotice(code, message);
	}

	@Override
	public void logDetail(int code, String message, String list, String next) {
		if (listener != null)
			listener.onRecord(code, message, list, next);
	}

	@Override
	public void logEntry(int code, String message, String list, String previous,
			String next) {
		if (listener != null)
			listener.onRecordExtended(code, message, list, previous, next);
	}

	@Override
	public void onResult(int code, String message, String list) {
		// onResult maps to onHeader, onAuthMethods to onColumns, onPrompt to onTable, onServerKey
		// to onBinary, onBanner to onName, logEntryList to onRoutine and logData to onLargeRecord,
		// all with their arguments unchanged.
		if (listener != null)
			listener.onHeader(code, message, list);
	}

	@Override
	public void onAuthMethods(String[] columns) {
		if (listener != null)
			listener.onColumns(columns);
	}

	@Override
	public void onPrompt(String table, String attrs, String class2, String[] items, boolean last) {
		if (listener != null)
			listener.onTable(table, attrs, class2, items, last);
	}

	@Override
	public void onServerKey(byte[] binary, String global, String class2, String function,
			String expression, String error, boolean[] flags) {
		if (listener != null)
			listener.onBinary(binary, global, class2, function, expression, error, flags);
	}

	@Override
	public void onBanner(String line) {
		if (listener != null)
			listener.onName(line);
	}

	@Override
	public void logEntryList(int line_adv, String routine, String offset, String database,
			String[] labels) {
		if (listener != null)
			listener.onRoutine(line_adv, routine, offset, database, labels);
	}

	@Override
	public void logData(int index, String label, String offset, String group, long size,
			int count, byte[] binary) {
		if (listener != null)
			listener.onLargeRecord(index, label, offset, group, size, count, binary);
	}

}
