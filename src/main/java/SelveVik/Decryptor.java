/*
 * Decrypts block-cipher data with AES, DES or triple DES, either as text fed piece by piece
 * through writeText and endParsing or as a whole stream through decryptStream. initialize must
 * come first: it resets the buffers and picks the cipher from the algorithm name, then sets the
 * key and the IV length. In text mode each piece is decoded into inputBuffer, the first ivLength
 * bytes are collected as the IV, and the rest is decrypted as it arrives. Plaintext goes to the
 * NamespaceStack when one was given, and otherwise into result, which init returns.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Decryptor
        extends AesSupportBase {
    private NamespaceStack sourceInfo;
    private DesProcessor desCipher;
    private CipherProcessor aesCipher;
    private TripleDesProcessor tripleDesCipher;
    /**
     * The number of IV bytes at the start of the cipher data: 16 for AES, 12 in lenient mode
     * (which also turns on a 128-bit authentication tag), and 8 for DES and triple DES.
     */
    private int ivLength;

    private ByteStringBuilder inputBuffer = new ByteStringBuilder();
    private ByteStringBuilder ivBuffer = new ByteStringBuilder();
    /**
     * 0 while the IV is still being collected, and 1 once it is complete and the data goes to the
     * cipher.
     */
    private int state;

    /**
     * Gathers plaintext for the debug log, but only when the logger level is 3.
     */
    private PacketBuffer digest = new PacketBuffer();

    private ByteBuilder result = new ByteBuilder();

    public Decryptor() {
        super(null, new Object());
    }

    public void initialize(NamespaceStack info, ByteStringBuilder key, String algorithm) {
        sourceInfo = info;
        result.reset();
        if (info != null) {
            setLogger(info.getLogger());
        }
        cipherSettings.set(algorithm);
        ivBuffer.clear();
        digest.clear();
        logInfo("Starting to decrypt data.");
        logInfo(format("Algorithm: {0}.", algorithm));
        state = 0;
        if (isAes()) {
            aesCipher = new CipherProcessor(null, new Object(), 0);
            // The key size defaults to 128 bits, and AES192 or AES256 in the name raises it; for
            // example, "AES256GCM" gives 256.
            int kl = 128;

            if (hasAlgorithm(cipherSettings.getText(), "AES192")) {
                kl = 192;
            }
            if (hasAlgorithm(cipherSettings.getText(), "AES256")) {
                kl = 256;
            }
            // Padding 4: XML Encryption pads as ISO 10126 (the last byte gives the length).
            aesCipher.setPaddingMode(4);
            aesCipher.setKeySize(kl);
            aesCipher.setKey(key.getBytes());
            ivLength = 16;
            if (isLenient()) {
                ivLength = 12;
                aesCipher.setIncludeAuthTag(true);
                aesCipher.setAuthTagLength(128);
                aesCipher.setCipherMode(6);
            }
        } else if (isAlgorithm(cipherSettings.getText(), "DES")) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException("DES is not supported in FIPS compliant mode.");
            }
            desCipher = new DesProcessor(null, new Object());
            desCipher.setPaddingMode(4);
            desCipher.setKey(key.getBytes());
            ivLength = 8;
        } else {
            // Any name that is neither AES nor DES falls through to triple DES.
            if (!CipherEngine.allowsLegacyCipher()) {
                throw new ProviderException("3DES is not supported in FIPS compliant mode.");
            }
            tripleDesCipher = new TripleDesProcessor(null, new Object());
            tripleDesCipher.setPaddingMode(4);
            tripleDesCipher.setKey(key.getBytes());
            ivLength = 8;
        }
    }

    @Override
    public void writeText(String s) {
        AuthBuffer c = new AuthBuffer(null, syncObject);

        c.setInput(StringUtil.encodeString(s));
        c.setMode(1);
        c.process(1);
        // The decoded bytes are appended, then startElement(false) decrypts what it can without
        // treating the data as ended.
        inputBuffer.append(c.getOutput());
        startElement(false);
    }

    /**
     * Reads exactly ivLength IV bytes, over several read calls if needed; a stream that ends
     * before the IV is complete fails.
     */
    public void decryptStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] iv = new byte[ivLength];

        int off = 0;
        while (off < iv.length) {
            int n = in.read(iv, off, iv.length - off);
            if (n < 0) {
                throw new ProviderException("Cannot read IV");
            }
            off += n;
        }
        // The IV read above comes off the front of in, and the cipher then reads the rest of the
        // stream directly.
        if (isAes()) {
            aesCipher.setIv(iv);
            aesCipher.setInputStream(in);
            aesCipher.setOutputStream(out);
            aesCipher.decrypt();
        } else if (isAlgorithm(cipherSettings.getText(), "DES")) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException("DES is not supported in FIPS compliant mode.");
            }
            desCipher.setIv(iv);
            desCipher.setInputStream(in);
            desCipher.setOutputStream(out);
            desCipher.decrypt();
        } else {
            if (!CipherEngine.allowsLegacyCipher()) {
                throw new ProviderException("3DES is not supported in FIPS compliant mode.");
            }
            tripleDesCipher.setIv(iv);
            tripleDesCipher.setInputStream(in);
            tripleDesCipher.setOutputStream(out);
            tripleDesCipher.decrypt();
        }
    }

    @Override
    public void endParsing() {
        // Passing true tells the cipher that this is the last of the data.
        startElement(true);
        logInfo("Decrypting finished.");
        logDebug(format("Decrypt result: {0}", digest.getText()));
    }

    /**
     * Returns the plaintext gathered in result; it stays empty when a NamespaceStack received the
     * text.
     */
    public byte[] init() {
        return result.toBytes();
    }

    // The XML-Enc block cipher URIs and the names initialize takes; an algorithm id indexes them.
    private static final String[] ALGORITHMS = {
        "http://www.w3.org/2001/04/xmlenc#aes128-cbc", "AES128",
        "http://www.w3.org/2001/04/xmlenc#aes192-cbc", "AES192",
        "http://www.w3.org/2001/04/xmlenc#aes256-cbc", "AES256",
        "http://www.w3.org/2009/xmlenc11#aes128-gcm", "AES128GCM",
        "http://www.w3.org/2009/xmlenc11#aes192-gcm", "AES192GCM",
        "http://www.w3.org/2009/xmlenc11#aes256-gcm", "AES256GCM",
        "http://www.w3.org/2001/04/xmlenc#tripledes-cbc", "3DES",
        "http://www.w3.org/2001/04/xmlenc#des-cbc", "DES",
    };

    /** The id of an XML-Enc block cipher URI, for configure. */
    public int getAlgorithmId(String uri) {
        // Steps by two over the URI and name pairs. For example, the aes256-cbc URI at index 4
        // gives id 2, which configure maps back to ALGORITHMS[5], "AES256".
        for (int i = 0; i < ALGORITHMS.length; i += 2) {
            if (ALGORITHMS[i].equalsIgnoreCase(uri)) {
                return i / 2;
            }
        }
        throw new ProviderException("Not implemented for:" + uri);
    }

    // The names SecurityUtils calls: initialize by algorithm id, Base64 text in, end of data,
    // a whole stream.
    public void configure(NamespaceStack info, ByteStringBuilder key, int algorithm) {
        initialize(info, key, ALGORITHMS[algorithm * 2 + 1]);
    }

    public void setInput(String text) {
        writeText(text);
    }

    public void finish() {
        endParsing();
    }

    public void process(InputStream in, OutputStream out) throws IOException {
        decryptStream(in, out);
    }

    private void startElement(boolean fin) {
        int limit = inputBuffer.getLength();
        ByteStringBuilder ib = new ByteStringBuilder();

        // Moves every byte now in inputBuffer into ib and empties inputBuffer, so each call works
        // only on new data.
        ib.setBytesPrefix(inputBuffer.getBytes(), limit);
        removePrefix(inputBuffer, limit);
        switch (state) {
            case 0:
                // The first ivLength bytes of the stream are the IV.
                int rq = ib.getLength() > ivLength - ivBuffer.getLength() ? ivLength - ivBuffer.getLength()
                        : ib.getLength();

                // rq is the smaller of the bytes on hand and the bytes the IV still needs. For
                // example, with ivLength 16, 10 IV bytes held and 20 new bytes, rq is 6 and 14
                // bytes stay in ib.
                if (rq > 0) {
                    ivBuffer.appendPrefix(ib.getBytes(), rq);
                    removePrefix(ib, rq);
                }
                if (ivBuffer.getLength() == ivLength) {
                    feedCipher(ivBuffer.getBytes());
                    state = 1;
                } else {
                    // The IV is still incomplete, so nothing is decrypted until more input
                    // arrives.
                    return;
                }
            // Case 0 falls through to here once the IV is complete, so the bytes after the IV in
            // the same call are decrypted at once.
            case 1:
                decryptChunk(ib.getBytes(), fin);
        }
    }

    private void feedCipher(byte[] iv) {
        if (isAes()) {
            aesCipher.setIv(iv);
        } else if (isAlgorithm(cipherSettings.getText(), "DES")) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException("DES is not supported in FIPS compliant mode.");
            }
            desCipher.setIv(iv);
        } else {
            if (!CipherEngine.allowsLegacyCipher()) {
                throw new ProviderException("3DES is not supported in FIPS compliant mode.");
            }
            tripleDesCipher.setIv(iv);
        }
    }

    private void decryptChunk(byte[] in, boolean isEOF) {
        byte[] res = null;

        if (isAes()) {
            res = aesCipher.decryptBytes(in, isEOF);
        } else if (isAlgorithm(cipherSettings.getText(), "DES")) {
            if (CryptoConfigBase.fipsCompliantApi) {
                throw new ProviderException("DES is not supported in FIPS compliant mode.");
            }
            res = desCipher.decryptBytes(in, isEOF);
        } else {
            if (!CipherEngine.allowsLegacyCipher()) {
                throw new ProviderException("3DES is not supported in FIPS compliant mode.");
            }
            res = tripleDesCipher.decryptBytes(in, isEOF);
        }
        // When the cipher returns no bytes for this chunk, nothing is emitted or logged.
        if (res.length > 0) {
            recordDigest(res);
            if (sourceInfo != null) {
                sourceInfo.emitText(0, StringUtil.decodeString(res));
            } else {
                result.append(res);
            }
        }
    }

    private void recordDigest(byte[] b) {
        if ((getLogger() != null) && (getLogger().getLevel() == 3)) {
            digest.append(StringUtil.decodeString(b));
        }
    }
}
