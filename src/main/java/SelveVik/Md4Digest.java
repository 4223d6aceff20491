package SelveVik;

/**
 * MD4 message digest (RFC 1320). Like MD5 it is refused unless weak algorithms are allowed.
 */
public class Md4Digest extends DigestCodec
{
    private int[] state = new int[4];
    private byte[] buffer = new byte[64];
    private int bufferLength;
    private long byteCount;

    public Md4Digest()
    {
        count = 128;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Md4Digest copy = new Md4Digest();
        System.arraycopy(state, 0, copy.state, 0, 4);
        System.arraycopy(buffer, 0, copy.buffer, 0, 64);
        copy.bufferLength = bufferLength;
        copy.byteCount = byteCount;
        return copy;
    }

    @Override
    public void reset()
    {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        bufferLength = 0;
        byteCount = 0;
    }

    private static void checkAllowed()
    {
        if (!CryptoConfigBase.allowWeakAlgorithms)
        {
            throw new ProviderException(702, "MD4 is deprecated.");
        }
    }

    @Override
    protected void update(byte[] input, int offset, int length)
    {
        checkAllowed();
        byteCount += length;
        while (length > 0)
        {
            int n = Math.min(length, 64 - bufferLength);
            System.arraycopy(input, offset, buffer, bufferLength, n);
            bufferLength += n;
            offset += n;
            length -= n;
            if (bufferLength == 64)
            {
                compress(buffer);
                bufferLength = 0;
            }
        }
    }

    @Override
    protected byte[] finish()
    {
        checkAllowed();
        // Padding: 0x80, zeros up to 56 mod 64, then the bit length as 64 bits, low byte first.
        long bits = byteCount << 3;
        int padLength = (bufferLength < 56 ? 56 : 120) - bufferLength;
        byte[] pad = new byte[padLength + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++)
        {
            pad[padLength + i] = (byte) (bits >>> (8 * i));
        }
        update(pad, 0, pad.length);
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            out[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
        }
        output = out;
        reset();
        return out;
    }

    private void compress(byte[] block)
    {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++)
        {
            x[i] = (block[4 * i] & 0xff) | ((block[4 * i + 1] & 0xff) << 8) | ((block[4 * i + 2] & 0xff) << 16)
                    | ((block[4 * i + 3] & 0xff) << 24);
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];

        // Round 1: F(x, y, z) = (x & y) | (~x & z), shifts 3, 7, 11, 19
        for (int i = 0; i < 16; i += 4)
        {
            a = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[i], 3);
            d = Integer.rotateLeft(d + ((a & b) | (~a & c)) + x[i + 1], 7);
            c = Integer.rotateLeft(c + ((d & a) | (~d & b)) + x[i + 2], 11);
            b = Integer.rotateLeft(b + ((c & d) | (~c & a)) + x[i + 3], 19);
        }
        // Round 2: G(x, y, z) = majority, constant 0x5A827999, word order by columns
        for (int i = 0; i < 4; i++)
        {
            a = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[i] + 0x5a827999, 3);
            d = Integer.rotateLeft(d + ((a & b) | (a & c) | (b & c)) + x[i + 4] + 0x5a827999, 5);
            c = Integer.rotateLeft(c + ((d & a) | (d & b) | (a & b)) + x[i + 8] + 0x5a827999, 9);
            b = Integer.rotateLeft(b + ((c & d) | (c & a) | (d & a)) + x[i + 12] + 0x5a827999, 13);
        }
        // Round 3: H(x, y, z) = x ^ y ^ z, constant 0x6ED9EBA1, words 0 8 4 12 2 10 6 14 1 9 5 13 3 11 7 15
        int[] order = { 0, 2, 1, 3 };
        for (int k = 0; k < 4; k++)
        {
            int i = order[k];
            a = Integer.rotateLeft(a + (b ^ c ^ d) + x[i] + 0x6ed9eba1, 3);
            d = Integer.rotateLeft(d + (a ^ b ^ c) + x[i + 8] + 0x6ed9eba1, 9);
            c = Integer.rotateLeft(c + (d ^ a ^ b) + x[i + 4] + 0x6ed9eba1, 11);
            b = Integer.rotateLeft(b + (c ^ d ^ a) + x[i + 12] + 0x6ed9eba1, 15);
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
