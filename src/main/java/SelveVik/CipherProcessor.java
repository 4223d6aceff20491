/*
 * Encrypts and decrypts with one symmetric algorithm, chosen by a numeric id at construction.
 * Input can be a byte array, a file or a caller stream, and output can go to a byte array, a file
 * or a caller stream. Setters and named config settings fill in the key, IV, key password, modes
 * and AEAD data. The first processBlock call of an operation runs prepareCipher, which derives or
 * checks the key and IV, builds a comma-terminated parameter string and initialises the shared
 * CryptoFacade. Later calls feed whole units through it while holding back a tail; a call with
 * last set flushes that tail, handles the auth tag and returns processState to 0. encrypt and
 * decrypt drive this loop in 256 KiB chunks, while encryptBytes and decryptBytes let the caller
 * drive it.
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

/**
 * Setting names not matched in getConfigValue are passed on to the base class.
 */
public class CipherProcessor extends CryptoConfigBase {
    /**
     * IV actually handed to the cipher. It is a copy of ivSource, or random bytes when encrypting
     * without one. It keeps the previous operation's IV, which the AES-GCM reuse check compares
     * against.
     */
    protected ByteStringBuilder iv;
    /**
     * IV as supplied by setIv, derived from the key password, or collected from the head of the
     * ciphertext when includeIV is set on decrypt.
     */
    protected ByteStringBuilder ivSource;
    /**
     * Name passed to CryptoFacade. It is set from algorithmId by initCipher and from teaVariant by
     * setTeaVariant, and prepareCipher overwrites it with the AEAD name when one applies.
     */
    private String algorithmName;
    /**
     * Fixed at construction and checked throughout. Per initCipher, 0 is aes, 6 is rc4, 7 is the
     * TEA family, 11 is chacha20 and 12 is salsa20.
     */
    private int algorithmId;
    protected CryptoFacade cipher;
    private ByteStringBuilder key;
    private ByteStringBuilder input;
    private ByteStringBuilder output;
    /**
     * Empty paths mean no file is used. A non-empty keyPassword makes prepareCipher derive the key
     * and IV, replacing any key or IV that was set directly.
     */
    private PacketBuffer inputPath, outputPath, keyPassword;
    private int encodingMode, cipherMode, paddingMode;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * pendingOutput gathers what one processBlock call returns. pendingInput carries the bytes
     * held back between calls until the final call.
     */
    private ByteStringBuilder pendingOutput, pendingInput;
    /**
     * 0 means the next processBlock call starts a new operation, 1 means a decrypt is still
     * collecting its leading IV, 2 means encrypting and 3 means decrypting.
     */
    private int processState;
    /**
     * inputLength is -1 when the size could not be read, which makes updateProgress report a
     * percent of -1.
     */
    private long inputLength, processedLength;
    private boolean overwrite;
    private long initialCounter;
    private int teaVariant;
    private int teaRounds;
    private int xteaAlgorithm;
    /**
     * additionalAuthData holds the AAD as hex text and additionalAuthDataBytes its decoded bytes.
     * authTagText holds the tag as raw bytes, or as encoded text for chacha20 in Base64 mode.
     * authTagBytes caches the encoded form that getAuthTag returns.
     */
    private PacketBuffer additionalAuthDataBytes, authTagText, additionalAuthData, authTagBytes;
    private int authTagLength;
    /**
     * Holds the key bytes used by the last AES-GCM encryption, so prepareCipher can refuse a
     * repeated key and IV pair.
     */
    private ByteStringBuilder lastIv;
    private boolean chachaAead;
    private int chachaAlgorithm;
    private int salsaAlgorithm, salsaRounds;
    private int xtsDataUnitLength;
    private long xtsInitialTweak;
    private CipherProcessorListener listener;
    /**
     * closeInputStream and closeOutputStream are decided per operation by openStreams. The After
     * flags are the user settings that apply only to caller-supplied streams.
     */
    private boolean closeInputStream, closeOutputStream, closeInputAfter, closeOutputAfter;
    /**
     * Sizes in bits; 0 means use the size CryptoFacade reports for algorithmName.
     */
    private int blockSizeOverride, keySizeOverride;
    private PacketBuffer keyPasswordAlgorithm, keyPasswordSalt;
    private boolean includeIV, includeAuthTag;
    /**
     * -1 selects the default iteration counts in prepareCipher: 10, or 10000 for HMAC algorithms.
     */
    private int keyIterations;
    private boolean initialized, usePlatformAes;
    /**
     * IV length in bytes, used only for chacha20 with chachaAlgorithm 0.
     */
    private int ivLength;

    public CipherProcessor(Object listenerObject, Object owner, int algorithmId) {
        super(owner);
        iv = new ByteStringBuilder();
        ivSource = new ByteStringBuilder();
        algorithmName = "";
        key = new ByteStringBuilder();
        input = new ByteStringBuilder();
        output = new ByteStringBuilder();
        inputPath = new PacketBuffer();
        outputPath = new PacketBuffer();
        keyPassword = new PacketBuffer();
        inputStream = null;
        outputStream = null;
        pendingOutput = new ByteStringBuilder();
        pendingInput = new ByteStringBuilder();
        teaVariant = 0;
        additionalAuthDataBytes = new PacketBuffer();
        authTagText = new PacketBuffer();
        additionalAuthData = new PacketBuffer();
        authTagBytes = new PacketBuffer();
        lastIv = new ByteStringBuilder();
        listener = null;
        closeInputStream = false;
        closeOutputStream = false;
        keyPasswordAlgorithm = new PacketBuffer();
        keyPasswordSalt = new PacketBuffer();
        // Any other listener object is ignored, so logMessage and reportProgress then do nothing.
        if (listenerObject instanceof CipherProcessorListener) {
            listener = (CipherProcessorListener)listenerObject;
        }

        this.algorithmId = algorithmId;
        includeIV = false;
        includeAuthTag = false;
        initialized = false;
        usePlatformAes = false;
        chachaAead = false;
        closeInputAfter = true;
        closeOutputAfter = true;
        blockSizeOverride = 0;
        keySizeOverride = 0;
        ivLength = 12;
        salsaRounds = 20;
        xtsDataUnitLength = 512;
        xtsInitialTweak = 0L;
        // reset does not clear keyPasswordAlgorithm, so MD5 stays the default even after a reset.
        setKeyPasswordAlgorithm("MD5");
        // initCipher must run before reset. It throws ProviderException for an unknown
        // algorithmId, so construction fails. For id 7 it sees teaVariant 0 and selects xxtea.
        initCipher();
        reset();
        setPaddingMode(0);
    }

    /**
     * Returning processState to 0 makes the next processBlock call run prepareCipher again with
     * the new IV.
     */
    public void setIv(byte[] value) {
        resetState();
        ivSource.setBytes(value);
    }

    /**
     * The key is replaced by the derived key whenever keyPassword is non-empty when prepareCipher
     * runs.
     */
    public void setKey(byte[] value) {
        resetState();
        key.setBytes(value);
    }

    public int getCipherMode() {
        return cipherMode;
    }

    public void setCipherMode(int value) {
        cipherMode = value;
    }

    public int getPaddingMode() {
        return paddingMode;
    }

    public void setPaddingMode(int value) {
        paddingMode = value;
    }

