/*
 * A CipherProcessor built with the fixed code 6 and a key size of 2048.
 */
package SelveVik;

public class Rc4Processor extends CipherProcessor {
	public Rc4Processor(Object sink, Object source) {
		super(sink, source, 6);
		this.setKeySize(2048);
	}
}
