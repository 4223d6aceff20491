/*
 * Mutable position over an OffsetBuffer: reads and writes go to the buffer at the current
 * position, and advance moves it by any signed delta. The static converters wrap the same buffer
 * and position in other pointer types. copy shares the buffer but gets its own position.
 */
package SelveVik;

class CharCursor {

    public OffsetBuffer buffer;
    public int position;

    public CharCursor(OffsetBuffer buffer,
                          int position) {
        this.buffer = buffer;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void advance(int delta) {
        this.position += delta;
    }

    public char currentChar() {
        return buffer.readChar(position);
    }

    public void writeChar(char ch) {
        buffer.writeChar(position, ch);
    }

    public static RecordPointer toRecordPointer(CharCursor cursor) {
        return new RecordPointer(cursor.buffer, cursor.position);
    }

    public static BufferCursor toBufferCursor(CharCursor cursor) {
        // Only this converter accepts a null cursor; the other two dereference it.
        return cursor == null ? null : new BufferCursor(cursor.buffer, cursor.position);
    }

    public static StoreNode toStoreNode(CharCursor cursor) {
        return new StoreNode(cursor.buffer, cursor.position);
    }

    public CharCursor copy() {
        return new CharCursor(buffer, position);
    }

}