    /**
     * For example, an override of 256 makes processBlock work in 256 / 8 = 32-byte units and gives
     * a 32-byte IV for the plain block algorithms.
     */
    public int getBlockSize() {
        return blockSizeOverride == 0 ? getDefaultBlockSize() : blockSizeOverride;
    }

    public void setBlockSize(int value) {
        blockSizeOverride = value;
    }

    /**
     * prepareCipher divides this by 8 to get the key length in bytes, so 256 gives a 32-byte key.
     */
    public int getKeySize() {
        return keySizeOverride == 0 ? getDefaultKeySize() : keySizeOverride;
    }

    public void setKeySize(int value) {
        keySizeOverride = value;
    }

    /**
     * Uses the current algorithmName, which prepareCipher may already have switched to "aes-gcm"
     * or "chacha20-poly1305".
     */
    public int getDefaultKeySize() {
        return CryptoFacade.cipherKeySize(algorithmName);
    }

    /**
     * Used only when no input stream or input file is set. A non-empty array makes processStreams
     * take the in-memory path.
     */
    public void setInput(byte[] value) {
        resetState();
        input.setBytes(value);
    }

    /**
     * Filled on the in-memory path by processStreams, or by closeStreams when this object owned a
     * ByteArrayOutputStream.
     */
    public byte[] getOutput() {
        return output.getBytes();
    }

    public void setInputFile(String value) {
        resetState();
        inputPath.setValue(value);
    }

    public void setOutputFile(String value) {
        resetState();
        outputPath.setValue(value);
    }

    public boolean isBase64Encoded() {
        return encodingMode == 2;
    }

    /**
     * Passing true sets encodingMode 2.
     */
    public void setBase64Encoded(boolean value) {
        if (value) {
            encodingMode = 2;
        } else if (isBase64Encoded()) {
            encodingMode = 0;
        }

    }

    /**
     * Read only by openStreams, and only when output goes to a file this object opens.
     */
    public void setOverwrite(boolean value) {
        overwrite = value;
    }

    public boolean isIncludeIV() {
        return includeIV;
    }

    public void setIncludeIV(boolean value) {
        includeIV = value;
    }

    public boolean isIncludeAuthTag() {
        return includeAuthTag;
    }

    public void setIncludeAuthTag(boolean value) {
        includeAuthTag = value;
    }

    /**
     * Tag length in bits; processBlock and prepareCipher divide it by 8, so the default 128 gives
     * a 16-byte tag.
     */
    public void setAuthTagLength(int value) {
        authTagLength = value;
    }

    /**
     * Unlike setKey, this does not reset processState, so it takes effect only the next time
     * prepareCipher runs.
     */
    public void setKeyPassword(String value) {
        keyPassword.setValue(value);
    }

    /**
     * Overwrites algorithmName for variants 0, 1 and 2. Any other value is stored but leaves the
     * name unchanged.
     */
    public void setTeaVariant(int value) {
        teaVariant = value;
        if (teaVariant == 0) {
            algorithmName = "xxtea";
        } else if (teaVariant == 1) {
            algorithmName = "xtea";
        } else if (teaVariant == 2) {
            algorithmName = "tea";
        }

    }

    public void setChachaAlgorithm(int value) {
        chachaAlgorithm = value;
    }

    public int getChachaAlgorithm() {
        return chachaAlgorithm;
    }

    public void setSalsaAlgorithm(int value) {
        salsaAlgorithm = value;
    }

    public int getSalsaAlgorithm() {
        return salsaAlgorithm;
    }

    public void setSalsaRounds(int value) {
        salsaRounds = value;
    }

    /**
     * Sent to the cipher as ChaChaInitialCounter, only for algorithm id 11.
     */
    public void setInitialCounter(long value) {
        initialCounter = value;
    }

    public long getInitialCounter() {
        return initialCounter;
    }

    public void setKeyPasswordAlgorithm(String value) {
        keyPasswordAlgorithm.setValue(value);
    }

    /**
     * The hex text is decoded into raw bytes. On decrypt without includeAuthTag, processBlock
     * appends them to the ciphertext as the expected tag.
     */
    public void setAuthTag(String value) {
        authTagText.clear();
        CodecUtil.writeHexDecoded(value, authTagText);
    }

    /**
     * The encoded tag is built once from authTagText and then reused until a new encryption clears
     * authTagBytes.
     */
    public String getAuthTag() {
        // chacha20 in Base64 mode already stores the tag as encoded text in authTagText, so the
        // text is copied as it is.
        if (algorithmId == 11 && isBase64Encoded()) {
            authTagBytes.copyFrom(authTagText);
        }

        // Otherwise the raw tag bytes are encoded into authTagBytes, but only if no cached value
        // exists yet.
        if (authTagBytes.length() <= 0 && authTagText.length() > 0) {
            CodecUtil.writeEncodedBytes(authTagText.getBytes(), authTagText.length(), authTagBytes);
        }

        return authTagBytes.getValue();
    }

    public void setAdditionalAuthData(String value) {
        additionalAuthData.setValue(value);
    }

    /**
     * The text form is rebuilt from the decoded bytes only when no text is held; prepareCipher
     * leaves the text in place after decoding it.
     */
    public String getAdditionalAuthData() {
        if (additionalAuthData.length() <= 0 && additionalAuthDataBytes.length() > 0) {
            CodecUtil.writeEncodedBytes(additionalAuthDataBytes.getBytes(), additionalAuthDataBytes.length(), additionalAuthData);
        }

        return additionalAuthData.getValue();
    }

    /**
     * Runs a whole operation over the configured input and output and resets processState when
     * done.
     */
    public void encrypt() throws ProviderException {
        processStreams(true);
    }

    public void decrypt() throws ProviderException {
        processStreams(false);
    }

    /**
     * Caller-driven: output may lag behind input by up to one unit until a call with last true
     * flushes it. A null array fails on data.length.
     */
    public byte[] encryptBytes(byte[] data, boolean last) {
        return processBlock(true, data, 0, data.length, last);
    }

    public byte[] decryptBytes(byte[] data, boolean last) {
        return processBlock(false, data, 0, data.length, last);
    }

    /**
     * Setting a stream does not reset processState. Whether the stream is closed afterwards
     * follows CloseInputStreamAfterProcessing.
     */
    public void setInputStream(InputStream stream) {
        inputStream = stream;
    }

