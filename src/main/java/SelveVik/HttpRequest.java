package SelveVik;

import java.util.Map;

/**
 * Sends the request an HttpRequestConfig describes and hands the response to a StatusReporter: the
 * status line (sendStatus), each header (sendText) and the body bytes of a successful response
 * (sendBytes with mode 1, as they are read).
 */
public class HttpRequest extends ComponentBase {
	private static final String[] METHODS = { "GET", "GET", "POST", "HEAD", "DELETE", "PUT", "PATCH", "OPTIONS" };

	private final HttpRequestConfig request;
	private StatusReporter listener;

	public HttpRequest(HttpRequestConfig request) {
		this.request = request;
	}

	public void setListener(StatusReporter value) {
		listener = value;
	}

	/** Sends the config's request with the given method name ("GET", "POST"...). */
	public void sendRequest(String method) {
		int code = 1;
		for (int i = 1; i < METHODS.length; i++) {
			if (METHODS[i].equalsIgnoreCase(method)) {
				code = i;
				break;
			}
		}
		if (request.getProxyServer().length() > 0) {
			setProxyHost(request.getProxyServer());
			setProxyPort(request.getProxyPort());
			setProxyUser(request.getProxyUser());
			setProxyPassword(request.getProxyPassword());
		}
		setContentType(request.getContentType());
		setAcceptHeader(request.getAccept());
		StringBuilder headers = new StringBuilder();
		for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
			headers.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		setOtherHeaders(headers.toString());
		sendRequest(request.getTargetUrl(), code, emptyBytes, 0, true);
	}

	@Override
	public void fireStatusLine(String version, int code, String reason) {
		if (listener != null) {
			listener.sendStatus(code, reason);
		}
	}

	@Override
	public void fireHeaderPair(String name, String value) {
		if (listener != null) {
			listener.sendText(name, value);
		}
	}

	@Override
	public void fireProgress(int direction, long total, byte[] data) {
		// a redirect's or an error's body is not the answer
		if (direction == 1 && listener != null && getStatusCode() < 300) {
			listener.sendBytes(1, data, 0, data.length);
		}
	}
}
