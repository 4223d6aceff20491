package SelveVik;

import java.security.SecureRandom;

/**
 * Generates random bytes from a hash-based state of two 55-byte arrays, key and v, whose size
 * comes from the 440-bit seed length. The first request creates a SecureRandom and seeds the state
 * from 32 bytes of its output; any request reseeds first when reseedRequested is set or the
 * counter passes 2^48. Each request optionally mixes extra input into key, hashes an incrementing
 * copy of key to fill the output, then updates key from a hash of itself, v and the counter.
 */
class HashDrbg extends RandomByteGenerator {
    private static final byte[] ZERO_MARKER = { 0 };
    private static final byte[] ONE_MARKER = { 1 };

    private SecureRandom random = null;
    private DigestCodec hash = RandomBytes.createDigest("sha256");
    /**
     * Sets the size of key and v: 440 / 8 = 55 bytes each.
     */
    private int seedBits = 440;
    private int entropyLength = 32;
    private byte[] nonce = null;
    private byte[] personalString = null;
    /**
     * When true, the next request reseeds first; nothing in this class clears it, so each later
     * request also reseeds while it stays set.
     */
    boolean reseedRequested = false;
    private long reseedCounter = 0L;
    private byte[] v;
    private byte[] key;

    public HashDrbg() throws ProtocolException {
    }

    @Override
    public void nextBytes(final byte[] chunk) {
        generate(chunk);
    }

    public void generate(final byte[] destination) {
        generateWithInput(destination, null);
    }

    public void generateWithInput(final byte[] destination, final byte[] input) {
        // An empty destination returns before the generator is instantiated.
        if (destination.length == 0)
            return;
        try {
            // A null random means the state has not been seeded yet, so seeding happens on the
            // first non-empty request.
            if (this.random == null)
                instantiate();
            processRequest(destination, input);
        } catch (Exception e) {
            // Any failure is rethrown as ProviderException with only the original message passed
            // on.
            throw new ProviderException(e.getMessage());
        }
    }

    private void instantiate() throws ProtocolException {
        random = new SecureRandom();
        byte[] entropy = newEntropy();
        // deriveKey skips null seeds, so with no nonce or personalization set the key comes from
        // the entropy alone.
        initState(entropy, nonce, personalString, null);
    }

    private void reseedUpdate(final byte[] input) throws ProtocolException {
        byte[] entropy = newEntropy();
        // The ONE_MARKER byte and the old key are hashed ahead of fresh entropy and the optional
        // input, so the new key depends on the previous state; initState then rederives v and
        // resets the counter to 1.
        initState(ONE_MARKER,
                key,
                entropy, input);
    }

    private void processRequest(final byte[] destination, final byte[] input)
            throws ProtocolException {
        // Rejects requests over 65536 bytes; multiplying both sides by 8 leaves the bound
        // unchanged.
        if (destination.length * 8 > (1 << 16) * 8)
            throw new ProtocolException("Invalid data length");
        if (this.reseedCounter > (1L << 48) || this.reseedRequested)
            reseedUpdate(input);
        byte[] data = new byte[1];
        // With extra input, key gains H(0x02 || key || input) before output is produced.
        if (input != null) {
            data[0] = 2;
            hash.reset();
            hash.updateInto(data, 0, 1, null, 0);
            hash.updateInto(key, 0, key.length, null, 0);
            hash.update(input, 0, input.length);
            byte[] inputHash = RandomBytes.finishDigest(hash);
            addBytes(key, inputHash);
        }
        generateOutput(destination);
        data[0] = 3;
        hash.reset();
        hash.updateInto(data, 0, 1, null, 0);
        hash.update(key, 0, key.length);
        // Only the low 32 bits of the counter are encoded, big-endian.
        byte[] reseedCounterBytes = new byte[4];
        reseedCounterBytes[0] = (byte) (this.reseedCounter >> 24);
        reseedCounterBytes[1] = (byte) (this.reseedCounter >> 16);
        reseedCounterBytes[2] = (byte) (this.reseedCounter >> 8);
        reseedCounterBytes[3] = (byte) this.reseedCounter;
        // After output, key += H(0x03 || key) + v + counter bytes, each addition modulo 2^440
        // through addBytes, so the next request starts from a different key.
        addBytes(key, RandomBytes.finishDigest(hash));
        addBytes(key, v);
        addBytes(key, reseedCounterBytes);
        this.reseedCounter++;
    }

    private void initState(final byte[] entropy, final byte[] nonce,
            final byte[] personalization, final byte[] rest)
            throws ProtocolException {
        key = deriveKey(entropy, nonce, personalization, rest);
        // v is derived from the fresh key prefixed by a zero byte.
        v = deriveKey(ZERO_MARKER, key, null, null);
        reseedCounter = 1L;
    }

