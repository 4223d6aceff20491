package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts a stream laid out as salt, 2-byte password verifier, encrypted data, then a 10-byte MAC
 * footer; encryptedLength counts from the salt through the footer.
 */
public class AesDecryptingInputStream extends InputStream
{
    byte[] salt = null;         // Salt for key generation.
    byte[] passwordVerifier = new byte[2];
    byte[] key = null;
    byte[] macKey = null;
    InputStream source;
    AesCounterCipher cipher = null;
    AesKeyStrength keyParams = null;
    // Data buffer.
    byte[] buffer = new byte[16000];
    int readPos = 0;         // Position of next read
    int fillPos = 0;         // Position of next fill
    boolean footerReached = false;
    long encryptedLength = 0;
    long bytesRead = 0;      // Bytes read

    byte[] footer = null;

    // HMAC: Hash-based Message Authentication Code.
    KeyedDigest mac = null;

    /**
     * Public constructor to create an AesDecryptingInputStream from an input stream of AES encrypted data.
     *
     * @param source        The stream to read from.
     * @param password      The password to use to create the cipher.
     * @param keySize       The key size used to generate the cipher key of the encrypted data.
     * @param encryptedLength  The length of the encrypted data in bytes, counted from the start of the salt.
     * @param keyDeriver    Derives the cipher key, the MAC key and the password verifier.
     */
    public AesDecryptingInputStream(InputStream source, byte[] password, int keySize, long encryptedLength,
                                    Pbkdf2KeyDeriver keyDeriver)
				throws IOException, ErrorCodeException
        {
            try
            {
                this.source = source;
                // The footer is always 10 bytes; fillBuffer and read() both subtract this 10 from
                // encryptedLength.
                footer = new byte[10];
                this.keyParams = new AesKeyStrength(keySize);
                salt = new byte[this.keyParams.getHalfKeyLength()];

                // Read the salt.
                source.read(salt, 0, this.keyParams.getHalfKeyLength());

                // Read the 2-byte password verifier and check it against the password.
                source.read(passwordVerifier, 0, 2);

                // Key derivation must run before the verifier check, because the value compared
                // against the stored verifier comes from the deriver.
                keyDeriver.derive(password, salt, this.keyParams);
                key = keyDeriver.getEncryptionKey();
                macKey = keyDeriver.getMacKey();
                // A mismatch here stops construction before any cipher or MAC state exists, so a
                // wrong password fails fast with code 105.
                if (!StringUtil2.arraysEqual(keyDeriver.getIv(), passwordVerifier))
			throw new ErrorCodeException(105, "The password is missing or incorrect.");

                cipher = new AesCounterCipher(key);
                mac = RandomBytes.createMac("hmacsha1");
                mac.setBytes(macKey);
                // The MAC runs over ciphertext, so each chunk must pass through it before it is
                // decrypted in place.
                mac.initialize();
            }
            catch (KeySetupException e)
            {
			throw new ErrorCodeException(199, "Error creating keys.");
            }

            this.encryptedLength = encryptedLength;
            // Salt and verifier are already consumed, so bytesRead starts past them; for a 16-byte
            // salt it starts at 18.
            bytesRead = salt.length + passwordVerifier.length;
        }

        /**
         * Get the multiple of blockSize bytes that is larger than or equal to size bytes
         *
         * @param size The least number of bytes required
         * @param blockSize The size of each block
         * @return The size of the blocks required, as a multiple of blockSize
         */
        private int roundUp(int size, int blockSize)
        {
            // Integer ceiling to a block multiple: size 17 with blockSize 16 gives 32, size 16
            // gives 16, size 0 gives 0.
            return ((size + blockSize - 1)/blockSize) * blockSize;
        }

