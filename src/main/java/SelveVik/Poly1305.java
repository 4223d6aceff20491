/*
 * Computes a Poly1305 one-time authenticator. setKey takes a 32-byte key: the first 16 bytes form
 * the clamped multiplier r and the last 16 form the pad added at the end. update feeds message
 * bytes in 16-byte blocks, holding a partial tail between calls. finish pads that tail, reduces
 * the result and adds the pad, and getTag then returns 16 bytes. The accumulator is five 32-bit
 * limbs in little-endian order, with limb 4 holding the bits at 2^128 and above.
 */
package SelveVik;

public class Poly1305
{
    private int[] pad = new int[4];
    /**
     * The multiplier r as four little-endian words, clamped after loading.
     */
    private int[] rKey = new int[4];
    private int[] accumulator = new int[5];

    /**
     * Number of tail bytes, from 0 to 15, waiting in buffer for a full block or for finish.
     */
    private int bufferedLength = 0;
    private byte[] buffer = new byte[16];
    /**
     * Empty until finish, and emptied again by reset.
     */
    private byte[] tag = new byte[0];

    public Poly1305()
    {
        // reset also clears the key, so setKey must follow any reset before update.
        reset();
    }

    public void reset()
    {
        bufferedLength = 0;
        for (int i=0;i<16;i++) buffer[i] = 0;

        for (int i=0;i<4;i++)
        {
            rKey[i] = 0;
            pad[i] = 0;
        }
        for (int i=0;i<5;i++)
        {
            accumulator[i] = 0;
        }
        tag = new byte[0];
    }

    public void clear()
    {
        reset();
    }

    /**
     * The key needs at least 32 bytes; the return value is always 0.
     */
    public int setKey(byte[] key)
    {
        loadWords(key, 0, 16, rKey);
        loadWords(key, 16, 16, pad);
        clampKey();
        return 0;
    }

    public void update(byte[] data, int offset, int len)
    {
        absorb(data, offset, len, this);
    }

    public void finish()
    {
        tag = finalizeBlock(this);
    }

    public byte[] getTag() { return tag; }

    private void absorb(byte[] data, int offset, int len, Poly1305 poly)
    {
        if (data == null) throw new NullParameterException("data");
        if (len == 0) return;
        // Fills the pending tail first. With 10 bytes buffered and len 20, 6 bytes complete a
        // block, which is processed, and the remaining 14 become the new tail.
        if (poly.bufferedLength > 0)
        {
            int need = 16 - poly.bufferedLength;
            if (len < need)
            {
                System.arraycopy(data, offset, poly.buffer, poly.bufferedLength, len);
                poly.bufferedLength += len;
                return;
            }
            else
            {
                System.arraycopy(data, offset, poly.buffer, poly.bufferedLength, need);
                // hibit 1 adds 2^128 to each full block, which marks the block's length.
                processBlocks(poly.buffer, 16, 0, 1,poly);
                offset += need;
                len -= need;
            }
        }
        // blocks is the largest multiple of 16 in len; the remainder is kept for later.
        final int rest = len % 16;
        final int blocks = len - rest;
        if (blocks >= 16)
        {
            processBlocks(data, blocks, offset, 1, poly);
            offset += blocks;
        }

        if (rest > 0) System.arraycopy(data, offset, poly.buffer, 0, rest);
        poly.bufferedLength = rest;
    }

