/*
 * Computes MD5 digests: update buffers input into 64-byte blocks and feeds each full block to
 * compressBlock, which mixes it into the four-word state. finish appends MD5 padding and the
 * 64-bit bit count, then returns the state as 16 little-endian bytes. count2 holds the message
 * length in bits and buffer holds the partial block between calls. Both update and finish throw
 * ProviderException 702 unless CryptoConfigBase.allowWeakAlgorithms is set. finish does not reset,
 * so reset must run before hashing another message.
 */
package SelveVik;

public class Md5Digest extends DigestCodec
{
    /**
     * Chaining words A to D; reset loads the standard MD5 starting values and each compressed
     * block adds into them.
     */
    private int[] state = new int[4];
    /**
     * Bit length of all input so far, low 32 bits in [0] and high bits in [1]; the buffer position
     * is derived from it rather than stored.
     */
    private int[] count2 = new int[2];
    /**
     * Pending bytes of the current incomplete 64-byte block.
     */
    private byte[] buffer = new byte[64];

    public Md5Digest()
    {
        count = 128;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A fresh instance gets its arrays filled element by element, so the clone shares no
        // arrays with this digest and both can continue independently.
        Md5Digest obj = new Md5Digest();
        for (int i = 0; i < state.length; ++i)
            obj.state[i] = state[i];
        for (int i = 0; i < count2.length; ++i)
            obj.count2[i] = count2[i];
        for (int i = 0; i < buffer.length; ++i)
            obj.buffer[i] = buffer[i];

        return obj;
    }


    @Override
    public void reset()
    {
        // Clearing the length matters as much as the state, because update derives its buffer
        // position from count2[0].
        count2[1] = count2[0] = 0;
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        for (int i = 0; i < buffer.length; ++i)
        {
            buffer[i] = 0;
        }

    }

    @Override
    protected void update(byte[] ibuffer, int offset, int length)
    {
        if (!CryptoConfigBase.allowWeakAlgorithms)
        {
            throw new ProviderException(702,
                    "MD5 is deprecated.");
        }

        // Bytes already buffered: the bit count divided by 8, modulo 64.
        int index = (count2[0] >>> 3) & 0x3F;
        count2[0] += length << 3;

        // Unsigned comparison detects carry out of the low word: if the new low value is smaller
        // than the amount added, it wrapped, so the high word is incremented.
        if (((count2[0] & 0xffffffffL) < (length << 3)))
        {
            ++count2[1];
        }
        // Adds the bits of length that the shift by 3 pushed past the low word.
        count2[1] += length >>> 29;

        int partLen = 64 - index;
        int i = 0;

        // Example: index 60 and length 10 give partLen 4; those 4 bytes complete the buffer, which
        // is compressed, the loop does not run since 4+63 >= 10, and the last 6 bytes land at
        // buffer[0..5].
        if (length >= partLen)
        {
            System.arraycopy(ibuffer, offset, buffer, index, partLen);
            compressBlock(buffer);

            // Full blocks go through a separate array, leaving buffer free for the tail.
            byte[] buffer2 = new byte[64];

            for (i = partLen; i+63 < length; i += 64)
            {
                System.arraycopy(ibuffer, i+offset, buffer2, 0, buffer2.length);
                compressBlock(buffer2);
            }
            index = 0;
        }

        // Copies what is left after the last full block; when length < partLen, i stays 0 and all
        // input is appended at index.
        System.arraycopy(ibuffer, offset+i, buffer, index, length - i);
    }


    @Override
    protected byte[] finish()
    {
        if (!CryptoConfigBase.allowWeakAlgorithms)
        {
            throw new ProviderException(702,
                    "MD5 is deprecated.");
        }

        byte[] bits;
        // The length is captured before padding, because the padding updates below advance count2.
        bits = toBytes(count2);
        int index = (count2[0] >>> 3) & 0x3f;
        // Padding brings the length to 56 mod 64, leaving 8 bytes for the bit count: index 55 pads
        // 1 byte, index 56 pads 64, index 0 pads 56.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        byte[] padding = new byte[padLen];
        // The padding is a single 1 bit (0x80) followed by zero bytes.
        padding[0] = (byte)0x80;
        for (int i=1; i<padLen; i++)
        {
            padding[i] = 0;
        }

        update(padding, 0, padding.length);
        // These 8 bytes complete exactly one final block, so buffer holds no pending data
        // afterwards.
        update(bits, 0, bits.length);

        // Kept in the inherited output field as well as returned.
        output = toBytes(state);
        return output;
    }

