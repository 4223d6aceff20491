package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream with an extra finish step, called by code that needs one.
 */
public abstract class FlushOutputStream extends OutputStream {
	// Hook for subclasses; does nothing by default
	public void finish() throws IOException {
	}
}
