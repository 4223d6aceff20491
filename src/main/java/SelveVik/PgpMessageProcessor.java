/*
 * Encrypts, signs, decrypts and verifies OpenPGP messages in two ways: by streaming through
 * chained writers and readers, or, when UseMemoryMode is set, by building and parsing whole packet
 * lists in memory. Each operation method goes through runOperation, which allows one operation at
 * a time, opens the input and output, dispatches by operation code to an encode or decode path,
 * and closes the streams afterwards. Encoding picks the algorithms, then layers literal data,
 * one-pass signatures, compression, encryption and armor. Decoding walks packets by tag with a
 * small state machine that descends into compressed and decrypted content. Keys come from the
 * signing, encryption and verification vectors, and logs, results and progress go to the optional
 * listener given to the constructor.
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
import java.util.Vector;

/**
 * One instance holds the configuration and the per-run state, and reuses its vectors and buffers
 * across runs; resetState empties them. The shared state means only one operation may run at a
 * time, which runOperation enforces through operationMode.
 */
public class PgpMessageProcessor extends AbstractHandler implements TimeListener, DataHandler {
    /**
     * Keys used to make signatures and, in decryptPacket and decryptPacketRange, to recover
     * session keys; only entries whose hasSecretKey is true take part in either use.
     */
    private Vector signingKeys = new Vector();
    /**
     * Recipients for public-key encryption; an entry counts when it has a public or a secret part,
     * and autoSelectAlgorithms also reads algorithm preferences from this list.
     */
    private Vector encryptionKeys = new Vector();
    /**
     * Searched by findVerificationKey, first for an exact id match and then through keys whose
     * user id contains an asterisk.
     */
    private Vector verificationKeys = new Vector();
    /**
     * Armor headers collected while decoding; writeHeaders copies them into any armor written
     * later, skipping names the armor already has.
     */
    private Vector messageHeaders = new Vector();
    private boolean detachedSignature;
    private boolean clearSignature;
    /**
     * Configured algorithm names, which resetState sets to SHA256, AES128 and zip. The *Override
     * buffers further down hold the names actually used once autoSelectAlgorithms has run.
     */
    private PacketBuffer hashAlgorithm = new PacketBuffer();
    private PacketBuffer symmetricPassphrase = new PacketBuffer();
    private PacketBuffer encryptionAlgorithm = new PacketBuffer();
    private PacketBuffer compressionAlgorithm = new PacketBuffer();
    private PacketBuffer inputMessage = new PacketBuffer();
    /**
     * Receives the in-memory result when neither an output file nor a caller stream is set;
     * closeStreams fills it from the ByteArrayOutputStream. With WriteToProgressEvent it instead
     * gathers the chunks that decode hands to the listener.
     */
    private ByteStringBuilder outputMessage = new ByteStringBuilder();
    private PacketBuffer inputFile = new PacketBuffer();
    private PacketBuffer outputFile = new PacketBuffer();
    private boolean armored;
    private boolean overwrite;
    /**
     * Decided per run in openStreams: true for streams this class opens itself, otherwise copied
     * from the caller-level closeInputAfterProcess or closeOutputAfterProcess setting.
     */
    private boolean closeInputAfter = false;
    private boolean closeOutputAfter = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Caller-level settings from the constructor and getConfigValue; resetState leaves them
     * untouched, so they survive reset().
     */
    private boolean closeInputAfterProcess;
    private boolean closeOutputAfterProcess;
    /**
     * Holds either a path to a signature file or the signature itself. The decode paths read the
     * file when one exists at that path, and they clear the buffer after use.
     */
    private PacketBuffer detachedSignatureData = new PacketBuffer();
    private int logLevel;
    private boolean requireValidSignature;
    private boolean requireEncryption;
    private boolean requireSignature;
    private boolean signatureVerified;
    private boolean messageDecrypted;
    /**
     * Current operation code, 0 while idle; runOperation refuses to start while it is non-zero.
     * Code 1 resets, 2 to 4 encode and 5 to 8 decode. The decoders derive flags from it:
     * decryptOnly for 8, handleLiteral for 5 and 7, verifySignature for 6 and 7.
     */
    private int operationMode;
    private int compressionLevel;
    private boolean useMemoryMode;
    private PacketBuffer publicKeyringFile = new PacketBuffer();
    private PacketBuffer secretKeyringFile = new PacketBuffer();
    /**
     * Progress bookkeeping: totalBytes is the input's available() at open time, or -1 when that
     * call fails, and bytesProcessed grows through computePercent.
     */
    private long totalBytes;
    private long bytesProcessed;
    /**
     * Minimum number of bytes between progress notifications; with the default 0, every call to
     * reportProgressIfDue notifies.
     */
    private int progressThreshold;
    private long progressBytesSinceEvent;
    /**
     * Lets each secret signing key adjust the signature hash through PgpUtils.selectHashAlgorithm;
     * resetState sets it to true.
     */
    private boolean autoSelectHash;
    /**
     * Bit mask decoded by setAutoSelectFlags: bit 1 enables compression selection, bit 2
     * encryption selection and bit 4 signing-hash selection.
     */
    private int operationFlags;
    private boolean autoSelectCompression;
    private boolean autoSelectEncryption;
    private boolean autoSelectSigningHash;
    /**
     * Effective algorithm names for the current encode. autoSelectAlgorithms seeds them from the
     * configured names, and the getEffective* getters prefer them whenever they are non-empty.
     */
    private PacketBuffer hashAlgorithmOverride = new PacketBuffer();
    private PacketBuffer encryptionAlgorithmOverride = new PacketBuffer();
    private PacketBuffer compressionAlgorithmOverride = new PacketBuffer();
    /**
     * When set, encode operations first archive this directory into the input, and decode
     * operations 5 to 7 extract the result into it after the output is closed.
     */
    private PacketBuffer pgpZipDir = new PacketBuffer();
    private StreamingTarWriter zipEngine;
    /**
     * Routes input or output through the progress listener instead of streams, files or the
     * message buffers; openStreams gives them priority over a caller-set stream.
     */
    private boolean readFromProgressEvent;
    private boolean writeToProgressEvent;
    /**
     * Copied from the listener's finished flag in encode; once true, encode returns without
     * requesting more input.
     */
    private boolean readEventFinished;
    private boolean allowEmptyInput;
    private boolean splitHeaders;
    private boolean recursiveDecode;
    /**
     * Mode 0 lets the decoder turn recursive decoding on when an armor header value contains "PGP
     * Command Line"; mode 1 forces it on and mode 2 forces it off, both applied in runOperation.
     */
    private int recursiveDecodeMode;
    private boolean allowOldPacketType;
    private boolean forceV3Signature;
    /**
     * resetState sets this to true. autoSelectAlgorithms clears it for the run when old packet
     * types are allowed and a recipient key reports version 0, which moves encoding to the
     * non-AEAD BlockCipherStream.
     */
    private boolean useAead;
    private boolean requireIntegrityProtected;
    /**
     * Only a file opened by this class from outputFile is deleted, and only when the run failed;
     * progress sinks and caller streams are never deleted.
     */
    private boolean deleteOutputOnError;
    /**
     * Checked in onTime after each progress report; when set, it is cleared and the run fails with
     * code 301.
     */
    private boolean interrupted;
    private int keySelectionMethod;
    /**
     * Must lie in 6 to 22 when an AEAD mode is chosen. The encryptors receive it minus 6, so the
     * default 6 is passed as 0.
     */
    private int aeadChunkSizeExp;
    /**
     * Chooses how clear-signed text is verified in the streaming path; only the cached variant
     * accepts version 6 signatures.
     */
    private boolean verifyClearTextWithCache;
    private boolean useArgon2;
    private Argon2Config argon2Params = new Argon2Config();
    /**
     * Parameters of the iterated passphrase S2K used when Argon2 is off; resetState sets 96 and
     * SHA1.
     */
    private int s2kIterations;
    private String s2kAlgorithm;
    /**
     * Name placed in or read from the literal data packet; an empty value on encode falls back to
     * the input file's name.
     */
    private PacketBuffer literalFileName = new PacketBuffer();
    /**
     * Stays null unless the constructor's handler implements EventListener3; every notify method
     * then does nothing.
     */
    private EventListener3 progressListener = null;

    /**
     * A handler that implements EventListener3 receives all callbacks; any handler is still passed
     * to the archive engine. The settings assigned here, unlike the ones in resetState, persist
     * across reset() calls.
     */
    public PgpMessageProcessor(Object handler, Object properties) {
        super(properties);
        if (handler instanceof EventListener3) {
            progressListener = (EventListener3) handler;
        }
        zipEngine = new StreamingTarWriter(handler, properties);
        useMemoryMode = false;
        allowOldPacketType = false;
        forceV3Signature = false;
        recursiveDecode = false;
        requireEncryption = false;
        requireSignature = false;
        requireIntegrityProtected = false;
        deleteOutputOnError = false;
        // Passed to signKey, encrypt and certifyPublic on the keys whenever they sign or wrap a
        // session key.
        keySelectionMethod = 2;
        closeInputAfterProcess = true;
        closeOutputAfterProcess = true;
        recursiveDecodeMode = 0;
        progressThreshold = 0;
        progressBytesSinceEvent = 0;
        aeadChunkSizeExp = 6;
        verifyClearTextWithCache = true;
        useArgon2 = false;
        argon2Params.reset();
        // resetState completes the defaults; it also sets operationMode to 0, so the instance
        // starts idle.
        resetState();
    }

    public boolean isArmored() {
        return armored;
    }

    public void setArmored(boolean value) {
        armored = value;
    }

    public void setClearSignature(boolean value) {
        clearSignature = value;
    }

    /**
     * Returns the override while it is non-empty; before the first encode the override is empty,
     * so the configured compression name comes back.
     */
    public String getEffectiveCompressionAlgorithm() {
        if (compressionAlgorithmOverride.getLength() > 0) {
            return compressionAlgorithmOverride.getText();
        }
        return getCompressionAlgorithm();
    }

    public String getCompressionAlgorithm() {
        return compressionAlgorithm.getText();
    }

    public void setCompressionAlgorithm(String text) {
        compressionAlgorithm.setText(text);
    }

    public void setDetachedSignature(boolean value) {
        detachedSignature = value;
    }

    /**
     * The passphrase, when non-empty, makes createEncryptedPackets build a passphrase packet
     * instead of recipient packets, and lets the decoders try passphrase packets.
     */
    public String getSymmetricPassphrase() {
        return symmetricPassphrase.getText();
    }

    public void setSymmetricPassphrase(String text) {
        symmetricPassphrase.setText(text);
    }

    /**
     * Returns the override while it is non-empty, otherwise the configured name; encodeMessage and
     * encryptPackets read this value.
     */
    public String getEffectiveEncryptionAlgorithm() {
        if (encryptionAlgorithmOverride.getLength() > 0) {
            return encryptionAlgorithmOverride.getText();
        }
        return getEncryptionAlgorithm();
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm.getText();
    }

    public void setEncryptionAlgorithm(String value) {
        encryptionAlgorithm.setText(value);
    }

    public void setOverwrite(boolean value) {
        overwrite = value;
    }

    /**
     * Stores the mask and derives the three auto-select switches right away. For example, 5
     * enables compression and signing-hash selection but not encryption selection, and 0 turns all
     * three off.
     */
    public void setOperationFlags(int value) {
        operationFlags = value;
        setAutoSelectFlags(operationFlags);
    }

    public boolean isAllowOldPacketType() {
        return allowOldPacketType;
    }

    public void setAllowOldPacketType(boolean value) {
        allowOldPacketType = value;
    }

    public boolean isForceV3Signature() {
        return forceV3Signature;
    }

    public void setForceV3Signature(boolean value) {
        forceV3Signature = value;
    }

    public boolean isRequireIntegrityProtected() {
        return requireIntegrityProtected;
    }

    public void setRequireIntegrityProtected(boolean value) {
        requireIntegrityProtected = value;
    }

    public boolean isRequireEncryption() {
        return requireEncryption;
    }

    public void setRequireEncryption(boolean value) {
        requireEncryption = value;
    }

    public boolean isRequireSignature() {
        return requireSignature;
    }

    public void setRequireSignature(boolean value) {
        requireSignature = value;
    }

    public int getKeySelectionMethod() {
        return keySelectionMethod;
    }

    public void setKeySelectionMethod(int value) {
        keySelectionMethod = value;
    }

    /**
     * Returns the live vector itself, so keys added by the caller are the ones used; resetState
     * empties it.
     */
    public Vector getSigningKeys() {
        return signingKeys;
    }

    public Vector getEncryptionKeys() {
        return encryptionKeys;
    }

    public Vector getVerificationKeys() {
        return verificationKeys;
    }

    /**
     * Used as input only when no progress source, caller stream or input file is chosen. An
     * in-memory PGPZip archive is also written here before encoding.
     */
    public void setInputMessage(byte[] value) {
        inputMessage.assignBytes(value);
    }

    public byte[] getOutputMessage() {
        return outputMessage.getBytes();
    }

    public void setOutputMessage(byte[] value) {
        outputMessage.setBytes(value);
    }

    public void setInputFile(String value) {
        inputFile.setText(value);
    }

    public void setOutputFile(String value) {
        outputFile.setText(value);
    }

    public String getHashAlgorithm() {
        return hashAlgorithm.getText();
    }

    public void setHashAlgorithm(String value) {
        hashAlgorithm.setText(value);
    }

    /**
     * Returns the override while it is non-empty, otherwise the configured hash name; signing
     * paths validate it against the supported hash list.
     */
    public String getEffectiveHashAlgorithm() {
        if (hashAlgorithmOverride.getLength() > 0) {
            return hashAlgorithmOverride.getText();
        }
        return getHashAlgorithm();
    }

