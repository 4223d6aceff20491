package SelveVik;

/**
 * Record view backed by a store at an address, or by a local field when there is no store.
 */
class RecordPointer extends StoreNode {
    private long cachedValue;

    public RecordPointer(OffsetBuffer buffer, int address) {
        super(buffer, address);
    }

    public RecordPointer() {
    }

    // the value sits 8 bytes into the record; without a store it is kept locally
    public long getCachedValue() {
        return this.buffer == null ? this.cachedValue : this.buffer.readInt(this.offset + 8);
    }

    public void setCachedValue(long value) {
        if (this.buffer == null) {
            this.cachedValue = value;
        } else {
            this.buffer.writeInt(this.offset + 8, value);
        }

    }

    public static CharCursor toPointer(RecordPointer pointer) {
        return new CharCursor(pointer.buffer, pointer.offset);
    }

    // records are 12 bytes apart
    public int advance(int count) {
        this.offset += count * 12;
        return this.offset;
    }
}
