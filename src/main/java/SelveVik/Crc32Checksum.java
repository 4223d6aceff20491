package SelveVik;

/**
 * <p>
 * A table-driven CRC-32 checksum over byte arrays.
 * </p>
 * 
 */
public class Crc32Checksum {

	/**
	 * Table of CRCs of all 8-bit messages.
	 */
	public static final int[] CRC_TABLE = new int[256];
	static {
		// Reflected CRC-32 table built from the polynomial 0xedb88320, one entry for each byte
		// value 0 to 255.
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			CRC_TABLE[n] = c;
		}
	}

	/**
	 * The CRC holder.
	 */
	int crc = 0xffffffff;

	/**
	 * Resets the internal value; starts afresh again.
	 */
	public void reset() {
		crc = 0xffffffff;
	}

	/**
	 * Updates the CRC checksum with the specified array of bytes.
	 * 
	 * @param b
	 *            the array of bytes to update the CRC checksum with.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the number of bytes to use for the update.
	 */
	public void update(byte[] b, int off, int len) {
		for (int n = 0; n < len; n++) {
			// Only the low 8 bits of crc ^ byte index the table, so sign extension of negative
			// bytes has no effect.
			int k = (crc ^ b[off + n]) & 0xff;
			int q = CRC_TABLE[k];
			crc = q ^ (crc >>> 8);
		}
	}

	/**
	 * Updates the CRC checksum with the specified byte.
	 * 
	 * @param b
	 *            the byte to update the CRC checksum with. Only the lower
	 *            eight bits are used.
	 */
	public void updateByte(int b) {
		int k = (crc ^ b) & 0xff;
		int q = CRC_TABLE[k];
		crc = q ^ (crc >>> 8);
	}

	/**
	 * Gets the current value of the CRC checksum.
	 * 
	 * @return The current CRC checksum value.
	 */
	public int getValue() {
		// The final inversion leaves the state untouched, so more bytes can still be added. For
		// "123456789" the value is 0xCBF43926.
		return crc ^ 0xffffffff;
	}

}
