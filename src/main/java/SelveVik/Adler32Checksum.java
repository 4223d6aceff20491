/*
 * Keeps two running sums modulo 65521 over every byte passed to update; getValue packs them into
 * one number and toBytes writes that number as four big-endian bytes.
 */
package SelveVik;

public class Adler32Checksum implements ChecksumSink {
	int modulus;
	int sumA, sumB;

	public Adler32Checksum() {
		modulus = 65521;  // (2 ** 16) - 15
		sumA = 1;  // Reset to 0x0001
		sumB = 0;  // Reset to 0x0000
	}

	@Override
	public void update(byte[] data, int head, int tail) {
		// The bound head + tail treats tail as a length, not an end index.
		for (int i = head; i < head + tail; i++) {
			sumA = (sumA + (data[i] & 0xff)) % modulus;
			sumB = (sumB + sumA) % modulus;
		}
	}

	@Override
	public long getValue() {
		return ((long) sumB << 16) + sumA;
	}

	public byte[] toBytes() {
		long value = getValue();
		byte[] buffer = new byte[4];
		for (int i = 0; i < 4; i++) {
			buffer[i] = (byte) ((value >> 8 * (3 - i)) & 0xff);
		}
		return buffer;
	}
}
