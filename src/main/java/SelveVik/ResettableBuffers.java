package SelveVik;

/**
 * List of variable buffers, which can be reset.
 */
public class ResettableBuffers
        implements Cloneable {

    /**
     * Groups nine PacketBuffers and a count so that reset can clear them all together; apart from
     * the constructor, reset and clone touch them, and nothing else gives access to them.
     */
    private PacketBuffer keys = new PacketBuffer();
    private PacketBuffer values = new PacketBuffer();
    private PacketBuffer names = new PacketBuffer();
    private PacketBuffer types = new PacketBuffer();
    private int count;
    private PacketBuffer flags = new PacketBuffer();
    private PacketBuffer offsets = new PacketBuffer();
    private PacketBuffer lengths = new PacketBuffer();
    private PacketBuffer indexes = new PacketBuffer();
    private PacketBuffer extras = new PacketBuffer();

    public ResettableBuffers() {
    }

    public void reset() {
        keys.clear();
        values.clear();
        names.clear();
        types.clear();
        count = 0;
        flags.clear();
        offsets.clear();
        lengths.clear();
        indexes.clear();
        extras.clear();
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // super.clone copies the fields shallowly, so the clone shares each PacketBuffer with the
        // original, and a reset on either clears both.
        ResettableBuffers c = (ResettableBuffers) super.clone();

        return c;
    }
}