    private byte[] finalizeBlock(Poly1305 poly)
    {
        int[] buffer = new int[5];

        if (poly.bufferedLength > 0)
        {
            // Appends a 0x01 byte after the tail and zero-fills the rest; with 5 tail bytes, byte
            // 5 is 1 and bytes 6 to 15 are 0. hibit is then 0, since the 1 already marks the end.
            poly.buffer[poly.bufferedLength++] = 1;
            for (int i=poly.bufferedLength; i<16; i++) poly.buffer[i] = 0;
            processBlocks(poly.buffer, 16, 0, 0, poly);
        }

        // compute accumulator + 5 to decide whether the value must be reduced modulo 2^130 - 5
        long t0 = (poly.accumulator[0] & 0xffffffffL) + 5;
        buffer[0] =(int)t0;
        long t1 = (poly.accumulator[1] & 0xffffffffL) + (t0 >> 32);
        buffer[1] =(int)t1;
        long t2 = (poly.accumulator[2] & 0xffffffffL) + (t1 >> 32);
        buffer[2] =(int)t2;
        long t3 = (poly.accumulator[3] & 0xffffffffL) + (t2 >> 32);
        buffer[3] =(int)t3;
        buffer[4] = poly.accumulator[4] +(int)(t3 >> 32);

        // buffer[4]>>2 is 1 when accumulator+5 reaches 2^130, that is, when the accumulator is at
        // least 2^130-5. The mask then selects the sum's low 128 bits, which equal the reduced
        // value; otherwise the accumulator is kept. This avoids a branch.
        final int mask = 0 -(buffer[4] >> 2);
        buffer[0] &= mask;
        buffer[1] &= mask;
        buffer[2] &= mask;
        buffer[3] &= mask;

        final int nmask = ~mask;
        poly.accumulator[0] = poly.accumulator[0] & nmask | buffer[0];
        poly.accumulator[1] = poly.accumulator[1] & nmask | buffer[1];
        poly.accumulator[2] = poly.accumulator[2] & nmask | buffer[2];
        poly.accumulator[3] = poly.accumulator[3] & nmask | buffer[3];

        // Adds the pad modulo 2^128; the carry out of limb 3 is dropped because only four limbs
        // form the tag.
        t0 = (poly.accumulator[0] & 0xffffffffL) +(poly.pad[0] & 0xffffffffL);
        poly.accumulator[0] =(int)t0;
        t1 = (poly.accumulator[1] & 0xffffffffL) +(t0 >> 32) +(poly.pad[1] & 0xffffffffL);
        poly.accumulator[1] =(int)t1;
        t2 = (poly.accumulator[2] & 0xffffffffL) +(t1 >> 32) +(poly.pad[2] & 0xffffffffL);
        poly.accumulator[2] =(int)t2;
        t3 = (poly.accumulator[3] & 0xffffffffL) +(t2 >> 32) +(poly.pad[3] & 0xffffffffL);
        poly.accumulator[3] =(int)t3;

        poly.tag = toBytes(poly.accumulator);

        return poly.tag;
    }

    /**
     * Writes the first four words as 16 little-endian bytes; limb 4 is never emitted.
     */
    private byte[] toBytes(int[] words)
    {
        byte[] bytes = new byte[16];

        int j = 0;
        for (int i=0;i<16;)
        {
            bytes[i++] =(byte)(words[j] & 0xff);
            bytes[i++] =(byte)(words[j] >> 8 & 0xff);
            bytes[i++] =(byte)(words[j] >> 16 & 0xff);
            bytes[i++] =(byte)(words[j] >> 24 & 0xff);
            j++;
        }

        return bytes;
    }

    private void loadWords(byte[] data, int offset, int count, int[] words)
    {
        count += offset;

        for (int i=0,j=offset; j<count; i++)
        {
            // The masks strip the sign extension Java applies to bytes, so each byte lands
            // unsigned in its own position.
            words[i] =(data[j++] & 0xff) |
                (data[j++] << 8 & 0xff00) |
                (data[j++] << 16 & 0xff0000) |
                (data[j++] << 24 & 0xffffff00);
        }
    }

    private void clampKey()
    {
        // Clears the top four bits of every word and the low two bits of words 1 to 3, which is
        // the clamping Poly1305 requires of r.
        rKey[0] &= 0x0fffffff;
        rKey[1] &= 0x0ffffffc;
        rKey[2] &= 0x0ffffffc;
        rKey[3] &= 0x0ffffffc;
    }

