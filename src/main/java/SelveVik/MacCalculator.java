package SelveVik;

import javax.crypto.Mac;

/**
 * An EntryStream implementation which computes a MAC.
 * The algorithm used is set using the setAlgorithm method.
 */
public class MacCalculator implements EntryStream {
	private HmacDigest engine = null;
	
	private byte[] output = new byte[0];
	private String algorithm = null;

	/**
	 * Sets the MAC algorithm to use to compute the MAC.
	 * 
	 * @param algorithm The MAC algorithm to use
	 */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	
	@Override
	public void writeEntry(String name, byte[] value) throws ProtocolException {
		// A new engine is made for each entry, with the name and the value used as the key;
		// setAlgorithm must be called before this.
		this.engine = new HmacDigest(name, this.algorithm);
		this.engine.setBytes(value);
		this.engine.initialize();
	}

	@Override
	public void writeBlock(byte[] data, int offset, int length, boolean finished) throws ProtocolException {
		// The MAC is computed only on the final block, and readData returns empty bytes until
		// then.
		if (finished) {
			// Update the MAC with this data
			// and compute the final value.
			this.engine.finish(data, offset, length);
			this.output = this.engine.getLastResult();
		} else {		
			this.engine.process(data, offset, length, null, 0);
		}
	}

	@Override
	public void finish() throws ProtocolException {
		// After finish the engine is reset and the output is emptied, so the last MAC cannot be
		// read any more.
		this.engine.reset();
		this.output = new byte[0];
	}

	@Override
	public byte[] readData() {
		return this.output;
	}

	public static boolean isAvailable(String algorithm) {
		try {
			// Return true if this MAC algorithm is supported
			Mac.getInstance(algorithm);
			return true;
		} catch (Exception ex) {
			return false;
		}
    }
}
