package SelveVik;

/**
 * Turns engine callbacks into listener events; every fire method does nothing when no listener is
 * set.
 */
public class As4ClientAdapter implements RowWriter {

	private As4Client engine = null;
	private OutputListener listener = null;

	public As4ClientAdapter() {
		this(null);
	}

	public As4ClientAdapter(OutputListener l) {
		this(l, null);
	}

	/**
	 * The owner defaults to this instance when null.
	 */
	public As4ClientAdapter(OutputListener l, Object owner) {
		this.listener = l;
		try {
			this.engine = new As4Client(this, owner == null ? this : owner);
			// Defaults are applied while initializing is true, and the flag is cleared afterwards.
			this.engine.initializing = true;
			this.engine.setActive(false);
			this.engine.setAgreementRef("");
			this.engine.setFromId("");
			this.engine.setProfile(0);
			this.engine.setConversationId("");
			this.engine.setEncryptionAlgorithm("AES128GCM");
			this.engine.setStorageDirectory("");
			this.engine.setLogFile("");
			this.engine.setMessageId("");
			this.engine.setMessageType(0);
			this.engine.setTransportMode(0);
			this.engine.setRefToMessageId("");
			this.engine.setService("http://docs.oasis-open.org/ebxml-msg/as4/200902/service");
			this.engine.setAction("http://docs.oasis-open.org/ebxml-msg/as4/200902/action");
			this.engine.setServiceType("");
			this.engine.setSignatureHash("sha-256");
			this.engine.setSecurityMode(0);
			this.engine.setTimeout(60);
			this.engine.setTokenPassword("");
			this.engine.setTokenPasswordType(0);
			this.engine.setTokenUser("");
			this.engine.setToId("");
		}
		catch (ProviderException ex) {
		}
		this.engine.initializing = false;
	}

	/**
	 * Provider errors are rethrown unchecked as ErrorCodeException, as in the other setters here.
	 */
	public void setCertificate(String s) {
		try {
			this.engine.setCertStore(new CertStoreConfig(s));
		}
		catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
	}

	public void setCertificateFromStore(int storeType, String store, String storePassword, String subject) {
		try {
			this.engine.setCertStore(new CertStoreConfig(storeType, store, storePassword, subject));
		}
		catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
	}

	/**
	 * Looks up an engine setting by name.
	 */
	public String config(String s) {
		String result = null;
		try {
			result = this.engine.getConfigValueByName(s);
		}
		catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
		return result;
	}

	@Override
	public void startGroup(int i, String s) {
		if (this.listener != null) {
			this.listener.onStatus(i, s);
		}
	}

	@Override
	public void endGroup(int i, String s) {
		if (this.listener != null) {
			this.listener.onWarning(i, s);
		}
	}

	@Override
	public void openLevel(int i) {
		if (this.listener != null) {
			this.listener.onCode(i);
		}
	}

	@Override
	public void writeIndexed(int i, String s) {
		if (this.listener != null) {
			this.listener.onInfo(i, s);
		}
	}

	@Override
	public void writeNamedValue(String name, String value) {
		if (this.listener != null) {
			this.listener.onHeader(name, value);
		}
	}

	@Override
	public void writeAttribute(String name, String value) {
		if (this.listener != null) {
			this.listener.onTrailer(name, value);
		}
	}

	@Override
	public void writeTextElement(String family, String table, String action,
			String typeOrFormat) {
		if (this.listener != null) {
			this.listener.onRequest(family, table, action, typeOrFormat);
		}
	}

	@Override
	public void writeFlaggedElement(String connectCode, String psid, String relation,
			String location, String actionId, boolean expectBody) {
		if (this.listener != null) {
			this.listener.onResponse(connectCode, psid, relation, location,
					actionId, expectBody);
		}
	}

	@Override
	public void writeBinaryElement(String messageId, String partId, String contentType, byte[] buffer) {
		if (this.listener != null) {
			this.listener.onBody(messageId, partId, contentType, buffer);
		}
	}

	@Override
	public void onServerCertificate(byte[] buffer, String action, String keyOrData,
			String bytesOrSize, boolean[] second) {
		if (this.listener != null) {
			this.listener.onChunk(buffer, action, keyOrData, bytesOrSize,
					second);
		}
	}

	@Override
	public void onTlsStatus(String s) {
		if (this.listener != null) {
			this.listener.onText(s);
		}
	}

	@Override
	public void closeLevel(int i) {
		if (this.listener != null) {
			this.listener.onCount(i);
		}
	}

	@Override
	public void writeArrayElement(String record, String[] columns, String names,
			boolean[] values) {
		if (this.listener != null) {
			this.listener.onArray(record, columns, names, values);
		}
	}

	@Override
	public void writeBlob(int i, long l, int count, byte[] buffer) {
		if (this.listener != null) {
			this.listener.onBinary(i, l, count, buffer);
		}
	}

	// The names SslConfigHelper calls.
	public void loadServerCertFile(String path) { setCertificate(path); }
	public void setServerCert(int storeType, String store, String password, String subject) { setCertificateFromStore(storeType, store, password, subject); }
}
