package SelveVik;

/**
 * Implements the SHA512 hash algorithm.
 */
public class HmacSha512 extends HmacEngine {

    /**
     * Initializes a new instance of the class.
     *
     * @throws ProtocolException
     */
    public HmacSha512() throws ProtocolException {
        // A null seed is passed through to HmacEngine unchanged.
        this(null);
    }

    /**
     * Initializes a new instance of the class.
     *
     * @param seed The starting seed.
     * @throws ProtocolException
     */
    public HmacSha512(byte[] seed) throws ProtocolException {
        super("SHA512", seed);
    }
}