    /**
     * Stores the value as given. When its first two bytes both pass PgpUtils.isOneOctetLength and
     * no file of that name exists, the buffer is replaced with what PgpUtils.appendStringHash
     * produces from the original value. Otherwise the text stays as it is and may later be read as
     * a path.
     */
    public void setDetachedSignatureData(String value) {
        detachedSignatureData.setText(value);
        if (detachedSignatureData.getLength() >= 2 && PgpUtils.isOneOctetLength(detachedSignatureData.byteAt(0)) && PgpUtils.isOneOctetLength(detachedSignatureData.byteAt(1)) && !PgpUtils.fileExists(detachedSignatureData.getText())) {
            detachedSignatureData.clear();
            PgpUtils.appendStringHash(value, detachedSignatureData);
        }
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Operation code 2. Like the other operation methods it runs synchronously, and it rethrows
     * any failure after the error has been reported and the streams closed.
     */
    public void encrypt() {
        runOperation(2);
    }

    /**
     * Code 1 opens no streams and only calls resetState, which clears keys, buffers and most
     * settings.
     */
    public void reset() {
        runOperation(1);
    }

    /**
     * Code 3 signs without encrypting; clear and detached signatures are chosen by their own
     * flags.
     */
    public void sign() {
        runOperation(3);
    }

    /**
     * Code 4 both signs and encrypts; encryption still drops out when the configured encryption
     * name maps to id 0.
     */
    public void encryptAndSign() {
        runOperation(4);
    }

    /**
     * Code 6 decodes with verification on; a detached signature is used when DetachedSignatureData
     * is set.
     */
    public void verify() {
        runOperation(6);
    }

    /**
     * A setting without a value returns the current value as text; a setting with a value assigns
     * it, and the method then returns an empty string. Names not listed fall through to the base
     * class. Boolean and integer parsing is left to ConfigSetting.
     */
    @Override
    protected String getConfigValue(ConfigSetting attr) throws ProviderException {
        // Only the assigning form is handled here; a query without a value matches no later name
        // and reaches the base class.
        if (attr.matchesName("DetachedSignatureData") && !attr.isBare()) {
            setDetachedSignatureData(attr.getValue());
        } else if (attr.matchesName("VersionHeader")) {
            if (attr.isBare()) {
                return PgpUtils.getBanner();
            }
            // The value is passed to PgpUtils.appendBanner rather than stored on this instance.
            PgpUtils.appendBanner(attr.getValue());
        } else if (attr.matchesName("KeyIdLength")) {
            if (attr.isBare()) {
                return "" + PgpUtils.unitSize;
            }
            // Any value other than 4 selects 8. unitSize is a static field, so the choice applies
            // to every user of PgpUtils in the process.
            PgpUtils.unitSize = attr.getInt() == 4 ? 4 : 8;
        } else if (attr.matchesName("CloseInputStreamAfterProcess") || attr.matchesName("CloseInputStreamAfterProcessing")) {
            if (attr.isBare()) {
                return "" + closeInputAfterProcess;
            }
            closeInputAfterProcess = attr.getBoolean();
        } else if (attr.matchesName("CloseOutputStreamAfterProcess") || attr.matchesName("CloseOutputStreamAfterProcessing")) {
            if (attr.isBare()) {
                return "" + closeOutputAfterProcess;
            }
            closeOutputAfterProcess = attr.getBoolean();
        } else if (attr.matchesName("RequireValidSignature")) {
            if (attr.isBare()) {
                return "" + requireValidSignature;
            }
            requireValidSignature = attr.getBoolean();
        } else if (attr.matchesName("SymmetricPassphrase")) {
            if (attr.isBare()) {
                return getSymmetricPassphrase();
            }
            setSymmetricPassphrase(attr.getValue());
        } else if (attr.matchesName("LogLevel")) {
            if (attr.isBare()) {
                return "" + logLevel;
            }
            logLevel = attr.getInt();
        } else if (attr.matchesName("CompressionLevel")) {
            if (attr.isBare()) {
                return "" + compressionLevel;
            }
            compressionLevel = attr.getInt();
        } else if (attr.matchesName("UseMemoryMode")) {
            if (attr.isBare()) {
                return "" + useMemoryMode;
            }
            useMemoryMode = attr.getBoolean();
        } else if (attr.matchesName("PublicKeyringFile")) {
            if (attr.isBare()) {
                return getPublicKeyringFile();
            }
            setPublicKeyringFile(attr.getValue());
        } else if (attr.matchesName("SecretKeyringFile")) {
            if (attr.isBare()) {
                return secretKeyringFile.getText();
            }
            secretKeyringFile.setText(attr.getValue());
        } else if (attr.matchesName("AutoSelectDSASignatureHashAlgorithm") || attr.matchesName("EnsureValidDSASignatureHashAlgorithm")) {
            if (attr.isBare()) {
                return "" + autoSelectHash;
            }
            autoSelectHash = attr.getBoolean();
        } else if (attr.matchesName("PGPZipDir")) {
            if (attr.isBare()) {
                return pgpZipDir.getText();
            }
            pgpZipDir.setText(attr.getValue());
        } else if (attr.matchesName("ReadFromProgressEvent")) {
            if (attr.isBare()) {
                return "" + readFromProgressEvent;
            }
            readFromProgressEvent = attr.getBoolean();
        } else if (attr.matchesName("WriteToProgressEvent")) {
            if (attr.isBare()) {
                return "" + writeToProgressEvent;
            }
            writeToProgressEvent = attr.getBoolean();
        } else if (attr.matchesName("ProgressEventThreshold")) {
            if (attr.isBare()) {
                return "" + progressThreshold;
            }
            progressThreshold = attr.getInt();
        } else if (attr.matchesName("AllowEmptyInput")) {
            if (attr.isBare()) {
                return "" + allowEmptyInput;
            }
            allowEmptyInput = attr.getBoolean();
        } else if (attr.matchesName("RecursiveDecryptMode")) {
            if (attr.isBare()) {
                return "" + recursiveDecodeMode;
            }
            recursiveDecodeMode = attr.getInt();
        } else if (attr.matchesName("SplitHeaders")) {
            if (attr.isBare()) {
                return "" + splitHeaders;
            }
            splitHeaders = attr.getBoolean();
        } else if (attr.matchesName("AllowOldPacketType")) {
            if (attr.isBare()) {
                return "" + isAllowOldPacketType();
            }
            setAllowOldPacketType(attr.getBoolean());
        } else if (attr.matchesName("ForceV3Signature")) {
            if (attr.isBare()) {
                return "" + isForceV3Signature();
            }
            setForceV3Signature(attr.getBoolean());
        } else if (attr.matchesName("RequireIntegrityProtectedPacket")) {
            if (attr.isBare()) {
                return "" + isRequireIntegrityProtected();
            }
            setRequireIntegrityProtected(attr.getBoolean());
        } else if (attr.matchesName("DeleteOutputFileOnError")) {
            if (attr.isBare()) {
                return "" + deleteOutputOnError;
            }
            deleteOutputOnError = attr.getBoolean();
        } else if (attr.matchesName("RequireEncryption")) {
            if (attr.isBare()) {
                return "" + isRequireEncryption();
            }
            setRequireEncryption(attr.getBoolean());
        } else if (attr.matchesName("RequireSignature")) {
            if (attr.isBare()) {
                return "" + isRequireSignature();
            }
            setRequireSignature(attr.getBoolean());
        } else if (attr.matchesName("Filename")) {
            if (attr.isBare()) {
                return "" + literalFileName.getText();
            }
            literalFileName.setText(attr.getValue());
        } else if (attr.matchesName("KeySelectionMethod")) {
            if (attr.isBare()) {
                return "" + getKeySelectionMethod();
            }
            setKeySelectionMethod(attr.getInt());
        } else if (attr.matchesName("UsePlatformAES")) {
            if (attr.isBare()) {
                return "" + PgpUtils.isPlatformAesEnabled();
            }
            // The switch is held by PgpUtils, not by this instance.
            PgpUtils.setPlatformAesEnabled(attr.getBoolean());
        } else if (attr.matchesName("AEADChunkSizeExp")) {
            if (attr.isBare()) {
                return "" + aeadChunkSizeExp;
            }
            aeadChunkSizeExp = attr.getInt();
        } else if (attr.matchesName("VerifyClearTextSignatureWithCache")) {
            if (attr.isBare()) {
                return "" + verifyClearTextWithCache;
            }
            verifyClearTextWithCache = attr.getBoolean();
        } else if (attr.matchesName("UseArgon2")) {
            if (attr.isBare()) {
                return "" + useArgon2;
            }
            // Enabling Argon2 is refused with 9999 while CryptoConfigBase.fipsCompliantApi is set;
            // disabling it is always accepted.
            if (CryptoConfigBase.fipsCompliantApi && attr.getBoolean()) {
                throw new ProviderException(9999, "Argon2 is not supported in FIPS mode.");
            }
            useArgon2 = attr.getBoolean();
        } else if (attr.matchesName("Argon2Iterations")) {
            if (attr.isBare()) {
                return "" + argon2Params.iterations;
            }
            // The Argon2 parameters are stored without range checks and are used only when
            // createEncryptedPackets builds an Argon2 S2K.
            argon2Params.iterations = attr.getInt();
        } else if (attr.matchesName("Argon2Parallelism")) {
            if (attr.isBare()) {
                return "" + argon2Params.parallelism;
            }
            argon2Params.parallelism = attr.getInt();
        } else if (attr.matchesName("Argon2MemorySizeExp")) {
            if (attr.isBare()) {
                return "" + argon2Params.memoryExponent;
            }
            argon2Params.memoryExponent = attr.getInt();
        } else if (attr.matchesName("S2KIterations")) {
            if (attr.isBare()) {
                return "" + s2kIterations;
            }
            s2kIterations = attr.getInt();
        } else if (attr.matchesName("S2KAlgorithm")) {
            if (attr.isBare()) {
                return s2kAlgorithm;
            }
            s2kAlgorithm = attr.getValue();
        } else {
            // Unknown names are delegated, and the base class's result is returned as is.
            return super.getConfigValue(attr);
        }
        return "";
    }

    /**
     * Runs one operation code from start to finish; a second call while one is active fails with
     * 129. Streams are opened for every code except 0 and 1. A ProviderException is held until the
     * finally block has reported it through onError and closed the streams, with the failure flag
     * letting closeStreams remove a partial file; it is then rethrown.
     */
    private void runOperation(int operation) throws ProviderException {
        if (operationMode != 0) {
            throw new ProviderException(129, PgpUtils.getErrorMessage(129));
        }
        ProviderException error = null;
        try {
            // Assigned before opening the streams because openStreams reads operationMode to
            // decide whether to build a PGPZip archive.
            operationMode = operation;
            if (operationMode != 0 && operationMode != 1) {
                openStreams();
            }
            switch (operationMode) {
                case 0:
                case 1:
                    resetState();
                    break;
                case 2:
                case 3:
                case 4:
                    logInfo("Starting PGP message encoding");
                    // Must come before encoding: it fills the *Override buffers that the
                    // getEffective* getters return.
                    autoSelectAlgorithms();
                    if (useMemoryMode) {
                        encodeAndWrite();
                    } else {
                        encodeMessage();
                    }
                    logInfo("Finished PGP message encoding");
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    logInfo("Starting PGP message decoding");
                    // Modes 1 and 2 fix recursive decoding before decoding starts; with mode 0 the
                    // decoders decide later from the armor headers.
                    if (recursiveDecodeMode == 2) {
                        recursiveDecode = false;
                    } else if (recursiveDecodeMode == 1) {
                        recursiveDecode = true;
                    }
                    // Cleared per run so that checkMessageRequirements counts only what this
                    // decode observed.
                    signatureVerified = false;
                    messageDecrypted = false;
                    if (useMemoryMode) {
                        decodeInput();
                    } else {
                        decodeMessage();
                    }
                    // Runs only after a decode that did not throw; it fails with 143 or 142 when
                    // RequireEncryption or RequireSignature is not met.
                    checkMessageRequirements(operationMode);
                    logInfo("Finished PGP message decoding");
                    break;
            }
        } catch (ProviderException ex) {
            error = ex;
        } finally {
            if (error != null) {
                onError(error.getErrorCode(), error.getMessage());
            }
            if (operationMode != 0 && operationMode != 1) {
                closeStreams(error != null);
            }
            // Returning to 0 in the finally block lets the next operation start after a failure.
            operationMode = 0;
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * Restores defaults for everything set per message: keys, buffers, algorithm names,
     * auto-select flags and progress counters. Settings assigned only in the constructor, such as
     * stream closing, key selection, AEAD chunk size, Argon2, recursive mode, integrity and
     * requirement flags, are left alone, and so are any caller-set streams.
     */
    private void resetState() throws ProviderException {
        operationMode = 0;
        detachedSignature = false;
        clearSignature = false;
        hashAlgorithm.setText("SHA256");
        symmetricPassphrase.clear();
        encryptionAlgorithm.setText("AES128");
        compressionAlgorithm.setText("zip");
        inputMessage.clear();
        outputMessage.clear();
        inputFile.clear();
        outputFile.clear();
        publicKeyringFile.clear();
        secretKeyringFile.clear();
        hashAlgorithmOverride.clear();
        encryptionAlgorithmOverride.clear();
        compressionAlgorithmOverride.clear();
        pgpZipDir.clear();
        zipEngine.reset();
        literalFileName.clear();
        armored = false;
        overwrite = false;
        encryptionKeys.clear();
        signingKeys.clear();
        verificationKeys.clear();
        messageHeaders.clear();
        closeInputAfter = false;
        closeOutputAfter = false;
        logLevel = 1;
        requireValidSignature = true;
        compressionLevel = 4;
        totalBytes = 0;
        bytesProcessed = 0;
        progressBytesSinceEvent = 0;
        autoSelectHash = true;
        operationFlags = 0;
        autoSelectCompression = false;
        autoSelectEncryption = false;
        autoSelectSigningHash = false;
        readFromProgressEvent = false;
        writeToProgressEvent = false;
        readEventFinished = false;
        allowEmptyInput = false;
        splitHeaders = true;
        useAead = true;
        signatureVerified = false;
        messageDecrypted = false;
        interrupted = false;
        s2kIterations = 96;
        s2kAlgorithm = "SHA1";
    }

    /**
     * Prepares inputStream and outputStream for one run and decides whether each is closed
     * afterwards. Input is taken from the progress source first, then a caller stream, then
     * inputFile, then inputMessage; output follows the same order with outputFile and a
     * ByteArrayOutputStream. For encode codes with PGPZipDir set, the directory is archived first,
     * so the archive becomes the input opened below.
     */
    private void openStreams() throws ProviderException {
        PacketBuffer msg = new PacketBuffer();
        bytesProcessed = 0;
        totalBytes = 0;
        progressBytesSinceEvent = 0;
        readEventFinished = false;

        // An existing output file is refused only when neither a progress sink nor a caller stream
        // will take the output instead.
        if (!writeToProgressEvent && outputStream == null && outputFile.getLength() > 0 && !overwrite && PgpUtils.fileExists(outputFile.getText())) {
            throw new ProviderException(135, "OutputFile already exists and Overwrite is False.");
        }

        // Archiving happens only for encode codes 2 to 4; decode codes extract in closeStreams
        // instead.
        if (pgpZipDir.getLength() > 0 && (operationMode == 2 || operationMode == 3 || operationMode == 4)) {
            if (inputFile.getLength() > 0 && !overwrite && PgpUtils.fileExists(inputFile.getText())) {
                throw new ProviderException(135, "PGPZip temp file already exists and Overwrite is False.");
            }
            zipEngine.reset();
            zipEngine.setQuiet(overwrite);
            msg.setText("Starting to compress PGPZip files \"");
            msg.appendText(pgpZipDir.getText());
            msg.appendText("\" to ");
            if (inputFile.getLength() > 0) {
                ((ArchiveWriterBase) zipEngine).setArchiveName(inputFile.getText());
                msg.appendText("\"");
                msg.appendText(inputFile.getText());
                msg.appendText("\"");
            } else {
                // Emptied before the engine writes into it, because the in-memory archive becomes
                // the whole input.
                inputMessage.clear();
                zipEngine.setListener(inputMessage);
                msg.appendText("memory");
            }
            logInfo(msg.getText());
            ((ArchiveWriterBase) zipEngine).addNames(pgpZipDir.getText());
            zipEngine.writeArchive();
            logInfo("Finished compressing PGPZip files");
        }

        closeOutputAfter = false;
        closeInputAfter = false;
        // A progress source replaces even a caller-set inputStream; the earlier reference is
        // overwritten.
        if (readFromProgressEvent) {
            logDebug("Starting to read data from Progress event");
            inputStream = new ProgressSourceStream(this);
            closeInputAfter = true;
        } else if (inputStream == null) {
            if (inputFile.getLength() > 0) {
                try {
                    logInfo("Starting to read data from \"" + inputFile.getText() + "\"");
                    inputStream = new FileInputStream(inputFile.getText());
                } catch (FileNotFoundException ex) {
                    throw new ProviderException(115, "An I/O exception has occurred: " + ProviderException.describe(ex));
                }
            } else {
                logDebug("Starting to read data from InputMessage property");
                inputStream = new ByteArrayInputStream(inputMessage.getBytes());
            }
            closeInputAfter = true;
        } else {
            logDebug("Starting to read data from InputStream property");
            // A caller's stream is closed only if CloseInputStreamAfterProcess allows it.
            closeInputAfter = closeInputAfterProcess;
        }

        try {
            // available() gives the size used for percentages. A value of 0 makes computePercent
            // report -1, and an exception sets -1 directly.
            totalBytes = inputStream.available();
        } catch (Exception ex) {
            totalBytes = -1;
        }

        // The output side mirrors the input choice; a progress sink wins over a caller stream.
        if (writeToProgressEvent) {
            logDebug("Starting to write data to Progress event");
            outputStream = new BufferedSinkStream(this);
            closeOutputAfter = true;
        } else if (outputStream == null) {
            if (outputFile.getLength() > 0) {
                try {
                    logInfo("Starting to write data to \"" + outputFile.getText() + "\"");
                    outputStream = new FileOutputStream(outputFile.getText());
                } catch (FileNotFoundException ex) {
                    throw new ProviderException(116, "An I/O exception has occurred: " + ProviderException.describe(ex));
                }
            } else {
                logDebug("Starting to write data to OutputMessage property");
                outputStream = new ByteArrayOutputStream();
            }
            closeOutputAfter = true;
        } else {
            logDebug("Starting to write data to OutputStream property");
            // A caller's output stream is closed only if CloseOutputStreamAfterProcess allows it.
            closeOutputAfter = closeOutputAfterProcess;
        }
    }

    /**
     * Logs completion and closes only the streams marked for closing. In-memory output is copied
     * into outputMessage before its stream is closed. For decode codes 5 to 7 with PGPZipDir set,
     * the result is then extracted into that directory, so the copy must come first when
     * extraction reads from memory.
     */
    private void closeStreams(boolean hasError) throws ProviderException {
        PacketBuffer msg = new PacketBuffer();
        if (inputFile.getLength() > 0) {
            msg.setText("Finished reading data from file \"");
            msg.appendText(inputFile.getText());
            msg.appendText("\"");
            logInfo(msg.getText());
        } else {
            logDebug("Finished reading data");
        }
        if (outputFile.getLength() > 0) {
            msg.setText("Finished writing data to file \"");
            msg.appendText(outputFile.getText());
            msg.appendText("\"");
            logInfo(msg.getText());
        } else {
            logDebug("Finished writing data");
        }

        try {
            if (closeInputAfter && inputStream != null) {
                logTrace("Closing input stream");
                inputStream.close();
                inputStream = null;
            }
            if (closeOutputAfter && outputStream != null) {
                logTrace("Closing output stream");
                // The bytes are copied while the reference is still held; after this block
                // outputStream is null.
                if (outputStream instanceof ByteArrayOutputStream) {
                    outputMessage.setBytes(((ByteArrayOutputStream) outputStream).toByteArray());
                }
                outputStream.close();
                try {
                    // The delete runs only after a failed run and only for a file this class
                    // opened; any exception from it is ignored so the close result stands.
                    if (deleteOutputOnError && hasError && !writeToProgressEvent && outputStream instanceof FileOutputStream && outputFile.getLength() > 0) {
                        PgpUtils.deleteFile(outputFile.getText());
                    }
                } catch (Exception ex) {
                }
                outputStream = null;
            }
        } catch (IOException ex) {
            // A failed close of either stream is reported as code 116.
            throw new ProviderException(116, "Error writing data.");
        }

        if (pgpZipDir.getLength() > 0 && (operationMode == 5 || operationMode == 6 || operationMode == 7)) {
            zipEngine.reset();
            zipEngine.setQuiet(overwrite);
            ((ArchiveWriterBase) zipEngine).setRootPath(pgpZipDir.getText());
            msg.setText("Starting to extract PGPZip files from ");
            if (outputFile.getLength() > 0) {
                ((ArchiveWriterBase) zipEngine).setArchiveName(outputFile.getText());
                msg.appendText("\"");
                msg.appendText(outputFile.getText());
                msg.appendText("\"");
            } else {
                // With no output file the archive engine is handed the in-memory output bytes.
                zipEngine.isCrLfClean(outputMessage.getBytes());
                msg.appendText("memory");
            }
            msg.appendText(" to \"");
            msg.appendText(pgpZipDir.getText());
            msg.appendText("\"");
            // If initialize throws, extraction is skipped without a log line and the run still
            // succeeds.
            boolean init = false;
            try {
                zipEngine.initialize();
                init = true;
            } catch (ProviderException ignored) {
            }
            if (init) {
                logInfo(msg.getText());
                zipEngine.processAll();
                logInfo("Finished extracting PGPZip files");
            }
        }
    }

    /**
     * Resolves the algorithms for this encode. The overrides start as copies of the configured
     * names. For signing, each secret key can supply a hash id (first byte of writeCertifications)
     * and, when not encrypting, a compression id (first byte of writeAttributes). For encryption,
     * each usable recipient can supply a symmetric id (writeRevocations) and a compression id, and
     * the last key examined wins.
     */
    private void autoSelectAlgorithms() throws ProviderException {
        hashAlgorithmOverride.copyFrom(hashAlgorithm);
        compressionAlgorithmOverride.copyFrom(compressionAlgorithm);
        encryptionAlgorithmOverride.copyFrom(encryptionAlgorithm);
        PacketBuffer msg = new PacketBuffer();
        byte compressionId = PgpUtils.getCompressionAlgorithmId(getCompressionAlgorithm());
        boolean isSigning = operationMode == 3 || operationMode == 4;
        boolean isEncrypting = operationMode == 2 || operationMode == 4;
        // An encryption name that maps to id 0 turns encryption off, as encodeMessage and
        // encodeAndWrite do; this test reads the configured name, not the override.
        if (isEncrypting && PgpUtils.getSymmetricAlgorithmId(getEncryptionAlgorithm()) == 0) {
            isEncrypting = false;
        }

        if (isSigning && (autoSelectHash || autoSelectSigningHash || autoSelectCompression)) {
            byte hashId = 0;
            boolean hasSecretKey = false;
            Vector keys = signingKeys;
            for (int i = 0; i < keys.size(); i++) {
                PgpKey2 key = (PgpKey2) keys.get(i);
                if (key.hasSecretKey()) {
                    hasSecretKey = true;
                    if (autoSelectSigningHash) {
                        msg.clear();
                        key.writeCertifications(msg);
                        hashId = msg.byteAt(0);
                    }
                    if (!isEncrypting && autoSelectCompression) {
                        msg.clear();
                        key.writeAttributes(msg);
                        compressionId = msg.byteAt(0);
                    }
                    if (autoSelectHash) {
                        // hashId is 0 only until a key supplies one, so the configured hash seeds
                        // the chain and each later key receives the previous key's result from
                        // selectHashAlgorithm.
                        if (hashId == 0) {
                            hashId = PgpUtils.getHashAlgorithmId(getHashAlgorithm());
                        }
                        hashId = PgpUtils.selectHashAlgorithm(key.getFingerprint(), key.getAlgorithm(), hashId);
                    }
                }
            }
            // The override changes only when at least one signing key had a secret part; otherwise
            // the configured hash stays.
            if ((autoSelectHash || autoSelectSigningHash) && hasSecretKey) {
                hashAlgorithmOverride.setText(PgpUtils.getHashAlgorithmName(hashId));
                msg.setText("Automatically selected signature hash algorithm: \"");
                msg.appendText(hashAlgorithmOverride.getText());
                msg.appendText("\"");
                logInfo(msg.getText());
            }
        }

        if (isEncrypting) {
            byte encId = 0;
            Vector keys = encryptionKeys;
            for (int i = 0; i < keys.size(); i++) {
                PgpKey2 key = (PgpKey2) keys.get(i);
                if (key.hasPublicKey() || key.hasSecretKey()) {
                    if (autoSelectEncryption) {
                        msg.clear();
                        key.writeRevocations(msg);
                        encId = msg.byteAt(0);
                    }
                    if (autoSelectCompression) {
                        msg.clear();
                        key.writeAttributes(msg);
                        compressionId = msg.byteAt(0);
                    }
                    // Once cleared, useAead stays false until resetState.
                    if (allowOldPacketType && key.getKeyVersion() == 0) {
                        useAead = false;
                    }
                }
            }
            // When no usable recipient exists, encId stays 0 and the override becomes the name
            // PgpUtils returns for id 0.
            if (autoSelectEncryption) {
                encryptionAlgorithmOverride.setText(PgpUtils.getSymmetricAlgorithmName(encId));
                msg.setText("Automatically selected encryption algorithm: \"");
                msg.appendText(encryptionAlgorithmOverride.getText());
                msg.appendText("\"");
                logInfo(msg.getText());
            }
        }

        // compressionId starts as the configured algorithm's id, so when no key supplied one the
        // override ends up naming the configured algorithm.
        if (autoSelectCompression) {
            compressionAlgorithmOverride.setText(PgpUtils.getCompressionAlgorithmName(compressionId));
            msg.setText("Automatically selected compression method: \"");
            msg.appendText(compressionAlgorithmOverride.getText());
            msg.appendText("\"");
            logInfo(msg.getText());
        }
    }

    /**
     * Streaming decode. With a detached signature (codes 6 and 7), the raw input is verified
     * against it. Otherwise the input is read through an ArmorStream: its headers are collected,
     * then either the clear-signed text is verified or the packets go to processPackets.
     * isDetached and signedWithAscii stop later steps from reading the input again.
     */
    private void decodeMessage() throws ProviderException {
        boolean isDetached = false;
        boolean signedWithAscii = false;
        ArmorStream armor = new ArmorStream();
        messageHeaders.clear();

        if (detachedSignatureData != null && detachedSignatureData.getLength() > 0 && (operationMode == 6 || operationMode == 7)) {
            isDetached = true;
            logInfo("Detached signature specified.");
            // A value that names an existing file is replaced by the file's contents, so from here
            // the buffer holds signature bytes.
            if (PgpUtils.fileExists(detachedSignatureData.getText())) {
                PacketBuffer msg = new PacketBuffer();
                msg.setText("Read deatched signature data from: \"");
                msg.appendChars(detachedSignatureData.getText(), detachedSignatureData.getLength());
                msg.appendText("\"");
                logInfo(msg.getText());
                msg.clear();
                PgpUtils.readFileInto(detachedSignatureData.getText(), msg);
                detachedSignatureData.copyFrom(msg);
            }
            logDebug("Checking if detached signature is ASCII armored or not");
            // A first byte that passes isOneOctetLength is treated as armored text, anything else
            // as binary packets; the buffer is non-empty because the branch requires a positive
            // length.
            if (PgpUtils.isOneOctetLength(detachedSignatureData.getBytes()[0])) {
                logDebug("Detached signature is ASCII armored, starting to decode");
                armor.parseArmor(detachedSignatureData, false);
                logDebug("ASCII armored decoding complete");
                // Only armor block type 5 is accepted here; other armored blocks fail with 119.
                if (armor.getBlockType() != 5) {
                    throw new ProviderException(119, "Not a signature message.");
                }
                verifyDetached(armor.getData(), armor.getDataLength());
            } else {
                logDebug("Detached signature is not ASCII armored");
                verifyDetached(detachedSignatureData.getBytes(), detachedSignatureData.getLength());
            }
            // Cleared so a later run does not reuse this signature.
            detachedSignatureData.clear();
        } else {
            // The armor reads inputStream and reports back through this processor; allowEmptyInput
            // decides whether empty input fails there.
            armor.setListener(this);
            armor.startReading(inputStream, allowEmptyInput);
        }

        // Block type 99 is the unarmored case, which has no headers to collect.
        if (armor.getBlockType() != 99) {
            logDebug("Starting to read message headers");
            for (int i = 0; i < armor.headerCount(); i++) {
                messageHeaders.add(new SpacedText(armor.getHeaderName(i), armor.getHeaderValue(i)));
            }
            logDebug("Finished reading message headers");
        }

        // With mode 0, a "PGP Command Line" text in any header value turns recursive decoding on;
        // the search stops at the first hit.
        if (recursiveDecodeMode == 0) {
            recursiveDecode = false;
            for (int i = 0, headerCount = armor.headerCount(); i < headerCount; i++) {
                PacketBuffer header = new PacketBuffer();
                header.setText(armor.getHeaderValue(i));
                if (header.indexOfText("PGP Command Line") >= 0) {
                    recursiveDecode = true;
                    logDebug("Found special version header, will recursive decode the message.");
                    break;
                }
            }
        }

        if (!isDetached && armor.getBlockType() != 99) {
            logDebug("Message is ASCII armored, starting to decode");
            if (armor.getBlockType() == 6) {
                signedWithAscii = true;
                verifyClearSigned(armor);
            } else if (armor.getBlockType() == 5) {
                logInfo("Warning: Not a signed message.");
            }
        }

        if (!isDetached && !signedWithAscii) {
            StreamSnapshot streamState = new StreamSnapshot();
            logInfo("Starting to read packets");
            // decryptOnly is true for code 8, handleLiteral for 5 and 7 and verifySignature for 6
            // and 7; the armor itself serves as the packet source.
            processPackets(armor, operationMode == 8, operationMode == 5 || operationMode == 7, operationMode == 6 || operationMode == 7, streamState);
            logInfo("Finished reading packets");
        }
    }

    /**
     * Reads packets one at a time and acts on the first significant tag: 1, 3, 9 and 18 start the
     * encrypted path, 2 signed, 4 one-pass, 8 compressed and 11 literal, while 10 is skipped and
     * others fail with 123. The state holds for later packets until a one-pass packet resets it.
     * stateSnapshot carries one-pass bookkeeping into nested calls: state counts open one-pass
     * signatures, and recvQueue, sendQueue and pending hold their types, hash ids and digests,
     * index-aligned.
     */
    private void processPackets(PgpByteSource stream, boolean decryptOnly, boolean handleLiteral, boolean verifySignature, StreamSnapshot stateSnapshot) {
        int state = 0;
        Vector packets = new Vector();
        Vector activePackets = new Vector();
        byte[] buffer = new byte[131072];
        int bytesRead;

        outer:
        while (true) {
            // packets keeps everything read so far, so decryptPacket can look back at the
            // session-key packets that came before the encrypted data.
            int lastPacketCount = packets.size();
            logDebug("Reading next packet");
            PgpPacketUtil.readPacketsFromStream(stream, packets);

            // No new packet means end of input; a one-pass signature or pending signature still
            // open here is reported as 134.
            if (packets.size() <= lastPacketCount) {
                logDebug("No more packets");
                if (stateSnapshot.state > 0 || activePackets.size() > 0) {
                    throw new ProviderException(134, "Unsupported signature structure.");
                }
                break;
            }

            PgpPacket packet = (PgpPacket) packets.get(lastPacketCount);
            logPacket(packet);

            if (state == 0) {
                // Tag numbers follow OpenPGP packet tags; a marker packet (10) leaves the state at
                // 0 so the next packet decides.
                if (packet.getTag() == 1 || packet.getTag() == 3 || packet.getTag() == 9 || packet.getTag() == 18) {
                    state = 1;
                    logInfo("Found encrypted packet");
                } else if (packet.getTag() == 2) {
                    state = 2;
                    logInfo("Found signed packet");
                } else if (packet.getTag() == 4) {
                    state = 5;
                    logInfo("Found one-pass signature packet");
                } else if (packet.getTag() == 8) {
                    state = 3;
                    logInfo("Found compressed packet");
                } else if (packet.getTag() == 11) {
                    state = 4;
                    logInfo("Found literal packet");
                } else if (packet.getTag() == 10) {
                    logInfo("Skip marker packet");
                } else {
                    throw new ProviderException(123, "Unknown PGP message type");
                }
            }

            switch (state) {
                case 1:
                    // Session-key packets are only reported at this stage; they are used when the
                    // encrypted data packet arrives.
                    if (packet.getTag() == 1) {
                        PublicKeyEncryptedSessionKey publicSessionKey = (PublicKeyEncryptedSessionKey) packet;
                        PacketBuffer keyIdBuffer = new PacketBuffer();
                        PacketBuffer keyDataBuffer = new PacketBuffer();
                        if (publicSessionKey.getVersion() == 6) {
                            byte[] fingerprint = publicSessionKey.getFingerprint();
                            PgpUtils.appendHex(fingerprint, fingerprint.length, keyDataBuffer);
                        }
                        PgpUtils.appendHex(publicSessionKey.getKeyId(), 8, keyIdBuffer);
                        // The displayed id goes through trimBuffer with the key version, while a
                        // v6 fingerprint is reported separately.
                        PgpUtils.trimBuffer(keyIdBuffer, publicSessionKey.getKeyVersion());
                        logRecipientInfo(keyIdBuffer.getText(), keyDataBuffer.getText(), PgpUtils.getPublicKeyAlgorithmName(publicSessionKey.getPublicKeyAlgorithm()));
                    } else if (packet.getTag() == 9 || packet.getTag() == 18 || packet.getTag() == 20) {
                        // With decryptOnly the whole loop ends at the first encrypted data packet,
                        // once the recipients have been reported, so nothing is decrypted.
                        if (!decryptOnly) {
                            decryptPacket(packet, packets, decryptOnly, handleLiteral, verifySignature, stateSnapshot);
                        } else {
                            break outer;
                        }
                    }
                    break;
                case 2:
                case 4:
                    if (packet.getTag() == 11) {
                        logInfo("Starting to output message");
                        FileRecord literalData = (FileRecord) packet;

                        // The literal content is first tried as a nested message; if that throws,
                        // rollback is called on the literal packet before its data is read below.
                        if (recursiveDecode) {
                            try {
                                logInfo("trying to recursive decode.");
                                processPackets(literalData, decryptOnly, handleLiteral, verifySignature, new StreamSnapshot());
                            } catch (Exception ex) {
                                logInfo("Recursive decode fail, rolling back.");
                                literalData.rollback();
                            }
                        }

                        try {
                            do {
                                bytesRead = literalData.readChunk(buffer, buffer.length);
                                if (bytesRead > 0) {
                                    if (verifySignature) {
                                        // Without a one-pass signature no digests exist yet, so
                                        // one digest per id in getSaltSource() is started, with
                                        // sendQueue recording the ids in the same order; a
                                        // signature that follows can then find its hash by id.
                                        if (stateSnapshot.pending.size() <= 0) {
                                            for (int i = 0; i < PgpUtils.getSaltSource().length; i++) {
                                                stateSnapshot.sendQueue.appendByte(PgpUtils.getSaltSource()[i]);
                                                CipherEngine digest = PgpUtils.createDigest((int) PgpUtils.getSaltSource()[i]);
                                                stateSnapshot.pending.add(digest);
                                            }
                                        }

                                        // The innermost open one-pass signature decides: type 1,
                                        // the OpenPGP text signature type, needs CRLF line
                                        // endings, so the chunk is rewritten by writeCrlfBytes.
                                        // The rewrite is kept only when its length differs and is
                                        // below the buffer size, and then the rewritten bytes are
                                        // both hashed and written out.
                                        if (stateSnapshot.state > 0 && (stateSnapshot.recvQueue.byteAt(stateSnapshot.state - 1) & 255) == 1) {
                                            ByteStringBuilder canonicalBuffer = new ByteStringBuilder();
                                            PgpUtils.writeCrlfBytes(buffer, bytesRead, canonicalBuffer);
                                            if (canonicalBuffer.getLength() != bytesRead && canonicalBuffer.getLength() < buffer.length) {
                                                System.arraycopy(canonicalBuffer.getBytes(), 0, buffer, 0, canonicalBuffer.getLength());
                                                bytesRead = canonicalBuffer.getLength();
                                            }
                                        }

                                        try {
                                            for (int i = 0; i < stateSnapshot.pending.size(); i++) {
                                                PgpUtils.updateContextRange((CipherEngine) stateSnapshot.pending.get(i), buffer, 0, bytesRead);
                                            }
                                        } catch (ProtocolException ex) {
                                            throw new ProviderException(ex);
                                        }
                                    }
                                    // Written after hashing, so the output and the digests see the
                                    // same bytes.
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                            } while (bytesRead >= 0);
                        } catch (IOException ex) {
                            throw new ProviderException(ex, 116, "Error writing data.");
                        }

                        // Records the name carried by the literal packet so callers can read it
                        // through the Filename setting.
                        literalFileName.setText(literalData.getFilename());
                        logInfo("Finished outputting message");

                        for (int i = 0; i < activePackets.size(); i++) {
                            logInfo("Starting to verify message");
                            verifyWithHash((SignaturePacket) activePackets.get(i), stateSnapshot.sendQueue, stateSnapshot.pending);
                            logInfo("Finished verifying message");
                            activePackets.clear();
                        }
                    } else if (packet.getTag() == 2) {
                        if (verifySignature) {
                            // A signature with no open one-pass signature is recorded like a
                            // one-pass entry, which starts a digest for its hash id, because its
                            // data follows it.
                            if (stateSnapshot.state <= 0) {
                                SignaturePacket sigPacket = (SignaturePacket) packet;
                                recordOnePassSignature(stateSnapshot, sigPacket.getVersion(), sigPacket.getSignatureType(), sigPacket.getHashAlgorithm(), sigPacket.getSalt());
                            } else {
                                logInfo("Starting to verify message");
                                // Otherwise it closes the innermost open one-pass signature: the
                                // count drops and verifyWithHash looks up the digest by hash id.
                                stateSnapshot.state--;
                                verifyWithHash((SignaturePacket) packet, stateSnapshot.sendQueue, stateSnapshot.pending);
                                logInfo("Finished verifying message");
                            }
                        } else {
                            // Without verification the signature is only reported through onError,
                            // and decoding continues.
                            onError(119, "A signature was detected, but not verified.");
                        }
                    }
                    break;
                case 3:
                    if (packet.getTag() == 8) {
                        logInfo("Starting to decompress message");
                        // The recursion shares stateSnapshot, so a one-pass signature outside the
                        // compressed packet can be closed by a signature inside it.
                        processPackets((CompressedBuffer) packet, decryptOnly, handleLiteral, verifySignature, stateSnapshot);
                        logInfo("Finished decompressing message");
                    }
                    break;
                case 5:
                    logInfo("Found One-pass signature, starting to compute hash");
                    if (verifySignature) {
                        stateSnapshot.state++;
                        OnePassSignaturePacket opsPacket = (OnePassSignaturePacket) packet;
                        recordOnePassSignature(stateSnapshot, opsPacket.getVersion(), opsPacket.getSignatureType(), opsPacket.getHashAlgorithm(), opsPacket.getSalt());
                    }
                    // Back to state 0 so the packet after the one-pass signature chooses its own
                    // state.
                    state = 0;
                    break;
            }
        }
    }

    /**
     * Appends one entry to each of the three parallel queues: the signature type, the hash id and
     * a new digest for that hash. For version 6 the salt is hashed first, so the data hashed later
     * follows it. For example, a v6 entry with hash id 8 appends 8 to sendQueue and a digest
     * already holding the salt.
     */
    private void recordOnePassSignature(StreamSnapshot stateSnapshot, int version, int sigType, int hashAlg, byte[] salt) {
        stateSnapshot.recvQueue.appendByte((byte) (sigType & 255));
        stateSnapshot.sendQueue.appendByte((byte) (hashAlg & 255));
        CipherEngine digest = PgpUtils.createDigest(hashAlg);
        if (version == 6) {
            try {
                PgpUtils.updateContextRange(digest, salt, 0, salt.length);
            } catch (ProtocolException ex) {
                throw new ProviderException(ex);
            }
        }
        stateSnapshot.pending.add(digest);
    }

    /**
     * Finds a session key among the packets read so far, decrypts the encrypted data packet with
     * it and decodes the plaintext by recursion. The first pass tries exact id or fingerprint
     * matches and passphrase packets; the second tries wildcard keys by 8-byte key id. Each loop
     * stops once a session key is found, so the earliest usable packet wins.
     */
    private void decryptPacket(PgpPacket encryptedPacket, Vector packets, boolean decryptOnly, boolean handleLiteral, boolean verifySignature, StreamSnapshot stateSnapshot) throws ProviderException {
        PacketBuffer keyIdBuffer = new PacketBuffer();
        ByteStringBuilder sessionKeyBuffer = new ByteStringBuilder();
        byte symmetricAlgo = 0;
        boolean hasSymmetricKey = true;

        // First pass: exact key id match or symmetric passphrase
        for (int i = 0; sessionKeyBuffer.getLength() <= 0 && i < packets.size(); i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            if (packet.getTag() == 1) {
                PublicKeyEncryptedSessionKey sessionKey = (PublicKeyEncryptedSessionKey) packet;
                keyIdBuffer.clear();
                if (sessionKey.getVersion() == 6) {
                    byte[] fingerprint = sessionKey.getFingerprint();
                    PgpUtils.appendHex(fingerprint, fingerprint.length, keyIdBuffer);
                } else {
                    PgpUtils.appendHex(sessionKey.getKeyId(), 8, keyIdBuffer);
                }
                PgpKey2 signingKey = findSigningKey(keyIdBuffer.getText(), false);
                if (signingKey != null) {
                    signingKey.setSigner(this);
                    signingKey.certify(sessionKey);
                    sessionKeyBuffer.setBytesPrefix(sessionKey.getSessionKey(), sessionKey.getSessionKeyLength());
                    // Only a version 3 session-key packet carries the symmetric algorithm. For
                    // other versions hasSymmetricKey becomes false, which skips the algorithm log
                    // and the supported-algorithm check below.
                    hasSymmetricKey = sessionKey.getVersion() == 3;
                    if (hasSymmetricKey) {
                        symmetricAlgo = sessionKey.getSymmetricAlgorithm();
                    }
                }
            } else if (packet.getTag() == 3) {
                // A passphrase packet is tried only when a passphrase is set; decrypt writes the
                // session key into sessionKeyBuffer.
                if (!PgpUtils.isNullOrEmpty(getSymmetricPassphrase())) {
                    SymmetricKeyEsk skesk = (SymmetricKeyEsk) packet;
                    skesk.decrypt(getSymmetricPassphrase(), sessionKeyBuffer);
                    symmetricAlgo = skesk.getSymmetricAlgorithm();
                }
            } else if (packet.getTag() == 20) {
                // An AEAD data packet (tag 20) in the list also turns off the symmetric algorithm
                // check.
                hasSymmetricKey = false;
            }
        }

        if (hasSymmetricKey) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("Symmetric algorithm is: ");
            msg.appendText(PgpUtils.getSymmetricAlgorithmName(symmetricAlgo));
            logInfo(msg.getText());
        }

        // Second pass: wildcard key lookup
        for (int i = 0; sessionKeyBuffer.getLength() <= 0 && i < packets.size(); i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            if (packet.getTag() == 1) {
                PublicKeyEncryptedSessionKey sessionKey = (PublicKeyEncryptedSessionKey) packet;
                keyIdBuffer.clear();
                // The wildcard pass always uses the 8-byte key id, even for version 6 packets.
                PgpUtils.appendHex(sessionKey.getKeyId(), 8, keyIdBuffer);
                PgpKey2 signingKey = findSigningKey(keyIdBuffer.getText(), true);
                if (signingKey != null) {
                    signingKey.setSigner(this);
                    signingKey.certify(sessionKey);
                    sessionKeyBuffer.setBytesPrefix(sessionKey.getSessionKey(), sessionKey.getSessionKeyLength());
                }
            }
        }

        if (sessionKeyBuffer.getLength() <= 0) {
            throw new ProviderException(130, "The required decryption key was not specified.");
        }

        // getDefaultPrime() serves as the list of permitted symmetric ids; an id not in it fails
        // with 125.
        if (hasSymmetricKey && !PgpUtils.containsByte(PgpUtils.getDefaultPrime(), symmetricAlgo)) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("Unsupported symmetric algorithm: ");
            msg.appendText(PgpUtils.getSymmetricAlgorithmName(symmetricAlgo));
            if (CryptoConfigBase.fipsCompliantApi) {
                msg.appendText(" in FIPS compliant mode");
            }
            msg.appendText(".");
            throw new ProviderException(125, msg.getText());
        }

        logDebug("Decrypted packets:");
        if (encryptedPacket.getTag() == 9) {
            // Tag 9 data has no integrity protection, so RequireIntegrityProtectedPacket rejects
            // it with 146.
            if (requireIntegrityProtected) {
                throw new ProviderException(146, "Found data that is not encrypted with Symmetrically Encrypted Integrity Protected Data packet.");
            }
            BlockCipherStream cipherStream = (BlockCipherStream) encryptedPacket;
            cipherStream.readHeader(sessionKeyBuffer.getBytes(), sessionKeyBuffer.getLength(), symmetricAlgo);
            processPackets(cipherStream, decryptOnly, handleLiteral, verifySignature, stateSnapshot);
        } else if (encryptedPacket.getTag() == 18) {
            EncryptedIntegrityPacket integrityPacket = (EncryptedIntegrityPacket) encryptedPacket;
            integrityPacket.startDecryption(sessionKeyBuffer.getBytes(), sessionKeyBuffer.getLength(), symmetricAlgo);
            processPackets(integrityPacket, decryptOnly, handleLiteral, verifySignature, stateSnapshot);
            // The trailer is checked only after the nested packets are fully consumed, so output
            // may already have been written when this check fails.
            integrityPacket.verifyTrailer();
        } else if (encryptedPacket.getTag() == 20) {
            AeadEncryptedDataPacket aeadPacket = (AeadEncryptedDataPacket) encryptedPacket;
            aeadPacket.beginEncryption(sessionKeyBuffer.getBytes(), sessionKeyBuffer.getLength());
            processPackets(aeadPacket, decryptOnly, handleLiteral, verifySignature, stateSnapshot);
        }

        // Reached only when no step threw; checkMessageRequirements relies on it for
        // RequireEncryption.
        messageDecrypted = true;
    }

    /**
     * Verifies a streamed clear-signed message: the text part is copied to the output while being
     * canonicalized, then the armored signature part is parsed and each signature packet checked.
     * With the cache the whole canonical text stays in memory and is hashed per signature after
     * its salt. Without it, digests are chosen up front from the Hash armor header or the full
     * supported list and fed chunk by chunk.
     */
    private void verifyClearSigned(ArmorStream armor) {
        PacketBuffer msg = new PacketBuffer();
        PacketBuffer hashBuffer = new PacketBuffer();
        hashBuffer.setText(armor.getHashes());
        byte[] buffer = new byte[131072];
        ByteStringBuilder canonicalBuffer = new ByteStringBuilder();
        ByteStringBuilder remainBuffer = new ByteStringBuilder();
        Vector digests = new Vector();
        PacketBuffer hashAlgoIds = new PacketBuffer();
        int bytesRead;

        if (verifyClearTextWithCache) {
            do {
                try {
                    bytesRead = armor.readBytes(buffer, buffer.length, true);
                    if (bytesRead > 0) {
                        // canonicalBuffer is not cleared in this loop, so it builds up the whole
                        // canonical text; whatever remains in remainBuffer is finished by
                        // canonicalizeText once the text ends.
                        PgpUtils.canonicalizeLines(buffer, bytesRead, false, canonicalBuffer, remainBuffer);
                        outputStream.write(buffer, 0, bytesRead);
                    } else {
                        ByteStringBuilder trimmedSig = new ByteStringBuilder();
                        PgpUtils.canonicalizeText(remainBuffer, trimmedSig);
                        if (trimmedSig.getLength() > 0) {
                            canonicalBuffer.appendBytes(trimmedSig.getBytes(), trimmedSig.getLength());
                        }
                    }
                } catch (IOException ex) {
                    throw new ProviderException(ex, 116, "Error writing data.");
                }
            } while (bytesRead >= 0);
        } else {
            if (hashBuffer.getLength() > 0) {
                int pos = 0;
                PacketBuffer hashName = new PacketBuffer();

                // Hash header lists comma separated algorithm names
                while (true) {
                    // Example: "SHA256, SHA512" (length 14) gives "SHA256" with pos 6; from 7 no
                    // comma is found, so pos becomes 14 and " SHA512" is trimmed; ++pos gives 15,
                    // past the length, and the loop ends.
                    int startPos = pos;
                    pos = hashBuffer.indexOfFrom(",", startPos);
                    if (pos < 0) {
                        pos = hashBuffer.getLength();
                    }
                    hashName.setTextPrefix(hashBuffer.substringFrom(startPos), pos - startPos);
                    hashName.trim();
                    // hashAlgoIds and digests stay index-aligned for verifyWithHash.
                    hashAlgoIds.appendByte(PgpUtils.getHashAlgorithmId(hashName.getText()));
                    digests.add(PgpUtils.createDigest((int) PgpUtils.getHashAlgorithmId(hashName.getText())));
                    if (++pos > hashBuffer.getLength()) {
                        break;
                    }
                }
            } else {
                for (int i = 0; i < PgpUtils.getSaltSource().length; i++) {
                    hashAlgoIds.appendByte(PgpUtils.getSaltSource()[i]);
                    digests.add(PgpUtils.createDigest((int) PgpUtils.getSaltSource()[i]));
                }
            }

            do {
                try {
                    bytesRead = armor.readBytes(buffer, buffer.length, true);
                    if (bytesRead > 0) {
                        // Cleared per chunk here because the digests are updated at once.
                        canonicalBuffer.clear();
                        PgpUtils.canonicalizeLines(buffer, bytesRead, false, canonicalBuffer, remainBuffer);
                        for (int i = 0; i < digests.size(); i++) {
                            PgpUtils.updateContextRange((CipherEngine) digests.get(i), canonicalBuffer.getBytes(), 0, canonicalBuffer.getLength());
                        }
                        outputStream.write(buffer, 0, bytesRead);
                    } else {
                        ByteStringBuilder trimmedSig = new ByteStringBuilder();
                        PgpUtils.canonicalizeText(remainBuffer, trimmedSig);
                        if (trimmedSig.getLength() > 0) {
                            for (int i = 0; i < digests.size(); i++) {
                                PgpUtils.updateContext((CipherEngine) digests.get(i), trimmedSig.getBytes(), trimmedSig.getLength());
                            }
                        }
                    }
                } catch (IOException ex) {
                    throw new ProviderException(ex, 116, "Error writing data.");
                } catch (ProtocolException ex) {
                    throw new ProviderException(ex);
                }
            } while (bytesRead >= 0);
        }

        PacketBuffer sigData = new PacketBuffer();
        // readBytes with false reads the signature part that follows the text, collected whole
        // before parsing.
        do {
            bytesRead = armor.readBytes(buffer, buffer.length, false);
            if (bytesRead > 0) {
                sigData.appendBytes(buffer, bytesRead);
            }
        } while (bytesRead >= 0);

        Vector clearTextPackets = new Vector();
        PgpPacketUtil.readPacketsFromBytes(clearTextPackets, sigData.getBytes(), sigData.getLength());
        msg.setText("Packets in clear signature: count = ");
        msg.appendInt(clearTextPackets.size());
        logDebug(msg.getText());
        logPackets(clearTextPackets);

        for (int i = 0; i < clearTextPackets.size(); i++) {
            PgpPacket packet = (PgpPacket) clearTextPackets.get(i);
            if (packet.getTag() == 2) {
                SignaturePacket sigPacket = (SignaturePacket) packet;
                int version = sigPacket.getVersion();
                if (verifyClearTextWithCache) {
                    int hashAlgoId = sigPacket.getHashAlgorithm();
                    CipherEngine digest = PgpUtils.createDigest(hashAlgoId);
                    try {
                        if (version == 6) {
                            byte[] salt = sigPacket.getSalt();
                            // A v6 salt must have the length getHashDigestBits returns for the
                            // hash id, else 119.
                            int saltLen = PgpUtils.getHashDigestBits(hashAlgoId);
                            if (salt.length != saltLen) {
                                throw new ProviderException(119, "The signature could not be verified. Invalid salt.");
                            }
                            PgpUtils.updateContextRange(digest, salt, 0, salt.length);
                        }
                        PgpUtils.updateContextRange(digest, canonicalBuffer.getBytes(), 0, canonicalBuffer.getLength());
                    } catch (ProtocolException ex) {
                        throw new ProviderException(ex);
                    }
                    verifySignature(sigPacket, digest);
                } else if (version == 6) {
                    // Without the cache the text was already hashed before any salt was known, so
                    // v6 signatures are refused with 108.
                    throw new ProviderException(108, "VerifyClearTextSignatureWithCache must be true for v6 clear text signatures.");
                } else {
                    verifyWithHash(sigPacket, hashAlgoIds, digests);
                }
            }
        }
    }

    /**
     * Looks up the issuer key and checks one signature against a finished digest. Results: 0
     * valid, 1 invalid, 2 key not found, 3 valid with a matching user id. With
     * requireValidSignature, results 1 and 2 throw. Otherwise they are only reported. Results 0
     * and 3 mark the message as verified for RequireSignature.
     */
    private void verifySignature(SignaturePacket sigPacket, CipherEngine digest) {
        PacketBuffer keyId = new PacketBuffer();
        PacketBuffer originalKeyId = new PacketBuffer();
        PacketBuffer keyBuffer = new PacketBuffer();
        int version = sigPacket.getVersion();

        // Version 6 signatures identify the issuer by the value from getSignatureTrailer, used for
        // lookup and reported as the fingerprint. Older versions use the 8-byte key id and report
        // an empty fingerprint.
        if (version == 6) {
            byte[] issuer = sigPacket.getSignatureTrailer();
            PgpUtils.appendHex(issuer, issuer.length, originalKeyId);
            keyId.copyFrom(originalKeyId);
        } else {
            PgpUtils.appendHex(sigPacket.getIssuerKeyId(), 8, keyId);
        }
        keyBuffer.copyFrom(keyId);
        // keyBuffer is only for reporting; the lookup and verify calls use the untrimmed keyId.
        PgpUtils.trimBuffer(keyBuffer, version);
        logSignatureInfo(keyBuffer.getText(), originalKeyId.getText(), PgpUtils.getHashAlgorithmName(sigPacket.getHashAlgorithm()), PgpUtils.getPublicKeyAlgorithmName(sigPacket.getPublicKeyAlgorithm()));

        int result = 2;
        PgpKey2 verifyKey = findVerificationKey(keyId.getText());
        if (verifyKey != null) {
            boolean verified = verifyKey.verify(sigPacket, keyId.getText(), digest);
            result = verified ? 0 : 1;
            // A valid signature is upgraded to 3 when the key's public part also accepts the id
            // through hasUserId.
            if (verified && verifyKey.ensurePublicKey().hasUserId(keyId.getText())) {
                result = 3;
            }
        }

        // Without RequireValidSignature, a failure or a missing key still reaches
        // logVerificationResult and the listener, but decoding continues.
        if (requireValidSignature) {
            if (result == 2) {
                throw new ProviderException(114, "The required signer key could not be found.");
            }
            if (result == 1) {
                throw new ProviderException(119, "The signature could not be verified.");
            }
        }

        logVerificationResult(keyBuffer.getText(), originalKeyId.getText(), result);
    }

    /**
     * Hashes the whole input once for every signature packet in the detached data, copying the
     * input to the output, then verifies each signature with its own digest. digests holds entries
     * only for tag 2 packets, so the counter k walks it in the same order in the final loop. v6
     * signatures hash their salt before the data.
     */
    private void verifyDetached(byte[] signatureData, int signatureLength) {
        Vector signaturePackets = new Vector();
        PacketBuffer msg = new PacketBuffer();
        PgpPacketUtil.readPacketsFromBytes(signaturePackets, signatureData, signatureLength);
        msg.setText("Packets in detached signature: count = ");
        msg.appendInt(signaturePackets.size());
        logDebug(msg.getText());
        logPackets(signaturePackets);

        Vector digests = new Vector();
        for (int i = 0; i < signaturePackets.size(); i++) {
            PgpPacket packet = (PgpPacket) signaturePackets.get(i);
            if (packet.getTag() == 2) {
                SignaturePacket sigPacket = (SignaturePacket) packet;
                CipherEngine digest = PgpUtils.createDigest(sigPacket.getHashAlgorithm());
                digests.add(digest);
                if (sigPacket.getVersion() == 6) {
                    byte[] salt = sigPacket.getSalt();
                    try {
                        PgpUtils.updateContextRange(digest, salt, 0, salt.length);
                    } catch (ProtocolException ex) {
                        throw new ProviderException(ex);
                    }
                }
            }
        }

        try {
            int bytesRead;
            byte[] buffer = new byte[131072];
            boolean hasData = false;

            // The loop ends on a read of 0 as well as -1.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                if (!hasData) {
                    hasData = true;
                }
                for (int i = 0; i < digests.size(); i++) {
                    PgpUtils.updateContextRange((CipherEngine) digests.get(i), buffer, 0, bytesRead);
                }
                outputStream.write(buffer, 0, bytesRead);
                onTime((long) bytesRead);
            }

            // With no data read and allowEmptyInput off, the run fails with 141.
            if (!allowEmptyInput && !hasData) {
                throw new ProviderException(141, PgpUtils.getErrorMessage(141));
            }
        } catch (IOException ex) {
            throw new ProviderException(115, "An I/O exception has occurred: " + ProviderException.describe(ex));
        } catch (ProtocolException ex) {
            throw new ProviderException(ex);
        }

        for (int i = 0, k = 0; i < signaturePackets.size(); i++) {
            PgpPacket packet = (PgpPacket) signaturePackets.get(i);
            if (packet.getTag() == 2) {
                verifySignature((SignaturePacket) packet, (CipherEngine) digests.get(k++));
            }
        }
    }