        /**
         * Fill the buffer with one or more full blocks of data, depending on the number needed to
		 * fill the current request.
         * @param size  The number of bytes required to complete the 'read()'
         * @return  The number of bytes available to satisfy the 'read()'
         */
        private int fillBuffer(int size) throws IOException
        {
            int bytesToRead = 0, bytesRead2;

            int readSize;
            boolean footerNeeded = false;

            // Start over when the whole buffer has been consumed
            if (readPos == buffer.length)
            {
                readPos = 0;
                fillPos = 0;
            }

            readSize = fillPos;

            bytesRead2 = readSize - readPos;
            // Enough decrypted bytes are already buffered, so nothing is read from the source.
            if (bytesRead2 >= size)
            {
                return(size);
            }

            // See if we are at the end. If there is nothing
            // to read left in the buffer
            if (footerReached)
            {
                // After the footer nothing more is read from the source; leftover bytes are handed
                // out and then -1 means end of data.
                if (bytesRead2 > 0)
                {
                    return bytesRead2;
                }
                else
                {
                    return -1;
                }
            }

            if (fillPos < buffer.length)
            {
                bytesToRead = 1024;  // Read in 1KByte chunks.

                if (size > (bytesToRead + bytesRead2))
                {
                    // Large requests read block-aligned amounts so counter-mode decryption stays
                    // on block boundaries.
                    bytesToRead = roundUp(size - bytesRead2, cipher.getBlockSize());
                }

                if (bytesToRead > (buffer.length - fillPos))
                {
                    bytesToRead = buffer.length - fillPos;
                }

                // If the data plus a digest reaches the end of the encrypted data,
                // we must be at (or about to enter) the footer.

                if ((bytesRead + bytesRead2 + 10
                        + bytesToRead) >= encryptedLength)
                {
                    //This is the footer
                    bytesToRead = (int)
                    (encryptedLength - bytesRead2 - 10 - bytesRead);

                    footerNeeded = true;
                }
            }

            // Loops because InputStream.read may return fewer bytes than asked; end of stream here
            // means the data is truncated.
            while (bytesToRead > 0)
            {
                int bytesRead = this.source.read(buffer, fillPos, bytesToRead);
                if (bytesRead == -1)
                {
                    throw new IOException("Unexpected EOF; AES footer not found.");
                }
                bytesToRead -= bytesRead;
                fillPos += bytesRead;
            }

            bytesRead2 = fillPos - readSize;

            // Read the footer.
            if (footerNeeded)
            {
                footerReached = true;
                // Round up the data size to match what was encrypted.
                bytesRead2 = roundUp(bytesRead2, cipher.getBlockSize());

                // Read the actual footer bytes.
                for (int i = 0; i < 10; i++)
                {
                    int temp = this.source.read();
                    if (temp == -1)
                    {
                        throw new IOException("Unexpected end of AES data: could not read footer.");
                    }
                    footer[i] = (byte) temp;
                }
            }

            try
            {
                // Authenticates only the newly filled range, starting at readSize, so bytes
                // already buffered are never hashed twice.
                mac.process(buffer, readSize, fillPos-readSize,
                            buffer, readSize);

                // If it is the footer.
                if (footerNeeded)
                {
                    // Only the first 10 bytes of the computed digest are compared, matching the
                    // footer length.
                    mac.update(AbstractStore.EMPTY_BYTES, 0, 0);

                    byte[] computedDigest = mac.finish();

                    // Compare the digest to the footer.
                    for (int i = 0; i < footer.length; i++)
                    {
                        if (footer[i] != computedDigest[i])
                        {
                            throw new IOException("Authentication code mismatch in AES block.");
                        }
                    }
                }
            }catch(Exception e)
            {
                // Any MAC failure, including the mismatch above, surfaces as an IOException so
                // callers see a single error type.
                throw new IOException(ProviderException.describe(e));
            }

            // Now decrypt the data in the buffer.
            cipher.encrypt(buffer, readSize, bytesRead2);

            // Number of bytes now available in the buffer.

            bytesRead2 = fillPos - readPos;

            if (bytesRead2 >= size)
            {
                bytesRead2 = size;
            }

            return bytesRead2;
        }

        /**
         * Read the next byte of decrypted content from this stream.
         * @return  The next byte of decrypted content or -1 if the end of the
         * encrypted data has been reached.
         * @throws IOException if an I/O error occurs.
         */
        @Override
        public int read() throws IOException
        {
            if (fillBuffer(1) == -1)
            {
                return -1;
            }

            // Stops when the 10 remaining bytes are the footer, so MAC bytes are never returned as
            // content.
            if ( (bytesRead + 10) == encryptedLength)
            {
                return -1;
            }
            bytesRead++;
            return ((int) buffer[readPos++] & 0xff);
        }

        /**
         * Read the next chunk of decrypted content from this stream.
         * @param buf       An array of bytes to read the content into.
         * @param offset    The offset into buf in which to write the content.
         * @param length    The desired number of bytes of data.
         * @return          The number of bytes of data read, or -1 if the end of the
         *                  encrypted data has been reached.
         * @throws IOException if an I/O error occurs.
         */
        @Override
        public int read(byte[] buf, int offset, int length) throws IOException
        {
            if (length == 0)
            {
                return(0);
            }

            // fillBuffer may return fewer bytes than requested, so the caller must use the
            // returned count.
            length = fillBuffer(length);

 			if (length == -1)
			{
				return -1;
			}
            else
            {
                System.arraycopy(buffer, readPos, buf, offset, length);
                readPos += length;
                bytesRead += length;
            }
            return length;
        }

}
