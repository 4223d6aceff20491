/*
 * Streams data through a symmetric cipher chosen by algorithm id, behind a self-checking header.
 * writeHeader makes random bytes whose last two repeat the two before them, encrypts them under a
 * zero IV into headerBuffer, and rebuilds the cipher with an IV copied from that ciphertext.
 * readHeader decrypts the same bytes, rejects the key if the pair differs, and rebuilds the cipher
 * the same way. readData, writeData and finishWrite then move the payload through workBuffer in
 * whole blocks, padding only the last call.
 */
package SelveVik;

/**
 * This is a symmetric block cipher streaming implementation.
 * 
 * Dependencies: StreamBase
 */
public class BlockCipherStream extends StreamBase {

    /**
     * Block size in bytes: the algorithm's bit size divided by 8, e.g. 128 bits gives 16.
     */
    private int blockSize;
    /**
     * Set true by readHeader and false by writeHeader; when true every transform calls symDecrypt,
     * otherwise symEncrypt.
     */
    private boolean encrypting;
    private CryptoFacade cipher;
    /**
     * Holds the plain check bytes after writeHeader and the bytes past the header after
     * readHeader; writeData discards whatever is left in it.
     */
    private PacketBuffer inputBuffer = new PacketBuffer();
    /**
     * Bytes read but not yet transformed, kept between readData calls until they fill whole blocks
     * or input ends.
     */
    private PacketBuffer outputBuffer = new PacketBuffer();
    /**
     * The encrypted header, plus any payload appended by writeHeaderWithKey, that encodeBody
     * writes out and parseBody reloads.
     */
    private PacketBuffer headerBuffer = new PacketBuffer();

    public BlockCipherStream()
    {
        setStreamType(9);
    }

    @Override
    public int getHeaderLength()
    {
        return 0;
    }

    public void readHeader(byte[] key, int keyLength, int algorithmId) throws ProtocolException
    {
        try {
            encrypting = true;
            blockSize = Preferences2.getSymmetricBlockSize(algorithmId) / 8;
            cipher = Preferences2.createSymmetricCipher(algorithmId, key, new byte[blockSize], true, 4, 1);
            // For a 16-byte block the header is 18 bytes and up to 32 bytes are read; fewer than
            // 18 fails with code 130.
            int headerSize = blockSize + 2;
            int maxLength = blockSize * 2;
            byte[] headerTemp = new byte[maxLength];
            // Read encrypted header: IV and padding length and check byte.
            // initialization vector + padding length (1 byte) +  check byte
            int n;
            if (isDynamicInput()) {
                n = Preferences2.minInt(maxLength, readInput(headerTemp, maxLength));
            } else {
                n = Preferences2.minInt(maxLength, getStaticLength());
                Preferences2.copyBytes(getStaticData(), 0, headerTemp, 0, n);
            }
            if (n < headerSize) {
                throw new ProtocolException(130, "Not enough data.");
            }
            // Decrypt the check bytes.
            PacketBuffer checkBytes = new PacketBuffer();
            checkBytes.setData(cipher.symDecrypt(headerTemp, 0, n, false));
            // With a 16-byte block the bytes at indexes 15 and 17 must match, as must 14 and 16,
            // the pair writeHeader duplicated; a wrong key scrambles them.
            if (checkBytes.getByte(headerSize - 3) != checkBytes.getByte(headerSize - 1) || checkBytes.getByte(headerSize - 4) != checkBytes.getByte(headerSize - 2)) {
                // The key is invalid.
                throw new ProtocolException(130, "The key is invalid.");
            }
            // The key is valid. Place the IV for CBC mode now.
            cipher = Preferences2.createSymmetricCipher(algorithmId, key, StringUtil.copyRange(headerTemp, 2, blockSize), true, 4, 1);
            // Save the short packet to the input buffer.
            inputBuffer.load(headerTemp, n);
            // Drops the header bytes and keeps the rest of the read, e.g. 32 bytes read with a
            // 16-byte block leaves 14.
            inputBuffer.removeFirst(headerSize);
            // With dynamic input, move the remaining data to the output buffer.
            if (isDynamicInput()) {
                // With dynamic input those extra bytes go to outputBuffer, where the next readData
                // call takes them as the start of the payload.
                outputBuffer.appendBuffer(inputBuffer);
                inputBuffer.clear();
            }
        } catch (Exception ex) {
            throw new ProtocolException(ex, 130, Preferences2.getErrorMessage(130));
        }
    }

