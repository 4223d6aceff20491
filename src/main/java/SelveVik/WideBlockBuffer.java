package SelveVik;

/**
 * Builds the processor with mode 6 and a 2048-bit key size.
 */
public class WideBlockBuffer extends CipherProcessor {
	public WideBlockBuffer(Object sink, Object source) {
		super(sink, source, 6);
		this.setKeySize(2048);
	}
}