    /**
     * In-memory decode: the whole message, or the detached signature, is loaded into fullMessage
     * and armor is removed when present. Clear-signed and detached cases are verified directly,
     * and the remaining packets are parsed and passed to decodePackets.
     */
    private void decodeInput() throws ProviderException {
        PacketBuffer fullMessage = new PacketBuffer();
        boolean isDetached = false;

        if (detachedSignatureData != null && detachedSignatureData.getLength() > 0 && (operationMode == 6 || operationMode == 7)) {
            isDetached = true;
            logInfo("Detached signature specified, starting to verify detached signature");
            if (PgpUtils.fileExists(detachedSignatureData.getText())) {
                PacketBuffer msg = new PacketBuffer();
                msg.setText("Read deatched signature data from: \"");
                msg.appendChars(detachedSignatureData.getText(), detachedSignatureData.getLength());
                msg.appendText("\"");
                logInfo(msg.getText());
                msg.clear();
                PgpUtils.readFileInto(detachedSignatureData.getText(), msg);
                detachedSignatureData.copyFrom(msg);
            }
            // In the detached case fullMessage holds the signature; verifyDetached later reads the
            // signed data from inputStream.
            fullMessage.copyFrom(detachedSignatureData);
            detachedSignatureData.clear();
        } else {
            readStreamInto(inputStream, fullMessage);
            if (!allowEmptyInput && fullMessage.getLength() <= 0) {
                throw new ProviderException(141, PgpUtils.getErrorMessage(141));
            }
        }

        // Empty input gets here only with allowEmptyInput, and then produces no output.
        if (fullMessage.getLength() <= 0) {
            return;
        }

        messageHeaders.clear();
        if (PgpUtils.isOneOctetLength(fullMessage.getBytes()[0])) {
            // ASCII armored message
            ArmorStream armor = new ArmorStream();
            logInfo("Message is ASCII armored, starting to decode ASCII armor");
            armor.parseArmor(fullMessage, false);
            // From here fullMessage holds the binary payload of the armor.
            fullMessage.setBytes(armor.getData(), armor.getDataLength());
            for (int i = 0; i < armor.headerCount(); i++) {
                messageHeaders.add(new SpacedText(armor.getHeaderName(i), armor.getHeaderValue(i)));
            }
            if (armor.getBlockType() == 6) {
                // Clear-signed text ends the decode; no packets are parsed afterwards.
                verifyClearSignedText(armor.getText(), armor.getData(), armor.getDataLength());
                return;
            }
            if (armor.getBlockType() == 5) {
                if (isDetached) {
                    verifyDetached(armor.getData(), armor.getDataLength());
                    return;
                }
                logInfo("Warning: Not a signed message.");
            }
            // Header-based detection of recursive decoding, as in decodeMessage; it applies only
            // to armored input.
            if (recursiveDecodeMode == 0) {
                recursiveDecode = false;
                for (int i = 0, headerCount = armor.headerCount(); i < headerCount; i++) {
                    PacketBuffer header = new PacketBuffer();
                    header.setText(armor.getHeaderValue(i));
                    if (header.indexOfText("PGP Command Line") >= 0) {
                        recursiveDecode = true;
                        logDebug("Found special Version header, will recursive decode the message.");
                        break;
                    }
                }
            }
        } else if (isDetached) {
            // Binary detached signature
            verifyDetached(fullMessage.getBytes(), fullMessage.getLength());
        }

        // The packet list is parsed in full before decodePackets rewrites it in place.
        Vector packets = new Vector();
        PgpPacketUtil.readPacketsFromBytes(packets, fullMessage.getBytes(), fullMessage.getLength());
        logInfo("Starting to decode packets");
        logPackets(packets);
        decodePackets(packets, operationMode == 8, operationMode == 5 || operationMode == 7, operationMode == 6 || operationMode == 7);
        logInfo("Finished decoding packets");
    }

