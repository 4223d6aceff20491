/*
 * Encrypts and decrypts one 8-byte block in place with XTEA, reading it as two big-endian ints and
 * using a four-int key built by bytesToInts. decipher undoes encipher only with the same key,
 * round count and edflag, since the two flag values group the shift-and-add differently.
 */
package SelveVik;

// XTEA block cipher; edflag 0 selects a differently grouped round function

public class XteaBlockCipher extends XteaCipherSpec {
	// Read a 32 bit int, most significant to least significant
	private static int readInt(byte b[], int index) {
		// Each byte is masked after shifting, so sign extension of a negative byte cannot spill
		// into the other byte positions.
		return ((b[index] << 24) & 0xff000000) | ((b[index + 1] << 16) & 0x00ff0000)
				| ((b[index + 2] << 8) & 0x0000ff00) | (b[index + 3] & 0x000000ff);
	}

	// Write a 32 bit int, most significant octet first
	private static void writeInt(int i, byte b[], int index) {
		b[index] = (byte) (i >>> 24);
		b[index + 1] = (byte) (i >>> 16);
		b[index + 2] = (byte) (i >>> 8);
		b[index + 3] = (byte) i;
	}

	// Convert 16 bytes to 4 ints
	static void bytesToInts(byte temp[], int key[]) {
		for (int i = 0; i < 4; i++)
			key[i] = readInt(temp, i << 2);
	}

	// Encipher 64 bit data block
	static void encipher(byte temp[], int key[], int rounds, int edflag) {
		int i;
		int y = readInt(temp, 0);
		int z = readInt(temp, 4);
		final int delta = 0x9e3779b9;
		int sum = 0;

		if (edflag == 0) {
			for (i = 0; i < rounds; i++) {
				// The key word is chosen by the low two bits of sum before the delta step, and by
				// bits 11-12 after it.
				y += (z << 4) ^ ((z >>> 5) + z) ^ (sum + key[sum & 0x3]);
				sum += delta;
				z += (y << 4) ^ ((y >>> 5) + y) ^ (sum + key[(sum >>> 11) & 0x3]);
			}
		} else {
			for (i = 0; i < rounds; i++) {
				y += ((z << 4 ^ z >>> 5) + z) ^ (sum + key[sum & 0x3]);
				sum += delta;
				z += ((y << 4 ^ y >>> 5) + y) ^ (sum + key[(sum >>> 11) & 0x3]);
			}
		}
		writeInt(y, temp, 0);
		writeInt(z, temp, 4);
	}

	// Decipher 64 bit data block
	static void decipher(byte temp[], int key[], int rounds, int edflag) {
		int i;
		final int delta = 0x9e3779b9;
		// Decryption starts at the final sum reached by encipher; for 32 rounds the constant
		// equals delta*32 truncated to 32 bits, so both branches agree.
		int sum = (rounds == 32) ? 0xc6ef3720 : (delta * rounds);
		int y = readInt(temp, 0);
		int z = readInt(temp, 4);
		if (edflag == 0) {
			for (i = 0; i < rounds; i++) {
				z -= (y << 4) ^ ((y >>> 5) + y) ^ (sum + key[(sum >>> 11) & 0x3]);
				sum -= delta;
				y -= (z << 4) ^ ((z >>> 5) + z) ^ (sum + key[sum & 0x3]);
			}
		} else {
			for (i = 0; i < rounds; i++) {
				z -= ((y << 4 ^ y >>> 5) + y) ^ (sum + key[(sum >>> 11) & 0x3]);
				sum -= delta;
				y -= ((z << 4 ^ z >>> 5) + z) ^ (sum + key[sum & 0x3]);
			}
		}
		writeInt(y, temp, 0);
		writeInt(z, temp, 4);
	}
}