    private void compressBlock(byte[] b)
    {
        // Four rounds of 16 steps; each step adds a round function of the other three words, one
        // message word and a constant, rotates left, then adds the neighbouring word.
        int a = state[0], bb = state[1], c = state[2], d = state[3];
        int[] x = toWords(b);

        /* Round 1 */
        a += ((bb & c) | (~bb & d)) + x[0] + 0xd76aa478;
        a = (a << 7 | a >>> 25) + bb;

        // Round 1 uses (b & c) | (~b & d), rotations 7, 12, 17, 22 and message words 0 to 15 in
        // order.
        d += ((a & bb) | (~a & c)) + x[1] + 0xe8c7b756;
        d = (d << 12 | d >>> 20) + a;

        c += ((d & a) | (~d & bb)) + x[2] + 0x242070db;
        c = (c << 17 | c >>> 15) + d;

        bb += ((c & d) | (~c & a)) + x[3] + 0xc1bdceee;
        bb = (bb << 22 | bb >>> 10) + c; // 4
        a += ((bb & c) | (~bb & d)) + x[4] + 0xf57c0faf;
        a = (a << 7 | a >>> 25) + bb;

        d += ((a & bb) | (~a & c)) + x[5] + 0x4787c62a;
        d = (d << 12 | d >>> 20) + a; // 6
        c += ((d & a) | (~d & bb)) + x[6] + 0xa8304613;
        c = (c << 17 | c >>> 15) + d; // 7
        bb += ((c & d) | (~c & a)) + x[7] + 0xfd469501;
        bb = (bb << 22 | bb >>> 10) + c; // 8

        a += ((bb & c) | (~bb & d)) + x[8] + 0x698098d8;
        a = (a << 7 | a >>> 25) + bb; // 9
        d += ((a & bb) | (~a & c)) + x[9] + 0x8b44f7af;
        d = (d << 12 | d >>> 20) + a; // 10
        c += ((d & a) | (~d & bb)) + x[10] + 0xffff5bb1;
        c = (c << 17 | c >>> 15) + d; // 11
        bb += ((c & d) | (~c & a)) + x[11] + 0x895cd7be;
        bb = (bb << 22 | bb >>> 10) + c; // 12

        a += ((bb & c) | (~bb & d)) + x[12] + 0x6b901122;
        a = (a << 7 | a >>> 25) + bb; // 13
        d += ((a & bb) | (~a & c)) + x[13] + 0xfd987193;
        d = (d << 12 | d >>> 20) + a; // 14
        c += ((d & a) | (~d & bb)) + x[14] + 0xa679438e;
        c = (c << 17 | c >>> 15) + d; // 15
        bb += ((c & d) | (~c & a)) + x[15] + 0x49b40821;
        bb = (bb << 22 | bb >>> 10) + c; // 16

        /* Round 2 */
        a += ((bb & d) | (c & ~d)) + x[1] + 0xf61e2562;
        a = (a << 5 | a >>> 27) + bb; // 17
        // Round 2 uses (b & d) | (c & ~d), rotations 5, 9, 14, 20 and message words (1 + 5k) mod
        // 16.
        d += ((a & c) | (bb & ~c)) + x[6] + 0xc040b340;
        d = (d << 9 | d >>> 23) + a; // 18
        c += ((d & bb) | (a & ~bb)) + x[11] + 0x265e5a51;
        c = (c << 14 | c >>> 18) + d; // 19
        bb += ((c & a) | (d & ~a)) + x[0] + 0xe9b6c7aa;
        bb = (bb << 20 | bb >>> 12) + c; // 20
        a += ((bb & d) | (c & ~d)) + x[5] + 0xd62f105d;
        a = (a << 5 | a >>> 27) + bb; // 21
        d += ((a & c) | (bb & ~c)) + x[10] + 0x02441453;
        d = (d << 9 | d >>> 23) + a; // 22
        c += ((d & bb) | (a & ~bb)) + x[15] + 0xd8a1e681;
        c = (c << 14 | c >>> 18) + d; // 23
        bb += ((c & a) | (d & ~a)) + x[4] + 0xe7d3fbc8;
        bb = (bb << 20 | bb >>> 12) + c; // 24
        a += ((bb & d) | (c & ~d)) + x[9] + 0x21e1cde6;
        a = (a << 5 | a >>> 27) + bb; // 25
        d += ((a & c) | (bb & ~c)) + x[14] + 0xc33707d6;
        d = (d << 9 | d >>> 23) + a; // 26
        c += ((d & bb) | (a & ~bb)) + x[3] + 0xf4d50d87;
        c = (c << 14 | c >>> 18) + d; // 27
        bb += ((c & a) | (d & ~a)) + x[8] + 0x455a14ed;
        bb = (bb << 20 | bb >>> 12) + c; // 28
        a += ((bb & d) | (c & ~d)) + x[13] + 0xa9e3e905;
        a = (a << 5 | a >>> 27) + bb; // 29
        d += ((a & c) | (bb & ~c)) + x[2] + 0xfcefa3f8;
        d = (d << 9 | d >>> 23) + a; // 30
        c += ((d & bb) | (a & ~bb)) + x[7] + 0x676f02d9;
        c = (c << 14 | c >>> 18) + d; // 31
        bb += (((c & a) | (d & ~a)) + x[12] + 0x8d2a4c8a);
        bb = (bb << 20 | bb >>> 12) + c; /* 32 */

        /* Round 3 */
        a += ((bb ^ c ^ d) + x[5] + 0xfffa3942);
        a = (a << 4 | a >>> 28) + bb; /* 33 */
        // Round 3 uses b ^ c ^ d, rotations 4, 11, 16, 23 and message words (5 + 3k) mod 16.
        d += (a ^ bb ^ c) + x[8] + 0x8771f681;
        d = (d << 11 | d >>> 21) + a; // 34
        c += (d ^ a ^ bb) + x[11] + 0x6d9d6122;
        c = (c << 16 | c >>> 16) + d; // 35
        bb += (c ^ d ^ a) + x[14] + 0xfde5380c;
        bb = (bb << 23 | bb >>> 9) + c; // 36
        a += (bb ^ c ^ d) + x[1] + 0xa4beea44;
        a = (a << 4 | a >>> 28) + bb; // 37
        d += (a ^ bb ^ c) + x[4] + 0x4bdecfa9;
        d = (d << 11 | d >>> 21) + a; // 38
        c += (d ^ a ^ bb) + x[7] + 0xf6bb4b60;
        c = (c << 16 | c >>> 16) + d; // 39
        bb += (c ^ d ^ a) + x[10] + 0xbebfbc70;
        bb = (bb << 23 | bb >>> 9) + c; // 40
        a += (bb ^ c ^ d) + x[13] + 0x289b7ec6;
        a = (a << 4 | a >>> 28) + bb; // 41
        d += (a ^ bb ^ c) + x[0] + 0xeaa127fa;
        d = (d << 11 | d >>> 21) + a; // 42
        c += (d ^ a ^ bb) + x[3] + 0xd4ef3085;
        c = (c << 16 | c >>> 16) + d; // 43
        bb += (c ^ d ^ a) + x[6] + 0x04881d05;
        bb = (bb << 23 | bb >>> 9) + c; // 44
        a += (bb ^ c ^ d) + x[9] + 0xd9d4d039;
        a = (a << 4 | a >>> 28) + bb; // 45
        d += (a ^ bb ^ c) + x[12] + 0xe6db99e5;
        d = (d << 11 | d >>> 21) + a; // 46
        c += (d ^ a ^ bb) + x[15] + 0x1fa27cf8;
        c = (c << 16 | c >>> 16) + d; // 47
        bb += (c ^ d ^ a) + x[2] + 0xc4ac5665;
        bb = (bb << 23 | bb >>> 9) + c; /* 48 */

        /* Round 4 */
        a += ((c ^ (bb | ~d)) + x[0] + 0xf4292244);
        a = (a << 6 | a >>> 26) + bb; // 49
        // Round 4 uses c ^ (b | ~d), rotations 6, 10, 15, 21 and message words 7k mod 16.
        d += (bb ^ (a | ~c)) + x[7] + 0x432aff97;
        d = (d << 10 | d >>> 22) + a; // 50
        c += (a ^ (d | ~bb)) + x[14] + 0xab9423a7;
        c = (c << 15 | c >>> 17) + d; // 51
        bb += (d ^ (c | ~a)) + x[5] + 0xfc93a039;
        bb = (bb << 21 |bb >>> 11) + c; // 52
        a += (c ^ (bb | ~d)) + x[12] + 0x655b59c3;
        a = (a << 6 | a >>> 26) + bb; // 53
        d += (bb ^ (a | ~c)) + x[3] + 0x8f0ccc92;
        d = (d << 10 | d >>> 22) + a; // 54
        c += (a ^ (d | ~bb)) + x[10] + 0xffeff47d;
        c = (c << 15 | c >>> 17) + d; // 55
        bb += (d ^ (c | ~a)) + x[1] + 0x85845dd1;
        bb = (bb << 21 | bb >>> 11) + c; // 56
        a += (c ^ (bb | ~d)) + x[8] + 0x6fa87e4f;
        a = (a << 6 | a >>> 26) + bb; // 57
        d += (bb ^ (a | ~c)) + x[15] + 0xfe2ce6e0;
        d = (d << 10 | d >>> 22) + a; // 58
        c += (a ^ (d | ~bb)) + x[6] + 0xa3014314;
        c = (c << 15 | c >>> 17) + d; // 59
        bb += (d ^ (c | ~a)) + x[13] + 0x4e0811a1;
        bb = (bb << 21 | bb >>> 11) + c; // 60
        a += (c ^ (bb | ~d)) + x[4] + 0xf7537e82;
        a = (a << 6 | a >>> 26) + bb; // 61
        d += (bb ^ (a | ~c)) + x[11] + 0xbd3af235;
        d = (d << 10 | d >>> 22) + a; // 62
        c += (a ^ (d | ~bb)) + x[2] + 0x2ad7d2bb;
        c = (c << 15 | c >>> 17) + d; // 63
        bb += (d ^ (c | ~a)) + x[9] + 0xeb86d391;
        bb = (bb << 21 | bb >>> 11) + c; // 64

        // Adding the block result into the previous state chains every block to all earlier ones;
        // int overflow wraps modulo 2^32 as MD5 requires.
        state[0] += a;
        state[1] += bb;
        state[2] += c;
        state[3] += d;
    }

