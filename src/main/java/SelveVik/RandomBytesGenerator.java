/*
 * Produces buffers of random bytes with one of five algorithms, chosen by the int constants below.
 * Generators are built lazily: generate calls initGenerator when the initialized flag is 0, and
 * setAlgorithm, setSeed, reset and a change of FIPS mode clear that flag, so the next generate
 * rebuilds from the current seed. Each generate fills randBuffer in place. getRandomBytes decodes
 * that buffer through the output encoding, and randomString maps its bytes onto a character set.
 * getConfigValue reads or writes a few settings itself and passes all others to the base class.
 */
package SelveVik;

import java.util.Random;

public class RandomBytesGenerator extends CryptoConfigBase {

    private static final int ALGORITHM_ISAAC = 0;

    private static final int ALGORITHM_FORTUNA = 1;

    private static final int ALGORITHM_JAVA_RANDOM = 2;

    private static final int ALGORITHM_PRNG = 3;

    private static final int ALGORITHM_RC4 = 4;

    private static final int RC4S_ARRAY_SIZE = 256;

    /**
     * Holds one of the ALGORITHM_ constants; reset does not touch it, so it stays 0 (ISAAC) until
     * setAlgorithm changes it.
     */
    private int algorithm;

    /**
     * Checked together with minValue only in initGenerator, which requires minValue < maxValue;
     * reset sets 100 here and 0 for minValue.
     */
    private int maxValue;

    private int minValue;

    /**
     * Seed bytes build up across setSeed calls until reset clears them; ensureSeed writes a
     * default when it is empty.
     */
    private PacketBuffer seed = new PacketBuffer();

    /**
     * Number of bytes each generate call yields; reset sets 16, and generate rejects negative
     * values.
     */
    private int randBytesLength;

    private ByteStringBuilder randBuffer = new ByteStringBuilder();

    private ByteStringBuilder outBuffer = new ByteStringBuilder();

    private int counter;

    /**
     * 0 means the generator must be rebuilt from the seed on the next generate; initGenerator
     * success sets 1.
     */
    private int initialized;

    private ByteBlockStream isaacGenerator;

    private Rc4Engine rc4Generator;

    private CryptoFacade rngGenerator;

    Random javaRandom;

    /**
     * Set only when the constructor argument is a TaggedMarker, and null otherwise.
     */
    private TaggedMarker cryptoHandler = null;

    /**
     * Encoding code that getRandomBytes passes to CodecUtil.decodeBytes; the OutputEncoding
     * setting changes it.
     */
    private int outputEncoding;

    /** Set while the owner applies its defaults. */
    public boolean inSetup = false;

    /** Whether the owner wants events from this generator; it raises none itself. */
    private boolean enabled = true;

    public RandomBytesGenerator(Object cryptoHandler, Object config) {
        super(config);
        if (cryptoHandler instanceof TaggedMarker) {
            this.cryptoHandler = (TaggedMarker) cryptoHandler;
        }
        reset();
        outputEncoding = 0;
    }