    public void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    /**
     * For each recognised name, a bare setting returns the current value as text; otherwise the
     * parsed value is assigned and an empty string returned. A name whose guard fails here, such
     * as BlockSize for a stream algorithm or IncludeIV for id 6, falls through the rest of the
     * chain and reaches the base class.
     */
    @Override
    protected String getConfigValue(ConfigSetting attribute) throws ProviderException {
        if (attribute.matchesName("CloseInputStreamAfterProcessing")) {
            if (attribute.isBare()) {
                return closeInputAfter + "";
            }

            closeInputAfter = attribute.getBoolean();
        } else if (attribute.matchesName("CloseOutputStreamAfterProcessing")) {
            if (attribute.isBare()) {
                return closeOutputAfter + "";
            }

            closeOutputAfter = attribute.getBoolean();
        } else if (attribute.matchesName("BlockSize") && !isStreamMode()) {
            if (attribute.isBare()) {
                return getBlockSize() + "";
            }

            setBlockSize(attribute.getInt());
        } else if (attribute.matchesName("KeySize")) {
            if (attribute.isBare()) {
                return getKeySize() + "";
            }

            setKeySize(attribute.getInt());
        } else if (attribute.matchesName("IncludeIV") && algorithmId != 6) {
            if (attribute.isBare()) {
                return isIncludeIV() + "";
            }

            setIncludeIV(attribute.getBoolean());
        } else if (attribute.matchesName("IncludeAuthTag")) {
            if (attribute.isBare()) {
                return isIncludeAuthTag() + "";
            }

            setIncludeAuthTag(attribute.getBoolean());
        } else if (attribute.matchesName("TeaRounds")) {
            if (attribute.isBare()) {
                return teaRounds + "";
            }

            teaRounds = attribute.getInt();
        } else if (attribute.matchesName("XTEAAlgorithm")) {
            if (attribute.isBare()) {
                return xteaAlgorithm + "";
            }

            xteaAlgorithm = attribute.getInt();
        } else if (attribute.matchesName("KeyPasswordAlgorithm")) {
            if (attribute.isBare()) {
                return keyPasswordAlgorithm.getValue() + "";
            }

            setKeyPasswordAlgorithm(attribute.getValue());
        } else if (attribute.matchesName("UseFIPSCompliantAPI")) {
            if (attribute.isBare()) {
                return super.getConfigValue(attribute);
            }

            super.getConfigValue(attribute);
        } else if (attribute.matchesName("CipherMode")) {
            if (attribute.isBare()) {
                return getCipherMode() + "";
            }

            setCipherMode(attribute.getInt());
        } else if (attribute.matchesName("KeyPasswordSalt")) {
            if (attribute.isBare()) {
                return keyPasswordSalt.getValue() + "";
            }

            keyPasswordSalt.setValue(attribute.getValue());
        } else if (!attribute.matchesName("DigestPasswordIterations") && !attribute.matchesName("KeyPasswordIterations")) {
            if (attribute.matchesName("AdditionalAuthData")) {
                if (attribute.isBare()) {
                    return getAdditionalAuthData();
                }

                setAdditionalAuthData(attribute.getValue());
            } else if (attribute.matchesName("AuthTag")) {
                if (attribute.isBare()) {
                    return getAuthTag();
                }

                setAuthTag(attribute.getValue());
            } else if (attribute.matchesName("AuthTagLength")) {
                if (attribute.isBare()) {
                    return authTagLength + "";
                }

                authTagLength = attribute.getInt();
            } else if (attribute.matchesName("InitialCounter")) {
                if (attribute.isBare()) {
                    return getInitialCounter() + "";
                }

                setInitialCounter(attribute.getLong());
            } else if (attribute.matchesName("IVLength")) {
                if (attribute.isBare()) {
                    return ivLength + "";
                }

                ivLength = attribute.getInt();
            } else if (attribute.matchesName("ChaChaAEAD")) {
                if (attribute.isBare()) {
                    return chachaAead + "";
                }

                chachaAead = attribute.getBoolean();
            } else if (attribute.matchesName("ChaCha20Algorithm")) {
                if (attribute.isBare()) {
                    return getChachaAlgorithm() + "";
                }

                setChachaAlgorithm(attribute.getInt());
            } else if (attribute.matchesName("Salsa20Algorithm")) {
                if (attribute.isBare()) {
                    return getSalsaAlgorithm() + "";
                }

                setSalsaAlgorithm(attribute.getInt());
            } else if (attribute.matchesName("SalsaRounds")) {
                if (attribute.isBare()) {
                    return salsaRounds + "";
                }

                setSalsaRounds(attribute.getInt());
            } else if (attribute.matchesName("UsePlatformAES")) {
                if (attribute.isBare()) {
                    return usePlatformAes + "";
                }

                usePlatformAes = attribute.getBoolean();
            } else if (attribute.matchesName("XTSDataUnitLength")) {
                if (attribute.isBare()) {
                    return xtsDataUnitLength + "";
                }

                xtsDataUnitLength = attribute.getInt();
            } else if (attribute.matchesName("XTSInitialTweak")) {
                if (attribute.isBare()) {
                    return xtsInitialTweak + "";
                }

                xtsInitialTweak = attribute.getLong();
            } else {
                // Any other unknown name is passed to the base class. EncryptedDataEncoding sets
                // the raw encodingMode, and isBase64Encoded treats the value 2 as Base64.
                if (!attribute.matchesName("EncryptedDataEncoding")) {
                    return super.getConfigValue(attribute);
                }

                if (attribute.isBare()) {
                    return encodingMode + "";
                }

                encodingMode = attribute.getInt();
            }

            return "";
        } else {
            if (attribute.isBare()) {
                return keyIterations + "";
            }

            keyIterations = attribute.getInt();
        }

        return "";
    }

    /**
     * Restores the defaults: tag length 128 bits, 64 TEA rounds, Salsa20 algorithm 1,
     * keyIterations -1, and all modes 0.
     */
    protected void reset() throws ProviderException {
        resetState();
        input.clear();
        output.clear();
        inputPath.clear();
        outputPath.clear();
        pendingOutput.clear();
        pendingInput.clear();
        key.clear();
        ivSource.clear();
        iv.clear();
        lastIv.clear();
        keyPassword.clear();
        keyPasswordSalt.clear();
        additionalAuthDataBytes.clear();
        additionalAuthData.clear();
        authTagText.clear();
        authTagBytes.clear();
        // Closes only the streams this object owns. A caller stream that is not marked for closing
        // stays assigned and is used again by the next operation.
        closeStreams();
        inputLength = 0L;
        processedLength = 0L;
        authTagLength = 128;
        overwrite = false;
        encodingMode = 0;
        paddingMode = 0;
        cipherMode = 0;
        initialCounter = 0L;
        xteaAlgorithm = 0;
        teaRounds = 64;
        teaVariant = 0;
        keyIterations = -1;
        chachaAlgorithm = 0;
        salsaAlgorithm = 1;
    }

    /**
     * Maps algorithmId to the name CryptoFacade expects. Ids outside 0 to 12 throw code 101.
     */
    protected void initCipher() {
        cipher = new CryptoFacade();
        switch(algorithmId) {
            case 0:
                algorithmName = "aes";
                break;
            case 1:
                algorithmName = "blowfish";
                break;
            case 2:
                algorithmName = "cast5";
                break;
            case 3:
                algorithmName = "des";
                break;
            case 4:
                algorithmName = "idea";
                break;
            case 5:
                algorithmName = "rc2";
                break;
            case 6:
                algorithmName = "rc4";
                break;
            case 7:
                // Always true at construction, when teaVariant is still 0, so id 7 starts as
                // xxtea.
                if (teaVariant == 0 || teaVariant == 1 || teaVariant == 2) {
                    setTeaVariant(teaVariant);
                    break;
                }

                throw new ProviderException(101, "Unsupported algorithm");
            case 8:
                algorithmName = "3des";
                break;
            case 9:
                algorithmName = "twofish";
                break;
            case 10:
                algorithmName = "Rijndael";
                break;
            case 11:
                algorithmName = "chacha20";
                break;
            case 12:
                algorithmName = "salsa20";
                break;
            default:
                throw new ProviderException(101, "Unsupported algorithm");
        }

    }

