package SelveVik;

/**
 * A node of the PPMd sub-allocator's free lists. On the heap it is a free block: a stamp (all ones
 * while the block is free), the offset of the next free block and the block's size in units, at
 * offsets 0, 4 and 8. Without a heap it is the head of one list, keeping the first block and the
 * number of blocks in fields.
 */
class StoreNode {

    public OffsetBuffer buffer;
    public int offset;

    // list head: first block, block count and the heap the blocks lie on
    private int first;
    private long count;
    private OffsetBuffer heap;
    // Link of the current node read when it was reached, since walking a chain relinks its nodes.
    private int ahead = -1;

    public StoreNode(OffsetBuffer buffer, int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    public StoreNode() {
    }

    /** The stamp of a free block, or the number of blocks in a list. */
    public long getValue() {
        return buffer == null ? count : buffer.readInt(offset);
    }

    public void setValue(long value) {
        if (buffer == null) {
            count = value;
        } else {
            buffer.writeInt(offset, value);
        }
    }

    /** The first two bytes of the stamp. */
    public int readShort() {
        return buffer.readShort(offset);
    }

    private int link() {
        if (buffer == null) {
            return first;
        }
        return ahead >= 0 ? ahead : (int) buffer.readInt(offset + 4);
    }

    private void setLink(int link) {
        if (buffer == null) {
            first = link;
        } else {
            ahead = -1;
            buffer.writeInt(offset + 4, link);
        }
    }

    public boolean hasNext() {
        return link() != 0;
    }

    /** The node after this one; its offset is 0 at the end of the list. */
    public StoreNode getNext() {
        return new StoreNode(buffer == null ? heap : buffer, link());
    }

    /** Moves this view on to the next node of the chain and returns that node. */
    public CharCursor next() {
        int node = link();
        offset = node;
        ahead = (int) buffer.readInt(node + 4);
        return new CharCursor(buffer, node);
    }

    /** Unlinks the node after this one. */
    public void remove() {
        setLink(getNext().link());
    }

    /** Links node (null ends the chain) after this one. */
    public void setNode(StoreNode node) {
        setLink(node == null ? 0 : node.offset);
    }

    public void appendRecord(StoreNode node) {
        setNode(node);
    }

    /** Puts a free block of the given units in front of this list. */
    public void push(CharCursor block, int units) {
        heap = block.buffer;
        heap.writeInt(block.position, 0xFFFFFFFFL);
        heap.writeInt(block.position + 4, link());
        heap.writeInt(block.position + 8, units);
        setLink(block.position);
        count++;
    }

    /** Takes the first block off this list. */
    public CharCursor pop() {
        int node = link();
        setLink((int) heap.readInt(node + 4));
        count--;
        return new CharCursor(heap, node);
    }

    public static CharCursor toRef(StoreNode node) {
        return new CharCursor(node.buffer, node.offset);
    }
}
