/*
 * Groups one header counter object and four packet buffers for sent, received, lost and
 * acknowledged traffic. All five are created in the constructor, so no field is null afterwards.
 */
package SelveVik;

class MetricsBundle {
    public JweHeader headerCounters = null;
    public PacketBuffer sentCounters = null;
    public PacketBuffer receivedCounters = null;
    public PacketBuffer lostCounters = null;
    public PacketBuffer ackCounters = null;

    public MetricsBundle() {
        this.headerCounters = new JweHeader();
        this.sentCounters = new PacketBuffer();
        this.receivedCounters = new PacketBuffer();
        this.lostCounters = new PacketBuffer();
        this.ackCounters = new PacketBuffer();
    }

    /**
     * Resets the objects in place, so callers holding them see them emptied.
     */
    public void resetAll() {
        this.headerCounters.reset();
        this.sentCounters.clear();
        this.receivedCounters.clear();
        this.lostCounters.clear();
        this.ackCounters.clear();
    }
}