    private byte[] toBytes(int [] values)
    {
        // Little-endian: each int becomes four bytes, lowest first, so 0x01020304 gives 04 03 02
        // 01.
        int count = values.length * 4;
        byte[] buf = new byte[count];

        int val_k = 0;
        int bufk = 0;
        while(bufk < count)
        {
            buf[bufk++] = (byte)values[val_k];
            buf[bufk++] = (byte)(values[val_k] >>> 8); // 2
            buf[bufk++] = (byte)(values[val_k] >>> 16); // 3
            buf[bufk++] = (byte)(values[val_k] >>> 24); // 4
            val_k++;
        }

        return buf;
    }

    private int[] toWords(byte[] buf)
    {
        // A 64-byte block gives 16 words; the input length is expected to be a multiple of 4.
        int count = buf.length/4;
        int [] result = new int[count];

        int bufk = 0;
        int valk = 0;
        while(valk < result.length)
        {
            // The masks undo sign extension: byte 0x80 widens to 0xFFFFFF80, and without the masks
            // those high bits would overwrite the other bytes.
            result[valk++] = (0xff & buf[bufk++])
            | (0xff00 & (buf[bufk++]<<8))
            | (0xff0000 & (buf[bufk++]<<16))
            | (0xff000000 & (buf[bufk++]<<24));
        }

        return result;
    }

}
