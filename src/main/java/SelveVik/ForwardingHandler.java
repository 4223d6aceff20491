/*
 * Bridges LDAP connection events to an optional RowSink and exposes certificate and config calls
 * on a connection it owns. The constructor builds an LdapConnection that reports back to this
 * handler, with source as its source object or this handler when source is null, and pushes fixed
 * settings while initializing is set. Each listener callback passes its arguments unchanged, in
 * the same order, to one RowSink method and drops the event when no sink was given. The
 * certificate and config methods forward to the connection and rethrow ProtocolException as the
 * unchecked CryptoRuntimeException.
 */
package SelveVik;

public class ForwardingHandler implements LdapEventListener {

	private LdapConnection engine = null;
	private RowSink listener = null;

	public ForwardingHandler() {
		this(null);
	}

	public ForwardingHandler(RowSink logListener) {
		this(logListener, null);
	}

	public ForwardingHandler(RowSink logListener, Object source) {
		this.listener = logListener;
		// A ProtocolException from any setter is swallowed and skips the settings after it, so the
		// handler is still built with whatever was applied up to that point.
		try {
			// Passing this handler as the listener is what routes the connection's callbacks into
			// the log methods below.
			engine = new LdapConnection(this, source == null ? this : source);
			engine.initializing = true;
			engine.onStatus(false);
			engine.setAuthMechanism(0);
			engine.setBindDn("");
			engine.setPageSize(0);
			engine.setDerefAliases(0);
			engine.setAttrsOnly(true);
			engine.setScope(2);
			engine.setSizeLimit(0);
			engine.setTimeLimit(0);
			engine.setSearchFilter("");
			engine.setSortKeys("");
			engine.setReferralLimit(0);
			engine.setVersion(3);
			engine.setTimeout(60);
		} catch (ProtocolException ignored) {
		}
		// Cleared after the try, so the connection leaves its initializing state whether or not
		// every setting went through.
		engine.initializing = false;
	}

	/**
	 * Wraps ProtocolException in CryptoRuntimeException so callers need no throws clause; addEntry
	 * and getValue do the same.
	 */
	public void loadFile(String filename) {
		try {
			engine.setSslAcceptServerCert(new CertificateEntry(filename));
		} catch (ProtocolException pe) {
			throw new CryptoRuntimeException(pe);
		}
	}

	public void addEntry(int id, String domain, String guid, String value) {
		try {
			engine.setSslAcceptServerCert(new CertificateEntry(id, domain, guid, value));
		} catch (ProtocolException pe) {
			throw new CryptoRuntimeException(pe);
		}
	}

	public String getValue(String name) {
		try {
			return engine.getConfigValueByName(name);
		} catch (ProtocolException pe) {
			throw new CryptoRuntimeException(pe);
		}
	}

	@Override
	public void logQueryTyped(String sql, String params, String plaintext, int resultID, String error) {
		if (listener != null)
			listener.writeColumn(sql, params, plaintext, resultID, error);
	}

	@Override
	public void logMessage(int messageId, String message) {
		if (listener != null)
			listener.writeLabel(messageId, message);
	}

	@Override
	public void logWithCode(String sql, int visualCodeId, String grayCodeId) {
		if (listener != null)
			listener.writeNamedInt(sql, visualCodeId, grayCodeId);
	}

	@Override
	public void logWarning(int visualcodeid, String message) {
		if (listener != null)
			listener.writeTextRecord(visualcodeid, message);
	}

	@Override
	public void logError(int visualViewId, String message) {
		if (listener != null)
			listener.writeKeyValue(visualViewId, message);
	}

	@Override
	public void logBytes(int visualViewId, String grayMessage, int visualCodeId, String grayString, String displayText,
			byte[] data) {
		if (listener != null)
			listener.writeBinaryRow(visualViewId, grayMessage, visualCodeId, grayString, displayText, data);
	}

	@Override
	public void logTriple(String visualKey, String graySql, String grayString) {
		if (listener != null)
			listener.writeTriple(visualKey, graySql, grayString);
	}

	@Override
	public void logEvent(int visualViewId, String grayMessage, String sql) {
		if (listener != null)
			listener.writeTaggedText(visualViewId, grayMessage, sql);
	}

	@Override
	public void logSized(int visualcodeid, String visualLabel, int memoryCodeId, String grayMessage) {
		if (listener != null)
			listener.writeSizedText(visualcodeid, visualLabel, memoryCodeId, grayMessage);
	}

	@Override
	public void logSizedWarning(int visualcodeid, String sql, int compactcodeid, String grayMessage) {
		if (listener != null)
			listener.writeSizedValue(visualcodeid, sql, compactcodeid, grayMessage);
	}

	@Override
	public void logFlagged(int visualCodeId, String grayMessage, int compactCodeId, String grayString, boolean[] flags) {
		if (listener != null)
			listener.writeNullableRow(visualCodeId, grayMessage, compactCodeId, grayString, flags);
	}

	@Override
	public void logInfo(int visualCodeId, String info) {
		if (listener != null)
			listener.writeMarker(visualCodeId, info);
	}

	@Override
	public void logDebug(int visualCodeId, String debugMessage) {
		if (listener != null)
			listener.writeCount(visualCodeId, debugMessage);
	}

	@Override
	public void storeEntry(byte[] status, String grayString, String displayText, String pltText, boolean[] flags) {
		if (listener != null)
			listener.writeBlob(status, grayString, displayText, pltText, flags);
	}

	@Override
	public void notifyMessage(String message) {
		if (listener != null)
			listener.writeRaw(message);
	}

	@Override
	public void logQuery(String visualCode, String compactText, String visualViewContent, String visualString,
			String visualLabel) {
		if (listener != null)
			listener.writeFields(visualCode, compactText, visualViewContent, visualString, visualLabel);
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return getValue(setting); }
	public void loadServerCertFile(String path) { loadFile(path); }
	/**
	 * Arguments map by position: storeType, store, password and subject become addEntry's id,
	 * domain, guid and value, which go in that order to the CertificateEntry constructor.
	 */
	public void setServerCert(int storeType, String store, String password, String subject) { addEntry(storeType, store, password, subject); }
}
