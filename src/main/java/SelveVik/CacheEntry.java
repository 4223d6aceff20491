/*
 * Wraps a QuicPacket at a given position and copies its packet number, encoded length and two
 * frame flags into fields once, at construction.
 */
package SelveVik;

class CacheEntry {
    private QuicPacket packet;

    long size;
    long position;
    int depth;

    boolean readOnly;

    boolean cached;

    public CacheEntry(QuicPacket packet, long position) {
        this.packet = packet;
        // size holds the packet number and depth the encoded length, as read from the packet here.
        this.size = packet.getPacketNumber();
        this.position = position;
        this.depth = packet.getEncodedLength();
        this.cached = packet.hasOtherFrames();
        this.readOnly = packet.hasAckFrame();
    }

    public boolean isMemoryBacked() {
        return packet instanceof ShortHeaderPacket;
    }

    public QuicPacket getSource() {
        return packet;
    }
}