    /**
     * Builds the algorithm-specific part of the parameter string as comma-terminated key=value
     * pairs. For example, salsa20 with the defaults gives "Salsa20Algorithm=1,SalsaRounds=20,".
     * Other algorithms get an empty string here.
     */
    private PacketBuffer buildParameters() {
        PacketBuffer params = new PacketBuffer();
        if (algorithmId == 7) {
            if (fipsCompliantApi) {
                throw new ProviderException("TEA is not supported in FIPS compliant mode.");
            }

            if (teaVariant == 0) {
                // XXTEA with a block size above 2048 bits rejects padding modes 0, 3 and 4.
                if (getBlockSize() > 2048 && (getPaddingMode() == 0 || getPaddingMode() == 3 || getPaddingMode() == 4)) {
                    throw new ProviderException(119, "Invalid PaddingMode.");
                }
            } else {
                // XTEA and TEA take a round count, and only XTEA adds an algorithm selector.
                params.appendFormat("TeaRounds=%d,", new Object[]{teaRounds});
                if (teaVariant == 1) {
                    params.appendFormat("XTEAAlgorithm=%d,", new Object[]{xteaAlgorithm});
                }
            }
        } else if (algorithmId == 12) {
            if (fipsCompliantApi) {
                throw new ProviderException("Salsa20 is not supported in FIPS compliant mode.");
            }

            params.appendFormat("Salsa20Algorithm=%d,", new Object[]{salsaAlgorithm});
            // For example, 10 rounds throws code 130, but only after the algorithm pair has
            // already been appended.
            if (salsaRounds != 8 && salsaRounds != 12 && salsaRounds != 20) {
                throw new ProviderException(130, "The number of rounds must be 8, 12, or 20.");
            }

            params.appendFormat("SalsaRounds=%d,", new Object[]{salsaRounds});
        } else if (algorithmId == 11) {
            if (chachaAlgorithm != 0 && chachaAlgorithm != 1) {
                throw new ProviderException(101, "Invalid chacha20 algorithm.");
            }

            params.appendFormat("ChaCha20Algorithm=%d,", new Object[]{chachaAlgorithm});
            // The counter is sent even when it is still the default 0.
            params.appendFormat("ChaChaInitialCounter=%lld,", new Object[]{getInitialCounter()});
        }

        return params;
    }

    /**
     * Opens the streams for one operation, records which ones it owns, and measures the input size
     * for progress reporting.
     */
    private void openStreams() {
        processedLength = 0L;
        inputLength = 0L;
        // Only applies when no output stream was supplied and a path is set. An existing file is
        // then kept unless overwrite is true.
        if (outputStream == null && outputPath.length() > 0 && !overwrite && CodecUtil.fileExists(outputPath.getValue())) {
            throw new ProviderException(111, "OutputFile already exists and Overwrite is False.");
        } else {
            closeOutputStream = false;
            closeInputStream = false;
            boolean fromFile = false;
            // Streams opened here are owned and always closed afterwards. The in-memory input is
            // used when no path is set.
            if (inputStream == null) {
                closeInputStream = true;
                if (inputPath.length() > 0) {
                    fromFile = true;

                    try {
                        inputStream = new FileInputStream(inputPath.getValue());
                    } catch (FileNotFoundException e) {
                        throw new ProviderException(305, "An I/O exception has occurred: " + ProviderException.describe(e));
                    }
                } else {
                    inputStream = new ByteArrayInputStream(input.getBytes());
                }
            } else {
                // A caller stream is closed only if CloseInputStreamAfterProcessing is true, which
                // is the default.
                closeInputStream = closeInputAfter;
            }

            // Files report their full length; other streams report only what available() gives
            // without blocking.
            try {
                if (fromFile) {
                    inputLength = CodecUtil.fileLength(inputPath.getValue());
                } else {
                    inputLength = (long)inputStream.available();
                }
            } catch (Exception e) {
                // -1 makes updateProgress report a percent of -1.
                inputLength = -1L;
            }

            // With neither a stream nor a path, output goes to an owned byte array stream, which
            // closeStreams copies into output.
            if (outputStream == null) {
                closeOutputStream = true;
                if (outputPath.length() > 0) {
                    try {
                        outputStream = new FileOutputStream(outputPath.getValue());
                    } catch (FileNotFoundException e) {
                        throw new ProviderException(306, "An I/O exception has occurred: " + ProviderException.describe(e));
                    }
                } else {
                    outputStream = new ByteArrayOutputStream();
                }
            } else {
                closeOutputStream = closeOutputAfter;
            }

        }
    }

