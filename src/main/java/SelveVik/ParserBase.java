/*
 * Fetches a URL through an HttpRequest, with beforeParse and afterParse hooks around the request.
 * Response data arrives through sendBytes, which appends it to a shared buffer, and finish then
 * either rethrows a stored append error or decodes the buffer. The other send and on callbacks do
 * nothing here.
 */
package SelveVik;

public abstract class ParserBase {
	protected GrowableByteBuffer buffer = new GrowableByteBuffer();
	protected CodedException2 error;

	protected abstract void beforeParse(HttpRequest client);

	protected abstract void afterParse(HttpRequest client);

	public String parse(HttpRequest client, String url) throws CodedException2 {
		// Passes a null encoding to the three-argument form.
		return parse(client, url, null);
	}

	public String parse(HttpRequest client, String url, String enc)
			throws CodedException2 {
		// The hooks run strictly around the request, and decoding happens only after afterParse.
		beforeParse(client);
		client.sendRequest(url);
		afterParse(client);
		return finish(enc);
	}

	/**
	 * An empty encoding takes the buffer as UTF-8; otherwise the buffer's encoding is set and the
	 * buffer is decoded with it.
	 */
	public String finish(String enc) throws CodedException2 {
		if (error != null) {
			throw error;
		}

		if (StringUtil.isEmpty(enc)) {
			return buffer.takeCompleteUtf8();
		} else {
			buffer.setEncoding(enc);
		}

		return buffer.decode();
	}

	public void sendStatus(int code, String type) {
	}

	public void sendNamedStatus(String id, int count, String status) {
	}

	public void sendWarning(int code, String status) {
	}

	public void sendCount(int count) {
	}

	public void sendInfo(int code, String status) {
	}

	public void sendText(String line, String status) {
	}

	public void onIntStringPair(int code, String line, String data) {
	}

	public void sendFlags(String url, boolean[] data) {
	}

	public void sendAuthRequest(String authType, String param, String subject,
			String message, String data, boolean isError) {
	}

	public void sendKeyData(byte[] source, String param, String param2,
			String message, boolean[] boolArray) {
	}

	public void sendName(String agentName) {
	}

	public void sendCode(int status) {
	}

	public void sendTaggedStatus(String cmd, int data, String line) {
	}

	/**
	 * Only data of type 1 is kept. The first append failure is stored, later bytes are dropped,
	 * and finish throws that failure.
	 */
	public void sendBytes(int sqlType, byte[] text, int param, int length) {
		if (sqlType == 1 && error == null) {
			try {
				buffer.append(text, param, length);
			} catch (CodedException2 e) {
				this.error = e;
			}
		}
	}
}