    private void processBlocks(byte[] data, int len, int offset, int hibit, Poly1305 poly)
    {
        int s1, s2, s3;
        // The clamp clears the low two bits of r1 to r3, so r>>>2 is exact and s equals 5r/4 with
        // no loss.
        s1 = poly.rKey[1] +(poly.rKey[1] >>> 2);
        s2 = poly.rKey[2] +(poly.rKey[2] >>> 2);
        s3 = poly.rKey[3] +(poly.rKey[3] >>> 2);

        // Handles floor(len/16) blocks; callers always pass a multiple of 16.
        while (len >= 16)
        {
            int word0 =(data[offset++] & 0xff) |
                (data[offset++] << 8 & 0xff00) |
                (data[offset++] << 16 & 0xff0000) |
                (data[offset++] << 24 & 0xffffff00);
            long t0 = (poly.accumulator[0] & 0xffffffffL) +(word0 & 0xffffffffL);
            poly.accumulator[0] = (int)t0;

            int word1 =(data[offset++] & 0xff) |
                (data[offset++] << 8 & 0xff00) |
                (data[offset++] << 16 & 0xff0000) |
                (data[offset++] << 24 & 0xffffff00);
            long t1 = (poly.accumulator[1] & 0xffffffffL) +(t0 >>> 32) +(word1 & 0xffffffffL);
            poly.accumulator[1] = (int)t1;

            int word2 =(data[offset++] & 0xff) |
                (data[offset++] << 8 & 0xff00) |
                (data[offset++] << 16 & 0xff0000) |
                (data[offset++] << 24 & 0xffffff00);
            long t2 = (poly.accumulator[2] & 0xffffffffL) +(t1 >>> 32) +(word2 & 0xffffffffL);
            poly.accumulator[2] = (int)t2;

            int word3 =(data[offset++] & 0xff) |
                (data[offset++] << 8 & 0xff00) |
                (data[offset++] << 16 & 0xff0000) |
                (data[offset++] << 24 & 0xffffff00);
            long t3 = (poly.accumulator[3] & 0xffffffffL) +(t2 >>> 32) +(word3 & 0xffffffffL);
            poly.accumulator[3] = (int)t3;

            // Limb 4 collects the carry out of limb 3 plus the hibit.
            poly.accumulator[4] += (int)(t3 >>> 32) + hibit;

            // multiply the accumulator by r, folding the high limbs back in via s = r + r/4
            t0 = (poly.accumulator[0] & 0xffffffffL) * poly.rKey[0] +
                (poly.accumulator[1] & 0xffffffffL) * s3 +
                (poly.accumulator[2] & 0xffffffffL) * s2 +
                (poly.accumulator[3] & 0xffffffffL) * s1;

            t1 = (poly.accumulator[0] & 0xffffffffL) * poly.rKey[1] +
                (poly.accumulator[1] & 0xffffffffL) * poly.rKey[0] +
                (poly.accumulator[2] & 0xffffffffL) * s3 +
                (poly.accumulator[3] & 0xffffffffL) * s2 +
                (long)poly.accumulator[4] * s1;

            t2 = (poly.accumulator[0] & 0xffffffffL) * poly.rKey[2] +
                (poly.accumulator[1] & 0xffffffffL) * poly.rKey[1] +
                (poly.accumulator[2] & 0xffffffffL) * poly.rKey[0] +
                (poly.accumulator[3] & 0xffffffffL) * s3 +
                (long)poly.accumulator[4] * s2;

            t3 = (poly.accumulator[0] & 0xffffffffL) * poly.rKey[3] +
                (poly.accumulator[1] & 0xffffffffL) * poly.rKey[2] +
                (poly.accumulator[2] & 0xffffffffL) * poly.rKey[1] +
                (poly.accumulator[3] & 0xffffffffL) * poly.rKey[0] +
                (long)poly.accumulator[4] * s3;

            // Limb 4 is small after reduction and r0 has its top four bits cleared, so this int
            // product does not overflow.
            poly.accumulator[4] =poly.accumulator[4] * poly.rKey[0];

            poly.accumulator[0] =(int)t0;
            t1 += t0 >>>32;
            poly.accumulator[1] =(int)t1;
            t2 += t1 >>>32;
            poly.accumulator[2] =(int)t2;
            t3 += t2 >>>32;
            poly.accumulator[3] =(int)t3;
            poly.accumulator[4] +=(int)(t3 >>> 32);

            // partial reduction modulo 2^130 - 5 with constant-time carry propagation
            int u =(poly.accumulator[4] >>> 2) +(poly.accumulator[4] & ~3);
            poly.accumulator[4] &= 3;
            poly.accumulator[0] += u;

            // Bit 31 of this expression is 1 exactly when the unsigned sum is below u, that is,
            // when the addition wrapped. It yields the carry into the next limb without a branch.
            u =(poly.accumulator[0] ^(poly.accumulator[0] ^ u |(poly.accumulator[0] - u) ^ u)) >>> 31;
            poly.accumulator[1] += u;
            u =(poly.accumulator[1] ^(poly.accumulator[1] ^ u |(poly.accumulator[1] - u) ^ u)) >>> 31;
            poly.accumulator[2] += u;
            u =(poly.accumulator[2] ^(poly.accumulator[2] ^ u |(poly.accumulator[2] - u) ^ u)) >>> 31;
            poly.accumulator[3] += u;
            u =(poly.accumulator[3] ^(poly.accumulator[3] ^ u |(poly.accumulator[3] - u) ^ u)) >>> 31;
            poly.accumulator[4] += u;

            len -= 16;
        }
    }
}