    private byte[] newEntropy() {
        byte[] entropy = new byte[this.entropyLength];
        this.random.nextBytes(entropy);
        return entropy;
    }

    private void generateOutput(final byte[] destination)
            throws ProtocolException {
        int requestedBytes = destination.length;
        int bytesProcessed = 0;
        // If the digest is 32 bytes, a 40-byte request gives blocksNeeded = 2 and the loop runs
        // for i = 0, 1 and 2, copying 32, 8 and then 0 bytes.
        int blockSizeBytes = RandomBytes.digestBits(this.hash) / 8;
        int bytesToProcess = 0;
        int blocksNeeded = (requestedBytes + blockSizeBytes - 1)
                / blockSizeBytes;
        // Works on a copy so key itself is not changed here; each block hashes data and then adds
        // 1 to it.
        byte[] data = new byte[this.key.length];
        System.arraycopy(this.key, 0, data, 0, this.key.length);
        byte[] nextVBits;
        hash.reset();
        int i = 0;
        while (i <= blocksNeeded) {
            bytesToProcess = blockSizeBytes;
            if (bytesToProcess + bytesProcessed > requestedBytes)
                bytesToProcess = requestedBytes - bytesProcessed;
            nextVBits = hash.transform(data);
            System.arraycopy(nextVBits, 0, destination, bytesProcessed,
                    bytesToProcess);
            bytesProcessed += bytesToProcess;
            addBytes(data, ONE_MARKER);
            i++;
        }
    }

    private byte[] deriveKey(final byte[] seed1, final byte[] seed2,
            final byte[] seed3, final byte[] seed4) throws ProtocolException {
        int blockSizeBytes = RandomBytes.digestBits(this.hash) / 8;
        int bytesToProcess = 0;
        // With a 32-byte digest, 55 bytes need (55 + 31) / 32 = 2 blocks: 32 bytes from the first
        // and 23 from the second.
        int blocksNeeded = ((this.seedBits / 8) + blockSizeBytes - 1)
                / blockSizeBytes;
        int i = 1;
        int bytesProcessed = 0;
        byte[] data = new byte[5];
        byte[] newKey = new byte[this.seedBits / 8];
        while (i <= blocksNeeded) {
            // Each block hashes a counter byte, the 4-byte big-endian seed length and the non-null
            // seeds in order, so the blocks differ only in the counter.
            data[0] = (byte) i;
            data[1] = (byte) (this.seedBits >> 24);
            data[2] = (byte) (this.seedBits >> 16);
            data[3] = (byte) (this.seedBits >> 8);
            data[4] = (byte) this.seedBits;
            hash.reset();
            hash.updateInto(data, 0, 5, null, 0);
            if (seed1 != null)
                hash.updateInto(seed1, 0, seed1.length, null, 0);
            if (seed2 != null)
                hash.updateInto(seed2, 0, seed2.length, null, 0);
            if (seed3 != null)
                hash.updateInto(seed3, 0, seed3.length, null, 0);
            if (seed4 != null)
                hash.updateInto(seed4, 0, seed4.length, null, 0);
            bytesToProcess = blockSizeBytes;
            if (bytesToProcess + bytesProcessed > newKey.length)
                bytesToProcess = newKey.length - bytesProcessed;
            hash.update(CryptoConfigBase.EMPTY_BYTES, 0, 0);
            System.arraycopy(RandomBytes.finishDigest(hash), 0, newKey, bytesProcessed,
                    bytesToProcess);
            bytesProcessed += bytesToProcess;
            i++;
        }
        return newKey;
    }

    // Adds source to destination as big-endian unsigned numbers; the carry out of the top byte is dropped.
    private void addBytes(final byte[] destination, final byte[] source) {
        int carry = 0;
        // Source must not be longer than destination. Example: destination {0x00, 0xFF} plus
        // source {0x01} gives 0x100 in the last byte, stored as 0x00 with carry 1, and the second
        // loop then makes the first byte 0x01.
        for (int i = 1; i <= source.length; i++) {
            int j = (destination[destination.length - i] & 0xFF)
                    + (source[source.length - i] & 0xFF) + carry;
            if (j > 0xFF) {
                carry = 1;
            } else {
                carry = 0;
            }
            destination[destination.length - i] = (byte) j;
        }
        // Propagates the carry through the remaining high-order bytes of destination.
        for (int i = (source.length + 1); i <= destination.length; i++) {
            int j = (destination[destination.length - i] & 0xFF) + carry;
            if (j > 0xFF) {
                carry = 1;
            } else {
                carry = 0;
            }
            destination[destination.length - i] = (byte) j;
        }
    }
}