    /**
     * Closes only the streams this operation owns and clears their references, so the next
     * operation opens new ones.
     */
    private void closeStreams() {
        try {
            if (closeInputStream && inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (closeOutputStream && outputStream != null) {
                // This copy is the only way results written on the stream path reach getOutput.
                if (outputStream instanceof ByteArrayOutputStream) {
                    output.setBytes(((ByteArrayOutputStream)outputStream).toByteArray());
                }

                outputStream.close();
                outputStream = null;
            }

        } catch (IOException e) {
            throw new ProviderException(304, "Error writing data.");
        }
    }

    /**
     * Runs at the start of each operation: FIPS and parameter checks, mode mapping, size checks,
     * optional key derivation, IV setup and AEAD validation, then CryptoFacade initialisation. The
     * fourth argument of initSymmetricWith is false for encryption and true for decryption.
     */
    private void prepareCipher(boolean encrypt) throws ProviderException {
        checkFipsCompliance();
        PacketBuffer params = buildParameters();
        boolean aesGcm = isAesGcm();
        // AES-GCM and chacha20 with ChaChaAEAD enabled use the AEAD path; every other combination
        // uses plain symmetric calls.
        boolean aead = getPlatformAlgorithm().length() > 0;
        if (aead) {
            // The field keeps this name afterwards, so later key and block size lookups use the
            // AEAD name.
            algorithmName = getPlatformAlgorithm();
        }

        // Both mapping calls reset processState, which is why processBlock sets its state only
        // after this method returns.
        int mode = mapCipherMode(cipherMode);
        if (mode < 0) {
            throw new ProviderException(101, "Invalid CipherMode.");
        } else {
            int padding = mapPaddingMode(paddingMode);
            if (padding < 0) {
                throw new ProviderException(101, "Invalid PaddingMode.");
            } else {
                // Cipher modes 5 and 7 use an 8-bit feedback size; modes 2 and 3 use the full
                // block size in bits.
                if (cipherMode == 5 || cipherMode == 7) {
                    params.appendFormat("FeedbackSize=%d,", new Object[]{8});
                } else if (cipherMode == 2 || cipherMode == 3) {
                    params.appendFormat("FeedbackSize=%d,", new Object[]{getBlockSize()});
                }

                // A key size override equal to the default is not rechecked.
                if (keySizeOverride > 0 && keySizeOverride != getDefaultKeySize() && !CryptoFacade.isIvLengthValid(algorithmName, keySizeOverride)) {
                    throw new ProviderException(108, "Key size is not valid for this algorithm.");
                }

                // An override equal to the default still resizes the IV buffers, but adds no
                // BlockSize parameter.
                if (blockSizeOverride > 0) {
                    if (blockSizeOverride != getDefaultBlockSize()) {
                        if (!CryptoFacade.isKeyLengthValid(algorithmName, getBlockSize())) {
                            throw new ProviderException(107, "Block size is not valid for this algorithm.");
                        }

                        params.appendFormat("BlockSize=%d,", new Object[]{getBlockSize()});
                    }

                    // For a plain block algorithm, an override of 256 bits resizes any IV already
                    // held to 32 bytes.
                    int overrideIvSize = getIvSize(blockSizeOverride);
                    if (ivSource.getLength() > 0) {
                        ivSource.setLength(overrideIvSize);
                    }

                    if (iv.getLength() > 0) {
                        iv.setLength(overrideIvSize);
                    }
                }

                // The platform AES path rejects a tag length of 0 under GCM, and any mode or
                // padding that CryptoFacade.isSupportedCipher declines for these sizes.
                if (algorithmId == 0 && usePlatformAes) {
                    if (aesGcm && authTagLength == 0) {
                        throw new ProviderException(105, "The platform AES implementation is not supported if AuthTagLength is set to 0.");
                    }

                    if (!CryptoFacade.isSupportedCipher(algorithmName, getKeySize() / 8, ivSource.getLength() > 0 ? ivSource.getLength() : getIvSize(getBlockSize()), mode, padding, params.getValue())) {
                        throw new ProviderException(105, "The platform AES implementation is not supported with this cipher mode.");
                    }
                }

                // A tag length of 0 under GCM tells the cipher to skip tag checking.
                if (aesGcm && authTagLength == 0) {
                    params.append("AESGCMSkipVerifyAuthTag=true,");
                }

                try {
                    int keyLength = getKeySize() / 8;
                    int ivSize = getIvSize(getBlockSize());
                    int iterations = 0;
                    PacketBuffer passwordAlgorithm;
                    byte[] derivedKey;
                    Pbkdf1Deriver deriver;
                    // Key derivation uses the normalised algorithm name: dashes and underscores
                    // removed, upper case, so "hmac-sha256" becomes "HMACSHA256".
                    if (keyPassword.length() > 0) {
                        derivedKey = new byte[keyLength];
                        byte[] derivedIv = new byte[ivSize];
                        validateKeyPassword();
                        passwordAlgorithm = new PacketBuffer();
                        passwordAlgorithm.setValue(keyPasswordAlgorithm.getValue());
                        passwordAlgorithm.replace("-", "");
                        passwordAlgorithm.replace("_", "");
                        passwordAlgorithm.toUpperCase();
                        iterations = 0;
                        // With keyIterations -1, "MD5" gets 10 iterations and "HMACSHA256" gets
                        // 10000.
                        if (keyIterations == -1) {
                            iterations = 10;
                            if (passwordAlgorithm.indexOf("HMAC") >= 0) {
                                iterations = 10000;
                            }
                        } else {
                            iterations = keyIterations;
                        }

                        ByteStringBuilder salt = new ByteStringBuilder();
                        // A salt is used only when its first two characters are alphanumeric;
                        // otherwise the salt stays empty.
                        if (keyPasswordSalt.length() >= 2 && CodecUtil.isAlphanumeric(keyPasswordSalt.charAt(0)) && CodecUtil.isAlphanumeric(keyPasswordSalt.charAt(1))) {
                            salt.setBytes(StringUtil.decode(8, keyPasswordSalt.getBytes()));
                        }

                        // For a 32-byte key and a 16-byte IV, PBKDF2 produces 48 bytes: bytes 0 to
                        // 31 become the key and bytes 32 to 47 the IV.
                        if (passwordAlgorithm.indexOf("HMAC") >= 0) {
                            // One PBKDF2 output supplies the key followed by the IV.
                            byte[] derived = CryptoFacade.pbkdf2(passwordAlgorithm.getValue(), keyPassword.getBytes(), salt.getBytes(), iterations, keyLength + ivSize);
                            System.arraycopy(derived, 0, derivedKey, 0, derivedKey.length);
                            System.arraycopy(derived, derivedKey.length, derivedIv, 0, derivedIv.length);
                        } else {
                            // The non-HMAC names use PBKDF1, which FIPS mode refuses.
                            if (fipsCompliantApi) {
                                throw new ProviderException(9999, "PBKDF1 is not supported in FIPS approved mode");
                            }

                            deriver = new Pbkdf1Deriver();
                            if (salt.getLength() > 0) {
                                deriver.setSalt(salt.getBytes());
                            }

                            deriver.setAlgorithm(passwordAlgorithm.getValue());
                            deriver.setPassword(keyPassword.getValue());
                            deriver.deriveInto(iterations, derivedKey, derivedIv);
                        }

                        // The derived IV and key replace anything set by setIv or setKey.
                        ivSource.setBytesPrefix(derivedIv, ivSize);
                        key.setBytesPrefix(derivedKey, keyLength);
                    }

                    // Refuses GCM encryption when the IV held from the last run begins with the
                    // current IV source and the stored key bytes begin with the current key, that
                    // is, the same key and IV as last time.
                    if (aesGcm && encrypt && iv.hasPrefixBytes(ivSource.getBytes(), ivSource.getLength()) && lastIv.hasPrefixBytes(key.getBytes(), key.getLength())) {
                        throw new ProviderException(129, "Cannot reuse IV for AES GCM encryption.");
                    }

                    if (key.getLength() <= 0) {
                        throw new ProviderException(102, "No Key specified.");
                    }

                    // The key length is checked in bits, so a 16-byte key is tested as 128.
                    if (!CryptoFacade.isIvLengthValid(algorithmName, key.getLength() * 8)) {
                        throw new ProviderException(108, "Specified key is not a valid size for this algorithm.");
                    }

                    // The working IV is rebuilt from ivSource on every operation.
                    iv.clear();
                    iv.appendBuffer(ivSource);
                    // RC4 and cipher modes 1 and 9 may run without an IV. Otherwise encryption
                    // generates a random IV of ivSize bytes, which callers can recover only
                    // through includeIV, and decryption throws code 103.
                    if (algorithmId != 6 && getCipherMode() != 1 && getCipherMode() != 9 && iv.getLength() <= 0) {
                        if (encrypt) {
                            iv.append(CryptoFacade.randomBytes(ivSize));
                        } else {
                            throw new ProviderException(103, "IV must be specified.");
                        }
                    }

                    if (iv.getLength() > 0) {
                        // For the chacha20 AEAD path, this checks the computed ivSize, not the
                        // supplied IV: algorithm 0 needs 8 or 12 bytes and algorithm 1 needs 24.
                        if (aead && algorithmId == 11 && (chachaAlgorithm == 0 && ivSize != 8 && ivSize != 12 || chachaAlgorithm == 1 && ivSize != 24)) {
                            throw new ProviderException(123, "Specified IV is not a valid size for this algorithm.");
                        }

                        // Cipher mode 2 and GCM skip the check of IV length against the block
                        // size.
                        if (cipherMode != 2 && !aesGcm && !CryptoFacade.isKeyLengthValid(algorithmName, iv.getLength() * 8)) {
                            throw new ProviderException(123, "Specified initialization vector (IV) does not match the block size for this algorithm.");
                        }
                    }

                    if (aead) {
                        // The AAD must be hex text and is decoded into additionalAuthDataBytes.
                        // When the text is empty, the bytes already held are passed to the cipher
                        // as they are.
                        if (additionalAuthData.length() > 0) {
                            if (!CodecUtil.isHexString(additionalAuthData.getValue())) {
                                throw new ProviderException(127, "AdditionalAuthData must be hex encoded.");
                            }

                            additionalAuthDataBytes.clear();
                            CodecUtil.writeHexDecoded(additionalAuthData.getValue(), additionalAuthDataBytes);
                        }

                        // A negative tag length skips validation. GCM accepts 96 to 128 bits in
                        // steps of 8, or 0, so 120 passes and 100 throws code 125. chacha20
                        // accepts only 128.
                        if (authTagLength >= 0) {
                            if (aesGcm) {
                                if ((authTagLength < 96 || authTagLength > 128 || authTagLength % 8 != 0) && authTagLength != 0) {
                                    throw new ProviderException(125, "Tag length is not valid.");
                                }
                            } else if (algorithmId == 11 && authTagLength != 128) {
                                throw new ProviderException(125, "Tag length is not valid.");
                            }
                        }

                        // Recording the key here is what the reuse check compares on the next GCM
                        // encryption.
                        if (encrypt) {
                            if (aesGcm) {
                                lastIv.setBytes(key.getBytes());
                            }

                            cipher.initSymmetricWith(algorithmName, key.getBytes(), iv.getBytes(), false, mode, padding, params.getValue());
                            // The tag length is passed in bytes, so 128 bits becomes 16.
                            cipher.symInitIv(iv.getBytes(), authTagLength / 8, additionalAuthDataBytes.getBytes());
                        } else {
                            cipher.initSymmetricWith(algorithmName, key.getBytes(), iv.getBytes(), true, mode, padding, params.getValue());
                            cipher.symInitIv(iv.getBytes(), authTagLength / 8, additionalAuthDataBytes.getBytes());
                        }
                    }

                    // For AES-XTS, the starting tweak and the data unit length are added to the
                    // parameter string before initialisation.
                    if (!aead) {
                        if (isAesXts()) {
                            params.appendFormat("AESXTSInitialTweak=%lld,", new Object[]{xtsInitialTweak});
                            params.appendFormat("AESXTSDataUnitLength=%d,", new Object[]{xtsDataUnitLength});
                        }

                        if (encrypt) {
                            cipher.initSymmetricWith(algorithmName, key.getBytes(), iv.getBytes(), false, mode, padding, params.getValue());
                        } else {
                            cipher.initSymmetricWith(algorithmName, key.getBytes(), iv.getBytes(), true, mode, padding, params.getValue());
                        }
                    }

                } catch (ProtocolException e) {
                    throw new ProviderException(e);
                }
            }
        }
    }

    /**
     * Processes one chunk of an operation that may span several calls. processState tracks whether
     * the cipher is ready. Bytes that cannot yet be processed safely are carried in pendingInput,
     * and with last set everything left is flushed and the auth tag handled.
     */
    private byte[] processBlock(boolean encrypt, byte[] data, int offset, int length, boolean last) {
        int tagLength = authTagLength / 8;
        boolean streamMode = isStreamMode();
        boolean aead = getPlatformAlgorithm().length() > 0;
        pendingOutput.clear();
        // A call in the other direction from the running operation discards it and starts afresh.
        if ((processState == 2 || processState == 3) && processState != (encrypt ? 2 : 3)) {
            processState = 0;
        }

        // Encrypting never uses the IV-collection state, so a partial decrypt IV is dropped.
        if (encrypt && processState == 1) {
            processState = 0;
        }

        // In cipher mode 9, the unit is xtsDataUnitLength bytes (512 by default) instead of one
        // block.
        int unitSize = getBlockSize() / 8;
        if (getCipherMode() == 9) {
            unitSize = xtsDataUnitLength;
        }

        // For example, a 128-bit block gives a 16-byte IV, while AES-GCM always uses 12 bytes.
        int ivSize = getIvSize(getBlockSize());
        // States 0 and 1 mean the cipher has not been prepared for this operation yet.
        if (processState == 0 || processState == 1) {
            if (includeIV && !encrypt) {
                // The IV is read from the start of the ciphertext, possibly across several calls.
                if (processState == 0) {
                    ivSource.clear();
                    processState = 1;
                }

                int index;
                // Takes bytes only until ivSize is reached. The rest of the chunk is kept for
                // decryption.
                for(index = offset; ivSource.getLength() < ivSize && index < length; ++index) {
                    ivSource.appendByte(data[index]);
                }

                // With a 16-byte IV and a 10-byte first chunk, the call returns nothing and stays
                // in state 1; the next chunk supplies the other 6 bytes.
                if (ivSource.getLength() < ivSize) {
                    return EMPTY_BYTES;
                }

                // Moves offset and length past the IV bytes used from this chunk.
                length = length + offset - index;
                offset = index;
            }

            // Runs once per operation, after any embedded IV is known.
            prepareCipher(encrypt);
            pendingInput.clear();
            // On encrypt with includeIV, the IV used goes in front of the first output.
            if (includeIV && encrypt) {
                pendingOutput.setBytesPrefix(iv.getBytes(), iv.getLength());
            }

            // Set after prepareCipher, because its mode mappings reset processState.
            processState = encrypt ? 2 : 3;
        }

        pendingInput.appendRange(data, offset, length);
        // Keep the last unit (and any trailing tag) back for the final call.
        int processLength;
        // AEAD decryption with an embedded tag also keeps tagLength bytes back. With 50 pending
        // bytes, a 16-byte tag and 16-byte units, (50 - 16) / 16 - 1 = 1 unit, so 16 bytes are
        // processed now.
        if (aead && !encrypt && includeAuthTag) {
            processLength = (pendingInput.getLength() - tagLength) / unitSize - 1;
            processLength *= unitSize;
        } else if (!streamMode && (getCipherMode() != 8 || getPaddingMode() != 2)) {
            processLength = pendingInput.getLength() / unitSize - 1;
            processLength *= unitSize;
        } else {
            // Stream algorithms, and cipher mode 8 with padding mode 2, process everything at
            // once.
            processLength = pendingInput.getLength();
        }

        byte[] result;
        if (processLength > 0) {
            try {
                if (aead) {
                    if (encrypt) {
                        result = cipher.symEncryptTag(pendingInput.getBytes(), 0, processLength, false);
                    } else {
                        result = cipher.symDecryptTag(pendingInput.getBytes(), 0, processLength, false);
                    }
                } else if (encrypt) {
                    result = cipher.symEncrypt(pendingInput.getBytes(), 0, processLength, false);
                } else {
                    result = cipher.symDecrypt(pendingInput.getBytes(), 0, processLength, false);
                }
            } catch (Exception e) {
                throw new ProviderException(105, ProviderException.describe(e));
            }

            // The false flag marks this as an intermediate update; the processed prefix is then
            // cut from pendingInput.
            pendingOutput.appendPrefix(result, result.length);
            pendingInput.truncate(processLength);
        }

        // The final call flushes the held-back bytes with the last flag set and ends the
        // operation.
        if (last) {
            if (aead && !encrypt) {
                if (includeAuthTag) {
                    // An embedded tag must still be pending as the last tagLength bytes.
                    if (pendingInput.getLength() < tagLength) {
                        throw new ProviderException(128, "No AuthTag found.");
                    }
                } else if (authTagText.length() > 0) {
                    // For chacha20 in Base64 mode, authTagText holds encoded text and is decoded
                    // back to bytes first.
                    if (algorithmId == 11 && isBase64Encoded()) {
                        pendingInput.append(StringUtil.decode(8, StringUtil.encodeString(authTagText.getValue())));
                    } else {
                        pendingInput.append(authTagText.getValue());
                    }
                } else if (authTagLength > 0) {
                    throw new ProviderException(126, "AuthTag must be specified.");
                }
            }

            // On the final call this may be 0, for example when all input was consumed by earlier
            // updates.
            int remaining = pendingInput.getLength();

            byte[] tag;
            try {
                if (aead) {
                    if (encrypt) {
                        result = cipher.symEncryptTag(pendingInput.getBytes(), 0, remaining, true);
                    } else {
                        result = cipher.symDecryptTag(pendingInput.getBytes(), 0, remaining, true);
                    }
                } else if (encrypt) {
                    result = cipher.symEncrypt(pendingInput.getBytes(), 0, remaining, true);
                } else {
                    result = cipher.symDecrypt(pendingInput.getBytes(), 0, remaining, true);
                }
            } catch (Exception e) {
                // Code 2001 from the cipher is reported as code 128, "Invalid cipher text"; any
                // other code is passed through.
                int errorCode = ProviderException.errorCodeOf(e);
                if (errorCode == 2001) {
                    throw new ProviderException(128, "Invalid cipher text.");
                }

                throw new ProviderException(errorCode, ProviderException.describe(e));
            }

            if (aead && encrypt) {
                // The tag is the tail of the final output.
                authTagText.clear();
                authTagBytes.clear();
                tag = new byte[tagLength];
                // With 48 bytes of final output and a 16-byte tag, bytes 32 to 47 are the tag.
                System.arraycopy(result, result.length - tagLength, tag, 0, tagLength);
                // chacha20 in Base64 mode stores the tag as encoded text; all other cases store it
                // raw, and getAuthTag encodes it when asked.
                if (algorithmId == 11 && isBase64Encoded()) {
                    CodecUtil.writeEncodedBytes(tag, tagLength, authTagText);
                } else {
                    authTagText.setBytes(tag);
                }

                // Unless includeAuthTag is set, the tag is removed from the data and is available
                // only through getAuthTag.
                if (!includeAuthTag) {
                    byte[] withoutTag = new byte[result.length - tagLength];
                    System.arraycopy(result, 0, withoutTag, 0, result.length - tagLength);
                    result = withoutTag;
                }
            }

            pendingOutput.append(result);
            // The next call starts a new operation and prepares the cipher again.
            this.resetState();
        }

        // May be empty when all data is still held back.
        return pendingOutput.getBytes();
    }

    /**
     * Takes the in-memory path only when the sole source is a non-empty input array and no output
     * target is set. Otherwise, including for an empty input array, it takes the stream path
     * through openStreams. Each path ends with one final processBlock call.
     */
    private void processStreams(boolean encrypt) throws ProviderException {
        // In-memory path: results go straight into output, and no streams are opened.
        if (inputStream == null && inputPath.length() == 0 && input.getLength() > 0 && outputStream == null && outputPath.length() == 0) {
            int offset = 0;
            output.clear();
            byte[] data = input.getBytes();
            int chunkLength;

            do {
                // Chunks are at most 262144 bytes, so 600000 bytes are fed as 262144, 262144 and
                // 75712, then a zero-length pass ends the loop.
                if (data.length - offset > 262144) {
                    chunkLength = 262144;
                } else {
                    chunkLength = data.length - offset;
                }

                if (chunkLength > 0) {
                    // Encrypted output is converted with decodeBytes after encryption; ciphertext
                    // input is converted with encodeBytes before decryption.
                    if (isEncoded()) {
                        if (encrypt) {
                            byte[] processed = processBlock(encrypt, data, offset, chunkLength, false);
                            byte[] converted = CodecUtil.decodeBytes(encodingMode, processed, 0, processed.length);
                            output.appendRange(converted, 0, converted.length);
                        } else {
                            byte[] converted = CodecUtil.encodeBytes(encodingMode, data, offset, chunkLength);
                            output.append(this.processBlock(encrypt, converted, 0, converted.length, false));
                        }
                    } else {
                        output.append(this.processBlock(encrypt, data, offset, chunkLength, false));
                    }

                    offset += chunkLength;
                }

                // A zero count is ignored by updateProgress, so the ending pass reports nothing.
                this.updateProgress((long)chunkLength);
            } while(chunkLength > 0);

            // Decryption must have reached state 3, meaning the cipher was prepared, unless the
            // algorithm is RC4. Input that was all embedded IV leaves state 1 and fails here.
            if (!encrypt && processState != 3 && algorithmId != 6) {
                throw new ProviderException(112, "Input cannot be empty.");
            }

            // The final flush is converted only when encrypting; for decryption the input was
            // already converted chunk by chunk.
            if (isEncoded() && encrypt) {
                byte[] finalBlock = this.processBlock(encrypt, EMPTY_BYTES, 0, 0, true);
                output.append(CodecUtil.decodeBytes(encodingMode, finalBlock, 0, finalBlock.length));
            } else {
                output.append(processBlock(encrypt, EMPTY_BYTES, 0, 0, true));
            }
        } else {
            // Stream path: reads 256 KiB at a time until read returns 0 or -1.
            byte[] buffer = new byte[262144];
            openStreams();

            try {
                int read = 0;

                do {
                    // Each read is converted and processed on its own, in the same way as the
                    // in-memory path.
                    read = inputStream.read(buffer);
                    if (read > 0) {
                        if (isEncoded()) {
                            if (encrypt) {
                                byte[] processed = processBlock(encrypt, buffer, 0, read, false);
                                byte[] converted = CodecUtil.decodeBytes(encodingMode, processed, 0, processed.length);
                                outputStream.write(converted, 0, converted.length);
                            } else {
                                byte[] converted = CodecUtil.encodeBytes(encodingMode, buffer, 0, read);
                                outputStream.write(processBlock(encrypt, converted, 0, converted.length, false));
                            }
                        } else {
                            outputStream.write(processBlock(encrypt, buffer, 0, read, false));
                        }
                    }

                    updateProgress((long)read);
                } while(read > 0);

                // Same rule as the in-memory path: decryption needs the cipher to have started
                // unless the algorithm is RC4.
                if (encrypt || processState == 3 || algorithmId == 6) {
                    byte[] finalBlock = processBlock(encrypt, EMPTY_BYTES, 0, 0, true);
                    if (isEncoded() && encrypt) {
                        finalBlock = CodecUtil.decodeBytes(encodingMode, finalBlock, 0, finalBlock.length);
                    }

                    outputStream.write(finalBlock, 0, finalBlock.length);
                    return;
                }

                throw new ProviderException(112, "Input cannot be empty.");
            } catch (IOException e) {
                throw new ProviderException(104, "An I/O exception has occurred: " + ProviderException.describe(e));
            } finally {
                // Runs on success and on failure, so owned streams are closed and an owned byte
                // array stream is copied into output.
                this.closeStreams();
            }

        }
    }

    /**
     * Only the state is cleared, not the buffers; pendingInput is cleared when the next operation
     * prepares the cipher.
     */
    private void resetState() {
        processState = 0;
    }

    /**
     * Maps the public padding mode to the CryptoFacade code: 0 gives 2, 1 gives 3, 2 gives 1, 3
     * gives 4 and 4 gives 5. Any other value gives -1, which prepareCipher rejects.
     */
    private int mapPaddingMode(int mode) {
        resetState();
        int mapped = -1;
        if (mode == 0) {
            mapped = 2;
        } else if (mode == 1) {
            mapped = 3;
        } else if (mode == 2) {
            mapped = 1;
        } else if (mode == 3) {
            mapped = 4;
        } else if (mode == 4) {
            mapped = 5;
        }

        return mapped;
    }

    /**
     * Maps the public cipher mode to the CryptoFacade code. Unknown modes throw code 101 here,
     * before prepareCipher's own check.
     */
    private int mapCipherMode(int mode) {
        resetState();
        int mapped = 0;
        switch(mode) {
            case 0:
                mapped = 1;
                break;
            // Mode 1 gets 2 and falls into mode 6's break, while mode 6 keeps the initial 0.
            case 1:
                mapped = 2;
            case 6:
                break;
            case 2:
            case 5:
                mapped = 3;
                break;
            case 3:
            case 7:
                mapped = 4;
                break;
            case 4:
                mapped = 5;
                break;
            case 8:
                mapped = 6;
                break;
            case 9:
                mapped = 7;
                break;
            default:
                throw new ProviderException(101, "Invalid CipherMode.");
        }

        return mapped;
    }

    /**
     * Throws code 101 unless the lower-cased name starts with "hmac" and names one of the listed
     * hashes, or is exactly sha1, md5 or md2.
     */
    private void validateKeyPassword() {
        PacketBuffer algorithm = new PacketBuffer();
        algorithm.setValue(keyPasswordAlgorithm.getValue());
        algorithm.toLowerCase();
        // "HMAC-SHA256" passes because it becomes "hmac-sha256". "sha256" fails, because it lacks
        // the hmac prefix and is not one of the three plain names.
        if (algorithm.indexOf("hmac") != 0 || algorithm.indexOf("ripemd160") < 0 && algorithm.indexOf("sha1") < 0 && algorithm.indexOf("md5") < 0 && algorithm.indexOf("sha224") < 0 && algorithm.indexOf("sha256") < 0 && algorithm.indexOf("sha384") < 0 && algorithm.indexOf("sha512") < 0) {
            if (!algorithm.isEqualTo("sha1") && !algorithm.isEqualTo("md5") && !algorithm.isEqualTo("md2")) {
                throw new ProviderException(101, "Invalid KeyPasswordAlgorithm.");
            }
        }

    }

    /**
     * Returns the IV size in bytes. AES-GCM uses 12; chacha20 uses ivLength for algorithm 0 and 24
     * for algorithm 1; salsa20 uses 8 for algorithm 0 and 24 for algorithm 1. Everything else uses
     * blockSize / 8.
     */
    int getIvSize(int blockSize) {
        if (isAesGcm()) {
            return 12;
        } else if (algorithmId == 11) {
            if (chachaAlgorithm == 0) {
                return ivLength;
            } else {
                return chachaAlgorithm == 1 ? 24 : blockSize / 8;
            }
        } else if (algorithmId == 12) {
            if (salsaAlgorithm == 0) {
                return 8;
            } else {
                return salsaAlgorithm == 1 ? 24 : blockSize / 8;
            }
        } else {
            return blockSize / 8;
        }
    }

    /**
     * Cipher mode 6 counts as GCM only for algorithm id 0.
     */
    private boolean isAesGcm() {
        return cipherMode == 6 && algorithmId == 0;
    }

    /**
     * Cipher mode 9 counts as XTS only for algorithm id 0.
     */
    private boolean isAesXts() {
        return cipherMode == 9 && algorithmId == 0;
    }

    /**
     * A non-empty result switches prepareCipher and processBlock to the tagged AEAD calls.
     */
    private String getPlatformAlgorithm() {
        if (isAesGcm()) {
            return "aes-gcm";
        } else {
            return algorithmId == 11 && chachaAead ? "chacha20-poly1305" : "";
        }
    }

    /**
     * Any non-zero encodingMode, not only Base64, turns on conversion in processStreams.
     */
    private boolean isEncoded() {
        return encodingMode != 0;
    }

    /**
     * These ids skip BlockSize config handling and, outside AEAD decryption, process all pending
     * bytes without holding any back.
     */
    private boolean isStreamMode() {
        return algorithmId == 6 || algorithmId == 11 || algorithmId == 12;
    }

    /**
     * Read through the current algorithmName, like getDefaultKeySize.
     */
    private int getDefaultBlockSize() {
        return CryptoFacade.cipherBlockSize(algorithmName);
    }

    /**
     * Does nothing unless fipsCompliantApi is set.
     */
    void checkFipsCompliance() {
        if (fipsCompliantApi) {
            // Every algorithm except id 0 goes through CodecUtil.requireNotFips, apart from id 8
            // when CryptoFacade.allowsLegacyCipher is true.
            if (algorithmId != 0 && (algorithmId != 8 || !CryptoFacade.allowsLegacyCipher())) {
                CodecUtil.requireNotFips(algorithmName);
            }

            // Cipher mode 4, which the message names CTS, is refused with code 501.
            if (cipherMode == 4) {
                throw new ProviderException(501, "CTS mode is not supported in FIPS compliant mode.");
            } else {
                // With a key password, only SHA1 and the four HMAC-SHA names written with a dash
                // are accepted, ignoring case, so "HMACSHA256" is refused here.
                if (keyPassword.length() > 0 && !keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA1") && !keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA256") && !keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA384") && !keyPasswordAlgorithm.equalsIgnoreCase("HMAC-SHA512") && !keyPasswordAlgorithm.equalsIgnoreCase("SHA1")) {
                    PacketBuffer message = new PacketBuffer();
                    message.appendFormat("The KeyPasswordAlgorithm %s is not supported in FIPS compliant mode. The supported KeyPasswordAlgorithm values are: ", new Object[]{keyPasswordAlgorithm.getValue()});
                    message.append("SHA1, ");
                    message.append("HMAC-SHA1, HMAC-SHA256, HMAC-SHA384, and HMAC-SHA512.");
                    throw new ProviderException(501, message.getValue());
                }
            }
        }
    }

    /**
     * Adds count to the running total and reports it with a percent; counts of zero or less are
     * ignored.
     */
    public void updateProgress(long count) {
        if (count > 0L) {
            processedLength = processedLength + count;
            int percent = -1;
            if (inputLength > 0L) {
                // 262144 of 1048576 bytes gives 25. Encoded or padded data can push the total past
                // inputLength, so the percent is capped at 100.
                percent = (int)(processedLength * 100L / inputLength);
                if (percent > 100) {
                    percent = 100;
                }
            }

            reportProgress(processedLength, percent);
        }
    }

    /**
     * Forwards to the listener when one was given at construction.
     */
    @Override
    public void logMessage(int code, String message) {
        if (listener != null) {
            listener.onMessage(code, message);
        }

    }

    /**
     * Percent is -1 when the input size is unknown or 0.
     */
    public void reportProgress(long processed, int percent) {
        if (listener != null) {
            listener.onCount(processed, percent);
        }

    }
}
