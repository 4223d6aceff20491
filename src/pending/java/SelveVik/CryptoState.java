package SelveVik;

/**
 * Wraps one EcKeyParams record plus input and output packet buffers; the byte getters convert the
 * record's string fields on each call.
 */
public class CryptoState extends StateBase {

    private EcKeyParams state = new EcKeyParams();
    private PacketBuffer input = new PacketBuffer();
    private PacketBuffer output = new PacketBuffer();

    public byte[] getStateBytes() {
        return StringUtil.toBytes(state.stateData);
    }

    public byte[] getInputBytes() {
        return StringUtil.toBytes(state.inputData);
    }

    public byte[] getOutputBytes() {
        return StringUtil.toBytes(state.outputData);
    }

    public int getCounter() {
        return state.counter;
    }

    public void setCounter(int v) {
        state.counter = v;
    }

    public void absorb(EcKeyParams p, boolean z) {
        state.absorb(p, z);
    }

    public void absorbInto(EcKeyParams p, boolean z) {
        p.absorb(state, z);
    }

    /**
     * Clears the record and both buffers, then zeroes the counter, so a reset object reports ready
     * again only if the cleared record is neither pending nor closed.
     */
    public void reset() {
        state.clear();
        input.reset();
        output.reset();
        setCounter(0);
    }

    public boolean isReady() {
        return !state.isPending() && !state.isClosed();
    }

    public boolean isActive() {
        return !this.state.isClosed();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same state record and buffers with this object.
        return super.clone();
    }

}
