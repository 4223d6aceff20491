package SelveVik;

/**
 * Holds one EC key (a JWE ephemeral key or an engine's key): the curve id, the public point X and
 * Y and the private value d, plus input and output packet buffers.
 */
public class CryptoState extends StateBase {

    private EcKeyParams state = new EcKeyParams();
    private PacketBuffer input = new PacketBuffer();
    private PacketBuffer output = new PacketBuffer();

    private static byte[] orEmpty(byte[] value) {
        return value == null ? CryptoConfigBase.EMPTY_BYTES : value;
    }

    /** The private value d. */
    public byte[] getStateBytes() {
        return orEmpty(state.privateKey);
    }

    /** The public X coordinate. */
    public byte[] getInputBytes() {
        return orEmpty(state.publicX);
    }

    /** The public Y coordinate. */
    public byte[] getOutputBytes() {
        return orEmpty(state.publicY);
    }

    /** The curve id. */
    public int getCounter() {
        return state.curve;
    }

    public void setCounter(int v) {
        state.curve = v;
    }

    // Copies the key from one record to another; the private value only when z is true.
    private static void copyKey(EcKeyParams from, EcKeyParams to, boolean z) {
        to.curve = from.curve;
        to.encodedParams = from.encodedParams;
        to.publicX = from.publicX;
        to.publicY = from.publicY;
        to.publicKey = from.publicKey;
        to.privateKey = z ? from.privateKey : null;
    }

    public void absorb(EcKeyParams p, boolean z) {
        copyKey(p, state, z);
    }

    public void absorbInto(EcKeyParams p, boolean z) {
        copyKey(state, p, z);
    }

    public void storeKey(EcKeyParams p, boolean z) {
        absorb(p, z);
    }

    public void copyTo(EcKeyParams p, boolean z) {
        absorbInto(p, z);
    }

    /**
     * Clears the key and both buffers; the curve id goes back to 0.
     */
    public void reset() {
        state = new EcKeyParams();
        input.reset();
        output.reset();
        setCounter(0);
    }

    /** True when no key is held. */
    public boolean isReady() {
        return !state.hasPublicKey() && !state.hasPrivateKey();
    }

    /** True when no private value is held. */
    public boolean isActive() {
        return !this.state.hasPrivateKey();
    }

    public void clear() {
        reset();
    }

    public boolean isEmpty() {
        return isReady();
    }

    public boolean isPrivateKeyEmpty() {
        return isActive();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same state record and buffers with this object.
        return super.clone();
    }

}