    public void readHeaderTo(byte[] key, int keyLength, int algorithmId, ByteStringBuilder buffer) throws ProtocolException
    {
        try {
            // Read the header up to the payload and set up the cipher.
            readHeader(key, keyLength, algorithmId);
            // Now decrypt the data and store it into the buffer.
            buffer.setBytes(cipher.symDecrypt(getStaticData(), blockSize + 2, getStaticLength() - blockSize - 2, true));
        } catch (Exception ex) {
            throw new ProtocolException(ex, 130, Preferences2.getErrorMessage(130));
        }
    }

    public void writeHeader(byte[] key, int keyLength, int algorithmId)
    {
        try {
            encrypting = false;
            blockSize = Preferences2.getSymmetricBlockSize(algorithmId) / 8;
            PacketBuffer check = new PacketBuffer();
            // Add the padding length and the initialization vector.
            // Copy the two check bytes.
            check.appendBytes(RandomBytes.generate(blockSize + 2));
            // The last two random bytes are overwritten with copies of the third- and
            // fourth-from-last bytes, forming the pair readHeader checks.
            check.setByte(check.size() - 1, check.getByte(check.size() - 3));
            check.setByte(check.size() - 2, check.getByte(check.size() - 4));
            inputBuffer.appendBuffer(check);
            cipher = Preferences2.createSymmetricCipher(algorithmId, key, new byte[blockSize], false, 4, 1);
            // The header is encrypted under an all-zero IV with the final flag set; the cipher is
            // then rebuilt so the payload uses an IV taken from this ciphertext, as readHeader
            // does.
            headerBuffer.setData(cipher.symEncrypt(inputBuffer.getBytes(), 0, inputBuffer.size(), true));
            cipher = Preferences2.createSymmetricCipher(algorithmId, key, StringUtil.copyRange(headerBuffer.getBytes(), 2, blockSize), false, 4, 1);
        } catch (Exception ex) {
            throw new ProtocolException(ex, 130, Preferences2.getErrorMessage(130));
        }
    }

    public void writeHeaderWithKey(byte[] key, int keyLength, int algorithmId, byte[] encryptedKey, int encryptedKeyLength)
    {
        try {
            // first write the header data
            writeHeader(key, keyLength, algorithmId);
            // Now append the encrypted payload.
            headerBuffer.appendBytes(cipher.symEncrypt(encryptedKey, 0, encryptedKeyLength, true));
        } catch (Exception ex) {
            throw new ProtocolException(ex, 130, Preferences2.getErrorMessage(130));
        }
    }

    @Override
    protected void readData() throws ProtocolException
    {
        workOffset = 0;
        workLength = 0;
        byte[] inputBuffer = new byte[131072];
        // Process received data.
        boolean isFinal = !hasMoreInput();
        int inputDataLength = 0;
        int n = readInput(inputBuffer, 131072);
        // Input whose remaining length reports 0 also counts as finished, so the last chunk gets
        // the padded call.
        if (isFinal == false && getInputLength() == 0) {
            isFinal = true;
        }
        if (n > 0) {
            outputBuffer.append(inputBuffer, n);
        }
        if (outputBuffer.size() > 0) {

            try {

                // Take only multiples of the block size.
                inputDataLength = (outputBuffer.size() / blockSize) * blockSize;
                PacketBuffer output = new PacketBuffer();
                // With workLength just reset to 0, the padded path is taken only when input is
                // finished and the whole-block length stays under 131072; it then transforms every
                // buffered byte, partial block included.
                if (isFinal && inputDataLength + workLength < 131072) {
                    if (encrypting) {
                        output.setData(cipher.symDecrypt(outputBuffer.getBytes(), 0, outputBuffer.size(), true));
                    } else {
                        output.setData(cipher.symEncrypt(outputBuffer.getBytes(), 0, outputBuffer.size(), true));
                    }
                    outputBuffer.clear();
                    Preferences2.copyBytes(output.getBytes(), 0, workBuffer, workLength, output.size());
                    workLength += output.size();
                } else {
                    if (encrypting) {
                        output.setData(cipher.symDecrypt(outputBuffer.getBytes(), 0, inputDataLength, false));
                    } else {
                        output.setData(cipher.symEncrypt(outputBuffer.getBytes(), 0, inputDataLength, false));
                    }
                    outputBuffer.removeFirst(inputDataLength);
                    Preferences2.copyBytes(output.getBytes(), 0, workBuffer, workLength, output.size());
                    workLength += inputDataLength;
                }
            } catch (Exception ex) {
               throw new ProtocolException(ex, 130, Preferences2.getErrorMessage(130));
            }
        }
    }

