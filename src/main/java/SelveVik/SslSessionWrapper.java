/*
 * Wraps an AtomFeed created with this object as its event sink. The constructor sets up empty
 * hosts, zero ports and sizes, and a timeout of 60. Each DiEventListener callback is relayed to
 * one renamed method of an optional SslSessionWrapperListener, and is dropped when there is none.
 * Certificate loading and option reads go through the delegate, which rethrows ProviderException
 * as CryptoRuntimeException. The last three methods are alternative names for those calls.
 */
package SelveVik;

public class SslSessionWrapper implements DiEventListener {
	private AtomFeed delegate = null;
	private SslSessionWrapperListener listener = null;

	public SslSessionWrapper() {
		this(null);
	}

	public SslSessionWrapper(SslSessionWrapperListener handler) {
		this(handler, null);
	}

	/**
	 * When arg is null, this object is also passed as the feed's second argument. initializing
	 * stays true during setup. A ProviderException stops the remaining setup calls and is ignored,
	 * so construction still completes.
	 */
	public SslSessionWrapper(SslSessionWrapperListener handler, Object arg) {
		this.listener = handler;

		try {
			delegate = new AtomFeed(this, arg == null ? this : arg);
			delegate.initializing = true;

			delegate.connect(false);
			delegate.setLocalHost("");
			delegate.setRemoteHost("");
			delegate.setRemotePort(0);
			delegate.setLocalPort(0);
			delegate.setSendBytes(new byte[0]);
			delegate.setProxyHost("");
			delegate.setProxyUser("");
			delegate.setProxyPort(0);
			delegate.setTimeout(60);
			delegate.setMaxBytes(0L);
			delegate.setProxyPassword("");
			delegate.setSslEnabledCipherSuites("");
		} catch (ProviderException e) {
		}

		delegate.initializing = false;
	}

	/**
	 * The file is wrapped in a CertificateEntry and set as the client certificate.
	 */
	public void loadKeyStore(String keyStoreFile) {
		try {
			delegate.setClientCertificate(new CertificateEntry(keyStoreFile));
		} catch (ProviderException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void loadKeyStoreWithParams(int action, String keysFile, String session, String value) {
		try {
			delegate.setClientCertificate(new CertificateEntry(action, keysFile, session, value));
		} catch (ProviderException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	/**
	 * Returns the delegate's configuration value for the given name.
	 */
	public String getOption(String attrName) {
		try {
			return delegate.getConfigValueByName(attrName);
		} catch (ProviderException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	@Override
	public void logMessage(int code, String message) {
		if (listener != null) {
			listener.handleStatus(code, message);
		}
	}

	@Override
	public void onEvent(String field, int code, String state) {
		if (listener != null) {
			listener.handleHeader(field, code, state);
		}
	}

	/**
	 * A connect event reaches the listener as handleWarning. The callbacks below likewise map
	 * one-to-one onto differently named listener methods.
	 */
	@Override
	public void onConnect(int code, String info) {
		if (listener != null) {
			listener.handleWarning(code, info);
		}
	}

	@Override
	public void reportProgress(int written) {
		if (listener != null) {
			listener.handleCode(written);
		}
	}

	@Override
	public void onClosed(int code, String information) {
		if (listener != null) {
			listener.handleInfo(code, information);
		}
	}

	@Override
	public void onValue(String version, String descFolderId) {
		if (listener != null) {
			listener.handleNotice(version, descFolderId);
		}
	}

	@Override
	public void onStatusDetail(int timeTaken, String descFolderId, String trueDocId) {
		if (listener != null) {
			listener.handleMessage(timeTaken, descFolderId, trueDocId);
		}
	}

	@Override
	public void onFlags(String hdrFileLoopVer, boolean[] acceptNoWarn) {
		if (listener != null) {
			listener.handleFlags(hdrFileLoopVer, acceptNoWarn);
		}
	}

	@Override
	public void onAttach(String logic, String typeName, String event, String timestamp, String recordGuid, boolean bMatchCase) {
		if (listener != null) {
			listener.handleRecord(logic, typeName, event, timestamp, recordGuid, bMatchCase);
		}
	}

	/**
	 * The boolean array passes to the listener as is, so the listener can change its verdict in
	 * place.
	 */
	@Override
	public void onServerCertificate(byte[] serverState, String clientState, String state, String returnState, boolean[] valid) {
		if (listener != null) {
			listener.handlePayload(serverState, clientState, state, returnState, valid);
		}
	}

	@Override
	public void onTlsStatus(String code) {
		if (listener != null) {
			listener.handleName(code);
		}
	}

	@Override
	public void onCount(int version) {
		if (listener != null) {
			listener.handleCount(version);
		}
	}

	@Override
	public void onError(String user, int mode, String recordGuid) {
		if (listener != null) {
			listener.handleEntry(user, mode, recordGuid);
		}
	}

	@Override
	public void onDataBlock(int mode, long serverId, int clientId, byte[] update) {
		if (listener != null) {
			listener.handleBlock(mode, serverId, clientId, update);
		}
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return getOption(setting); }
	public void loadServerCertFile(String path) { loadKeyStore(path); }
	public void setServerCert(int storeType, String store, String password, String subject) { loadKeyStoreWithParams(storeType, store, password, subject); }
}
