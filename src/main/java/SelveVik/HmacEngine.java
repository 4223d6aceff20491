/*
 * Computes a keyed hash in the HMAC construction over a digest chosen by name. The constructor
 * needs configureBlockSize, initDigests and setBytes in that order: the first sizes the pad
 * arrays, the second creates the two digests that setBytes may use to shorten a long key, and the
 * third fills the XOR-ed pads. update starts the inner digest with the inner pad on first use and
 * feeds it whole blocks through a buffer. finish hashes the rest, then runs the outer digest over
 * the outer pad and the inner result. The started flag locks the key from the first update until
 * reset.
 */
package SelveVik;

abstract class HmacEngine extends KeyedDigest
{
    private boolean started = false;
    private DigestCodec innerDigest = null;
    private DigestCodec outerDigest = null;
    private String algorithmName;
    private byte[] ipad;
    private byte[] opad;
    private byte[] buffer = null;
    private int bufferPos = 0;
    private int blockSize = 64;

    protected HmacEngine(String hashName, byte[] data)
        throws ProtocolException
    {
        configureBlockSize(hashName);
        initDigests(hashName);
        setBytes(data);
    }
    public void configureBlockSize(String alg)
        throws ProtocolException
    {
        //determine block size - used for HMAC iteration
        if (StringUtil.equalsText(alg, "SHA1"))
            blockSize = 64;
        else if (StringUtil.equalsText(alg, "SHA224"))
            blockSize = 64;
        else if (StringUtil.equalsText(alg, "SHA256"))
            blockSize = 64;
        else if (StringUtil.equalsText(alg, "SHA384"))
            blockSize = 128;
        else if (StringUtil.equalsText(alg, "SHA512"))
            blockSize = 128;
        else if (StringUtil.equalsText(alg, "MD5"))
            blockSize = 64;
        else if (StringUtil.equalsText(alg, "RIPEMD160"))
            blockSize = 64;
        else if (StringUtil.equalsText(alg, "BLAKE2S"))
            blockSize = 64;
        else
            throw new ProtocolException("Keyed hash algorithm " + alg + " is not supported.");
        ipad = new byte[blockSize];
        opad = new byte[blockSize];
    }
    public void initDigests(String algorithm)
        throws ProtocolException
    {
        algorithmName = algorithm;
        innerDigest = this.createDigest(algorithmName);
        outerDigest = this.createDigest(algorithmName);
        started = false;
        //we only need to get the size once so do it here
        count = RandomBytes.getHashSize(outerDigest);
        // count is used as a size in bits: a count of 256 gives a 32-byte output array.
        output = new byte[count / 8];
    }
    protected DigestCodec createDigest(String alg)
        throws ProtocolException
    {
        return RandomBytes.createDigest(alg);
    }

    @Override
    public void setBytes(byte[] data)
        throws ProtocolException
    {
        // Refused mid-message because the inner digest has already absorbed the old inner pad
        // while finish would use the new outer pad; reset clears started.
        if (started)
            throw new ProtocolException("Cannot set key once hashing has begun.");
        //hmac key
        if (data == null)
            bytes = new byte[]{};
        else if (data.length > blockSize)//keys longer than the block are hashed first
            bytes = innerDigest.transform(data);
        else
            bytes = data.clone();
        //clear
        for (int i = 0; i < blockSize; ipad[i] = opad[i] = 0, i++);
        //pad ipad and opad with key
        System.arraycopy(bytes, 0, ipad, 0, bytes.length);
        // A key longer than the block has already been replaced by its digest; pad bytes past the
        // key length keep the zeros from the clearing loop.
        System.arraycopy(bytes, 0, opad, 0, bytes.length);
        //xor key with inner and outer pads
        for (int i = 0; i < blockSize; i++)
        {
            ipad[i] ^= 0x36;//inner pad
            opad[i] ^= 0x5C;//outer pad
        }
    }

    @Override
    public void reset()
        throws ProtocolException
    {
        started = false;
        bufferPos = 0;
        innerDigest.reset();
        outerDigest.reset();
    }

    @Override
    protected void update(byte[] src, int offset, int len)
        throws ProtocolException
    {
        if (!started)
        {
            // Needed because setBytes may have run innerDigest over a long key.
            innerDigest.reset();
            //start inner digest
            innerDigest.transformBlock(ipad, 0, blockSize, ipad, 0);
            //initialize buffer
            buffer = new byte[blockSize];
            started = true;
        }
        //update digest
        int srcPos = 0;
        while (srcPos < len)
        {
            // Copies only what fits: with a 64-byte block, bufferPos 50 and 30 input bytes, 14
            // bytes complete a block that is dispatched, then 16 stay buffered.
            int n = Math.min(buffer.length - bufferPos, len - srcPos);

            System.arraycopy(src, offset + srcPos, buffer, bufferPos, n);

            bufferPos += n;
            srcPos += n;
            //if buffer is full dispatch block
            if (bufferPos == buffer.length)
            {
                innerDigest.transformBlock(buffer, 0, buffer.length, buffer, 0);
                bufferPos = 0;
            }
        }

    }

    @Override
    protected byte[] finish()
        throws ProtocolException
    {
        //finalize
        innerDigest.transformFinalBlock(buffer, 0, bufferPos);
        bufferPos = 0;

        //inner digest
        byte[] dig = RandomBytes.getHash(innerDigest);
        //next two digests
        outerDigest.reset();
        //start outer digest
        outerDigest.transformBlock(opad, 0, blockSize, opad, 0);
        //update outer digest
        outerDigest.transformFinalBlock(dig, 0, dig.length);
        // Writes into the reused output field, so each finish overwrites the array handed out by
        // the previous call.
        System.arraycopy(RandomBytes.getHash(outerDigest), 0, output, 0, count / 8);
        return output;
    }
}