    public void setAlgorithm(int algorithm) {
        // Only a real change clears the flag, so choosing the same algorithm again keeps the
        // current generator state.
        if (this.algorithm != algorithm) {
            invalidate();
            this.algorithm = algorithm;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Generates randBytesLength random bytes and maps each to one of chars (byte value modulo the
     * number of characters).
     */
    public String randomString(String chars) {
        if (chars == null || chars.length() == 0) {
            throw new ProviderException(105, "No characters to choose from.");
        }
        generate();
        byte[] bytes = randBuffer.getBytes();
        StringBuilder out = new StringBuilder(randBytesLength);
        // Each byte picks a character by its unsigned value modulo the set size: with chars "ab",
        // byte 0xFF is 255, 255 % 2 = 1, giving 'b'.
        for (int i = 0; i < randBytesLength && i < bytes.length; i++) {
            out.append(chars.charAt((bytes[i] & 0xFF) % chars.length()));
        }
        return out.toString();
    }

    public void setMaxValue(int value) {
        this.maxValue = value;
    }

    public void setMinValue(int value) {
        this.minValue = value;
    }

    public void setRandBytesLength(int length) {
        randBytesLength = length;
    }

    public void setSeed(byte[] seedBytes) {
        // Appends rather than replaces, so bytes from several calls combine into the seed used at
        // the next initialization.
        invalidate();
        seed.append(seedBytes);
    }

    public byte[] getRandomBytes() {
        byte[] outBytes;

        outBuffer.clear();
        outBytes = CodecUtil.decodeBytes(outputEncoding, randBuffer.getBytes(), 0, randBuffer.getLength());
        outBuffer.setBytes(outBytes);

        return outBuffer.getBytes();
    }

    public void generate() {
        byte[] bytes;

        // The length is checked before any initialization, so a negative length never builds a
        // generator.
        if (randBytesLength < 0) {
            throw new ProviderException(105,
                                        "RandBytesLength must not be negative.");
        } else if (initialized == 0) {
            initGenerator();
            initialized = 1;
        }

        // Resizes the buffer to the requested length, for example from 16 to 32 after
        // setRandBytesLength(32).
        if (randBuffer.getLength() != randBytesLength) {
            randBuffer.setLength(randBytesLength);
        }

        // The algorithm fills this array in place, and it is then stored back into randBuffer.
        bytes = randBuffer.getBytes();
        switch (algorithm) {

            case ALGORITHM_ISAAC:
                if (fipsCompliantApi) {
                    throw new ProviderException("ISAAC is not supported in FIPS compliant mode.");
                }
                isaacGenerator.applyKeystream(bytes);
                randBuffer.setBytes(bytes);
                break;

            case ALGORITHM_FORTUNA:
                throw new ProviderException(101, "Unsupported algorithm.");

            case ALGORITHM_JAVA_RANDOM:
                javaRandom.nextBytes(bytes);
                randBuffer.setBytes(bytes);
                break;

            case ALGORITHM_PRNG:
                rngGenerator.fillRandom(bytes, 0, bytes.length);
                randBuffer.setBytes(bytes);
                break;

            case ALGORITHM_RC4:
                if (fipsCompliantApi) {
                    throw new ProviderException("RC4Random is not supported in FIPS compliant mode.");
                }
                rc4Generator.update(bytes);
                randBuffer.setBytes(bytes);
                break;

            default:
                throw new ProviderException(101, "Unsupported algorithm.");
        }
    }

    protected String getConfigValue(ConfigSetting attr) throws ProviderException {
        // A bare attribute is a read and returns the current value; otherwise the value is written
        // and an empty string is returned.
        if (attr.matchesName("RC4SArray")) {
            if (attr.isBare()) {
                PacketBuffer pb = new PacketBuffer();
                fillRc4Buffer(pb);
                return pb.getText() + "";
            }
        } else if (attr.matchesName("OutputEncoding")) {
            if (attr.isBare()) {
                return outputEncoding + "";
            }
            outputEncoding = attr.getInt();
        } else if (attr.matchesName("UseFIPSCompliantAPI")) {
            if (attr.isBare()) {
                return super.getConfigValue(attr);
            }
            // A change of FIPS mode forces reinitialization, because initGenerator allows only
            // PRNG while FIPS mode is on.
            if (fipsCompliantApi != attr.getBoolean()) {
                super.getConfigValue(attr);
                initialized = 0;
            }
        } else if (attr.matchesName("ClearMyCryptoRND") && attr.getBoolean()) {
            CryptoFacade.resetRandom();
        } else {
            return super.getConfigValue(attr);
        }
        return "";
    }

    protected void reset() throws ProviderException {
        invalidate();
        maxValue = 100;
        minValue = 0;
        seed.clear();
        randBytesLength = 16;
        counter = 0;
        randBuffer.clear();
    }

    private void ensureSeed() {
        // An empty seed gets the encoded integer 256 written into it, so the generators always
        // receive some seed bytes.
        if (seed.length() <= 0) {
            CodecUtil.writeEncodedInt(seed, RC4S_ARRAY_SIZE);
        }
    }

    private void initGenerator() {
        // Equal bounds fail too: min 100 with max 100 raises code 105.
        if (minValue >= maxValue) {
            throw new ProviderException(105, "Min must be less than max.");
        }
        ensureSeed();

        if (fipsCompliantApi && algorithm != ALGORITHM_PRNG) {
            throw new ProviderException("FIPS does not support this algorithm.");
        }
        if (algorithm == ALGORITHM_ISAAC) {
            if (isaacGenerator == null) {
                isaacGenerator = new ByteBlockStream();
            }
            isaacGenerator.encryptBlocks(seed.getBytes());
        } else if (algorithm == ALGORITHM_JAVA_RANDOM) {
            long seedBig = 0;
            // A nonzero integer read from the seed is used directly; otherwise the seed bytes are
            // hashed to a long for java.util.Random.
            if (seed.getInt() != 0) {
                seedBig = seed.getInt();
            } else {
                seedBig = StringUtil.hashToLong(seed.getBytes(), 0, seed.length());
            }
            javaRandom = new Random(seedBig);
        } else if (algorithm == ALGORITHM_PRNG || algorithm == ALGORITHM_FORTUNA) {
            // PRNG and Fortuna both get a new DRBG keyed with the seed bytes.
            rngGenerator = new CryptoFacade();
            rngGenerator.initDrbg("rng", seed.getBytes());
        } else if (algorithm == ALGORITHM_RC4) {
            // A new engine is keyed on each initialization, so its keystream restarts from the
            // seed.
            rc4Generator = new Rc4Engine();
            rc4Generator.init(seed.getBytes());
        }
    }

    private void invalidate() {
        initialized = 0;
    }

    private void fillRc4Buffer(PacketBuffer pb) {

        int[] state;
        byte[] b;

        if (fipsCompliantApi) {
            throw new ProviderException("RC4Random is not supported in FIPS compliant mode.");
        } else if (algorithm == ALGORITHM_RC4) {
            Rc4Engine rc4Cipher;

            state = null;
            // Without an initialized generator, derive the state from the seed with a local cipher
            rc4Cipher = new Rc4Engine();
            // Before the first generate, the state comes from a fresh cipher keyed with the
            // current seed, and rc4Generator is left untouched.
            if (initialized == 0) {
                rc4Cipher.init(seed.getBytes());
                state = rc4Cipher.getState();
            } else {
                state = rc4Generator.getState();
            }

            if (state != null) {
                b = new byte[256];
                for (int i = 0; i < 256; i++) {
                    // Each of the 256 state entries keeps only its low byte; for example 300
                    // becomes 44.
                    b[i] = (byte) (state[i] & 0xff);
                }
                CodecUtil.writeEncodedBytes(b, RC4S_ARRAY_SIZE, pb);
            }
        }
    }

}
