package SelveVik;

/**
 * A PPMd state on the heap, as one cell of a context's list: the symbol, its count (freq) and the
 * successor context or text position, at offsets 0, 1 and 2 of six bytes. The cursor can walk the
 * list cell by cell.
 */
class BufferCursor {

    public OffsetBuffer memory;
    public int address;

    public BufferCursor(OffsetBuffer memory, int address) {
        this.memory = memory;
        this.address = address;
    }

    /** The cell index cells away from this one. */
    public MemoryPointer cellAt(int index) {
        return new MemoryPointer(memory, address + 6 * index);
    }

    public BufferCursor cursorAt(int index) {
        return new BufferCursor(memory, address + 6 * index);
    }

    public BufferCursor copyCursor() {
        return new BufferCursor(memory, address);
    }

    public BufferCursor moveNext() {
        address += 6;
        return this;
    }

    public BufferCursor movePrev() {
        address -= 6;
        return this;
    }

    /** The symbol. */
    public short getCellValue() {
        return (short) memory.readChar(address);
    }

    /** The count (freq). */
    public short getCellIndex() {
        return (short) memory.readChar(address + 1);
    }

    public short setCellIndex(short freq) {
        memory.writeChar(address + 1, (char) freq);
        return freq;
    }

    public void advanceIndex(short delta) {
        setCellIndex((short) (getCellIndex() + delta));
    }

    /** The successor, or null if there is none. */
    public CharCursor getPage() {
        return cellAt(0).getBlockRef();
    }

    public void setPage(CharCursor page) {
        cellAt(0).putBlockRef(page);
    }

    public FileHeader snapshot() {
        return new FileHeader(cellAt(0));
    }

    /** Writes a snapshot back into this cell. */
    public void restore(FileHeader cell) {
        TreeCoder.storeEntry(cellAt(0), cell);
    }

    /** Copies the six bytes of the cell at from into the cell index cells away. */
    public void copyCell(int index, MemoryPointer from) {
        int to = address + 6 * index;
        for (int i = 0; i < 6; i++) {
            memory.writeChar(to + i, memory.readChar(from.address + i));
        }
    }
}