    /**
     * State machine over an in-memory packet list that it edits in place: decrypted, decompressed
     * and verified packets are spliced into the list, and i-- makes the loop revisit the same
     * index after a state change or a splice. The loop runs one step past the end with a null
     * packet, so a trailing run of encryption packets is still decrypted.
     */
    private void decodePackets(Vector packets, boolean decryptOnly, boolean handleLiteral, boolean verifySignature) {
        if (packets != null && packets.size() > 0) {
            int state = 0;
            int startIndex = 0;
            PacketBuffer msg = new PacketBuffer();
            for (int i = 0; i <= packets.size(); i++) {
                PgpPacket packet = i < packets.size() ? (PgpPacket) packets.get(i) : null;
                switch (state) {
                    case 0:
                        if (packet == null) {
                            return;
                        }
                        if (packet.getTag() == 1 || packet.getTag() == 3 || packet.getTag() == 9 || packet.getTag() == 18) {
                            state = 1;
                            logInfo("Found encrypted packet");
                        } else if (packet.getTag() == 2 || packet.getTag() == 4) {
                            state = 2;
                            logInfo("Found signed packet");
                        } else if (packet.getTag() == 8) {
                            state = 3;
                            logInfo("Found compressed packet");
                        } else if (packet.getTag() == 11) {
                            state = 4;
                            logInfo("Found literal packet");
                        } else if (packet.getTag() == 10) {
                            logInfo("Skip marker packet");
                        } else {
                            throw new ProviderException(123, "Unknown PGP message type");
                        }
                        // startIndex marks where a run begins; i-- makes the same packet be
                        // handled again under its new state.
                        if (state != 0) {
                            startIndex = i;
                            i--;
                        }
                        break;

                    case 1:
                        // Encryption packets gather until another tag or the end. Example: [PKESK,
                        // SEIPD] with the null sentinel at i = 2 decrypts indices 0 to 1, removes
                        // them so i falls to 0, inserts the decrypted packets from index 0, and
                        // i-- restarts scanning there.
                        if (packet == null || packet.getTag() != 1 && packet.getTag() != 3 && packet.getTag() != 9 && packet.getTag() != 18) {
                            // With neither decryptOnly nor handleLiteral, as for code 6, the
                            // encrypted packets stay in the list untouched.
                            if (decryptOnly || handleLiteral) {
                                Vector decryptedPackets = new Vector();
                                logInfo("Starting to decrypt message");
                                // With decryptOnly, decryptPacketRange only reports recipients and
                                // returns no packets, so the range is removed and nothing is
                                // inserted.
                                decryptPacketRange(packets, startIndex, i, decryptOnly, decryptedPackets);
                                for (; i > startIndex; i--) {
                                    packets.removeElementAt(startIndex);
                                }
                                for (int j = 0; j < decryptedPackets.size(); j++) {
                                    packets.insertElementAt(decryptedPackets.get(j), i + j);
                                }
                                logInfo("Finished decrypting message");
                            }
                            state = 0;
                            i--;
                        }
                        break;

                    case 2:
                        if (packet != null) {
                            logInfo("Starting to verify message");
                            if (packet.getTag() == 4) {
                                if (verifySignature) {
                                    // Example: [OPS a, OPS b, LIT, SIG b, SIG a] counts 1 and 2,
                                    // then 1 at SIG b and 0 at SIG a, so SIG a pairs with OPS a
                                    // and the last literal packet seen is used.
                                    int pendingCount = 0;
                                    FileRecord literalPacket = null;
                                    int j = i;
                                    // Find the signature closing the outermost one-pass signature
                                    for (; j < packets.size(); j++) {
                                        PgpPacket currentPacket = (PgpPacket) packets.get(j);
                                        if (currentPacket.getTag() == 4) {
                                            pendingCount++;
                                        } else if (currentPacket.getTag() == 11) {
                                            literalPacket = (FileRecord) currentPacket;
                                        } else if (currentPacket.getTag() == 2 && --pendingCount == 0) {
                                            break;
                                        }
                                    }
                                    // A missing literal packet or a missing closing signature
                                    // gives 134.
                                    if (literalPacket == null || j >= packets.size()) {
                                        throw new ProviderException(134, "Unsupported signature structure.");
                                    }
                                    verifyLiteral((SignaturePacket) packets.get(j), literalPacket);
                                    // The later index is removed first so removing i does not
                                    // shift j; the inner one-pass packet then sits at i and is
                                    // handled on the next pass.
                                    packets.removeElementAt(j);
                                    packets.removeElementAt(i);
                                    state = 0;
                                    i--;
                                } else {
                                    state = 0;
                                }
                            } else if (packet.getTag() == 2) {
                                if (verifySignature) {
                                    // A signature is verified only when a literal packet directly
                                    // follows it; otherwise the state stays 2 and later packets
                                    // are examined in this state.
                                    if (i + 1 < packets.size()) {
                                        PgpPacket literalPacket = (PgpPacket) packets.get(i + 1);
                                        if (literalPacket.getTag() == 11) {
                                            FileRecord literalData = (FileRecord) literalPacket;
                                            verifyLiteral((SignaturePacket) packet, literalData);
                                            packets.removeElementAt(i);
                                            state = 0;
                                            i--;
                                        }
                                    }
                                } else {
                                    // The signature is reported without verification and the
                                    // machine returns to state 0 at the next packet.
                                    onError(119, "A signature was detected, but not verified.");
                                    state = 0;
                                }
                            }
                            logInfo("Finished verifying message");
                        }
                        break;

                    case 3:
                        if (packet != null && packet.getTag() == 8) {
                            Vector msgPackets = new Vector();
                            PacketBuffer dataBuffer = new PacketBuffer();
                            logInfo("Starting to decompress message");
                            ((CompressedBuffer) packet).decompressTo(dataBuffer);
                            PgpPacketUtil.readPacketsFromBytes(msgPackets, dataBuffer.getBytes(), dataBuffer.getLength());
                            msg.setText("Decompressed packets: count = ");
                            msg.appendInt(msgPackets.size());
                            logDebug(msg.getText());
                            logPackets(msgPackets);
                            // The compressed packet is replaced by its contents, which are then
                            // decoded from index i.
                            packets.removeElementAt(i);
                            for (int j = 0; j < msgPackets.size(); j++) {
                                packets.insertElementAt(msgPackets.get(j), i + j);
                            }
                            state = 0;
                            i--;
                            logInfo("Finished decompressing message");
                        }
                        break;

                    case 4:
                        if (packet != null && packet.getTag() == 11) {
                            logInfo("Starting to output message");
                            FileRecord literalPacket = (FileRecord) packet;

                            // On success the nested decode stands in for this literal packet, and
                            // the break leaves the switch before the write. If parsing or decoding
                            // throws, the literal data is written as is.
                            if (recursiveDecode) {
                                try {
                                    logInfo("trying to recursive decode.");
                                    Vector msgPackets = new Vector();
                                    PgpPacketUtil.readPacketsFromBytes(msgPackets, literalPacket.getData(), literalPacket.getDataLength());
                                    logInfo("Starting to decode packets");
                                    logPackets(packets);
                                    decodePackets(msgPackets, decryptOnly, handleLiteral, verifySignature);
                                    break;
                                } catch (Exception ex) {
                                    logInfo("Recursive decode finished.");
                                }
                            }

                            try {
                                outputStream.write(literalPacket.getData(), 0, literalPacket.getDataLength());
                            } catch (IOException ex) {
                                throw new ProviderException(ex, 116, "Error writing data.");
                            }

                            // Records the literal packet's name, as in the streaming path.
                            literalFileName.setText(literalPacket.getFilename());
                            logInfo("Finished outputing message");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Finds the position of the signature's hash id in hashAlgoIds and verifies with a copy of the
     * digest at that position, leaving the running digest usable for other signatures. When no id
     * matches, index reaches the length and 119 is thrown. Example: ids [8, 10] and a signature
     * with hash 10 match at index 1.
     */
    private void verifyWithHash(SignaturePacket sigPacket, PacketBuffer hashAlgoIds, Vector digests) {
        int index = 0;
        while (true) {
            if (index > hashAlgoIds.getLength()) {
                break;
            } else if (index >= hashAlgoIds.getLength()) {
                throw new ProviderException(119, "Cannot find hash value.");
            } else if (sigPacket.getHashAlgorithm() == (hashAlgoIds.byteAt(index) & 255)) {
                verifySignature(sigPacket, PgpUtils.copyContext((CipherEngine) digests.get(index)));
                break;
            } else {
                index++;
            }
        }
    }

    /**
     * Builds a fresh digest over the v6 salt, when present, and then the literal data bytes alone,
     * and verifies the signature against it.
     */
    private void verifyLiteral(SignaturePacket sigPacket, FileRecord literalPacket) {
        CipherEngine digest = PgpUtils.createDigest(sigPacket.getHashAlgorithm());

        try {
            if (sigPacket.getVersion() == 6) {
                byte[] saltBytes = sigPacket.getSalt();
                PgpUtils.updateContext(digest, saltBytes, saltBytes.length);
            }
            PgpUtils.updateContext(digest, literalPacket.getData(), literalPacket.getDataLength());
        } catch (ProtocolException ex) {
            throw new ProviderException(ex);
        }

        verifySignature(sigPacket, digest);
    }

    /**
     * Writes the clear text unchanged to the output, then verifies each signature against a
     * synthetic literal packet holding the canonicalized text, so line endings in the output do
     * not affect the check.
     */
    private void verifyClearSignedText(String text, byte[] signatureBytes, int signatureLength) {
        ByteStringBuilder textBytes = new ByteStringBuilder();
        PacketBuffer msg = new PacketBuffer();
        PgpUtils.writeStringBytes(textBytes, text);

        try {
            outputStream.write(textBytes.getBytes(), 0, textBytes.getLength());
        } catch (IOException ex) {
            throw new ProviderException(ex, 116, "Error writing data.");
        }

        Vector signaturePackets = new Vector();
        PgpPacketUtil.readPacketsFromBytes(signaturePackets, signatureBytes, signatureLength);
        msg.setText("Packets in clear signature: count = ");
        msg.appendInt(signaturePackets.size());
        logDebug(msg.getText());
        logPackets(signaturePackets);

        ByteStringBuilder canonicalBytes = new ByteStringBuilder();
        FileRecord literalPacket = new FileRecord();
        PgpUtils.canonicalizeText(textBytes, canonicalBytes);
        literalPacket.appendData(canonicalBytes.getBytes(), canonicalBytes.getLength());
        literalPacket.setFormat(116);

        for (int i = 0; i < signaturePackets.size(); i++) {
            PgpPacket packet = (PgpPacket) signaturePackets.get(i);
            if (packet.getTag() == 2) {
                verifyLiteral((SignaturePacket) packet, literalPacket);
            }
        }
    }

    /**
     * In-memory counterpart of decryptPacket over packets from startIndex up to endIndex: reports
     * each recipient, then, unless decryptOnly, finds a session key with the same two passes and
     * decrypts every tag 9 or 18 packet in the range, parsing each plaintext into
     * decryptedPackets.
     */
    private void decryptPacketRange(Vector packets, int startIndex, int endIndex, boolean decryptOnly, Vector decryptedPackets) {
        PacketBuffer keyId = new PacketBuffer();
        PacketBuffer fingerprintBuffer = new PacketBuffer();

        for (int i = startIndex; i < endIndex; i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            if (packet.getTag() == 1) {
                PublicKeyEncryptedSessionKey keyEncryptedSessionKey = (PublicKeyEncryptedSessionKey) packet;
                keyId.clear();
                PgpUtils.appendHex(keyEncryptedSessionKey.getKeyId(), 8, keyId);
                PgpUtils.trimBuffer(keyId, keyEncryptedSessionKey.getKeyVersion());
                if (keyEncryptedSessionKey.getVersion() == 6) {
                    byte[] fingerprint = keyEncryptedSessionKey.getFingerprint();
                    PgpUtils.appendHex(fingerprint, fingerprint.length, fingerprintBuffer);
                }
                logRecipientInfo(keyId.getText(), fingerprintBuffer.getText(), PgpUtils.getPublicKeyAlgorithmName(keyEncryptedSessionKey.getPublicKeyAlgorithm()));
            }
        }

        // decryptOnly stops after the recipient reports; decryptedPackets stays empty.
        if (decryptOnly) {
            return;
        }

        ByteStringBuilder sessionKeyBuffer = new ByteStringBuilder();
        byte symmetricAlgo = 0;
        boolean hasSymmetricKey = true;

        for (int i = startIndex; sessionKeyBuffer.getLength() <= 0 && i < endIndex; i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            if (packet.getTag() == 1) {
                PublicKeyEncryptedSessionKey sessionKey = (PublicKeyEncryptedSessionKey) packet;
                keyId.clear();
                if (sessionKey.getVersion() == 6) {
                    byte[] fingerprint = sessionKey.getFingerprint();
                    PgpUtils.appendHex(fingerprint, fingerprint.length, keyId);
                } else {
                    PgpUtils.appendHex(sessionKey.getKeyId(), 8, keyId);
                }
                PgpKey2 signingKey = findSigningKey(keyId.getText(), false);
                if (signingKey != null) {
                    signingKey.setSigner(this);
                    signingKey.certify(sessionKey);
                    sessionKeyBuffer.setBytesPrefix(sessionKey.getSessionKey(), sessionKey.getSessionKeyLength());
                    // As in decryptPacket, only a version 3 packet supplies the symmetric
                    // algorithm and enables the supported-algorithm check.
                    hasSymmetricKey = sessionKey.getVersion() == 3;
                    if (hasSymmetricKey) {
                        symmetricAlgo = sessionKey.getSymmetricAlgorithm();
                    }
                }
            } else if (packet.getTag() == 3 && !PgpUtils.isNullOrEmpty(getSymmetricPassphrase())) {
                SymmetricKeyEsk skesk = (SymmetricKeyEsk) packet;
                skesk.decrypt(getSymmetricPassphrase(), sessionKeyBuffer);
                symmetricAlgo = skesk.getSymmetricAlgorithm();
            }
        }

        if (hasSymmetricKey) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("Symmetric algorithm is: ");
            msg.appendText(PgpUtils.getSymmetricAlgorithmName(symmetricAlgo));
            logInfo(msg.getText());
        }

        // Wildcard fallback by 8-byte key id, run only when the first pass found no session key.
        for (int i = startIndex; sessionKeyBuffer.getLength() <= 0 && i < endIndex; i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            if (packet.getTag() == 1) {
                PublicKeyEncryptedSessionKey sessionKey = (PublicKeyEncryptedSessionKey) packet;
                keyId.clear();
                PgpUtils.appendHex(sessionKey.getKeyId(), 8, keyId);
                PgpKey2 signingKey = findSigningKey(keyId.getText(), true);
                if (signingKey != null) {
                    signingKey.setSigner(this);
                    signingKey.certify(sessionKey);
                    sessionKeyBuffer.setBytesPrefix(sessionKey.getSessionKey(), sessionKey.getSessionKeyLength());
                }
            }
        }

        if (sessionKeyBuffer.getLength() <= 0) {
            throw new ProviderException(130, "The required decryption key was not specified.");
        }

        // Same permitted-id check as in decryptPacket, failing with 125.
        if (hasSymmetricKey && !PgpUtils.containsByte(PgpUtils.getDefaultPrime(), symmetricAlgo)) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("Unsupported symmetric algorithm: ");
            msg.appendText(PgpUtils.getSymmetricAlgorithmName(symmetricAlgo));
            if (CryptoConfigBase.fipsCompliantApi) {
                msg.appendText(" in FIPS compliant mode");
            }
            msg.appendText(".");
            throw new ProviderException(125, msg.getText());
        }

        logDebug("Decrypted packets:");
        ByteStringBuilder temp = new ByteStringBuilder();
        // temp is cleared for each packet; session-key packets leave it empty and add nothing.
        for (int i = startIndex; i < endIndex; i++) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            temp.clear();
            if (packet.getTag() == 9) {
                if (requireIntegrityProtected) {
                    throw new ProviderException(146, "Found data that is not encrypted with Symmetrically Encrypted Integrity Protected Data packet.");
                }
                ((BlockCipherStream) packet).readHeaderTo(sessionKeyBuffer.getBytes(), sessionKeyBuffer.getLength(), symmetricAlgo, temp);
            } else if (packet.getTag() == 18) {
                EncryptedIntegrityPacket integrityPacket = (EncryptedIntegrityPacket) packet;
                integrityPacket.decryptInto(sessionKeyBuffer.getBytes(), sessionKeyBuffer.getLength(), symmetricAlgo, temp);
                // The trailer of each integrity-protected packet is checked right after its
                // decryption, before its packets are parsed.
                integrityPacket.verifyTrailer();
            }
            if (temp.getLength() > 0) {
                PgpPacketUtil.readPacketsFromBytes(decryptedPackets, temp.getBytes(), temp.getLength());
            }
        }

        messageDecrypted = true;
        logPackets(decryptedPackets);
    }

    /**
     * Streaming encode. Writers are chained outward from the literal packet: literal data, then
     * compression, then encryption, then armor, each set as the sink of the next, so bytes written
     * to the innermost writer pass outward. One-pass packets go into the chain before the literal
     * data and signature packets after it; the digest covers the raw input bytes.
     */
    private void encodeMessage() throws ProviderException {
        boolean isSigning = operationMode == 3 || operationMode == 4;
        if (isSigning && clearSignature) {
            logInfo("Clear signature selected, encryption and compression will be ignored");
            encodeClearSigned();
            return;
        }

        // Detached signatures are always built in memory through encodeAndWrite.
        if (isSigning && detachedSignature) {
            encodeAndWrite();
            return;
        }

        ArmorStream armor = new ArmorStream();
        writeHeaders(armor);
        armor.setWrapHeaders(splitHeaders);
        // Block type 99 makes the armor stream write binary output.
        armor.setBlockType(isArmored() ? 0 : 99);
        armor.startWriting(outputStream);

        // Compression follows the effective name, so auto-selection can turn it on or off;
        // encryption is decided by the configured name.
        boolean isCompressing = PgpUtils.getCompressionAlgorithmId(getEffectiveCompressionAlgorithm()) != 0;
        boolean isEncrypting = operationMode == 2 || operationMode == 4;
        if (isEncrypting && PgpUtils.getSymmetricAlgorithmId(getEncryptionAlgorithm()) == 0) {
            isEncrypting = false;
        }

        CipherEngineOutput streamChain = armor;
        PacketBuffer msg = new PacketBuffer();
        BlockCipherStream cipherStream = new BlockCipherStream();
        EncryptedIntegrityPacket aeadStream = new EncryptedIntegrityPacket();
        CompressedBuffer compressBuffer = new CompressedBuffer();

        if (isEncrypting) {
            msg.setText("Starting to encrypt, encryption algorithm is ");
            msg.appendText(getEffectiveEncryptionAlgorithm());
            logInfo(msg.getText());
            if (useAead) {
                ((StreamBase) aeadStream).setSink(streamChain);
                encryptWith(streamChain, aeadStream);
                streamChain = aeadStream;
            } else {
                ((StreamBase) cipherStream).setSink(streamChain);
                encryptWith(streamChain, cipherStream);
                streamChain = cipherStream;
            }
        }

        if (isCompressing) {
            msg.setText("Starting to compress, compression algorithm is ");
            msg.appendText(getEffectiveCompressionAlgorithm());
            logInfo(msg.getText());
            ((StreamBase) compressBuffer).setSink(streamChain);
            compressBuffer.setLevel(compressionLevel);
            compressBuffer.setAlgorithm(PgpUtils.getCompressionAlgorithmId(getEffectiveCompressionAlgorithm()));
            logPacket(compressBuffer);
            streamChain = compressBuffer;
        }

        // onePassData receives the salt used by the one-pass packets; the final signatures reuse
        // it so both carry the same value.
        ByteStringBuilder onePassData = new ByteStringBuilder();
        Vector signingKeysList = signingKeys;
        CipherEngine digest = null;

        if (isSigning) {
            msg.setText("Starting one pass signature, signing algorithm is ");
            msg.appendText(getEffectiveHashAlgorithm());
            logInfo(msg.getText());

            byte hashAlgo = PgpUtils.getHashAlgorithmId(getEffectiveHashAlgorithm());
            // getSaltSource() acts as the list of permitted hash ids; any other id fails with 126.
            if (!PgpUtils.containsByte(PgpUtils.getSaltSource(), hashAlgo)) {
                PacketBuffer errorMsg = new PacketBuffer();
                errorMsg.setText("Unsupported signing algorithm: ");
                errorMsg.appendText(getEffectiveHashAlgorithm());
                if (CryptoConfigBase.fipsCompliantApi) {
                    errorMsg.appendText(" in FIPS compliant mode");
                }
                errorMsg.appendText(".");
                throw new ProviderException(126, errorMsg.getText());
            }

            PacketBuffer onePassBuffer = new PacketBuffer();
            Vector onePassPackets = new Vector();
            digest = PgpUtils.createDigest((int) hashAlgo);
            createSignatures(digest, signingKeysList, onePassPackets, onePassData, true, false);
            logPackets(onePassPackets);
            PgpPacketUtil.writePackets(onePassPackets, onePassBuffer);
            streamChain.write(onePassBuffer.getBytes(), onePassBuffer.getLength());
        }

        logInfo("Starting to write PGPLiteralDataPacket");
        FileRecord literalData = new FileRecord();
        if (literalFileName.getLength() > 0) {
            literalData.setFilename(literalFileName.getText());
        } else if (inputFile.getLength() > 0) {
            PgpUtils.appendFileName(inputFile.getText(), literalFileName);
            literalData.setFilename(literalFileName.getText());
        }
        ((StreamBase) literalData).setSink(streamChain);
        logPacket(literalData);

        int bytesRead;
        byte[] buffer = new byte[131072];
        boolean hasData = false;

        do {
            try {
                bytesRead = inputStream.read(buffer, 0, buffer.length);
            } catch (IOException ex) {
                throw new ProviderException(115, "An I/O exception has occurred: " + ProviderException.describe(ex));
            }

            if (bytesRead > 0) {
                if (!hasData) {
                    hasData = true;
                }

                // Each chunk goes into the literal packet and into the digest in the same order,
                // so the signature covers exactly the literal content.
                literalData.write(buffer, bytesRead);
                if (isSigning) {
                    try {
                        PgpUtils.updateContext(digest, buffer, bytesRead);
                    } catch (ProtocolException ex) {
                        throw new ProviderException(ex);
                    }
                }
            }

            // At end of input bytesRead is -1, which onTime ignores.
            onTime((long) bytesRead);
        } while (bytesRead >= 0);

        if (!allowEmptyInput && !hasData) {
            throw new ProviderException(141, PgpUtils.getErrorMessage(141));
        }

        literalData.setFinal(false);
        logInfo("Finished writing PGPLiteralDataPacket");

        if (isSigning) {
            msg.setText("Starting signing, signing algorithm is ");
            msg.appendText(getEffectiveHashAlgorithm());
            logInfo(msg.getText());
            PacketBuffer signatureBuffer = new PacketBuffer();
            Vector signaturePackets = new Vector();
            createSignatures(digest, signingKeysList, signaturePackets, onePassData, false, true);
            logPackets(signaturePackets);
            PgpPacketUtil.writePackets(signaturePackets, signatureBuffer);
            streamChain.write(signatureBuffer.getBytes(), signatureBuffer.getLength());
            logInfo("Finished signing");
        }

        // streamChain is the last writer added: the compressor when compressing, else the
        // encryptor, else the armor.
        streamChain.setFinal(true);
        if (isCompressing) {
            logInfo("Finished compressing data");
        }
        if (isEncrypting) {
            logInfo("Finished encrypting data");
        }
    }

    /**
     * Writes the session-key packets for the recipients or the passphrase to engine, the writer
     * outside the encryptor, then starts the encryptor with the same session key, so the key
     * packets come before the encrypted data. Nothing is written when the effective name maps to
     * id 0.
     */
    private void encryptWith(CipherEngineOutput engine, StreamBase stream) {
        String symAlg = getEffectiveEncryptionAlgorithm();
        byte symAlgId = PgpUtils.getSymmetricAlgorithmId(symAlg);

        if (symAlgId != 0) {
            if (!PgpUtils.containsByte(PgpUtils.getDefaultPrime(), symAlgId)) {
                PacketBuffer msg = new PacketBuffer();
                msg.setText("Unsupported symmetric algorithm: ");
                msg.appendText(symAlg);
                if (CryptoConfigBase.fipsCompliantApi) {
                    msg.appendText(" in FIPS compliant mode");
                }
                msg.appendText(".");
                throw new ProviderException(125, msg.getText());
            }

            ByteStringBuilder sessionKey = new ByteStringBuilder();
            Vector encryptedPackets = new Vector();
            createEncryptedPackets(encryptedPackets, sessionKey);
            logPackets(encryptedPackets);

            PacketBuffer msg = new PacketBuffer();
            PgpPacketUtil.writePackets(encryptedPackets, msg);
            engine.write(msg.getBytes(), msg.getLength());

            if (useAead) {
                int aeadAlgId = PgpUtils.getAeadModeId(symAlg);
                // AEAD requires an AES id and a chunk exponent of 6 to 22; the writer receives the
                // exponent minus 6.
                checkAeadParams(aeadAlgId, symAlgId, aeadChunkSizeExp);
                ((EncryptedIntegrityPacket) stream).startEncryption(sessionKey.getBytes(), sessionKey.getLength(), symAlgId, aeadAlgId, aeadChunkSizeExp - 6);
            } else {
                ((BlockCipherStream) stream).writeHeader(sessionKey.getBytes(), sessionKey.getLength(), symAlgId);
            }
        }
    }

    /**
     * Applies only when an AEAD mode id is set: the symmetric id must be 7, 8 or 9, the ids this
     * check treats as AES, and the chunk exponent must be 6 to 22. Example: 23 fails with 125,
     * while 22 passes and reaches the writer as 16.
     */
    private void checkAeadParams(int aeadAlgId, int symAlgId, int aeadChunkSize) {
        if (aeadAlgId != 0) {
            if (symAlgId != 7 && symAlgId != 8 && symAlgId != 9) {
                throw new ProviderException(125, "Only AES is supported when AEAD is enabled");
            }
            if (aeadChunkSize < 6 || aeadChunkSize > 22) {
                throw new ProviderException(125, "Invalid chunk size.");
            }
        }
    }

    /**
     * Streams a clear-signed message: the text goes through the armor unchanged while a copy,
     * converted by writeCrlfBytes and canonicalizeLines, feeds one digest; after the text,
     * signatures from every secret signing key are appended. The Hash header is written only when
     * some secret key is not version 6, and the salt is hashed once, before any text, when a
     * version 6 secret key is present.
     */
    private void encodeClearSigned() {
        byte hashAlgo = PgpUtils.getHashAlgorithmId(getEffectiveHashAlgorithm());
        if (!PgpUtils.containsByte(PgpUtils.getSaltSource(), hashAlgo)) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("Unsupported signing algorithm: ");
            msg.appendText(getEffectiveHashAlgorithm());
            if (CryptoConfigBase.fipsCompliantApi) {
                msg.appendText(" in FIPS compliant mode");
            }
            msg.appendText(".");
            throw new ProviderException(126, msg.getText());
        }

        ArmorStream armor = new ArmorStream();
        writeHeaders(armor);
        armor.setBlockType(6);

        if (hasNonV6Key()) {
            armor.setHashes(getEffectiveHashAlgorithm());
        }

        CipherEngine digest = PgpUtils.createDigest((int) hashAlgo);
        ByteStringBuilder salt = new ByteStringBuilder();
        // One salt for all keys; createSignatures receives it so v6 signatures carry the value
        // hashed here.
        salt.setBytes(OnePassSignaturePacket.generateSalt(hashAlgo));

        for (int i = 0; i < signingKeys.size(); i++) {
            PgpKey2 key = (PgpKey2) signingKeys.get(i);
            if (key.hasSecretKey() && key.getKeyVersion() == 6) {
                try {
                    PgpUtils.updateContext(digest, salt.getBytes(), salt.getLength());
                } catch (ProtocolException e) {
                    throw new ProviderException(e);
                }
                break;
            }
        }

        armor.startWriting(outputStream);
        logInfo("Starting to write message");

        int bytesRead;
        byte[] buffer = new byte[131072];
        boolean hasData = false;
        ByteStringBuilder tempBuffer = new ByteStringBuilder();
        ByteStringBuilder tempBytes = new ByteStringBuilder();
        ByteStringBuilder tempSig = new ByteStringBuilder();

        do {
            try {
                bytesRead = inputStream.read(buffer, 0, buffer.length);
            } catch (IOException ex) {
                throw new ProviderException(115, "An I/O exception has occurred: " + ProviderException.describe(ex));
            }

            if (bytesRead > 0) {
                if (!hasData) {
                    hasData = true;
                }
                // The armor receives the original bytes; only the digest sees the canonical form.
                armor.writeBytes(buffer, bytesRead, true);
                try {
                    tempBuffer.clear();
                    tempBytes.clear();
                    PgpUtils.writeCrlfBytes(buffer, bytesRead, tempBytes);
                    PgpUtils.canonicalizeLines(tempBytes.getBytes(), tempBytes.getLength(), false, tempBuffer, tempSig);
                    PgpUtils.updateContext(digest, tempBuffer.getBytes(), tempBuffer.getLength());
                } catch (ProtocolException ex) {
                    throw new ProviderException(ex);
                }
            } else {
                // At end of input the remainder held in tempSig is converted and canonicalized,
                // then hashed.
                ByteStringBuilder trimmedSig = new ByteStringBuilder();
                tempBytes.clear();
                PgpUtils.writeCrlfBytes(tempSig.getBytes(), tempSig.getLength(), tempBytes);
                PgpUtils.canonicalizeText(tempBytes, trimmedSig);
                if (trimmedSig.getLength() > 0) {
                    try {
                        PgpUtils.updateContext(digest, trimmedSig.getBytes(), trimmedSig.getLength());
                    } catch (ProtocolException ex) {
                        throw new ProviderException(ex);
                    }
                }
            }
            onTime((long) bytesRead);
        } while (bytesRead >= 0);

        // Empty input fails with 141 unless allowEmptyInput is set, after the armor has already
        // been started.
        if (!allowEmptyInput && !hasData) {
            throw new ProviderException(141, PgpUtils.getErrorMessage(141));
        }

        logInfo("Finished writing message");
        PacketBuffer msg = new PacketBuffer();
        msg.setText("Starting signing, signing algorithm is ");
        msg.appendText(getEffectiveHashAlgorithm());
        logInfo(msg.getText());

        Vector keys = signingKeys;
        Vector signaturePackets = new Vector();
        createSignatures(digest, keys, signaturePackets, salt, false, true);
        logInfo("Finished signing");

        PacketBuffer signatureBuffer = new PacketBuffer();
        PgpPacketUtil.writePackets(signaturePackets, signatureBuffer);
        armor.write(signatureBuffer.getBytes(), signatureBuffer.getLength());
        armor.setFinal(true);
    }

    /**
     * Used in two stages over the same key list: isOnePass builds one-pass packets before the
     * data, and isFinal builds signature packets after it. Asking for both at once throws 508, and
     * asking for neither does nothing. Only keys with a secret part sign, and they must all share
     * one key version, else 120.
     */
    private void createSignatures(CipherEngine digest, Vector signingKeys, Vector packets, ByteStringBuilder salt, boolean isOnePass, boolean isFinal) {
        if (isOnePass || isFinal) {
            if (isOnePass && isFinal) {
                throw new ProviderException(508, "Cannot create a One-Pass Signature packet and a Signature packet at the same time.");
            }

            byte hashAlgo = PgpUtils.getHashAlgorithmId(getEffectiveHashAlgorithm());
            boolean hasSecretKey = false;
            int version = 0;
            boolean saltHashed = false;

            for (int i = 0; i < signingKeys.size(); i++) {
                PgpKey2 key = (PgpKey2) signingKeys.get(i);

                if (key.hasSecretKey()) {
                    if (version == 0) {
                        version = key.getKeyVersion();
                    } else if (version != key.getKeyVersion()) {
                        throw new ProviderException(120, "Cannot sign with different versions of key.");
                    }

                    hasSecretKey = true;

                    // Earlier one-pass packets are marked nested before each new one is added, so
                    // only the last added one stays unmarked.
                    if (isOnePass) {
                        for (int j = 0; j < packets.size(); j++) {
                            PgpPacket packet = (PgpPacket) packets.get(j);
                            if (packet.getTag() == 4) {
                                ((OnePassSignaturePacket) packet).setNested(true);
                            }
                        }

                        OnePassSignaturePacket onePass = new OnePassSignaturePacket();
                        key.signKey(hashAlgo, onePass, keySelectionMethod, salt);
                        packets.add(onePass);

                        // v6 salt is added to the shared digest only once, for the first v6
                        // signer in the one-pass stage.
                        if (onePass.getVersion() == 6 && !saltHashed) {
                            try {
                                PgpUtils.updateContext(digest, salt.getBytes(), salt.getLength());
                            } catch (ProtocolException e) {
                                throw new ProviderException(e);
                            }
                            saltHashed = true;
                        }
                    }

                    if (isFinal) {
                        SignaturePacket signature = new SignaturePacket();
                        // With several keys each signer gets a copy, so one signer finishing its
                        // signature does not consume the shared digest; with one key the digest
                        // itself is used. The count includes keys without a secret part.
                        CipherEngine tempEngine = signingKeys.size() > 1 ? PgpUtils.copyContext(digest) : digest;
                        key.setSigner(this);
                        key.encrypt(tempEngine, hashAlgo, salt, signature, keySelectionMethod, forceV3Signature);
                        packets.add(signature);
                    }
                }
            }

            if (!hasSecretKey) {
                throw new ProviderException(120, "A signing key was not specified.");
            }
        }
    }

    /**
     * In-memory encode: builds the full packet list, signs, compresses and encrypts it as whole
     * buffers, then armors it (block type 5 for detached signatures, else 0) and writes the result
     * in one call. Clear signatures go to writeClearSignedOutput.
     */
    private void encodeAndWrite() throws ProviderException {
        boolean isSigning = operationMode == 3 || operationMode == 4;
        if (isSigning && clearSignature) {
            logInfo("Clear signature selected, encryption and compression will be ignored");
            writeClearSignedOutput();
            return;
        }

        Vector packets = new Vector();
        if (detachedSignature) {
            logInfo("Detached signature selected, encryption and compression will be ignored");
            // This branch tests detachedSignature alone, without the signing test used for clear
            // signatures above.
            signDetached(packets);
        } else {
            boolean isCompressing = PgpUtils.getCompressionAlgorithmId(getEffectiveCompressionAlgorithm()) != 0;
            boolean isEncrypting = operationMode == 2 || operationMode == 4;
            if (isEncrypting && PgpUtils.getSymmetricAlgorithmId(getEncryptionAlgorithm()) == 0) {
                isEncrypting = false;
            }

            FileRecord literalData = new FileRecord();
            PacketBuffer literalBuffer = new PacketBuffer();

            logInfo("Starting to build PGPLiteralDataPacket");
            readStreamInto(inputStream, literalBuffer);
            if (!allowEmptyInput && literalBuffer.getLength() <= 0) {
                throw new ProviderException(141, PgpUtils.getErrorMessage(141));
            }

            if (literalFileName.getLength() > 0) {
                literalData.setFilename(literalFileName.getText());
            } else if (inputFile.getLength() > 0) {
                PgpUtils.appendFileName(inputFile.getText(), literalFileName);
                literalData.setFilename(literalFileName.getText());
            }

            literalData.appendData(literalBuffer.getBytes(), literalBuffer.getLength());
            logPacket(literalData);
            logInfo("Finished building PGPLiteralDataPacket");

            PacketBuffer msg = new PacketBuffer();
            if (isSigning) {
                msg.setText("Starting signing, signing algorithm is ");
                msg.appendText(getEffectiveHashAlgorithm());
                logInfo(msg.getText());
                packets.clear();
                // signLiteral returns one-pass packets, the literal packet and signature packets
                // in nesting order.
                signLiteral(literalData, packets);
                logPackets(packets);
                logInfo("Finished signing");
            } else {
                packets.add(literalData);
            }

            if (isCompressing) {
                msg.setText("Starting to compress, compression algorithm is ");
                msg.appendText(getEffectiveCompressionAlgorithm());
                logInfo(msg.getText());
                CompressedBuffer compressedData = new CompressedBuffer();
                PacketBuffer compressedBuffer = new PacketBuffer();
                compressedData.setLevel(compressionLevel);
                compressedData.setAlgorithm(PgpUtils.getCompressionAlgorithmId(getEffectiveCompressionAlgorithm()));
                // The whole signed list becomes the payload of a single compressed packet.
                PgpPacketUtil.writePackets(packets, compressedBuffer);
                compressedData.compressFrom(compressedBuffer.getBytes(), compressedBuffer.getLength());
                packets.clear();
                packets.add(compressedData);
                logPackets(packets);
                logInfo("Finished compressing data");
            }

            if (isEncrypting) {
                msg.setText("Starting to encrypt, encryption algorithm is ");
                msg.appendText(getEffectiveEncryptionAlgorithm());
                logInfo(msg.getText());
                // Encryption replaces the list with session-key packets followed by one encrypted
                // packet.
                encryptPackets(packets);
                logPackets(packets);
                logInfo("Finished encrypting data");
            }
        }

        logInfo("Starting to write output");
        logPackets(packets);
        PacketBuffer outputBuffer = new PacketBuffer();
        PgpPacketUtil.writePackets(packets, outputBuffer);
        packets.clear();

        if (isArmored()) {
            ArmorStream armor = new ArmorStream();
            writeHeaders(armor);
            armor.setWrapHeaders(splitHeaders);
            armor.setBlockType(detachedSignature ? 5 : 0);
            armor.setData(outputBuffer.getBytes(), outputBuffer.getLength());
            outputBuffer.clear();
            // The armor rewrites outputBuffer with the armored text, which is then written as one
            // block.
            armor.writeArmor(outputBuffer);
        }

        try {
            outputStream.write(outputBuffer.getBytes(), 0, outputBuffer.getLength());
        } catch (IOException ex) {
            PacketBuffer errorMsg = new PacketBuffer();
            errorMsg.setText("An I/O exception has occurred: ");
            errorMsg.appendText(ProviderException.describe(ex));
            throw new ProviderException(116, errorMsg.getText());
        }

        logInfo("Finished writing output");
    }

    /**
     * Copies the stored headers into the armor, keeping any header the armor already has under the
     * same name.
     */
    private void writeHeaders(ArmorStream armor) {
        for (int i = 0; i < messageHeaders.size(); i++) {
            SpacedText header = (SpacedText) messageHeaders.get(i);
            String name = header.getLabel();
            String value = header.getText();
            if (armor.findHeader(name) < 0) {
                int count = armor.headerCount();
                // removeHeader(count + 1) is called before the name and value are set at index
                // count.
                armor.removeHeader(count + 1);
                armor.setHeaderName(count, name);
                armor.setHeaderValue(count, value);
            }
        }
    }

    /**
     * Computes one digest per secret signing key over the whole input, then emits one signature
     * packet per such key; the input is not copied to the output. engines and engineFlags stay
     * index-aligned with keys, holding null and 0 for keys without a secret part, so the final
     * loop can use engines.get(i).
     */
    private void signDetached(Vector packets) {
        byte hashAlgo = PgpUtils.getHashAlgorithmId(getEffectiveHashAlgorithm());
        if (!PgpUtils.containsByte(PgpUtils.getSaltSource(), hashAlgo)) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("Unsupported signing algorithm: ");
            msg.appendText(getEffectiveHashAlgorithm());
            if (CryptoConfigBase.fipsCompliantApi) {
                msg.appendText(" in FIPS compliant mode");
            }
            msg.appendText(".");
            throw new ProviderException(126, msg.getText());
        }

        ByteStringBuilder salt = new ByteStringBuilder();
        salt.setBytes(OnePassSignaturePacket.generateSalt(hashAlgo));
        Vector keys = signingKeys;
        boolean hasSecretKey = false;
        Vector engines = new Vector();
        PacketBuffer engineFlags = new PacketBuffer();

        for (int i = 0; i < keys.size(); i++) {
            PgpKey2 key = (PgpKey2) keys.get(i);
            if (key.hasSecretKey()) {
                CipherEngine digest = PgpUtils.createDigest((int) hashAlgo);
                engineFlags.appendByte((byte) 1);
                engines.add(digest);
                hasSecretKey = true;
                // Each v6 key's digest starts with the shared salt; other versions hash the data
                // alone.
                if (key.getKeyVersion() == 6) {
                    try {
                        PgpUtils.updateContextRange(digest, salt.getBytes(), 0, salt.getLength());
                    } catch (ProtocolException e) {
                        throw new ProviderException(e);
                    }
                }
            } else {
                engines.add(null);
                engineFlags.appendByte((byte) 0);
            }
        }

        if (!hasSecretKey) {
            throw new ProviderException(120, "A signing key was not specified.");
        }

        try {
            int bytesRead;
            byte[] buffer = new byte[131072];
            boolean hasData = false;

            while ((bytesRead = inputStream.read(buffer)) > 0) {
                if (!hasData) {
                    hasData = true;
                }
                for (int i = 0; i < engines.size(); i++) {
                    if (engineFlags.byteAt(i) != '\0' && engines.get(i) != null) {
                        PgpUtils.updateContextRange((CipherEngine) engines.get(i), buffer, 0, bytesRead);
                    }
                }
                onTime((long) bytesRead);
            }

            if (!allowEmptyInput && !hasData) {
                throw new ProviderException(141, PgpUtils.getErrorMessage(141));
            }
        } catch (IOException ex) {
            throw new ProviderException(115, "An I/O exception has occurred: " + ProviderException.describe(ex));
        } catch (ProtocolException ex) {
            throw new ProviderException(ex);
        }

        for (int i = 0; i < keys.size(); i++) {
            PgpKey2 key = (PgpKey2) keys.get(i);
            if (key.hasSecretKey()) {
                SignaturePacket signature = new SignaturePacket();
                key.setSigner(this);
                key.encrypt((CipherEngine) engines.get(i), hashAlgo, salt, signature, keySelectionMethod, forceV3Signature);
                packets.add(signature);
            }
        }
    }

