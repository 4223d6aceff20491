package SelveVik;

import java.io.IOException;

/**
 * An I/O error of a compressed stream (corrupt data, unsupported properties) after which the
 * stream cannot be read on.
 */
public class StreamClosedException extends IOException {
	public StreamClosedException() {
		super();
	}

	public StreamClosedException(String message) {
		super(message);
	}
}
