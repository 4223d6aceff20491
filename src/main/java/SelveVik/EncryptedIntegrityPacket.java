package SelveVik;

public class EncryptedIntegrityPacket
    extends StreamBase
{
    /// <summary>
    /// The version of this packet.
    /// </summary>
    private int version;

    /// <summary>
    /// The encrypted payload packet buffer.
    /// </summary>
    private PacketBuffer dataBuffer = new PacketBuffer();

    private int blockSize;
    private boolean decrypting;
    private CryptoFacade cipher;
    private PacketBuffer headerBuffer = new PacketBuffer();
    private PacketBuffer trailerBuffer = new PacketBuffer();
    // Buffer for input data waiting to be processed.
    private byte[] chunkBuffer = new byte[262144];
    // Number of valid bytes in the chunk buffer.
    private int chunkUsed;
    // v2 parameters
    private byte symAlgorithm;
    private byte aeadMode;
    private byte chunkBits;
    private PacketBuffer saltBuffer = new PacketBuffer();
    private byte[] sessionKey;
    private byte[] baseIv;
    // Chunk accumulation buffer for v2.
    private byte[] chunkWork;
    private int chunkPos;
    private long totalBytes;

    CryptoFacade digestEngine;

    /**
     * Initializes a new instance of the EncryptedIntegrityPacket class.
     */
    public EncryptedIntegrityPacket()
    {
        // Set the packet type.
        setPacketType(18);
        this.version = 1;
        this.decrypting = false;
        this.blockSize = 0;
        this.chunkUsed = 0;
        // Chunk size is 1 << (chunkBits + 6); the default 6 gives 4096-byte chunks.
        this.chunkBits = 6;
        this.chunkPos = 0;
        this.totalBytes = 0;
        this.symAlgorithm = 0x07;
        this.aeadMode = 0x02;
    }

    /**
     * Gets the version number of this packet.
     */
    public int getVersion()
    {
        ensureParsed();
        return this.version;
    }

    /**
     * Gets the encrypted data packet buffer.
     */
    public byte[] getData()
    {
        ensureParsed();
        return this.dataBuffer.getBytes();
    }

    /**
     * Gets the length of the encrypted data packet buffer.
     */
    public int getDataLength()
    {
        ensureParsed();
        return this.dataBuffer.getLength();
    }

    /**
     * The header before the data is the version byte.
     */
    @Override
    public int getHeaderLength()
    {
        return 1;
    }

    /**
     * Prepares this packet for decryption with the given session key.
     * For version 1 the header is decrypted and its prefix checked;
     * for version 2 the chunk keys are derived.
     * @param buf Key buffer.
     * @param keyOffset Key offset.
     * @param keySize Symmetric algorithm.
     * @throws ProviderException
     */
    public void startDecryption(byte[] buf, int keyOffset, int keySize) throws ProviderException
    {
        try
        {
            // The flag is set before any parsing, so a failure below still leaves the packet in
            // decrypt state.
            this.decrypting = true;

            if (this.getVersion() == 2)
            {
                if (this.chunkBits < 0 || this.chunkBits > 16)
                {
                    throw new ProviderException(130, "Invalid chunk size.");
                }
                this.deriveKeys(buf, this.symAlgorithm, this.aeadMode);
                int taglen = PgpUtils.getAeadTagLength(this.aeadMode);
                // Room for one full chunk plus its tag, since on input the tag follows each chunk.
                this.chunkWork = new byte[(1 << (this.chunkBits + 6)) + taglen];
                this.chunkPos = 0;
                this.totalBytes = 0;
                this.blockSize = PgpUtils.getSymmetricBlockSize(this.symAlgorithm) / 8;
                return;
            }

            // For version 1, keySize carries the algorithm id, not a byte count.
            this.blockSize = PgpUtils.getSymmetricBlockSize(keySize) / 8;

            // Create an OpenPgpCrypto instance for decrypting this data packet.
            this.cipher = PgpUtils.createSymmetricCipher(
                keySize,
                buf,
                new byte[this.blockSize],
                true,
                4,
                1
            );

            // Create a temporary buffer.
            PacketBuffer header = new PacketBuffer();
            // The prefix is one block of random data plus two check bytes, for example 18 bytes
            // with a 16-byte block.
            int headerSize = this.blockSize + 2;
            // Two blocks are read so that decrypted bytes after the prefix are kept too.
            byte[] headerBuf = new byte[this.blockSize * 2];
            int nLen;

            if (this.isStreamInput())
            {
                //
                // We don't know how much data is available, so accumulate as
                // much data as we can get to decrypt up to the header size.
                //
                int offset = 0;

                nLen = this.readInput(headerBuf, headerBuf.length);
                if (nLen < headerBuf.length && this.hasMoreInput())
                {
                    // May need to fill up the header buffer first.
                    offset = nLen;
                    byte[] buffer = new byte[headerBuf.length];

                    while ((offset < headerBuf.length) &&
                        this.hasMoreInput() && (nLen > 0))
                    {
                        nLen = this.readInput(buffer,
                            headerBuf.length - offset);
                        if (nLen <= 0)
                        {
                            break;
                        }

                        PgpUtils.copyBytes(buffer, 0, headerBuf, offset, nLen);
                        offset += nLen;
                    }

                    nLen = offset;
                }

                // Keeps nLen inside the buffer even if the reads returned more than was requested.
                nLen = PgpUtils.minInt(headerBuf.length, nLen);
            }
            else
            {
                nLen = PgpUtils.minInt(headerBuf.length, this.getDataLength());
                PgpUtils.copyBytes(this.getData(), 0, headerBuf, 0, nLen);
            }

            //
            // Decrypt the header and check the prefix.
            //
            if (nLen < headerSize)
            {
                throw new ProviderException(130, "Not enough data.");
            }

            // Decrypt the header.
            byte[] decryptedHeader = this.cipher.symDecrypt(headerBuf, 0, nLen, false);
            header.setBytes(decryptedHeader);

            // The last two prefix bytes repeat the two before them.
            if (header.byteAt(headerSize - 3) != header.byteAt(headerSize - 1) ||
                header.byteAt(headerSize - 4) != header.byteAt(headerSize - 2))
            {
                throw new ProviderException(130, "The key is invalid.");
            }

            this.digestEngine = PgpUtils.createDigest(2);
            // The MDC hash covers the prefix, so it is fed first.
            PgpUtils.updateContext(this.digestEngine, header.getBytes(), headerSize);

            //
            // Keep the decrypted data that follows the header.
            //
            this.headerBuffer.appendBuffer(header);
            this.headerBuffer.removeFirst(headerSize);

            // Move the remaining decrypted data to the trailer buffer.
            if (this.isStreamInput())
            {
                // With streamed input, extra decrypted bytes go to the trailer so readData
                // sends them on in order.
                this.trailerBuffer.appendBuffer(this.headerBuffer);
                this.headerBuffer.clear();
            }
        }
        catch (Exception e)
        {
            throw new ProviderException(e, 130,
                PgpUtils.getErrorMessage(130));
        }
    }

    /**
     * Decrypt data from this GPG data packet.
     * @param buf Key buffer.
     * @param keyOffset Key offset.
     * @param keySize Symmetric algorithm.
     * @param out Receives the decrypted data.
     * @throws ProviderException
     */
    public void decryptInto(byte[] buf, int keyOffset, int keySize, ByteStringBuilder out) throws ProviderException
    {
        try
        {
            this.startDecryption(buf, keyOffset, keySize);

            if (this.version == 1)
            {
                // The offset in the ciphertext where undecrypted data starts: prefix plus
                // already-decrypted bytes.
                int decryptSize = this.headerBuffer.getLength() + this.blockSize + 2;

                // Start with the data already decrypted after the header.
                out.appendOther(this.headerBuffer);

                // Decrypt the remaining data.
                out.append(
                    this.cipher.symDecrypt(
                        this.getData(),
                        decryptSize,
                        this.getDataLength() - decryptSize,
                        true
                    )
                );

                // Update the hash function chain.
                PgpUtils.updateContext(this.digestEngine, out.getBytes(), out.getLength() - 22);

                //
                // Copy and remove the remaining Modification Detection Code bytes and
                // leave just the plain text data in the outgoing buffer.
                //
                this.trailerBuffer.assign(out.getBytesAt(out.getLength() - 22), 22);

                //Remove the remaining Modification Detection Code bytes
                out.setLength(out.getLength() - 22);
            }
            else
            {
                // Version 2 decrypts the whole buffer as the final call, so the closing tag is
                // checked too.
                out.setBytes(this.decryptChunks(this.getData(), 0, this.getDataLength(), true));
            }
            // The result is decrypted plain text.
        }
        catch (Exception e)
        {
            throw new ProviderException(e, 130,
                PgpUtils.getErrorMessage(130));
        }
    }

    /**
     * Sets up the packet to allow stream encryption of the integrity
     * protected data.
     */
    public void startEncryption(byte[] buf, int keyOffset, int keySize, int algo, int chunkBits)
    {
        // A nonzero AEAD algorithm switches to version 2; a zero one leaves the version unchanged.
        if (algo != 0)
        {
            this.version = 2;
            this.symAlgorithm = (byte)keySize;
            this.aeadMode = (byte)algo;
            this.chunkBits = (byte)chunkBits;
        }

        this.decrypting = false;
        this.blockSize = PgpUtils.getSymmetricBlockSize(keySize) / 8;

        if (this.version == 2)
        {
            this.saltBuffer.clear();
            // Adds the 32-byte salt, which must be in place before deriveKeys reads it.
            PgpUtils.appendScalar(this.saltBuffer, 32);

            try
            {
                this.deriveKeys(buf, keySize, algo);
            }
            catch (Exception ex)
            {
                throw new ProviderException(ex, 123,
                    PgpUtils.getErrorMessage(123));
            }

            // Unlike decryption, no tag room is needed because the tag is added to the output
            // instead.
            this.chunkWork = new byte[1 << (chunkBits + 6)];
            this.chunkPos = 0;
            this.totalBytes = 0;
            return;
        }

        PacketBuffer header = new PacketBuffer();

        // Write the prefix and repeat its last two bytes.
        PgpUtils.appendScalar(header, this.blockSize + 2);
        // Copies the last two random bytes into the check bytes, matching the check in
        // startDecryption.
        header.setByteAt(header.getLength() - 1, header.byteAt(header.getLength() - 3));
        header.setByteAt(header.getLength() - 2, header.byteAt(header.getLength() - 4));

        this.headerBuffer.appendBuffer(header);

        // Create the cipher and digest instances.
        this.cipher = PgpUtils.createSymmetricCipher(
            keySize,
            buf,
            new byte[this.blockSize],
            false,
            4,
            1
        );

        this.digestEngine = PgpUtils.createDigest(2);
    }

    /**
     * Encrypts the incoming clear text data and stores the ciphertext
     * for later retrieval through the Data property of this packet.
     * @param buf Key buffer.
     * @param keyOffset Key offset.
     * @param keySize Symmetric algorithm.
     * @param algo AEAD algorithm, 0 for none.
     * @param chunkBits Chunk size exponent.
     * @param data Clear text data.
     * @param dataLength Length of the clear text data.
     */
    public void encryptAndTag(byte[] buf, int keyOffset, int keySize, int algo,  int chunkBits, byte[] data, int dataLength)
    {
        try
        {
            this.startEncryption(buf, keyOffset, keySize, algo, chunkBits);

            byte[] encryptedData;

            if (this.version == 1)
            {
                //Update the digest by the prefix and the data
                PgpUtils.updateContext(this.digestEngine, this.headerBuffer.getBytes(), this.headerBuffer.getLength());
                PgpUtils.updateContext(this.digestEngine, data, dataLength);

                // Append the MDC.
                byte[] mdc = new byte[]
                { -45, 20 };

                // The MDC header bytes are hashed before the digest is written after them.
                PgpUtils.finishContext(this.digestEngine, mdc, 2);

                ByteStringBuilder temp = new ByteStringBuilder();

                //Collect the plain text to encrypt
                temp.appendPrefix(this.headerBuffer.getBytes(), this.headerBuffer.getLength());
                temp.appendPrefix(data, dataLength);
                temp.appendPrefix(mdc, 2);

                // Append the digest.
                PgpUtils.writeContextDigest(this.digestEngine, temp);

                // Encrypt the data.
                encryptedData = this.cipher.symEncrypt(temp.getBytes(), 0, temp.getLength(), true);
                this.dataBuffer.setBytes(encryptedData);
            }
            else
            {
                this.dataBuffer.setBytes(this.encryptChunks(data, 0, dataLength, true));
            }
            // The result is the encrypted data packet.
        }
        catch (Exception e)
        {
            throw new ProviderException(
                e, 130,
                PgpUtils.getErrorMessage(130)
            );
        }
    }

    /**
     * Verifies that the packet trailer matches the contents of the
     * decrypted data. If the decrypted data contains the right information,
     * this method will consider the message intact.
     */
    public void verifyTrailer()
        throws ProviderException
    {
        if (this.getVersion() == 2)
        {
            // Version 2 data is checked chunk by chunk.
            return;
        }

        boolean invalid = true;

        // Only a 22-byte trailer with the MDC header is accepted; anything else counts as
        // modified.
        if (this.trailerBuffer.getLength() == 22 &&
            this.trailerBuffer.byteAt(0) == (byte) '\u00d3' &&
            this.trailerBuffer.byteAt(1) == '\u0014')
        {
            // Compute the digest.
            try
            {
                PgpUtils.finishContext(
                    this.digestEngine,
                    this.trailerBuffer.getBytes(),
                    this.trailerBuffer.getLength() - 20
                );
            }
            catch (Exception e)
            {
                throw new ProviderException(e, 130,
                    PgpUtils.getErrorMessage(130));
            }

            //Remove the MDC header bytes
            this.trailerBuffer.removeFirst(2);

            ByteStringBuilder digest = new ByteStringBuilder();
            PgpUtils.writeContextDigest(this.digestEngine, digest);
            invalid = !digest.hasPrefixBytes(this.trailerBuffer.getBytes(), this.trailerBuffer.getLength());
        }

        if (invalid)
        {
            // The packet trailer or digest is incorrect.
            throw new ProviderException(123,
                    "The decrypted data was modified.");
        }

        // Throw away the digest since we're sure the whole thing is authentic.
        this.trailerBuffer.clear();
    }

    /**
     * Writes the body of this packet.
     */
    @Override
    protected void encodeBody(PacketBuffer out)
        throws ProviderException
    {
        writeValue(out, this.version, 1);

        if (!this.isStreamOutput() && (this.dataBuffer.getLength() <= 0))
        {
            // No data available.
            throw new ProviderException(113, PgpUtils.getErrorMessage(113));
        }

        if (this.version == 1)
        {
            // Append the encrypted data to the buffer.
            out.appendRange(this.dataBuffer.getBytes(), this.dataBuffer.getLength());
        }
        else if (this.version == 2)
        {
            writeValue(out, this.symAlgorithm, 1);
            writeValue(out, this.aeadMode, 1);
            writeValue(out, this.chunkBits, 1);
            // Written in the order parseBody reads it: algorithm, mode, chunk bits, 32-byte salt,
            // then data.
            out.appendRange(this.saltBuffer.getBytes(), this.saltBuffer.getLength());
            out.appendRange(this.dataBuffer.getBytes(), this.dataBuffer.getLength());
        }
    }

    /**
     * Reads the body of this packet.
     */
    @Override
    protected void parseBody()
        throws ProviderException
    {
        this.version = this.readValue(1);

        if (this.version == 1)
        {
            // No chunking.
            this.dataBuffer.clear();
            readInto(this.dataBuffer, -1);
        }
        else if (this.version == 2)
        {
            if (this.isStreamInput())
            {
                // 3 parameter bytes plus the 32-byte salt.
                byte[] prefix = new byte[35];

                if (this.readInput(prefix, prefix.length) < prefix.length)
                {
                    throw new ProviderException(130, "Not enough data.");
                }

                this.symAlgorithm = prefix[0];
                this.aeadMode = prefix[1];
                this.chunkBits = prefix[2];
                this.saltBuffer.setBytes(StringUtil.subArray(prefix, 3, 32));
                this.dataBuffer.clear();
            }
            else
            {
                this.symAlgorithm = (byte)this.readValue(1);
                this.aeadMode = (byte)this.readValue(1);
                this.chunkBits = (byte)this.readValue(1);
                this.saltBuffer.clear();
                readInto(this.saltBuffer, 32);
                this.dataBuffer.clear();
                readInto(this.dataBuffer, -1);
            }
        }
        else
        {
            PacketBuffer overflow = new PacketBuffer();
            overflow.setText("Do not support version ");
            overflow.appendNumber(this.version);
            overflow.appendText(" symmetrically encrypted integrity protected data packet.");
            throw new ProviderException(
                108, overflow.getText()
            );
        }
    }

    private void deriveKeys(byte[] password, int symmetricAlgorithm, int aeadMode)
        throws Exception
    {
        int ivLen = PgpUtils.getAeadNonceLength(aeadMode);
        byte[] nonce = this.buildNonce();
        int keyLen = PgpUtils.getCipherKeyBits(symmetricAlgorithm) / 8;
        byte[] material = PgpUtils.deriveKey(
            3,
            nonce,
            this.saltBuffer.getBytes(),
            password,
            keyLen + ivLen - 8
        );
        this.sessionKey = new byte[keyLen];
        System.arraycopy(material, 0, this.sessionKey, 0, keyLen);
        this.baseIv = new byte[ivLen];
        System.arraycopy(material, keyLen, this.baseIv, 0, ivLen - 8);
    }

    private byte[] encryptChunks(byte[] input, int start, int length, boolean final_)
        throws Exception
    {
        ByteBuilder bb = new ByteBuilder();
        int chunkSize = 1 << (this.chunkBits + 6);
        int taglen = PgpUtils.getAeadTagLength(this.aeadMode);
        int srcPos = 0;
        // Chunks are cut across calls; chunkPos carries a partly filled chunk to the next call.
        while (srcPos < length)
        {
            if (this.chunkPos == 0)
            {
                byte[] nonce = this.buildNonce();
                this.cipher = PgpUtils.createAeadCipher(
                    this.symAlgorithm,
                    this.aeadMode,
                    this.sessionKey,
                    this.baseIv,
                    nonce,
                    taglen,
                    false
                );
            }
            int remaining = length - srcPos;
            int room = chunkSize - this.chunkPos;
            if (this.chunkPos < chunkSize)
            {
                int copyLen = (room <= remaining) ? room : remaining;
                System.arraycopy(input, start + srcPos, this.chunkWork, this.chunkPos, copyLen);
                this.chunkPos += copyLen;
                srcPos += copyLen;
                remaining -= copyLen;
            }
            // With final_ set, a chunk shorter than chunkSize is closed at once, so only the last
            // chunk can be short.
            if (this.chunkPos == chunkSize || (final_ && remaining < chunkSize))
            {
                byte[] ct = this.cipher.symEncryptTag(this.chunkWork, 0, this.chunkPos, true);
                bb.append(ct);
                this.totalBytes += this.chunkPos;
                this.chunkPos = 0;
                this.incrementChunkCounter();
            }
        }
        if (final_)
        {
            if (this.chunkPos > 0)
            {
                byte[] ct = this.cipher.symEncryptTag(this.chunkWork, 0, this.chunkPos, true);
                bb.append(ct);
                this.totalBytes += this.chunkPos;
                this.chunkPos = 0;
                this.incrementChunkCounter();
            }
            // The closing tag covers the total plaintext length, so it must come after every chunk
            // is counted.
            bb.append(this.buildFinalTag());
        }
        return bb.toBytes();
    }

    private byte[] decryptChunks(byte[] input, int start, int length, boolean final_)
        throws Exception
    {
        ByteBuilder bb = new ByteBuilder();
        int srcPos = 0;
        int totalLen = length;
        // This includes the tag length, so each slice taken is one chunk with its tag.
        int chunkSize = this.chunkWork.length;
        int taglen = PgpUtils.getAeadTagLength(this.aeadMode);
        while (srcPos < totalLen || (final_ && this.chunkPos > 0))
        {
            if (this.chunkPos == 0)
            {
                byte[] nonce = this.buildNonce();
                this.cipher = PgpUtils.createAeadCipher(
                    this.symAlgorithm,
                    this.aeadMode,
                    this.sessionKey,
                    this.baseIv,
                    nonce,
                    taglen,
                    true
                );
            }
            int remaining = totalLen - srcPos;
            if (this.chunkPos < chunkSize)
            {
                int room = chunkSize - this.chunkPos;
                int copyLen = (room <= remaining) ? room : remaining;
                System.arraycopy(input, start + srcPos, this.chunkWork, this.chunkPos, copyLen);
                this.chunkPos += copyLen;
                srcPos += copyLen;
                remaining -= copyLen;
            }
            // On the last call, once fewer than taglen bytes remain, the end of the input must be
            // the closing tag.
            if (this.chunkPos == chunkSize || (final_ && this.chunkPos <= chunkSize && remaining < taglen))
            {
                byte[] expectedTag = new byte[taglen];
                boolean partialTag = final_ && remaining < taglen;
                if (partialTag)
                {
                    // The final tag starts in the chunk buffer and ends in the input.
                    int fromWork = taglen - remaining;
                    // Takes the start of the closing tag back out of the chunk so the chunk's own
                    // tag stays last.
                    this.chunkPos -= fromWork;
                    System.arraycopy(this.chunkWork, this.chunkPos, expectedTag, 0, fromWork);
                    System.arraycopy(input, start + srcPos, expectedTag, fromWork, remaining);
                }
                if (this.chunkPos > 0)
                {
                    byte[] pt = this.cipher.symDecryptTag(this.chunkWork, 0, this.chunkPos, true);
                    this.totalBytes += pt.length;
                    bb.append(pt);
                    this.chunkPos = 0;
                    this.incrementChunkCounter();
                }
                if (partialTag)
                {
                    byte[] computedTag = this.buildFinalTag();
                    if (!StringUtil.bytesEqual(computedTag, expectedTag))
                    {
                        throw new ProviderException(
                            130,
                            "Invalid final AEAD authentication tag."
                        );
                    }
                    // Stops after the closing tag; input past it is ignored.
                    break;
                }
            }
        }
        return bb.toBytes();
    }

    private byte[] buildFinalTag()
        throws Exception
    {
        int taglen = PgpUtils.getAeadTagLength(this.aeadMode);
        byte[] baseNonce = this.buildNonce();
        // 5 nonce bytes followed by an 8-byte total count at offset 5, 13 bytes in all.
        byte[] finalNonce = new byte[13];
        System.arraycopy(baseNonce, 0, finalNonce, 0, baseNonce.length);
        StringUtil.putLong(this.totalBytes, finalNonce, 5, 8);
        this.cipher = PgpUtils.createAeadCipher(
            this.symAlgorithm,
            this.aeadMode,
            this.sessionKey,
            this.baseIv,
            finalNonce,
            taglen,
            false
        );
        return this.cipher.symEncryptTag(CryptoConfigBase.EMPTY_BYTES, 0, 0, true);
    }

    private void incrementChunkCounter()
    {
        // The counter is the last 8 bytes of the IV, so each chunk gets its own value.
        int counterOffset = this.baseIv.length - 8;
        StringUtil.putLong(
            StringUtil.encodeString(this.baseIv, counterOffset, 8) + 1,
            this.baseIv,
            counterOffset,
            8
        );
    }

    private void releaseDecrypted(byte[] plain)
        throws Exception
    {
        // The last 22 plain bytes are kept in the trailer, since they may be the MDC.
        this.trailerBuffer.appendBytes(plain);
        int keep = this.trailerBuffer.getLength() - 22;
        if (keep > 0)
        {
            PgpUtils.updateContext(this.digestEngine, this.trailerBuffer.getBytes(), keep);
            this.writeOutput(this.trailerBuffer.getBytes(), keep);
            this.trailerBuffer.removeFirst(keep);
        }
    }

    private byte[] buildNonce()
    {
        byte[] nonce = new byte[5];
        // Also used as associated data, so it must match on both sides; version and parameters are
        // in it.
        nonce[0] = (byte)(0xC0 | this.getHeaderTag());
        nonce[1] = (byte)this.version;
        nonce[2] = this.symAlgorithm;
        nonce[3] = this.aeadMode;
        nonce[4] = this.chunkBits;
        return nonce;
    }

    /**
     * Reads input and runs it through the cipher.
     */
    @Override
    protected void readData()
        throws ProviderException
    {
        this.workOffset = 0;
        this.workLength = 0;

        byte[] buffer = new byte[131072];
        // Stays final if no input remains at the start; it also turns final once the remaining
        // length reaches zero.
        boolean final_ = !this.hasMoreInput();
        int byteRead = 0;

        do
        {
            //
            // Accumulate data until we have a buffer ready for processing.
            //
            byteRead = this.readInput(buffer, buffer.length);

            if (!final_ && (this.getRemainingLength() == 0))
            {
                final_ = true;
            }

            if (byteRead > 0)
            {
                // Place data into the chunk buffer.
                PgpUtils.copyBytes(buffer, 0, this.chunkBuffer, this.chunkUsed, byteRead);
                this.chunkUsed += byteRead;
            }

            if (this.chunkUsed > 0)
            {
                try
                {
                    if (this.version == 1)
                    {
                        //
                        // Partial or last chunk. Round down to a multiple of the block size.
                        //
                        int procSize = (this.chunkUsed / this.blockSize) * this.blockSize;

                        // The last chunk is done as final so the cipher handles the trailing
                        // partial block.
                        if (final_ && ((procSize + this.workLength) < 131072))
                        {
                            // Last partial chunk in the input stream.
                            if (this.decrypting)
                            {
                                this.trailerBuffer.appendBytes(
                                    this.cipher.symDecrypt(
                                         this.chunkBuffer, 0, this.chunkUsed, true
                                    )
                                );
                            }
                            else
                            {
                                this.trailerBuffer.appendBytes(
                                    this.cipher.symEncrypt(
                                         this.chunkBuffer, 0, this.chunkUsed, true
                                    )
                                );
                            }

                            this.chunkUsed = 0; // consume everything.
                        }
                        else
                        {
                            // A partial chunk in rounded block size increments.
                            if (this.decrypting)
                            {
                                this.trailerBuffer.appendBytes(
                                    this.cipher.symDecrypt(
                                         this.chunkBuffer, 0, procSize, false
                                    )
                                );
                            }
                            else
                            {
                                this.trailerBuffer.appendBytes(
                                    this.cipher.symEncrypt(
                                         this.chunkBuffer, 0, procSize, false
                                    )
                                );
                            }

                            if (procSize < this.chunkUsed)
                            {
                                // Move the remainder to the front of the buffer.
                                PgpUtils.copyBytes(this.chunkBuffer, procSize, this.chunkBuffer, 0, this.chunkUsed - procSize);
                                this.chunkUsed -= procSize;
                            }
                            else
                            {
                                // Consume everything.
                                this.chunkUsed = 0;
                            }
                        }
                    }
                    else
                    {
                        byte[] chunkResult;
                        if (this.decrypting)
                        {
                            chunkResult = this.decryptChunks(this.chunkBuffer, 0, this.chunkUsed, final_);
                        }
                        else
                        {
                            chunkResult = this.encryptChunks(this.chunkBuffer, 0, this.chunkUsed, final_);
                        }
                        this.chunkUsed = 0;
                        if (chunkResult != null && chunkResult.length > 0)
                        {
                            if (chunkResult.length + this.workLength > this.workBuffer.length)
                            {
                                byte[] newBuffer = new byte[chunkResult.length + this.workLength];
                                System.arraycopy(this.workBuffer, 0, newBuffer, 0, this.workLength);
                                this.workBuffer = newBuffer;
                            }
                            System.arraycopy(chunkResult, 0, this.workBuffer, this.workLength, chunkResult.length);
                            this.workLength += chunkResult.length;
                            // Version 2 returns once it has some output instead of reading more.
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    throw new ProviderException(e, 130, PgpUtils.getErrorMessage(130));
                }
            }
        }
        while (!final_ && (this.trailerBuffer.getLength() <= 22) && (byteRead > 0));

        // Hand out everything but the last 22 bytes, which may hold the MDC.
        if (this.trailerBuffer.getLength() > 22)
        {
            byte[] dataBuf = this.trailerBuffer.getBytes();
            // The last 22 bytes are kept back, since at end of input they are the MDC and must not
            // reach the output.
            PgpUtils.copyBytes(dataBuf, 0, this.workBuffer, this.workLength, this.trailerBuffer.getLength() - 22);
            this.workLength += this.trailerBuffer.getLength() - 22;

            try
            {
                PgpUtils.updateContext(this.digestEngine, dataBuf, this.trailerBuffer.getLength() - 22);
            }
            catch (ProtocolException e)
            {
                throw new ProviderException(e, 130, PgpUtils.getErrorMessage(130));
            }

            // Avoid processing the same data twice.
            this.trailerBuffer.removeFirst(this.trailerBuffer.getLength() - 22);
        }
    }

    @Override
    protected void writeData()
        throws ProviderException
    {
        PacketBuffer decryptBuffer = new PacketBuffer();
        byte[] procBuf = this.workBuffer;
        int procSize = this.workLength;

        if (this.version == 2)
        {
            try
            {
                if (this.workLength > 0)
                {
                    byte[] chunkResult;
                    if (this.decrypting)
                    {
                        chunkResult = this.decryptChunks(this.workBuffer, 0, this.workLength, false);
                    }
                    else
                    {
                        chunkResult = this.encryptChunks(this.workBuffer, 0, this.workLength, false);
                    }
                    this.writeOutput(chunkResult, chunkResult.length);
                    this.workLength = 0;
                }
            }
            catch (Exception e)
            {
                throw new ProviderException(e, 123, PgpUtils.getErrorMessage(123));
            }
            return;
        }

        if (this.headerBuffer.getLength() > 0)
        {
            decryptBuffer.appendRange(this.headerBuffer.getBytes(), this.headerBuffer.getLength());
            this.headerBuffer.clear();
            decryptBuffer.appendRange(this.workBuffer, this.workLength);
            procBuf = decryptBuffer.getBytes();
            procSize = decryptBuffer.getLength();
        }

        //
        // Round down to multiple of the block size.
        // Hold back bytes until Finish is called.
        //
        int alignedSize = (procSize / this.blockSize) * this.blockSize;

        if (alignedSize > 0)
        {
            byte[] procResult = null;

            try
            {
                if (this.decrypting)
                {
                    // Partial block; the plain text is hashed and passed on, holding back the MDC.
                    this.releaseDecrypted(this.cipher.symDecrypt(procBuf, 0, alignedSize, false));
                }
                else
                {
                    // Update the digest and return partial results to the caller.
                    PgpUtils.updateContext(this.digestEngine, procBuf, alignedSize);
                    // Partial block.
                    procResult = this.cipher.symEncrypt(procBuf, 0, alignedSize, false);
                }
            }
            catch (Exception e)
            {
                throw new ProviderException(e, 123, PgpUtils.getErrorMessage(123));
            }

            if (!this.decrypting)
            {
                this.writeOutput(procResult, alignedSize);
            }
        }

        this.workLength = (procSize - alignedSize);
        PgpUtils.copyBytes(procBuf, alignedSize, this.workBuffer, 0, this.workLength);
    }

    @Override
    protected void finishWrite()
        throws ProviderException
    {
        PacketBuffer finishBuffer = new PacketBuffer();

        try
        {
            if (this.version == 2)
            {
                byte[] chunkResult;
                if (this.decrypting)
                {
                    chunkResult = this.decryptChunks(this.workBuffer, 0, this.workLength, true);
                }
                else
                {
                    chunkResult = this.encryptChunks(this.workBuffer, 0, this.workLength, true);
                }
                this.writeOutput(chunkResult, chunkResult.length);
                this.workLength = 0;
                return;
            }

            if (this.decrypting)
            {
                if (this.workLength > 0)
                {
                    this.releaseDecrypted(this.cipher.symDecrypt(this.workBuffer, 0, this.workLength, true));
                }
                this.workLength = 0;
                this.verifyTrailer();
                return;
            }

            ByteStringBuilder dataBuf = new ByteStringBuilder();

            if (this.workLength > 0)
            {
                dataBuf.appendPrefix(this.workBuffer, this.workLength);

                // Update the digest.
                PgpUtils.updateContext(this.digestEngine, this.workBuffer, this.workLength);
            }

            // The MDC packet header, hashed and then followed by the 20-byte digest.
            byte[] mdc = new byte[]
            { -45, 20 };
            PgpUtils.finishContext(this.digestEngine, mdc, 2);
            dataBuf.appendPrefix(mdc, 2);

            PgpUtils.writeContextDigest(this.digestEngine, dataBuf);

            byte[] finalBuf;

            if (this.decrypting)
            {
                finalBuf = this.cipher.symDecrypt(dataBuf.getBytes(), 0, dataBuf.getLength(), true);
                finishBuffer.setBytes(finalBuf);
            }
            else
            {
                finalBuf = this.cipher.symEncrypt(dataBuf.getBytes(), 0, dataBuf.getLength(), true);
                finishBuffer.setBytes(finalBuf);
            }
        }
        catch (Exception e)
        {
            throw new ProviderException(e, 123, PgpUtils.getErrorMessage(123));
        }

        this.writeOutput(finishBuffer.getBytes(), finishBuffer.getLength());
    }

    /**
     * Gets a string representation of this packet.
     *
     * @return The GPG message packet dump string.
     */
    @Override
    public String toString()
    {
        super.toString();

        this.text.append("\r\n\tVersion: ");
        this.text.append(this.getVersion());

        this.text.append("\r\n\tEncrypted Data: ");

        if (!this.isStreamInput() && !this.isStreamOutput())
        {
            PgpUtils.appendHex(this.getData(), this.getDataLength(), this.text);
            if (this.version == 2)
            {
                this.text.append("\r\n\tCipher Algorithm: ");
                this.text.append(PgpUtils.getSymmetricAlgorithmName(this.symAlgorithm));
                this.text.append("\r\n\tAEAD Algorithm: ");
                this.text.append(PgpUtils.getAeadModeName(this.aeadMode));
                this.text.append("\r\n\tChunk Size: ");
                this.text.append((int)this.chunkBits);
                this.text.append("\r\n\tSalt: ");
                PgpUtils.appendHex(this.saltBuffer.getBytes(), this.saltBuffer.getLength(), this.text);
            }
        }
        else
        {
            this.text.append("[Dynamic Data]");

            if (this.isStreamInput())
            {
                this.text.append(", len = ");
                this.text.append(this.getRemainingLength());
            }
        }

        return this.text.getText();
    }
}