    /**
     * True when any signing key with a secret part has a version other than 6; it decides whether
     * a Hash armor header is written.
     */
    private boolean hasNonV6Key() {
        for (int i = 0; i < signingKeys.size(); i++) {
            PgpKey2 key = (PgpKey2) signingKeys.get(i);
            if (key.hasSecretKey() && key.getKeyVersion() != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * In-memory clear signature: signs the canonicalized input as a synthetic literal packet,
     * keeps only the signature packets from signLiteral's result, and writes armor whose text is
     * the original input bytes.
     */
    private void writeClearSignedOutput() {
        PacketBuffer inputText = new PacketBuffer();
        ByteStringBuilder canonicalText = new ByteStringBuilder();
        ByteStringBuilder lineBuffer = new ByteStringBuilder();
        FileRecord literalPacket = new FileRecord();
        readStreamInto(inputStream, inputText);
        PgpUtils.writeCrlfBytes(inputText.getBytes(), inputText.getLength(), lineBuffer);
        PgpUtils.canonicalizeText(lineBuffer, canonicalText);
        // The empty check uses the canonical length, so input whose canonical form is empty is
        // rejected too.
        if (!allowEmptyInput && canonicalText.getLength() <= 0) {
            throw new ProviderException(141, PgpUtils.getErrorMessage(141));
        }
        literalPacket.appendData(canonicalText.getBytes(), canonicalText.getLength());
        literalPacket.setFormat(116);

        Vector signaturePackets = new Vector();
        Vector literalSignaturePackets = new Vector();
        signLiteral(literalPacket, literalSignaturePackets);

        for (int i = 0; i < literalSignaturePackets.size(); i++) {
            PgpPacket packet = (PgpPacket) literalSignaturePackets.get(i);
            if (packet.getTag() == 2) {
                signaturePackets.add(packet);
            }
        }

        ArmorStream armor = new ArmorStream();
        PacketBuffer clearText = new PacketBuffer();
        PacketBuffer outputBuffer = new PacketBuffer();
        writeHeaders(armor);
        armor.setBlockType(6);
        PgpUtils.appendBytesRange(clearText, inputText.getBytes(), 0, inputText.getLength());
        armor.setText(clearText.getText());

        if (hasNonV6Key()) {
            armor.setHashes(getEffectiveHashAlgorithm());
        }

        PgpPacketUtil.writePackets(signaturePackets, outputBuffer);
        armor.setData(outputBuffer.getBytes(), outputBuffer.getLength());
        outputBuffer.clear();
        armor.writeArmor(outputBuffer);
        try {
            outputStream.write(outputBuffer.getBytes(), 0, outputBuffer.getLength());
            return;
        } catch (IOException ex) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("An I/O exception has occurred: ");
            msg.appendText(ProviderException.describe(ex));
            throw new ProviderException(ex, 116, msg.getText());
        }
    }

    /**
     * Signs an in-memory literal packet once per secret signing key, each with its own digest over
     * the salt, when signKey left one, and the literal data. The one-pass packet goes before the
     * literal packet and the signature after it. Example with keys A then B: [OPS A, LIT, SIG A]
     * becomes [OPS A, OPS B, LIT, SIG B, SIG A], with OPS A marked nested, so inner signatures
     * close first.
     */
    private void signLiteral(FileRecord literalPacket, Vector packets) {
        byte hashAlgo = PgpUtils.getHashAlgorithmId(getEffectiveHashAlgorithm());
        if (!PgpUtils.containsByte(PgpUtils.getSaltSource(), hashAlgo)) {
            PacketBuffer msg = new PacketBuffer();
            msg.setText("Unsupported signing algorithm: ");
            msg.appendText(getEffectiveHashAlgorithm());
            if (CryptoConfigBase.fipsCompliantApi) {
                msg.appendText(" in FIPS compliant mode");
            }
            msg.appendText(".");
            throw new ProviderException(126, msg.getText());
        }

        Vector keys = signingKeys;
        // The salt builder is shared by all keys and not cleared between them.
        ByteStringBuilder salt = new ByteStringBuilder();
        boolean hasSecretKey = false;
        packets.add(literalPacket);

        for (int i = 0; i < keys.size(); i++) {
            PgpKey2 key = (PgpKey2) keys.get(i);
            if (key.hasSecretKey()) {
                OnePassSignaturePacket onePass = new OnePassSignaturePacket();
                key.signKey(hashAlgo, onePass, keySelectionMethod, salt);

                CipherEngine digest = PgpUtils.createDigest((int) hashAlgo);
                try {
                    if (salt.getLength() > 0) {
                        PgpUtils.updateContext(digest, salt.getBytes(), salt.getLength());
                    }
                    PgpUtils.updateContext(digest, literalPacket.getData(), literalPacket.getDataLength());
                } catch (ProtocolException ex) {
                    throw new ProviderException(ex);
                }

                SignaturePacket signature = new SignaturePacket();
                key.setSigner(this);
                key.encrypt(digest, hashAlgo, salt, signature, keySelectionMethod, forceV3Signature);
                hasSecretKey = true;

                for (int j = 0; j < packets.size(); j++) {
                    PgpPacket packet = (PgpPacket) packets.get(j);
                    if (packet.getTag() == 4) {
                        ((OnePassSignaturePacket) packet).setNested(true);
                    } else if (packet.getTag() == 11) {
                        // The signature goes in first at j + 1, so inserting the one-pass packet
                        // at j does not move that position.
                        packets.insertElementAt(signature, j + 1);
                        packets.insertElementAt(onePass, j);
                        break;
                    }
                }
            }
        }

        if (!hasSecretKey) {
            throw new ProviderException(120, "A signing key was not specified.");
        }
    }

    /**
     * Serializes the current packets, replaces them with session key packets, and appends one
     * encrypted data packet holding them. A padding packet (RFC 9580) goes last into the plaintext
     * when AEAD is used with an AEAD mode, with a v6 recipient key, or with Argon2 passphrase encryption.
     */
    private void encryptPackets(Vector packets) {
        String symAlg = getEffectiveEncryptionAlgorithm();
        byte symAlgId = PgpUtils.getSymmetricAlgorithmId(symAlg);
        int aeadAlgId = PgpUtils.getAeadModeId(symAlg);

        if (symAlgId != 0) {
            if (!PgpUtils.containsByte(PgpUtils.getDefaultPrime(), symAlgId)) {
                PacketBuffer msg = new PacketBuffer();
                msg.setText("Unsupported symmetric algorithm: ");
                msg.appendText(symAlg);
                if (CryptoConfigBase.fipsCompliantApi) {
                    msg.appendText(" in FIPS compliant mode");
                }
                msg.appendText(".");
                throw new ProviderException(125, msg.getText());
            }

            // The padding packet joins the plaintext before serialization, so it ends up inside
            // the encrypted data.
            if (useAead) {
                boolean hasV6Key = false;
                if (aeadAlgId != 0) {
                    hasV6Key = true;
                } else if (symmetricPassphrase.getLength() <= 0) {
                    for (int i = 0; i < encryptionKeys.size(); i++) {
                        PgpKey2 key = (PgpKey2) encryptionKeys.get(i);
                        if (key.getKeyVersion() == 6) {
                            hasV6Key = true;
                            break;
                        }
                    }
                } else {
                    // With a passphrase, padding follows the Argon2 setting instead of recipient
                    // key versions.
                    hasV6Key = useArgon2;
                }

                if (hasV6Key) {
                    PaddingPacket pkeskv6 = new PaddingPacket();
                    pkeskv6.init();
                    packets.add(pkeskv6);
                }
            }

            PacketBuffer msg = new PacketBuffer();
            // The current packets are serialized as the plaintext, then the list is rebuilt as
            // session-key packets followed by the single encrypted packet.
            PgpPacketUtil.writePackets(packets, msg);
            packets.clear();
            ByteStringBuilder sessionKey = new ByteStringBuilder();
            createEncryptedPackets(packets, sessionKey);

            if (useAead) {
                checkAeadParams(aeadAlgId, symAlgId, aeadChunkSizeExp);
                EncryptedIntegrityPacket aeadPacket = new EncryptedIntegrityPacket();
                aeadPacket.encryptAndTag(sessionKey.getBytes(), sessionKey.getLength(), symAlgId, aeadAlgId, aeadChunkSizeExp - 6, msg.getBytes(), msg.getLength());
                packets.add(aeadPacket);
            } else {
                BlockCipherStream cipherPacket = new BlockCipherStream();
                cipherPacket.writeHeaderWithKey(sessionKey.getBytes(), sessionKey.getLength(), symAlgId, msg.getBytes(), msg.getLength());
                packets.add(cipherPacket);
            }
        }
    }

    /**
     * Produces the session key and the packets that carry it. A non-empty passphrase takes
     * precedence: a single passphrase packet is built and encryption keys are ignored. Otherwise a
     * key of getCipherKeyBits / 8 bytes, for example 16 for a 128-bit cipher, is written by
     * writeScalar and wrapped for every recipient with a public or secret part; no such recipient
     * fails with 123.
     */
    private void createEncryptedPackets(Vector packets, ByteStringBuilder sessionKey) {
        String symAlg = getEffectiveEncryptionAlgorithm();
        byte symAlgId = PgpUtils.getSymmetricAlgorithmId(symAlg);
        int aeadAlgId = PgpUtils.getAeadModeId(symAlg);

        if (!PgpUtils.isNullOrEmpty(getSymmetricPassphrase())) {
            SymmetricKeyEsk skesk = new SymmetricKeyEsk();
            skesk.setSymmetricAlgorithm(symAlgId);

            // Argon2 needs a version 6 packet with S2K type 4 and an AEAD mode; without a mode the
            // call fails with 123 after the S2K is configured but before the packet is added.
            if (useArgon2) {
                skesk.setVersion(6);
                S2KSpecifier s2k = skesk.getS2k();
                s2k.setType(4);
                s2k.setArgon2Params(argon2Params.iterations, argon2Params.parallelism, argon2Params.memoryExponent);
                s2k.clearSalt();
                if (aeadAlgId == 0) {
                    throw new ProviderException(123, "Invalid EncryptingAlgorithm. An AEAD encryption algorithm must be specified when UseArgon2 is enabled.");
                }
            } else {
                // Without Argon2 the iterated S2K type 3 uses s2kAlgorithm and s2kIterations, by
                // default SHA1 and 96.
                skesk.getS2k().setParameters(3, PgpUtils.getHashAlgorithmId(s2kAlgorithm), s2kIterations);
            }

            skesk.setAeadAlgorithm((byte) aeadAlgId);
            // decrypt receives the passphrase and the sessionKey builder; what the builder holds
            // afterwards is the session key the caller encrypts with.
            skesk.decrypt(getSymmetricPassphrase(), sessionKey);
            packets.add(skesk);
        } else {
            int keyLength = PgpUtils.getCipherKeyBits(symAlgId) / 8;
            sessionKey.clear();
            PgpUtils.writeScalar(sessionKey, keyLength);

            Vector keys = encryptionKeys;
            boolean hasPublicKey = false;

            for (int i = 0; i < keys.size(); i++) {
                PgpKey2 key = (PgpKey2) keys.get(i);
                if (key.hasPublicKey() || key.hasSecretKey()) {
                    hasPublicKey = true;
                    int pkeskVersion = 3;
                    // Version 6 session-key packets are used for version 6 keys and whenever an
                    // AEAD mode is selected, otherwise version 3.
                    if (key.getKeyVersion() == 6 || aeadAlgId != 0) {
                        pkeskVersion = 6;
                    }

                    PublicKeyEncryptedSessionKey keyEncrypted = new PublicKeyEncryptedSessionKey();
                    keyEncrypted.setSymmetricAlgorithm(symAlgId);
                    keyEncrypted.setSessionKey(sessionKey.getBytes(), sessionKey.getLength());
                    key.certifyPublic(keyEncrypted, keySelectionMethod, pkeskVersion);
                    packets.add(keyEncrypted);
                }
            }

            if (!hasPublicKey) {
                throw new ProviderException(123, "An encryption key was not specified.");
            }
        }
    }

    /**
     * Exact key-id (or fingerprint) match first. Then a key whose user id contains "*" can supply
     * a matching subkey. A match without a public part is skipped.
     */
    private PgpKey2 findVerificationKey(String v) {
        Vector keys = verificationKeys;
        PgpKey2 key;

        for (int j = 0; j < keys.size(); j++) {
            key = (PgpKey2) keys.get(j);
            // List order decides: the first key that accepts the id and has a public part wins.
            if (key.hasUserIdPublic(v) && key.ensurePublicKey() != null) {
                return key;
            }
        }

        PacketBuffer pattern = new PacketBuffer();
        for (int k = 0; k < keys.size(); k++) {
            key = (PgpKey2) keys.get(k);
            pattern.setText(key.getUserId());
            if (pattern.containsText("*")) {
                PgpKey2 matchedKey = key.findKey(v);
                if (matchedKey != null && matchedKey.ensurePublicKey() != null) {
                    return matchedKey;
                }
            }
        }

        return null;
    }

    /**
     * Same two-step lookup as findVerificationKey, but over signingKeys and requiring a secret
     * part; the wildcard step runs only when useWildcard is true, as in the decryptors' second
     * pass.
     */
    private PgpKey2 findSigningKey(String v, boolean useWildcard) {
        Vector keys = signingKeys;
        PgpKey2 result;

        for (int j = 0; j < keys.size(); j++) {
            result = (PgpKey2) keys.get(j);
            if (result.hasSecretKey() && result.hasUserIdPublic(v)) {
                return result;
            }
        }

        if (!useWildcard) {
            return null;
        }

        PacketBuffer searchByteString = new PacketBuffer();
        for (int k = 0; k < keys.size(); k++) {
            result = (PgpKey2) keys.get(k);
            searchByteString.setText(result.getUserId());
            if (searchByteString.containsText("*")) {
                PgpKey2 nested = result.findKey(v);
                if (nested != null && nested.hasSecretKey()) {
                    return nested;
                }
            }
        }

        return null;
    }

    /**
     * An empty setting reads as "pubring.kbx".
     */
    private String getPublicKeyringFile() {
        if (publicKeyringFile.getLength() == 0) {
            return "pubring.kbx";
        }
        return publicKeyringFile.getText();
    }

    /**
     * Setting "pubring.gpg" clears the buffer, so a later read returns "pubring.kbx";
     * compareStrings returns 0 on a match.
     */
    private void setPublicKeyringFile(String value) {
        if (compareStrings("pubring.gpg", value) == 0) {
            publicKeyringFile.clear();
        } else {
            publicKeyringFile.setText(value);
        }
    }

    /**
     * Log levels: info needs 1 or more (the reset default), debug 2 and trace 3; all go to the
     * listener through notifyLog.
     */
    private void logInfo(String msg) {
        if (logLevel >= 1) {
            notifyLog(msg);
        }
    }

    private void logDebug(String msg) {
        if (logLevel >= 2) {
            notifyLog(msg);
        }
    }

    private void logTrace(String msg) {
        if (logLevel >= 3) {
            notifyLog(msg);
        }
    }

    /**
     * Packet dumps are rendered only at debug level, and trace adds detail.
     */
    private void logPackets(Vector packets) {
        if (logLevel >= 2) {
            PacketBuffer text = new PacketBuffer();
            PgpPacket.writePackets(text, packets, logLevel >= 3);
            notifyLog(text.getText());
        }
    }

    private void logPacket(PgpPacket packet) {
        if (logLevel >= 2) {
            notifyLog(logLevel >= 3 ? packet.toString() : packet.describe());
        }
    }

    /**
     * Adds count to bytesProcessed and returns the share of totalBytes as a percent capped at 100,
     * or -1 when the total is unknown. Example: total 400 with 100 processed and count 50 gives
     * 150 * 100 / 400 = 37.
     */
    private int computePercent(long count) {
        bytesProcessed += count;
        int progress = -1;
        if (totalBytes > 0) {
            progress = (int) (bytesProcessed * 100 / totalBytes);
            if (progress > 100) {
                progress = 100;
            }
        }
        return progress;
    }

    /**
     * Each switch is set from its own bit, so a new mask replaces all three at once.
     */
    private void setAutoSelectFlags(int flags) {
        autoSelectCompression = (flags & 1) == 1;
        autoSelectEncryption = (flags & 2) == 2;
        autoSelectSigningHash = (flags & 4) == 4;
    }

    /**
     * Encryption is required only for codes 5 and 7 and a verified signature only for codes 6 and
     * 7.
     */
    private void checkMessageRequirements(int operationMode) {
        if ((operationMode == 5 || operationMode == 7) && requireEncryption && !messageDecrypted) {
            throw new ProviderException(143, "The message is not encrypted.");
        }
        if ((operationMode == 6 || operationMode == 7) && requireSignature && !signatureVerified) {
            throw new ProviderException(142, "The message is not signed.");
        }
    }

    @Override
    public void onPassphraseRequest(String keyType, String keyId, String fingerprint, String[] retry) {
        logPassphraseTry(keyType, keyId, fingerprint, retry);
    }

    /**
     * Supplies input chunks when ReadFromProgressEvent is set: the listener is notified with type
     * 1 and may mark the input finished, then whatever inputMessage holds is copied into buffer
     * and cleared, so each chunk is delivered once. Once the finished flag is seen, later calls
     * leave buffer untouched.
     */
    @Override
    public void encode(PacketBuffer buffer) {
        if (readEventFinished) {
            return;
        }
        if (!readFromProgressEvent) {
            throw new ProviderException(508, "ReadFromProgressEvent is false");
        }
        boolean[] finished = {readEventFinished};
        int progress = computePercent(0L);
        notifyProgress(bytesProcessed, progress, 1, finished);
        readEventFinished = finished[0];
        buffer.copyFrom(inputMessage);
        inputMessage.clear();
    }

    /**
     * Collects decoded output for WriteToProgressEvent: chunks build up in outputMessage and go to
     * the listener with type 2 when reportProgressIfDue fires, after which the buffer is cleared.
     * An empty buffer marks the last chunk and forces a notification.
     */
    @Override
    public void decode(PacketBuffer buffer) {
        if (!writeToProgressEvent) {
            throw new ProviderException(508, "WriteToProgressEvent is false");
        }
        outputMessage.appendBytes(buffer.getBytes(), buffer.getLength());
        boolean[] finished = {buffer.getLength() <= 0};
        int progress = computePercent(0L);
        if (reportProgressIfDue(outputMessage.getLength(), bytesProcessed, progress, 2, finished)) {
            outputMessage.clear();
        }
    }

    /**
     * Appends the whole stream to destination in 131072-byte reads; a read of 0 ends it as well as
     * -1.
     */
    private static void readStreamInto(InputStream inputStream, PacketBuffer destination) throws ProviderException {
        byte[] buffer = new byte[131072];
        try {
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                destination.appendBytes(buffer, bytesRead);
            }
            return;
        } catch (IOException ex) {
            throw new ProviderException(115, "An I/O exception has occurred: " + ProviderException.describe(ex));
        }
    }

    /**
     * Logs the attempt at debug level and hands the retry array to the listener, which may change
     * it.
     */
    public void logPassphraseTry(String keyType, String keyId, String fingerprint, String[] retry) {
        PacketBuffer msg = new PacketBuffer();
        msg.setText("Trying passphrase for key(");
        msg.appendText(keyType);
        msg.appendText(", id=");
        msg.appendText(keyId);
        msg.appendText(", fingerprint=");
        msg.appendText(fingerprint);
        msg.appendText(")");
        logDebug(msg.getText());
        notifyPassphrase(keyType, keyId, fingerprint, retry);
    }

    /**
     * The fingerprint part is logged only when non-empty, which is the v6 case.
     */
    public void logRecipientInfo(String keyId, String fingerprint, String algorithm) {
        PacketBuffer msg = new PacketBuffer();
        msg.setText("Found recipient info. Key id is \"");
        msg.appendText(keyId);
        if (fingerprint.length() > 0) {
            msg.appendText("\", fingerprint is \"");
            msg.appendText(fingerprint);
        }
        msg.appendText("\", public key algorithm is \"");
        msg.appendText(algorithm);
        msg.appendText("\"");
        logDebug(msg.getText());
        notifyRecipient(keyId, fingerprint, algorithm);
    }

    public void logSignatureInfo(String keyId, String fingerprint, String hashAlgorithm, String publicKeyAlgorithm) {
        PacketBuffer msg = new PacketBuffer();
        msg.setText("Found signature info.");
        msg.appendText(" Key id is \"");
        msg.appendText(keyId);
        if (fingerprint.length() > 0) {
            msg.appendText("\", fingerprint is \"");
            msg.appendText(fingerprint);
        }
        msg.appendText("\", signing algorithm is \"");
        msg.appendText(hashAlgorithm);
        msg.appendText("\", public key algorithm is \"");
        msg.appendText(publicKeyAlgorithm);
        msg.appendText("\"");
        logDebug(msg.getText());
        notifySignature(keyId, fingerprint, hashAlgorithm, publicKeyAlgorithm);
    }

    /**
     * Besides logging, this is where signatureVerified becomes true, for status 0 and 3.
     */
    public void logVerificationResult(String keyId, String fingerprint, int status) {
        PacketBuffer msg = new PacketBuffer();
        msg.setText("The signature of key(id=");
        msg.appendText(keyId);
        msg.appendText(", fingerprint=");
        msg.appendText(fingerprint);
        msg.appendText(") ");
        switch (status) {
            case 0:
            case 3:
                msg.appendText("verification succeeded");
                signatureVerified = true;
                break;

            case 1:
                msg.appendText("verification failed");
                break;

            case 2:
                msg.appendText("required key could not be found");
                break;
        }
        logDebug(msg.getText());
        notifyVerification(keyId, fingerprint, status);
    }

    /**
     * Logs at info level and forwards code and message to the listener; it does not throw, so
     * callers that only report keep going.
     */
    public void onError(int errorCode, String message) {
        PacketBuffer msg = new PacketBuffer();
        msg.setText("Error[");
        msg.appendInt(errorCode);
        msg.appendText("]: ");
        msg.appendText(message);
        logInfo(msg.getText());
        logMessage(errorCode, message);
    }

    /**
     * Adds offset and notifies only when the total since the last event reaches progressThreshold,
     * progress reaches 100, or isLast is set; the counter then restarts at 0. Example: threshold
     * 65536 with 131072-byte chunks notifies on every chunk.
     */
    private boolean reportProgressIfDue(long offset, long totalProcessed, int progress, int type, boolean[] isLast) {
        progressBytesSinceEvent += offset;
        if (progressBytesSinceEvent < progressThreshold && progress < 100 && !isLast[0]) {
            return false;
        }
        notifyProgress(totalProcessed, progress, type, isLast);
        progressBytesSinceEvent = 0;
        return true;
    }

    /**
     * Called after each input chunk: counts the bytes, reports type 0 progress, then honours an
     * interrupt.
     */
    @Override
    public void onTime(long offset) {
        // The end-of-input call passes -1 and is ignored.
        if (offset <= 0) {
            return;
        }
        boolean[] isLast = {false};
        int progress = computePercent(offset);
        reportProgressIfDue(offset, bytesProcessed, progress, 0, isLast);
        if (interrupted) {
            interrupted = false;
            throw new ProviderException(301, "Interrupted");
        }
    }

    @Override
    public void logMessage(int errorCode, String message) {
        if (progressListener != null) {
            progressListener.logMessage(errorCode, message);
        }
    }

    /**
     * Each notify method forwards to the listener only when the constructor received an
     * EventListener3; otherwise the event is dropped.
     */
    public void notifyPassphrase(String keyType, String keyId, String fingerprint, String[] retry) {
        if (progressListener != null) {
            progressListener.onMessage(keyType, keyId, fingerprint, retry);
        }
    }

    public void notifyRecipient(String keyId, String fingerprint, String algorithm) {
        if (progressListener != null) {
            progressListener.onEvent(keyId, fingerprint, algorithm);
        }
    }

    public void notifySignature(String keyId, String fingerprint, String hashAlgorithm, String publicKeyAlgorithm) {
        if (progressListener != null) {
            progressListener.onDetail(keyId, fingerprint, hashAlgorithm, publicKeyAlgorithm);
        }
    }

    public void notifyVerification(String keyId, String fingerprint, int status) {
        if (progressListener != null) {
            progressListener.onCount(keyId, fingerprint, status);
        }
    }

    public void notifyLog(String message) {
        if (progressListener != null) {
            progressListener.onWarning(message);
        }
    }

    public void notifyProgress(long totalProcessed, int progress, int type, boolean[] isLast) {
        if (progressListener != null) {
            progressListener.onFrame(totalProcessed, progress, type, isLast);
        }
    }
}
