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
        return this.store == null ? this.cachedValue : this.store.readInt(this.address + 8);
    }

    public void setCachedValue(long value) {
        if (this.store == null) {
            this.cachedValue = value;
        } else {
            this.store.writeInt(this.address + 8, value);
        }

    }

    public static CharCursor toPointer(RecordPointer pointer) {
        return new CharCursor(pointer.store, pointer.address);
    }

    // records are 12 bytes apart
    public int advance(int count) {
        this.address += count * 12;
        return this.address;
    }
}
