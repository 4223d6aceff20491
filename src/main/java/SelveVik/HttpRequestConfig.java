package SelveVik;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The settings of one HTTP request: target URL, content type, accepted type, extra request headers
 * and the proxy taken from the connection. An HttpRequest sends it; one config may be sent several
 * times with its URL changed in between.
 */
public class HttpRequestConfig {
	private String targetUrl = "";
	private String contentType = "";
	private String accept = "";
	private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	private String proxyServer = "";
	private int proxyPort = 80;
	private String proxyUser = "";
	private String proxyPassword = "";
	// Where an error response carries its message (ResponseParser): paths of the main message, of
	// further detail, and the rules that classify the error. None unless a caller adds some.
	private final Vector<String> primaryKeys = new Vector<String>();
	private final Vector<String> secondaryKeys = new Vector<String>();
	private final Vector<StringMatchFilter> rules = new Vector<StringMatchFilter>();
	// Offline testing (OfflineTestValidator): the recorded exchange to answer from (a file path, or
	// base64:// and the recording itself), where the response body goes (null: to the listener), the
	// transfer buffer size (below 1: 100 KB), the request cookies and config lines ("Name=Value").
	private String proxyProtocol = "";
	private OutputStream outputStream = null;
	private int bufferSize = 0;
	private final Vector<Cookie> fieldValues = new Vector<Cookie>();
	private final Vector<String> rawHeaders = new Vector<String>();

	/** A request config with the proxy settings of the connection (ProxyServer, ProxyPort, ProxyUser, ProxyPassword). */
	public static HttpRequestConfig createRequest(ConnectionView config) {
		HttpRequestConfig request = new HttpRequestConfig();
		String proxyServer = config.resolveName("ProxyServer");
		if (proxyServer != null && proxyServer.length() > 0) {
			request.proxyServer = proxyServer;
		}
		String proxyPort = config.resolveName("ProxyPort");
		if (proxyPort != null && proxyPort.length() > 0) {
			try {
				request.proxyPort = StringUtil.parseInt(proxyPort, 80);
			} catch (CodedException2 e) {
				// an unparsable port keeps the default
			}
		}
		String proxyUser = config.resolveName("ProxyUser");
		if (proxyUser != null) {
			request.proxyUser = proxyUser;
		}
		String proxyPassword = config.resolveName("ProxyPassword");
		if (proxyPassword != null) {
			request.proxyPassword = proxyPassword;
		}
		return request;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String value) {
		targetUrl = value == null ? "" : value;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String value) {
		contentType = value == null ? "" : value;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String value) {
		accept = value == null ? "" : value;
	}

	/** Sets a header sent with every request of this config; a later value replaces an earlier one. */
	public void putRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * The header fields a request of this config carries besides the defaults: Content-Type and Accept
	 * when set, then the extra headers.
	 */
	public Hashtable<String, String> buildHeaders() {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		if (contentType.length() > 0) {
			headers.put("Content-Type", contentType);
		}
		if (accept.length() > 0) {
			headers.put("Accept", accept);
		}
		for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
			if (header.getKey() != null && header.getValue() != null) {
				headers.put(header.getKey(), header.getValue());
			}
		}
		return headers;
	}

	/** The charset parameter of the content type ("text/xml; charset=ISO-8859-1"), or "" (UTF-8) when none. */
	public String getCharset() {
		for (String param : contentType.split(";")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
				String value = param.substring(eq + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return "";
	}

	/** True when a request header asks for a chunked body (Transfer-Encoding: chunked, RFC 9112 7.1). */
	public boolean isChunkedEncoding() {
		for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
			if ("Transfer-Encoding".equalsIgnoreCase(header.getKey()) && header.getValue() != null
					&& header.getValue().toLowerCase().contains("chunked")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a body of the given content type is text: text/*, JSON, XML, JavaScript or form data.
	 * No content type counts as text, as there is no body to encode.
	 */
	public boolean isTextType(String contentType) {
		if (contentType == null || contentType.trim().length() == 0) {
			return true;
		}
		String type = contentType.toLowerCase();
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim();
		return type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("javascript")
				|| type.equals("application/x-www-form-urlencoded");
	}

	public String getProxyServer() {
		return proxyServer;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public Vector<String> getPrimaryKeys() {
		return primaryKeys;
	}

	public Vector<String> getSecondaryKeys() {
		return secondaryKeys;
	}

	public Vector<StringMatchFilter> getRules() {
		return rules;
	}

	public String getProxyProtocol() {
		return proxyProtocol;
	}

	public void setProxyProtocol(String value) {
		proxyProtocol = value == null ? "" : value;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream value) {
		outputStream = value;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int value) {
		bufferSize = value;
	}

	public Vector<Cookie> getFieldValues() {
		return fieldValues;
	}

	public List<String> getRawHeaders() {
		return rawHeaders;
	}
}
