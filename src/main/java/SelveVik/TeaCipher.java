/*
 * Block cipher core that encrypts or decrypts one 8-byte block in place, read as two big-endian
 * 32-bit words, with a key of four words and a caller-chosen round count; decryption runs the
 * rounds in reverse order.
 */
package SelveVik;

public class TeaCipher extends TeaCipherSpec {
    private static int readInt(byte[] a, int offset) {
        // Big-endian: the byte at offset becomes the top 8 bits, and the masks drop the sign
        // extension of each byte.
        return (a[offset] << 24) & 0xff000000 |
                (a[offset + 1] << 16) & 0x00ff0000 |
                (a[offset + 2] << 8) & 0x0000ff00 |
                (a[offset + 3]) & 0x000000ff;
    }

    private static void writeInt(int val, byte[] a, int offset) {
        a[offset] = (byte) (val >>> 24);
        a[offset + 1] = (byte) (val >>> 16);
        a[offset + 2] = (byte) (val >>> 8);
        a[offset + 3] = (byte) val;
    }

    static void readKey(byte[] keyBytes, int[] ret) {
        for (int i = 0; i < 4; i++) {
            ret[i] = readInt(keyBytes, i * 4);
        }
    }

    static void encryptBlock(byte[] iv, int[] k, int rounds) {
        int Delta = 0x9e3779b9;
        int sum = 0;

        int y = readInt(iv, 0);
        int z = readInt(iv, 4);

        for (int i = 0; i < rounds; i++) {
            sum += Delta;
            // Since + binds tighter than ^, each update is ((z<<4)+k0) ^ (z+sum) ^ ((z>>>5)+k1),
            // with int overflow wrapping modulo 2^32.
            y += (z << 4) + k[0] ^ z + sum ^ (z >>> 5) + k[1];
            z += (y << 4) + k[2] ^ y + sum ^ (y >>> 5) + k[3];
        }
        writeInt(y, iv, 0);
        writeInt(z, iv, 4);
    }

    static void decryptBlock(byte[] iv, int[] k, int rounds) {
        int sum;
        int Delta = 0x9e3779b9;
        // The starting sum must equal Delta times rounds; for 32 rounds the constant is that
        // product in 32-bit arithmetic.
        if (rounds == 32) {
            sum = 0xc6ef3720;
        } else {
            sum = Delta * rounds;
        }

        int y = readInt(iv, 0);
        int z = readInt(iv, 4);

        for (int i = 0; i < rounds; i++) {
            z -= (y << 4) + k[2] ^ y + sum ^ (y >>> 5) + k[3];
            y -= (z << 4) + k[0] ^ z + sum ^ (z >>> 5) + k[1];
            sum -= Delta;
        }

        writeInt(y, iv, 0);
        writeInt(z, iv, 4);
    }
}
