/*
 * Runs RSA private-key operations, signing and verification over input from a supplied stream, a
 * file or a byte array. Output goes to a supplied stream, a file or an in-memory buffer. Each
 * operation loads a key into the shared CipherEngine, opens the streams with openStreams and
 * releases them with closeStreams in a finally block. Signing and verifying either hash the input
 * first and work on the digest or, with the FIPS flag and PSS both on, stream the input straight
 * to the engine. Settings change through setters or by name through getConfigValue.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RsaProcessor extends AbstractStore
{
    /**
     * Holds the key loaded by prepareKey or prepareSignerKey until the operation runs.
     * getConfigValue replaces it when the FIPS setting changes.
     */
    private CipherEngine engine;

    /**
     * Key slots. Whenever a slot is non-empty it takes precedence over the matching certificate
     * field.
     */
    private RsaKeySlot encryptionKey = new RsaKeySlot();
    private RsaKeySlot recipientKey = new RsaKeySlot();
    private RsaKeySlot signerKey = new RsaKeySlot();
    protected ByteStringBuilder hashState = new ByteStringBuilder();
    private TextBuffer signature = new TextBuffer();
    /**
     * Digest to sign or verify. It is set directly, or computed from the input by checkInputs,
     * which overwrites any earlier value.
     */
    private TextBuffer hashValue = new TextBuffer();

    private int hashAlgorithm;
    private CertificateEntry keyCertificate = null;
    private CertificateEntry signerCertificate = null;
    private CertStoreConfig recipientCertificate = null;

    private ResultListener progressListener = null;
    /**
     * Caller-supplied input stream, or one created by openStreams. checkInputs and signOrVerify
     * count a non-null stream as input being present.
     */
    protected InputStream inputStream = null;
    private OutputStream outputStream = null;

    private TextBuffer inputFile = new TextBuffer();
    private TextBuffer outputFile = new TextBuffer();
    private ByteStringBuilder inputBytes = new ByteStringBuilder();
    private TextBuffer outputBytes = new TextBuffer();

    /**
     * Taken from available() when the streams open, or -1 when that call fails. With -1,
     * updateProgress reports no percentage.
     */
    private long totalBytes;
    private long bytesProcessed;

    private boolean overwrite;
    private boolean hashed;
    private boolean useOaep = false;
    private boolean usePrimitive = false;
    /**
     * Key size in bits, recomputed from the modulus each time a key is loaded.
     */
    private int keySize;
    private int saltLength;
    private boolean usePss;
    private boolean checkDigestInfo;

    private TextBuffer oaepParams = new TextBuffer();
    private TextBuffer mgf1HashAlgorithm = new TextBuffer();
    /**
     * Set by openStreams; decides whether closeStreams may close and drop the current streams.
     */
    private boolean inputOwned = false;
    private boolean outputOwned = false;
    private boolean closeInputStream;
    private boolean closeOutputStream;

    /**
     * A listener of any other type is ignored, so progress and status callbacks do nothing. engine
     * must exist before reset() runs, because reset calls engine.reset(). The key size, salt
     * length, digest-info check, close flags and MGF1 hash set here are not touched by reset.
     */
    public RsaProcessor(Object progressListener, Object obj)
    {
        super(obj);

        if (progressListener instanceof ResultListener)
            this.progressListener = (ResultListener)progressListener;

        keySize = 1024;
        engine = new CipherEngine();
        saltLength = -1;
        checkDigestInfo = true;
        closeInputStream = true;
        closeOutputStream = true;
        reset();
        mgf1HashAlgorithm.setString("SHA256");
    }

    /**
     * Clearing the stream, the bytes and the file name makes checkInputs find no input, so it uses
     * this digest as given instead of hashing.
     */
    public void setHashValue(byte[] value)
    {
        inputStream = null;
        inputBytes.clear();
        inputFile.clear();
        hashValue.setBytes(value);
    }

    public byte[] getSignature()
    {
        return (signature.getBytes());
    }

    public void setSignature(byte[] value)
    {
        signature.setBytes(value);
    }

    public void setHashAlgorithm(int hashAlgorithm)
    {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setUseOaep(boolean useOaep)
    {
        this.useOaep = useOaep;
    }

    public void setUsePss(boolean usePss)
    {
        this.usePss = usePss;
    }

    /**
     * Clearing hashValue keeps a stale digest out; the next sign or verify hashes these bytes
     * instead.
     */
    public void setInputData(byte[] value)
    {
        hashValue.clear();
        inputBytes.setBytes(value);
    }

    public byte[] getOutputData()
    {
        return (outputBytes.getBytes());
    }

    public void setInputFile(String value)
    {
        hashValue.clear();
        inputFile.setString(value);
    }

    public void setOutputFile(String value)
    {
        outputFile.setString(value);
    }

    public void setOverwrite(boolean value)
    {
        overwrite = value;
    }

    /**
     * When true, data is exchanged as text: encrypt hex-decodes its input, and digests and
     * signatures are kept in encoded text form.
     */
    public void setHashed(boolean value)
    {
        hashed = value;
    }

    public String getMgf1HashAlgorithm()
    {
        return mgf1HashAlgorithm.getString();
    }

    public void setMgf1HashAlgorithm(String value)
    {
        mgf1HashAlgorithm.setString(value);
    }

    public String getOaepParams()
    {
        return oaepParams.getString();
    }

    public void setOaepParams(String oaepParams)
    {
        this.oaepParams.setString(oaepParams);
    }

    public void setKeyCertificate(CertificateEntry value)
    {
        keyCertificate = value;
    }

    public void setSignerCertificate(CertificateEntry value)
    {
        signerCertificate = value;
    }

    /**
     * Works as both getter and setter. A bare entry returns the current value as a string; any
     * other entry stores the new value and returns an empty string. Names not handled here go to
     * the superclass.
     */
    @Override
    protected String getConfigValue(PropertyAccessor cfg) throws ProtocolException
    {
        if (cfg.matchesName("UseOAEP"))
        {
            if (cfg.isBare())
                return ("" + useOaep);

            useOaep = cfg.getBoolean();
        }
        else if (cfg.matchesName("UsePrimitive"))
        {
            if (cfg.isBare())
                return ("" + usePrimitive);

            usePrimitive = cfg.getBoolean();
        }
        else if (cfg.matchesName("UsePSS"))
        {
            if (cfg.isBare())
                return ("" + usePss);

            usePss = cfg.getBoolean();
        }
        else if (cfg.matchesName("SaltLength"))
        {
            if (cfg.isBare())
                return ("" + saltLength);

            saltLength = cfg.getInt();
        }
        else if (cfg.matchesName("KeySize"))
        {
            if (cfg.isBare())
                return ("" + keySize);

            keySize = cfg.getInt();
        }
        else if (cfg.matchesName("ExchangeAlgorithm") && cfg.isBare())
            return ("RSA-PKCS1-KeyEx");
        else if (cfg.matchesName("SignatureAlgorithm") && cfg.isBare())
            return ("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        else if (cfg.matchesName("CloseInputStreamAfterProcessing"))
        {
            if (cfg.isBare())
                return ("" + closeInputStream);
            else
                closeInputStream = cfg.getBoolean();
        }
        else if (cfg.matchesName("CloseOutputStreamAfterProcessing"))
        {
            if (cfg.isBare())
                return ("" + closeOutputStream);
            else
                closeOutputStream = cfg.getBoolean();
        }
        else if (cfg.matchesName("KeyFormat"))
        {
            if (cfg.isBare())
                return ("" + encryptionKey.getFormat());
            else
            {
                // The same integer format is applied to all three key slots, but a bare query
                // reports only the encryption slot's format.
                encryptionKey.setFormat(cfg.getInt());
                signerKey.setFormat(cfg.getInt());
                recipientKey.setFormat(cfg.getInt());
            }
        }
        else if (cfg.matchesName("UseFIPSCompliantAPI"))
        {
            if (cfg.isBare())
                return super.getConfigValue(cfg);

            // The superclass is called and the engine rebuilt only when the value actually
            // changes, so repeating the current value keeps the loaded key.
            if (fipsCompliantApi != cfg.getBoolean())
            {
                super.getConfigValue(cfg);
                engine = new CipherEngine();
            }
        }
        else if (cfg.matchesName("MGF1HashAlgorithm"))
        {
            if (cfg.isBare())
                return ("" + getMgf1HashAlgorithm());
            else
                setMgf1HashAlgorithm(cfg.getValue());
        }
        else if (cfg.matchesName("OAEPparams"))
        {
            if (cfg.isBare())
                return ("" + getOaepParams());
            else
                setOaepParams(cfg.getValue());
        }
        else if (cfg.matchesName("CheckDigestInfo"))
        {
            if (cfg.isBare())
                return ("" + checkDigestInfo);
            else
                checkDigestInfo = cfg.getBoolean();
        }
        else
            return (super.getConfigValue(cfg));

        return ("");
    }

    /**
     * Applies the private key to the whole input and writes the result to the output. When neither
     * an output stream nor a file is set, the bytes reach the outputBytes field when closeStreams
     * runs.
     */
    public void encrypt()
    {
        TextBuffer rsaOperationInput = new TextBuffer();
        // This local buffer and the local oaepParams below shadow the fields of the same names.
        // The outputBytes field is filled only by closeStreams.
        TextBuffer outputBytes = new TextBuffer();
        String hashName = CodecUtil.hashAlgorithmName(hashAlgorithm);

        final TextBuffer oaepParams = new TextBuffer();

        // OAEP parameters are hex-decoded only when OAEP is on and parameters are set; otherwise
        // an empty array is passed.
        if (useOaep && this.oaepParams.length() > 0)
            CodecUtil.writeHexDecoded(this.oaepParams.getString(), oaepParams);

        prepareKey();
        openStreams();

        try
        {
            readInput(rsaOperationInput);

            // With hashed set, the input is hex text. It is decoded, copied back into
            // rsaOperationInput, and the scratch buffer is cleared to hold the result.
            if (hashed)
            {
                CodecUtil.writeHexDecoded(rsaOperationInput.getString(), outputBytes);
                rsaOperationInput.setRange(outputBytes.getBytes(), outputBytes.length());
                outputBytes.clear();
            }

            // usePrimitive skips all padding options and calls the bare primitive on the input
            // bytes.
            if (usePrimitive)
                outputBytes.append(engine.rsaPrimitiveDecrypt(rsaOperationInput.getBytes()));
            else
                outputBytes.append(engine.rsaDecryptWith(rsaOperationInput.getBytes(), useOaep, oaepParams.getBytes(), hashName, mgf1HashAlgorithm.getString()));

            outputStream.write(outputBytes.getBytes());
        }
        catch (IOException e)
        {
            throw new ProtocolException(104, "An I/O exception has occurred: " + ProtocolException.describe(e));
        }
        catch (CertificateParseException e)
        {
            throw new ProtocolException(e);
        }
        finally
        {
            closeStreams();
        }
    }



    /**
     * With the FIPS flag and PSS both on, the input is streamed into the engine. Otherwise
     * checkInputs fills hashValue and that digest is signed. The signature ends up in the
     * signature field.
     */
    public void sign()
    {
        if (AbstractStore.fipsCompliantApi && usePss)
            signOrVerify(true);
        else
        {
            checkInputs();
            signHashValue();
        }
    }

    /**
     * Mirrors sign. A mismatch is returned as false rather than thrown.
     */
    public boolean verify()
    {
        if (AbstractStore.fipsCompliantApi && usePss)
            return (signOrVerify(false));
        else
        {
            checkInputs();
            return (verifyHashValue());
        }
    }

    /**
     * Clears keys, data, file names, digest and signature, closes owned streams, sets the hash
     * algorithm back to 2 and turns all mode flags off. Certificate fields, MGF1 hash, OAEP
     * parameters, salt length, key size and the close flags keep their values.
     */
    protected void reset() throws ProtocolException
    {
        engine.reset();

        hashState.clear();
        encryptionKey.clear();
        recipientKey.clear();
        signerKey.clear();
        hashValue.clear();
        signature.clear();
        inputBytes.clear();
        outputBytes.clear();
        inputFile.clear();
        outputFile.clear();
        closeStreams();

        hashAlgorithm = 2;
        useOaep = false;
        usePrimitive = false;
        overwrite = false;
        hashed = false;
        usePss = false;
        totalBytes = 0;
        bytesProcessed = 0;
    }

    /**
     * The encryptionKey slot wins when it is non-empty; otherwise keyCertificate is loaded. With
     * neither set, error 102 is thrown.
     */
    private void prepareKey()
    {
        boolean isExplicitKey = keyCertificate != null;

        if (encryptionKey.isEmpty() && !isExplicitKey)
            throw new ProtocolException(102, "No Key specified.");

        RsaKeyData keyData = new RsaKeyData();

        if (isExplicitKey && encryptionKey.isEmpty())
            keyData = loadKey(keyCertificate, false);
        else
            encryptionKey.exportTo(keyData);

        try
        {
            // A key counts as private when it has the private exponent, or all four of the primes
            // and prime exponents. A public-only key is rejected with 102.
            if (!(keyData.privateExponent != null || keyData.primeP != null && keyData.primeQ != null && keyData.primeExponentP != null && keyData.primeExponentQ != null))
                throw new ProtocolException(102, "The specified key doesn't contain a private key.");

            engine.initRsa(keyData);
        }
        catch (CertificateParseException e)
        {
            throw new ProtocolException(e);
        }

        // Rounds the modulus length to a multiple of 8 bytes, then converts to bits. A 128-byte
        // modulus gives (132/8)*8*8 = 1024, and a 129-byte modulus with a leading zero byte also
        // gives 1024.
        keySize = (keyData.modulus.length + 4) / 8 * 8 * 8;
    }

    /**
     * Uses the recipient slot and certificate when useRecipient is true, otherwise the signer's;
     * each caller in this class passes false. Unlike prepareKey, no private parts are required,
     * and certificates are loaded with isSigner true.
     */
    private void prepareSignerKey(boolean useRecipient)
    {
        boolean isExplicitKey = signerCertificate != null;
        boolean isExplicitRecipientKey = recipientCertificate != null;

        if (useRecipient && recipientKey.isEmpty() && !isExplicitRecipientKey)
            throw new ProtocolException(102, "No RecipientKey specified.");

        if (!useRecipient && signerKey.isEmpty() && !isExplicitKey)
            throw new ProtocolException(102, "No SignerKey specified.");

        RsaKeyData keyData = new RsaKeyData();

        if (useRecipient)
        {
            if (isExplicitRecipientKey && recipientKey.isEmpty())
                keyData = loadKey(recipientCertificate, true);
            else
                recipientKey.exportTo(keyData);
        }
        else
        {
            if (isExplicitKey && signerKey.isEmpty())
                keyData = loadKey(signerCertificate, true);
            else
                signerKey.exportTo(keyData);
        }

        try
        {
            engine.initRsa(keyData);
        }
        catch (CertificateParseException e)
        {
            throw new ProtocolException(e);
        }

        keySize = (keyData.modulus.length + 4) / 8 * 8 * 8;
    }

    /**
     * With no file, bytes or stream, a preset hashValue is required. Otherwise the input is hashed
     * into hashValue, so a digest set earlier is ignored whenever input is also present.
     */
    private void checkInputs()
    {
        if ((inputFile.length() <= 0) && (inputBytes.length() <= 0) && (inputStream == null))
        {
            if (hashValue.length() <= 0)
                throw new ProtocolException(113, "Input data or HashValue must be specified.");
        }
        else
        {
            hashInput(hashValue);

            // The digest is kept in encoded text form. The hashed branches of signHashValue and
            // verifyHashValue decode it again with writeHexDecoded.
            if (hashed)
            {
                final TextBuffer encodedHash = new TextBuffer();
                CodecUtil.writeEncodedBytes(hashValue.getBytes(), hashValue.length(), encodedHash);
                hashValue.setRange(encodedHash.getBytes(), encodedHash.length());
            }
        }
    }

    /**
     * Used only for the FIPS plus PSS path, where a preset hashValue cannot replace input. With
     * hashed set, the signature is written and read as Base64 text. After signing it returns
     * false; only the verify result carries meaning.
     */
    private boolean signOrVerify(boolean isSign)
    {
        String hashName = CodecUtil.hashAlgorithmName(hashAlgorithm);

        if (isSign)
        {
            prepareKey();
            signature.clear();
        }
        else
        {
            prepareSignerKey(false);

            if (signature.length() <= 0)
                throw new ProtocolException(124, "Signature must be specified.");
        }

        if ((inputFile.length() <= 0) && (inputBytes.length() <= 0) && (inputStream == null))
            throw new ProtocolException(113, "Input data must be specified.");

        openStreams();

        try
        {
            if (isSign)
            {
                byte[] sig = engine.rsaSignStream(inputStream, hashName, usePss, saltLength);

                if (hashed)
                    signature.setString(StringUtil2.encodeBase64String(sig));
                else
                    signature.setBytes(sig);

                return (false);
            }
            else
                return (hashed ?
                        engine.rsaVerifyStream(StringUtil2.decode(signature.getString()), inputStream, hashName, usePss, saltLength) :
                        engine.rsaVerifyStream(signature.getBytes(), inputStream, hashName, usePss, saltLength));
        }
        catch (CertificateParseException e)
        {
            throw new ProtocolException(e);
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * Any failure, from extraction or from validateKey, becomes error 121, and the original
     * exception's detail is dropped.
     */
    private RsaKeyData loadKey(CertificateEntry keyCertificate, boolean isSigner)
    {
        try
        {
            RsaKeyData keyData =
                    (RsaKeyData)CryptoUtil.extractRsaKeyOptional(keyCertificate, isSigner);

            RandomBytes.validateKey(keyData);
            return (keyData);
        }
        catch (Exception e)
        {
            throw new ProtocolException(121, "The specified certificate is not suitable for this operation.");
        }
    }

    /**
     * Resets the byte counters and opens the streams for one operation. Input comes from a
     * supplied stream first, then the file, then the byte array. Output goes to a supplied stream,
     * else the file, else an in-memory buffer. Streams created here are always owned; supplied
     * streams are owned only when the matching close flag is set.
     */
    private void openStreams()
    {
        bytesProcessed = 0;
        totalBytes = 0;

        // The overwrite check runs before any stream opens, and only when a new output file would
        // be created.
        if (outputStream == null && outputFile.length() > 0 && !overwrite && CodecUtil.fileExists(outputFile.getString()))
            throw new ProtocolException(111, "OutputFile already exists and Overwrite is False.");

        outputOwned = false;
        inputOwned = false;

        if (inputStream == null)
        {
            inputOwned = true;

            if (inputFile.length() > 0)
            {
                try
                {
                    inputStream = new FileInputStream(inputFile.getString());
                }
                catch (FileNotFoundException e)
                {
                    throw new ProtocolException(305, "An I/O exception has occurred: " + ProtocolException.describe(e));
                }
            }
            else
                inputStream = new ByteArrayInputStream(inputBytes.getBytes());
        }
        else
            inputOwned = closeInputStream;

        try
        {
            // available() is only an estimate for file and supplied streams, which is why
            // updateProgress caps the percentage at 100.
            totalBytes = inputStream.available();
        }
        catch (Exception e)
        {
            totalBytes = -1;
        }

        if (outputStream == null)
        {
            outputOwned = true;

            if (outputFile.length() > 0)
            {
                try
                {
                    outputStream = new FileOutputStream(outputFile.getString());
                }
                catch (FileNotFoundException e)
                {
                    throw new ProtocolException(306, "An I/O exception has occurred: " + ProtocolException.describe(e));
                }
            }
            else
                outputStream = new ByteArrayOutputStream();
        }
        else
            outputOwned = closeOutputStream;
    }

    /**
     * Only owned streams are closed and set to null; a supplied stream with its close flag off
     * stays referenced for the next operation. In-memory output is copied into outputBytes before
     * closing, so getOutputData reflects the last operation that wrote there.
     */
    private void closeStreams()
    {
        try
        {
            if (inputOwned && inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }

            if (outputOwned && outputStream != null)
            {
                if (outputStream instanceof ByteArrayOutputStream)
                    outputBytes.setBytes(((ByteArrayOutputStream)outputStream).toByteArray());

                outputStream.close();
                outputStream = null;
            }
        }
        catch (IOException e)
        {
            throw new ProtocolException(304, "Error writing data.");
        }
    }

    /**
     * Reads the input in 256 KiB chunks into a separate local CipherEngine, so the key held by the
     * field engine is untouched, and reports progress per chunk. The loop ends when read returns 0
     * or -1. The final empty update, passed true, completes the digest.
     */
    private void hashInput(TextBuffer hash)
    {
        String hashName = CodecUtil.hashAlgorithmName(hashAlgorithm);
        final byte[] b = new byte[262144];          // 256k read buffer
        CipherEngine engine = new CipherEngine();
        int nBytesRead = 0;

        openStreams();

        try
        {
            engine.initDigest(hashName);

            do
            {
                nBytesRead = inputStream.read(b);

                if (nBytesRead > 0)
                    engine.updateDigestRange(b, 0, nBytesRead, false);

                updateProgress(nBytesRead);
            }
            while (nBytesRead > 0);

            engine.updateDigestRange(EMPTY_BYTES, 0, 0, true);
            hash.setBytes(engine.getDigestValue());
        }
        catch (IOException e)
        {
            throw new ProtocolException(104, "An I/O exception has occurred: " + ProtocolException.describe(e));
        }
        catch (CertificateParseException e)
        {
            throw new ProtocolException(106, ProtocolException.describe(e));
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * With hashed set, hashValue holds encoded text. It is hex-decoded, signed, and the signature
     * is stored as encoded text. Otherwise the raw digest is signed and the signature stored as
     * bytes.
     */
    private void signHashValue()
    {
        String hashName = CodecUtil.hashAlgorithmName(hashAlgorithm);
        prepareKey();
        signature.clear();

        try
        {
            if (hashed)
            {
                TextBuffer outputBytes = new TextBuffer();
                TextBuffer rsaOperationInput = new TextBuffer();

                CodecUtil.writeHexDecoded(hashValue.getString(), rsaOperationInput);
                outputBytes.setBytes(engine.rsaSignPadded(rsaOperationInput.getBytes(), hashName, usePss, hashName, saltLength));
                CodecUtil.writeEncodedBytes(outputBytes.getBytes(), outputBytes.length(), signature);
            }
            else
                signature.setBytes(engine.rsaSignPadded(hashValue.getBytes(), hashName, usePss, hashName, saltLength));
        }
        catch (CertificateParseException e)
        {
            throw new ProtocolException(e);
        }
    }

    /**
     * The key is loaded before the signature is checked, so a missing key is reported ahead of a
     * missing signature. With hashed set, both signature and digest are hex-decoded from text.
     * checkDigestInfo is passed through to the engine.
     */
    private boolean verifyHashValue()
    {
        String hashName = CodecUtil.hashAlgorithmName(hashAlgorithm);
        TextBuffer hash = new TextBuffer();
        TextBuffer sign = new TextBuffer();
        prepareSignerKey(false);

        if (signature.length() <= 0)
            throw new ProtocolException(124, "HashSignature must be specified.");

        if (hashed)
        {
            CodecUtil.writeHexDecoded(signature.getString(), sign);
            CodecUtil.writeHexDecoded(hashValue.getString(), hash);
        }
        else
        {
            hash.setRange(hashValue.getBytes(), hashValue.length());
            sign.setRange(signature.getBytes(), signature.length());
        }

        try
        {
            return (engine.rsaVerifyFull(sign.getBytes(), hash.getBytes(), hashName, usePss, hashName, saltLength, checkDigestInfo));
        }
        catch (CertificateParseException e)
        {
            throw new ProtocolException(e);
        }
    }

    /**
     * Collects the whole stream into data in 256 KiB reads. Unlike hashInput, it reports no
     * progress.
     */
    private void readInput(TextBuffer data) throws IOException
    {
        int nBytesRead = 0;
        byte[] flush = new byte[262144];

        do
        {
            nBytesRead = inputStream.read(flush);

            if (nBytesRead > 0)
                data.appendRange(flush, nBytesRead);
        }
        while (nBytesRead > 0);
    }

    /**
     * Non-positive counts, such as the end-of-stream -1, are ignored. With totalBytes 400000, a
     * 262144-byte read gives 262144*100/400000 = 65 percent, and the next 137856 bytes give 100.
     * The product is computed in long. The percentage stays -1 when the total is unknown.
     */
    public void updateProgress(long processed)
    {
        if (processed <= 0)
            return;

        bytesProcessed = bytesProcessed + processed;
        int percent = -1;

        if (totalBytes > 0)
        {
            percent = (int)(bytesProcessed * 100 / totalBytes);
            if (percent > 100)
                percent = 100;
        }

        reportProgress(bytesProcessed, percent);
    }

    /**
     * Messages are dropped when the constructor received no ResultListener.
     */
    @Override
    public void logMessage(int level, String text)
    {
        if (progressListener != null)
            progressListener.onStatus(level, text);
    }

    public void reportProgress(long bytesProcessed, int progress)
    {
        if (progressListener != null)
            progressListener.onProgress(bytesProcessed, progress);
    }
}
