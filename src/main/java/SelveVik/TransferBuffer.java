package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Holds a request body and its parameters; once a source object is set, the body is read lazily
 * from its stream on first access.
 */
public class TransferBuffer {

	// Request object the body stream is opened from
	private Object source = null;

	private CaseInsensitiveMultiMap params = new CaseInsensitiveMultiMap();
	private byte[] body = null;
	private String encoding = "";
	private boolean hasParams = false;
	private boolean compressed = false;

	/**
	 * Clears all state except the compressed flag, so a later body or parameter set no longer
	 * reads from the request stream.
	 */
	private void reset() {
		source = null;
		body = null;
		params.clear();
		hasParams = false;
		encoding = "";
	}

	/** Get an input stream to read the raw bytes sent in the request body. */
	public InputStream openStream() throws ProtocolException {
		try {
			// When compressed is set, the raw stream is wrapped in a LineEndingInputStream before
			// it is returned.
			if (compressed)
				return new LineEndingInputStream(ServletStreamResolver.openRequestStream(source));
			else
				return ServletStreamResolver.openRequestStream(source);
		} catch (IOException exc) {
			throw new ProtocolException(4001, "Cannot obtain HTTP request input stream;");
		}
	}

	// Reads data body from HTTP stream into byte array;  does not clear params
	private void readBody() throws ProtocolException {
		try {
			ByteBuilder buf = new ByteBuilder();
			InputStream stream = openStream();
			byte[] chunk = new byte[4096];
			int len = 0;
			// Reads until read returns 0 or -1, so a stream that returns 0 bytes ends the body
			// early.
			while ((len = stream.read(chunk, 0, chunk.length)) > 0)
				buf.append(chunk, 0, len);
			body = buf.toBytes();
		} catch (IOException exc) {
			throw new ProtocolException(305, "Cannot read data from HTTP request.");
		}
	}

	public byte[] getBody() throws ProtocolException {
		// If there is no source stream, return the stored byte data instead
		if (body == null) {
			// With neither stored bytes nor a source, an empty shared array is returned and
			// nothing is cached.
			if (source == null)
				return AbstractStore.EMPTY_BYTES;
			else
				readBody();
		}
		return body;
	}

	public CaseInsensitiveMultiMap getParams() {
		return params;
	}

	public void setBody(byte[] data) {
		// Setting a body replaces the request source: reset clears the params too, but only when a
		// source was present.
		if (source != null)
			reset();

		// An empty array is stored as null, so getBody returns the shared empty array for it.
		if (data == null || data.length == 0) {
			body = null;
		} else {
			body = data;
		}

		// hasParams is true only when both a non-empty body and at least one parameter key exist.
		hasParams = body != null && body.length > 0 && params.getKeys().size() > 0;
	}

	public void setParams(Vector vec) {
		if (source != null)
			reset();

		// Parameters are replaced, not merged; a null vector leaves the map empty.
		params.clear();

		if (vec != null) {
			SpacedText st;
			for (int i = 0; i < vec.size(); ++i) {
				// Each element must be a SpacedText, otherwise a ClassCastException is thrown.
				st = (SpacedText) vec.get(i);
				params.put(st.getLabel(), st.getText());
			}
		}
		hasParams = body != null && body.length > 0 && params.getKeys().size() > 0;
	}
}
