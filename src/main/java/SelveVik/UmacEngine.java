package SelveVik;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * UMAC (RFC 4418) with AES-128 as the block cipher, tags of 4, 8, 12 or 16 bytes: init takes the
 * 16-byte key and the tag length in bits, update collects the message, finish(nonce) computes the
 * tag, which getTag returns.
 */
class UmacEngine {

    private static final BigInteger P36 = BigInteger.ONE.shiftLeft(36).subtract(BigInteger.valueOf(5));
    private static final BigInteger P64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.valueOf(59));
    private static final BigInteger P128 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.valueOf(159));
    private static final BigInteger TWO64 = BigInteger.ONE.shiftLeft(64);

    private int[] encSchedule;
    private int rounds;
    private int tagLength;
    private byte[] l1Key;
    private byte[] l2Key;
    private byte[] l3Key1;
    private byte[] l3Key2;
    private byte[] pdfKey;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private byte[] tag;

    public void init(byte[] key, int bitLength) throws ProtocolException {
        if (key == null || key.length != 16) {
            throw new ProtocolException("UMAC key must be 16 bytes.");
        }
        if (bitLength != 32 && bitLength != 64 && bitLength != 96 && bitLength != 128) {
            throw new ProtocolException("UMAC tag length must be 32, 64, 96 or 128 bits.");
        }
        tagLength = bitLength / 8;
        int[] enc = new int[64];
        rounds = AesEngine.expandKey(key, 0, 16, enc, new int[64]);
        encSchedule = enc;
        int iters = tagLength / 4;
        l1Key = kdf(1, 1024 + (iters - 1) * 16);
        l2Key = kdf(2, iters * 24);
        l3Key1 = kdf(3, iters * 64);
        l3Key2 = kdf(4, iters * 4);
        pdfKey = kdf(0, 16);
        message.reset();
        tag = null;
    }

    public void update(byte[] input, int offset, int length) {
        message.write(input, offset, length);
    }

    public void finish(byte[] nonce) throws ProtocolException {
        if (nonce == null || nonce.length < 1 || nonce.length > 16) {
            throw new ProtocolException("UMAC nonce must be 1 to 16 bytes.");
        }
        byte[] hash = uhash(message.toByteArray());
        byte[] pad = pdf(nonce);
        tag = new byte[tagLength];
        for (int i = 0; i < tagLength; i++) {
            tag[i] = (byte) (hash[i] ^ pad[i]);
        }
        message.reset();
    }

    public byte[] getTag() {
        return tag;
    }

    // KDF: AES over uint2str(index, 8) || uint2str(i, 8) for i = 1, 2, ...
    private byte[] kdf(int index, int numBytes) {
        byte[] out = new byte[numBytes];
        for (int i = 1, pos = 0; pos < numBytes; i++, pos += 16) {
            byte[] block = new byte[16];
            putLong(block, 0, index);
            putLong(block, 8, i);
            AesEngine.encryptBlock(block, encSchedule, rounds);
            System.arraycopy(block, 0, out, pos, Math.min(16, numBytes - pos));
        }
        return out;
    }

    // PDF: the nonce (low bits dropped for short tags) enciphered under KDF(K, 0, 16).
    private byte[] pdf(byte[] nonce) {
        byte[] n = new byte[16];
        System.arraycopy(nonce, 0, n, 0, nonce.length);
        int index = 0;
        if (tagLength == 4 || tagLength == 8) {
            int slots = 16 / tagLength;
            index = (nonce[nonce.length - 1] & 0xFF) % slots;
            n[nonce.length - 1] ^= (byte) index;
        }
        int[] enc = new int[64];
        int r = AesEngine.expandKey(pdfKey, 0, 16, enc, new int[64]);
        AesEngine.encryptBlock(n, enc, r);
        byte[] y = new byte[tagLength];
        System.arraycopy(n, tagLength <= 8 ? index * tagLength : 0, y, 0, tagLength);
        return y;
    }

    private byte[] uhash(byte[] m) {
        int iters = tagLength / 4;
        byte[] y = new byte[tagLength];
        for (int i = 0; i < iters; i++) {
            byte[] a = l1Hash(l1Key, i * 16, m);
            byte[] b;
            if (m.length <= 1024) {
                b = new byte[16];
                System.arraycopy(a, 0, b, 8, 8);
            } else {
                b = l2Hash(l2Key, i * 24, a);
            }
            long c = l3Hash(l3Key1, i * 64, l3Key2, i * 4, b);
            putInt(y, i * 4, (int) c);
        }
        return y;
    }

    // L1-HASH: NH over 1024-byte chunks, each result plus the chunk's bit length (mod 2^64).
    private static byte[] l1Hash(byte[] key, int keyOffset, byte[] m) {
        int t = Math.max((m.length + 1023) / 1024, 1);
        byte[] y = new byte[8 * t];
        for (int j = 0; j < t; j++) {
            int start = j * 1024;
            int len = Math.min(1024, m.length - start);
            int padded = Math.max((len + 31) / 32 * 32, 32);
            byte[] chunk = new byte[padded];
            System.arraycopy(m, start, chunk, 0, len);
            long nh = nh(key, keyOffset, chunk) + 8L * len;
            putLong(y, 8 * j, nh);
        }
        return y;
    }

    // NH: message words little-endian, key words big-endian, sums of 32-bit sums multiplied to 64 bits.
    private static long nh(byte[] key, int keyOffset, byte[] m) {
        long y = 0;
        int words = m.length / 4;
        for (int i = 0; i < words; i += 8) {
            for (int k = 0; k < 4; k++) {
                long a = (getIntLE(m, 4 * (i + k)) + getIntBE(key, keyOffset + 4 * (i + k))) & 0xFFFFFFFFL;
                long b = (getIntLE(m, 4 * (i + k + 4)) + getIntBE(key, keyOffset + 4 * (i + k + 4))) & 0xFFFFFFFFL;
                y += a * b;
            }
        }
        return y;
    }

    // L2-HASH: POLY over 64-bit words, switching to 128-bit words after 2^14 bytes.
    private static byte[] l2Hash(byte[] key, int keyOffset, byte[] m) {
        byte[] k64b = new byte[8];
        byte[] k128b = new byte[16];
        System.arraycopy(key, keyOffset, k64b, 0, 8);
        System.arraycopy(key, keyOffset + 8, k128b, 0, 16);
        for (int i = 0; i < 8; i++) {
            k64b[i] &= (byte) ((i % 4 == 0) ? 0x01 : 0xFF);
        }
        for (int i = 0; i < 16; i++) {
            k128b[i] &= (byte) ((i % 4 == 0) ? 0x01 : 0xFF);
        }
        BigInteger k64 = new BigInteger(1, k64b);
        BigInteger k128 = new BigInteger(1, k128b);
        BigInteger limit64 = TWO64.subtract(BigInteger.ONE.shiftLeft(32));
        BigInteger y;
        if (m.length <= (1 << 14)) {
            y = poly(8, limit64, P64, k64, m, 0, m.length, BigInteger.ONE);
        } else {
            y = poly(8, limit64, P64, k64, m, 0, 1 << 14, BigInteger.ONE);
            int rest = m.length - (1 << 14);
            int len2 = (rest + 1 + 15) / 16 * 16;
            byte[] m2 = new byte[16 + len2];
            byte[] yb = toBytes(y, 16);
            System.arraycopy(yb, 0, m2, 0, 16);
            System.arraycopy(m, 1 << 14, m2, 16, rest);
            m2[16 + rest] = (byte) 0x80;
            BigInteger limit128 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE.shiftLeft(96));
            y = poly(16, limit128, P128, k128, m2, 0, m2.length, BigInteger.ONE);
        }
        return toBytes(y, 16);
    }

    private static BigInteger poly(int wordBytes, BigInteger maxWordRange, BigInteger p, BigInteger k, byte[] m,
            int offset, int length, BigInteger start) {
        BigInteger off = BigInteger.ONE.shiftLeft(8 * wordBytes).subtract(p);
        BigInteger marker = p.subtract(BigInteger.ONE);
        BigInteger y = start;
        for (int i = offset; i < offset + length; i += wordBytes) {
            byte[] w = new byte[wordBytes];
            System.arraycopy(m, i, w, 0, wordBytes);
            BigInteger word = new BigInteger(1, w);
            if (word.compareTo(maxWordRange) >= 0) {
                y = k.multiply(y).add(marker).mod(p);
                y = k.multiply(y).add(word.subtract(off)).mod(p);
            } else {
                y = k.multiply(y).add(word).mod(p);
            }
        }
        return y;
    }

    // L3-HASH: inner product of eight 16-bit words with key words mod 2^36 - 5, then xor K2.
    private static long l3Hash(byte[] k1, int k1Offset, byte[] k2, int k2Offset, byte[] m) {
        BigInteger y = BigInteger.ZERO;
        for (int i = 0; i < 8; i++) {
            long word = ((m[2 * i] & 0xFF) << 8) | (m[2 * i + 1] & 0xFF);
            byte[] kb = new byte[8];
            System.arraycopy(k1, k1Offset + 8 * i, kb, 0, 8);
            BigInteger ki = new BigInteger(1, kb).mod(P36);
            y = y.add(ki.multiply(BigInteger.valueOf(word)));
        }
        long r = y.mod(P36).longValue() & 0xFFFFFFFFL;
        return r ^ (getIntBE(k2, k2Offset) & 0xFFFFFFFFL);
    }

    private static int getIntBE(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static int getIntLE(byte[] b, int off) {
        return ((b[off + 3] & 0xFF) << 24) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static void putLong(byte[] b, int off, long v) {
        putInt(b, off, (int) (v >>> 32));
        putInt(b, off + 4, (int) v);
    }

    private static byte[] toBytes(BigInteger v, int length) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }
}