    @Override
    protected void writeData() throws ProtocolException
    {
        // Send or receive as much as possible.
        if (inputBuffer.size() > 0) {
            inputBuffer.clear();
        }
        // Only whole blocks of workBuffer are transformed, e.g. 40 bytes with 16-byte blocks sends
        // 32 and shifts the other 8 to offset 0.
        int inputDataLength = (workLength / blockSize) * blockSize;
        if (inputDataLength > 0) {
            byte[] outputData;
            try {
                if (encrypting) {
                    outputData = cipher.symDecrypt(workBuffer, 0, inputDataLength, false);
                } else {
                    outputData = cipher.symEncrypt(workBuffer, 0, inputDataLength, false);
                }
            } catch (Exception ex) {
                // Transform failures here report code 123, while the header and readData paths use
                // 130.
                throw new ProtocolException(ex, 123, Preferences2.getErrorMessage(123));
            }
            writeOutput(outputData, inputDataLength);
        }
        workLength -= inputDataLength;
        Preferences2.copyBytes(workBuffer, inputDataLength, workBuffer, 0, workLength);
    }

    @Override
    protected void finishWrite() throws ProtocolException
    {
        PacketBuffer output = new PacketBuffer();
        try {
            // Flush any outstanding buffered data.
            PacketBuffer leftover = new PacketBuffer();
            if (workLength > 0) {
                leftover.append(workBuffer, workLength);
            }
            // Runs even when workLength is 0, passing an empty buffer with the final flag set.
            if (encrypting) {
                output.setData(cipher.symDecrypt(leftover.getBytes(), 0, leftover.size(), true));
            } else {
                output.setData(cipher.symEncrypt(leftover.getBytes(), 0, leftover.size(), true));
            }
        } catch (Exception ex) {
            throw new ProtocolException(ex, 123, Preferences2.getErrorMessage(123));
        }
        writeOutput(output.getBytes(), output.size());
    }

    @Override
    protected void encodeBody(PacketBuffer buffer) throws ProtocolException
    {
        // Static output needs a header from writeHeader; dynamic output passes with an empty one.
        if (isDynamicOutput() == false && headerBuffer.size() <= 0) {

            // Header not present.
            throw new ProtocolException(113, Preferences2.getErrorMessage(113));
        }
        buffer.append(headerBuffer.getBytes(), headerBuffer.size());
    }

    @Override
    protected void parseBody() throws ProtocolException
    {
        headerBuffer.clear();
        copyBytes(headerBuffer, -1);
    }

    @Override
    public String toString()
    {
        // The inherited result is discarded; only the shared text builder's contents are returned,
        // and dynamic streams show a placeholder and, for input, its length instead of hex.
        super.toString();
        this.text.append("\r\n\tEncrypted Data: ");
        if (isDynamicInput() || isDynamicOutput()) {
            this.text.append("[Dynamic Data]");
            if (isDynamicInput()) {
                this.text.append(", len = ");
                this.text.appendNumber(getInputLength());
            }
        } else {
            Preferences2.appendHex(getStaticData(), getStaticLength(), this.text);
        }
        return this.text.getText();
    }

}
