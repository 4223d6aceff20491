/*
 * Holds a dirty flag, a timestamp, three packet buffers and three last values, all returned to
 * their empty state by reset, which the constructor also calls.
 */
package SelveVik;

public class SessionState2 implements Cloneable {
    private boolean dirty;
    private long timestamp;
    private PacketBuffer bufferA = new PacketBuffer();
    private PacketBuffer bufferB = new PacketBuffer();
    private PacketBuffer bufferC = new PacketBuffer();
    private long lastA;
    private long lastB;
    private long lastC;

    public SessionState2() {
        reset();
    }

    /**
     * Uses -1 as the unset value for the timestamp and the three last values.
     */
    public void reset() {
        this.dirty = false;
        this.lastC = -1;
        this.lastB = -1;
        this.lastA = -1;
        this.timestamp = -1;

        this.bufferA.clear();
        this.bufferB.clear();
        this.bufferC.clear();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
