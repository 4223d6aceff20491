/*
 * Holds six PacketBuffers and the last sequence and acknowledgement numbers, and can be reset to
 * an empty state or cloned.
 */
package SelveVik;

public class TrackerState implements Cloneable {
	private PacketBuffer sendWindow = new PacketBuffer();
	private PacketBuffer recvWindow = new PacketBuffer();
	private PacketBuffer pendingSet = new PacketBuffer();
	private PacketBuffer inflightSet = new PacketBuffer();
	private PacketBuffer retransSet = new PacketBuffer();
	private PacketBuffer closedSet = new PacketBuffer();
	private long lastSeq;
	private long lastAck;

	public TrackerState() {
		// reset also matters for a new object, because it sets lastSeq and lastAck to -1 rather
		// than the default 0.
		this.reset();
	}

	public void reset() {
		this.lastSeq = -1;
		this.lastAck = -1;
		this.sendWindow.clear();
		this.recvWindow.clear();
		this.pendingSet.clear();
		this.inflightSet.clear();
		this.retransSet.clear();
		this.closedSet.clear();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the same six PacketBuffer objects with the
		// original.
		return super.clone();
	}
}
