/*
 * Wraps an RssFeed: the constructor creates the feed with this adapter as handler and applies
 * defaults under the initializing flag, the certificate and config methods forward to the feed and
 * turn a ProviderException into ErrorCodeException, and each MessageEventHandler callback forwards
 * its arguments unchanged to one ProtocolWriter method. The last two methods are aliases for the
 * certificate setters.
 */
package SelveVik;

public class RssFeedAdapter implements MessageEventHandler {
	private RssFeed feed = null;
	private ProtocolWriter writer = null;

	public RssFeedAdapter() {
		this (null);
	}

	public RssFeedAdapter(ProtocolWriter writer) {
		this (writer, null);
	}

	public RssFeedAdapter(ProtocolWriter writer, Object controller) {
		this.writer = writer;
		try {
			// A null controller makes the adapter its own controller.
			feed = new RssFeed(this, (controller == null) ? this: controller);
			// initializing stays true while defaults apply; a ProviderException from any of them
			// skips the rest silently, and the flag is cleared below in either case.
			feed.initializing = true;
			
			// Setup default values
			feed.setEventsEnabled(false);

			feed.setUrl("");
			feed.setLocalHost("");
			feed.setLocalPort(0);
			feed.setRemotePort(0);
			feed.setUser("");
			feed.setPassword("");
			feed.handleRedirect(3);
			feed.setAuthScheme(0);
			feed.setTimeout(60);
			feed.setIfModifiedSince("");
			feed.setOtherHeaders("");
		}
		catch (ProviderException e) {
		}
		feed.initializing = false;
	}

	/**
	 * The base64 text goes into a CertificateEntry; a ProviderException from building or setting
	 * it surfaces as ErrorCodeException.
	 */
	public void setCertificate(String base64Encoded) {
		try {
			feed.setClientCertificate(new CertificateEntry(base64Encoded));
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	public void setCertificate(int httpProtocol, String host, String port, String request) {
		try {
			feed.setClientCertificate(new CertificateEntry(httpProtocol, host, port, request));
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	/**
	 * The string is passed whole to getConfigValueByName and its result returned.
	 */
	public String config(String configurationString) {
		try {
			return feed.getConfigValueByName(configurationString);
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	// MessageEventHandler

	@Override
	public void onStatusLine(int statusCode, String reason) {
		// Writer method names differ from the callback names, e.g. onStatusLine goes to writeError
		// and onRemoveLine to writeWarning; with no writer every callback is a no-op.
		if (writer != null) {
			writer.writeError(statusCode, reason);
		}
	}

	@Override
	public void onNamedPart(String headerName, int headerLen, String header) {
		if (writer != null) {
			writer.writeNamedField(headerName, headerLen, header);
		}
	}

	@Override
	public void onRemoveLine(int positions, String contents) {
		if (writer != null) {
			writer.writeWarning(positions, contents);
		}
	}

	@Override
	public void onRemoveIndex(int index) {
		if (writer != null) {
			writer.writeSequence(index);
		}
	}

	@Override
	public void onReplaceLine(int start, String replacement) {
		if (writer != null) {
			writer.writeStatus(start, replacement);
		}
	}

	@Override
	public void onPair(String key, String value) {
		if (writer != null) {
			writer.writeString(key, value);
		}
	}

	@Override
	public void onTriple(int position, String key, String value) {
		if (writer != null) {
			writer.writeFieldPair(position, key, value);
		}
	}

	@Override
	public void onFlagsPart(String methodLine, boolean[] errors) {
		if (writer != null) {
			writer.writeBooleanArray(methodLine, errors);
		}
	}

	@Override
	public void onFullEntry(String headers, String content, String location, String b_boundary, String t_boundary, boolean isfinal) {
		if (writer != null) {
			writer.writeColumnDefinition(headers, content, location, b_boundary, t_boundary, isfinal);
		}
	}

	@Override
	public void onBinaryEntry(byte[] binary, String type, String remoteId, String platformId, boolean[] postedDate) {
		if (writer != null) {
			writer.writeBinaryRow(binary, type, remoteId, platformId, postedDate);
		}
	}

	@Override
	public void onText(String text) {
		if (writer != null) {
			writer.writeText(text);
		}
	}

	@Override
	public void onIndex(int index) {
		if (writer != null) {
			writer.writeCount(index);
		}
	}

	@Override
	public void onRemoveNamedPart(String keyword, int start, String end) {
		if (writer != null) {
			writer.writeTableRef(keyword, start, end);
		}
	}

	@Override
	public void onBlock(int currentSize, long grandTotal, int lengthOfName, byte[] blobData) {
		if (writer != null) {
			writer.writeLongBlock(currentSize, grandTotal, lengthOfName, blobData);
		}
	}

	// The names SslConfigHelper calls.
	public void loadServerCertFile(String path) { setCertificate(path); }
	/**
	 * Arguments map by position: storeType to httpProtocol, store to host, password to port and
	 * subject to request.
	 */
	public void setServerCert(int storeType, String store, String password, String subject) { setCertificate(storeType, store, password, subject); }
}
