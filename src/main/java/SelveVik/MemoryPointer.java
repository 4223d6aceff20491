/*
 * Reads and writes one record in an OffsetBuffer at a fixed address. The record holds a short at
 * the address, a second short one offset further, and a block reference stored as an int two
 * offsets further. A reference of zero means there is no block.
 */
package SelveVik;

class MemoryPointer {
    private OffsetBuffer memory;
    int address;

    public MemoryPointer(OffsetBuffer memory, int address) {
        this.memory = memory;
        this.address = address;
    }

    public MemoryPointer copy() {
        return new MemoryPointer(this.memory, this.address);
    }

    public short getShort() {
        int offset = this.address;
        return (short)this.memory.readChar(offset);
    }

    public void putShort(short value) {
        int offset = this.address;
        this.memory.writeChar(offset, (char)value);
    }

    public short getNextShort() {
        int offset = this.address + 1;
        return (short)this.memory.readChar(offset);
    }

    public void putNextShort(short value) {
        int offset = this.address + 1;
        this.memory.writeChar(offset, (char)value);
    }

    public void addToNextShort(short delta) {
        this.putNextShort((short)(this.getNextShort() + delta));
    }

    public CharCursor getBlockRef() {
        int offset = this.address + 2;
        int position = (int)this.memory.readInt(offset);
        return position == 0 ? null : new CharCursor(this.memory, position);
    }

    /**
     * A null block is written as 0, which getBlockRef turns back into null; copies made by copy
     * share the same buffer.
     */
    public void putBlockRef(CharCursor block) {
        int offset = this.address + 2;
        long position = block == null ? 0L : block.getPosition();
        this.memory.writeInt(offset, position);
    }

    public BufferCursor asFieldRef() {
        return new BufferCursor(this.memory, this.address);
    }
}
