package SelveVik;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * One client stream of an Http2Session: a HEADERS frame, then the body in DATA frames of at most
 * the session's maxFrameSize. Body bytes that the flow-control windows (RFC 9113 section 6.9) do
 * not admit yet wait here until flushStream.
 */
class HttpStatusText {

	private Http2Session connection = null;
	private int streamId = 0;
	public Vector headers = new Vector();
	/** Body bytes not sent yet; null once the stream is closed or its end was sent. */
	private ByteArrayOutputStream stream = new ByteArrayOutputStream();
	private boolean endPending = false;
	private int streamWindow = 65535;

	public HttpStatusText(Http2Session connection) {
		this.connection = connection;
		// The peer's SETTINGS_INITIAL_WINDOW_SIZE (0x4) opens each stream's window; 65535 until one is known.
		Integer initial = connection.getRemoteSettings().get(4);
		if (initial != null)
			streamWindow = initial.intValue();
	}

	public Http2Session getConnection() {
		return connection;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	public ByteArrayOutputStream getStream() {
		return stream;
	}

	public void writeHeaders(Vector headers, boolean endStream) {
		this.headers = headers;
		HeadersFrame frame = new HeadersFrame(this);
		frame.setStreamId(streamId);
		frame.setEndHeaders();
		if (endStream) {
			frame.setEndStream();
			stream = null;
		}
		connection.writeBytes(frame.encode());
		connection.logMessage("Send HTTP/2 Frame type is HeadersFrame(" + frame.getFrameType() + ").", "HTTP2");
	}

	public void writeFrame(byte[] data, int offset, int length, boolean endStream) {
		stream.write(data, offset, length);
		if (endStream)
			endPending = true;
		flushStream();
	}

	public void writeFrameChunk(byte[] data, int offset, boolean endStream) {
		writeFrame(data, offset, data.length - offset, endStream);
	}

	/** Sends what the connection and stream windows admit; the end of the stream goes with the last bytes. */
	public void flushStream() {
		byte[] pending = stream.toByteArray();
		int sent = 0;
		while (sent < pending.length) {
			int count = Math.min(pending.length - sent, Math.min(connection.getMaxFrameSize(), Math.min(connection.windowSize, streamWindow)));
			if (count <= 0)
				break;
			sendData(pending, sent, count, endPending && sent + count == pending.length);
			sent += count;
		}
		if (sent == pending.length && endPending) {
			if (pending.length == 0)
				sendData(pending, 0, 0, true);
			stream = null;
			return;
		}
		stream.reset();
		stream.write(pending, sent, pending.length - sent);
	}

	private void sendData(byte[] data, int offset, int count, boolean endStream) {
		DataFrame frame = new DataFrame();
		frame.copyPayload(data, offset, count);
		frame.setStreamId(streamId);
		if (endStream)
			frame.setEndStream();
		connection.writeBytes(frame.encode());
		connection.windowSize -= count;
		streamWindow -= count;
		connection.logMessage("Send HTTP/2 Frame type is DataFrame(" + frame.getFrameType() + ").", "HTTP2");
	}

	/** Ends the stream with RST_STREAM and the error code CANCEL (0x8); unsent body bytes are dropped. */
	public void closeStream() {
		if (stream == null)
			return;
		Http2RstStreamFrame reset = new Http2RstStreamFrame();
		reset.setStreamId(streamId);
		reset.setErrorCode(8);
		connection.writeBytes(reset.encode());
		connection.logMessage("Send HTTP/2 Frame type is RstStreamFrame(" + reset.getFrameType() + ").", "HTTP2");
		stream = null;
	}
}
