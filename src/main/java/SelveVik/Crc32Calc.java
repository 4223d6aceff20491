package SelveVik;

/**
 * CRC-32 as zip, gzip and PNG use it (ISO 3309, polynomial 0xEDB88320 bit-reversed), also as the
 * single-step update of the zip traditional encryption keys (APPNOTE 6.1.5).
 */
public class Crc32Calc implements ChecksumSink {
	private static final int[] TABLE = Crc32Checksum.CRC_TABLE;

	// The register, kept inverted between updates.
	private int crc;

	public Crc32Calc() {
		reset();
	}

	public void reset() {
		crc = 0xFFFFFFFF;
	}

	/** One step of the register with one byte, without the pre- and post-inversion. */
	public static int update(int crc, byte b) {
		return TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		int c = crc;
		for (int i = offset; i < offset + length; i++) {
			c = update(c, data[i]);
		}
		crc = c;
	}

	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	public void update(int b) {
		crc = update(crc, (byte) b);
	}

	/**
	 * The CRC as a signed 32-bit value widened to long: the callers compare it with CRC fields
	 * held in an int (zip entries, gzip trailers), and cast it to int to write it.
	 */
	@Override
	public long getValue() {
		return ~crc;
	}
}
