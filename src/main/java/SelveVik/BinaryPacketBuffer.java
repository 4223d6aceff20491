/*
 * Holds a byte array with a content end (limit) and one cursor (position) that reads and writes
 * share. Writes put bytes at the cursor, grow the array through ensureCapacity, and move cursor
 * and limit forward together. Reads check ensureReadable against limit and then move the cursor.
 * Multi-byte values go through the MemoryAccessor that createCodec returns, and a subclass can
 * replace it. Many public methods are other names for the same core calls, so several protocol
 * codecs can use one buffer type.
 */
package SelveVik;

public class BinaryPacketBuffer {
    /**
     * The backing array may be longer than limit; only the bytes before limit are content.
     */
    protected byte[] bytes = CryptoConfigBase.EMPTY_BYTES;
    protected int limit = 0;
    protected MemoryAccessor codec = null;
    protected int position = 0;
    /**
     * When true, ensureCapacity adds half again when it grows the array; when false it grows to
     * the exact size needed. The constructors here leave it false.
     */
    protected boolean growable = false;

    BinaryPacketBuffer() {
        // Every other constructor chains to this one, so codec is set before any data or write
        // call uses it.
        codec = createCodec();
    }

    BinaryPacketBuffer(byte[] contents, int offset, int length) {
        this();
        setDataRange(contents, offset, length);
    }

    BinaryPacketBuffer(byte[] contents) {
        this(contents, 0, contents.length);
    }

    BinaryPacketBuffer(int len) {
        this(new byte[len]);
        // The array of len bytes becomes spare capacity: limit goes back to 0, so the buffer
        // starts empty with position 0.
        this.limit = 0;
    }

    /** Create packet codec. */
    protected MemoryAccessor createCodec() {
        return (new UnsafeLongCodec());
    }

    /** Remove bytes from the array. */
    public void removeBytes(int startIndex, int count) throws ProviderException {
        // The bound is the array length, not limit. Example: an array of 10 with start 2 and count
        // 3 makes a 7-byte array holding bytes 0-1 and then 5-9.
        if ((startIndex + count) > bytes.length) {
            throw new ProviderException("");
        }

        byte[] removeBuffer = new byte[bytes.length - count];

        if (startIndex > 0) {
            System.arraycopy(bytes, 0, removeBuffer, 0, startIndex);
        }

        System.arraycopy(bytes, startIndex + count, removeBuffer, startIndex,
                removeBuffer.length - startIndex);

        bytes = removeBuffer;
        limit -= count;
        // After removal the cursor moves to the new end of content, ready for appending.
        position = limit;
    }

    public void setData(byte[] data) {
        this.bytes = data;
        this.limit = data.length;
    }

    public void setDataRange(byte[] data, int offset, int length) {
        // A whole-array range is kept by reference, so later changes to the caller's array show in
        // the buffer; any other range goes through StringUtil.slice.
        if (offset == 0 && length == data.length) {
            setData(data);
        } else {
            setData(StringUtil.slice(data, offset, length));
        }
    }

    public void setByte(int index, byte b) {
        bytes[index] = b;
    }

    public byte getByte(int index) {
        return (bytes[index]);
    }

    public void writeShortAt(int index, long value) {
        codec.writeToAddress(value, bytes, index, 2);
    }

    public int readShortAt(int index) {
        // The short cast sign-extends the low 16 bits, so a stored 0xFFFF reads as -1 here and as
        // 65535 from readUnsignedShortAt.
        return (((short) codec.readLongFrom(bytes, index, 2)));
    }

    public int readUnsignedShortAt(int index) {
        return (((int) (codec.readLongFrom(bytes, index, 2)) & 0xffff));
    }

    public void writeIntAt(int index, long value) {
        codec.writeToAddress(value, bytes, index, 4);
    }

    public int readIntAt(int index) {
        return (((int) codec.readLongFrom(bytes, index, 4)));
    }

    public long readUnsignedIntAt(int index) {
        // Returns the codec's 4-byte read without the int cast that readIntAt applies.
        return ((codec.readLongFrom(bytes, index, 4)));
    }

    public void writeMediumAt(int index, int value) {
        codec.writeToAddress(value, bytes, index, 3);
    }

    public int readMediumAt(int index) {
        return (((int) codec.readLongFrom(bytes, index, 3)));
    }

    public byte[] copyBytes(int offset, int length) {
        return StringUtil.slice(bytes, offset, length);
    }

    public int getLimit() {
        return limit;
    }

    // The length of the content, and the content as an array, under the names writers use.
    public int length() {
        return limit;
    }

    public byte[] toByteArray() {
        return toArray();
    }

    public void copyTo(int srcOffset, int srcLen, byte[] dest, int destOffset) {
        // Copies as many bytes as both the content after srcOffset and the room after destOffset
        // allow. Example: limit 10, srcOffset 6, srcLen 8 and 3 bytes of room copy 3 bytes.
        int copyLen = Math.min(limit - srcOffset, srcLen);
        copyLen = Math.min(dest.length - destOffset, copyLen);

        System.arraycopy(bytes, srcOffset, dest, destOffset, copyLen);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int value) {
        position = value;
    }

    public void advance(int count) {
        position += count;
    }

    public void clear() {
        // Unlike reset, this drops the array, so the next write must allocate a new one.
        this.bytes = CryptoConfigBase.EMPTY_BYTES;
        this.limit = 0;
        this.position = 0;
    }

    public void rewind() {
        this.position = 0;
    }

    public int remaining() {
        return (getLimit() - getPosition());
    }

    public byte[] toArray() {
        // When the array is exactly full, the live array itself is returned, so writes into it
        // change the buffer; otherwise the first limit bytes come back through slice.
        if (limit == bytes.length) {
            return bytes;
        } else {
            return StringUtil.slice(bytes, 0, limit);
        }
    }

    public byte[] getBuffer() {
        return bytes;
    }

    /**
     * Creates a copy of the array starting at the offset.
     */
    public byte[] getBytesFrom(int offset) {
        return StringUtil.slice(bytes, offset, limit - offset);
    }

    /** This needs to be called before any write operations to ensure there's enough space. */
    protected void ensureCapacity(int length) {
        // Capacity is measured from the cursor, not from limit. Example: an array of 10, position
        // 8 and length 6 give missing 4; growable makes 14 + 7 = 21 bytes, otherwise 14. Only the
        // first position bytes are copied into the new array.
        int missing = (position + length) - bytes.length;

        if (missing > 0) {
            if (growable) {
                byte[] t = new byte[bytes.length + missing + ((bytes.length + missing) / 2)];
                System.arraycopy(bytes, 0, t, 0, position);
                bytes = t;
            } else {
                byte[] t = new byte[bytes.length + missing];
                System.arraycopy(bytes, 0, t, 0, position);
                bytes = t;
            }
        }
    }

    /** Writes the whole array. */
    public void writeBytes(byte[] arr) {
        writeBytes(arr, 0, arr.length);
    }

    /**
     * Writes part of an array.
     */
    public void writeBytes(byte[] arr, int off, int len) {
        ensureCapacity(len);
        System.arraycopy(arr, off, bytes, position, len);
        position += len;
        // Cursor and limit move forward by the same count.
        limit += len;
    }

    public void writeCString(String str) {
        byte[] arr = StringUtil.encodeString(str);
        int count = 0;

        while ((count < arr.length) && (arr[count] != '\0')) {
            ++count;
        }

        // When a zero byte is found, the count includes it, so the string is cut at its first zero
        // and that zero is written as the terminator; for example, bytes a,0,b write a and 0.
        writeBytes(arr, 0, (count < arr.length) ? (count + 1) : count);

        // A terminator is added only when no zero byte was found; otherwise the embedded zero is
        // written and serves as the terminator.
        if (count == arr.length) {
            writeByte(0);
        }
    }

    public void writeBoolean(boolean val) {
        byte b = (byte) (val ? 1 : 0);
        writeByte(b);
    }

    public void writeByte(int val) {
        byte b = (byte) val;
        writeByte(b);
    }

    public void writeByte(byte val) {
        ensureCapacity(1);
        bytes[position++] = val;
        ++limit;
    }

    public void writeUnsignedShort(int val) {
        writeSized(val, 2);
    }

    // The names the MQTT code writes with.
    public void writeUShort(int val) {
        writeSized(val, 2);
    }

    public void writeShort(int val) {
        writeSized(val, 2);
    }

    public void writeRawByte(byte val) {
        writeByte(val);
    }

    public byte[] toBytes() {
        return toArray();
    }

    public void writeShort(short val) {
        writeSized(val, 2);
    }

    public void writeMedium(int val) {
        writeSized(val, 3);
    }

    public void writeInt(int val) {
        writeSized(val, 4);
    }

    public void writeInt(long val) {
        writeSized(val, 4);
    }

    public void writeLong(long val) {
        writeSized(val, 8);
    }

    /**
     * All fixed-width writers share this: make room, let the codec place len bytes of val at the
     * cursor, then move cursor and limit past them.
     */
    private void writeSized(long val, int len) {
        ensureCapacity(len);
        codec.writeToAddress(val, bytes, position, len);
        position += len;
        limit += len;
    }

    public void writeEncoded(String str, String encoding) {
        writeLengthPrefixed(StringUtil.encode(str, encoding));
    }

    public void writeLengthPrefixedString(String val) {
        writeLengthPrefixed(StringUtil.encodeString(val));
    }

    public void writeLengthPrefixed(byte[] arr) {
        writeLengthPrefixed(arr, 0, arr.length);
    }

    public void writeLengthPrefixed(byte[] arr, int off, int len) {
        // Making room for len + 4 first means one growth covers both the 4-byte length from
        // writeInt and the payload; for example, 5 payload bytes take 9 bytes.
        ensureCapacity(len + 4);
        writeInt(len);
        writeBytes(arr, off, len);
    }

    public void reserve(int length) {
        ensureCapacity(length);
        // The reserved span is filled through RandomBytes.fillRandom rather than left as zeros,
        // and it counts as content.
        RandomBytes.fillRandom(bytes, position, length);
        position += length;
        limit += length;
    }

    protected void ensureReadable(int requested) {
        if ((position + requested) > limit) {
            // Reads past limit fail with ProviderException code 0 instead of an array index error.
            throw new ProviderException(0, "Packet too short.");
        }
    }

    public int readInto(byte[] arr, int off, int length) {
        // When fewer than length bytes remain, this copies what is left and returns that count
        // without throwing; readBytes calls ensureReadable first, so its copy is always full.
        int count = Math.min(limit - position, length);
        System.arraycopy(bytes, position, arr, off, count);
        position += count;
        return count;
    }

    public byte[] readBytes(int length) {
        ensureReadable(length);
        byte[] ret = new byte[length];
        readInto(ret, 0, length);
        return ret;
    }

    public byte[] readRemaining() {
        return readBytes(limit - position);
    }

    public String readCString() {
        int idx = position;

        // Scans from the cursor to the first zero byte or to limit; the string is the bytes before
        // it, and the cursor moves one past it to skip the terminator.
        while ((idx < limit) && (bytes[idx] != 0)) {
            ++idx;
        }

        if (idx > limit) {
            throw new ProviderException(0, "Could not find null terminator for string.");
        }

        String result = StringUtil.fromRange(bytes, position, idx - position);
        position = idx + 1;
        return result;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public byte readByte() {
        ensureReadable(1);
        return bytes[position++];
    }

    public long readSized(int length) {
        ensureReadable(length);
        // All fixed-width reads go through here, so each one checks bounds before the codec reads
        // and then moves the cursor forward by the width.
        long ret = codec.readLongFrom(bytes, position, length);
        position += length;
        return ret;
    }

    public short readShort() {
        return (short) readSized(2);
    }

    public int readUnsignedShort() {
        return (int) (readSized(2) & 0xffff);
    }

    public int readMedium() {
        return (int) readSized(3);
    }

    public int readInt() {
        return (int) readSized(4);
    }

    public long readLong() {
        return readSized(8);
    }

    public String readString(String enc) {
        return StringUtil.decodeText(readLengthPrefixedBytes(), enc);
    }

    public String readString() {
        return StringUtil.fromBytes(readLengthPrefixedBytes());
    }

    public byte[] readBytes() {
        return readLengthPrefixedBytes();
    }

    /** An integer of the ssh.com key format: a 32-bit bit count, then the bytes. */
    public byte[] readMpint() {
        return readBitString();
    }

    public byte[] readRaw(int length) {
        return readBytes(length);
    }

    public void write(byte[] arr, int off, int len) {
        writeBytes(arr, off, len);
    }

    // The names the SSH, TLS and QPACK codecs use (RFC 4251 section 5: uint32 and length-prefixed
    // string); each is one of the methods above.
    public void write(byte[] arr) {
        writeBytes(arr, 0, arr.length);
    }

    public void writeString(String val) {
        writeLengthPrefixedString(val);
    }

    public void writeString(String val, String encoding) {
        writeEncoded(val, encoding);
    }

    public void writeBlob(byte[] arr) {
        writeLengthPrefixed(arr);
    }

    public byte[] readBlob() {
        return readLengthPrefixedBytes();
    }

    public String readEncodedString(String encoding) {
        return readString(encoding);
    }

    public void writeUInt32(int val) {
        writeInt(val);
    }

    public int readUInt32() {
        return readInt();
    }

    public void writeUInt8(int val) {
        // Only the low 8 bits are kept, so 0x1FF writes 0xFF.
        writeByte(val & 0xff);
    }

    public int readUInt8() {
        // Masking turns the signed byte into 0-255, so a stored 0xFF reads as 255.
        return readByte() & 0xff;
    }

    public void writeUInt16(int val) {
        writeUnsignedShort(val);
    }

    public int readUInt16() {
        return readUnsignedShort();
    }

    public void putInt(int val) {
        writeInt(val);
    }

    public void appendInt(int val) {
        writeInt(val);
    }

    public void skip(int count) {
        advance(count);
    }

    public int position() {
        return position;
    }

    public byte byteAt(int index) {
        return getByte(index);
    }

    public int getLength() {
        return limit;
    }

    public int size() {
        return limit;
    }

    // Empties the buffer for reuse; the array is kept.
    public void reset() {
        position = 0;
        limit = 0;
    }

    public byte[] readLengthPrefixedBytes() {
        // The 4-byte length is read first through readInt, then readBytes checks that many bytes
        // against the remaining content before reading them.
        return readBytes(readInt());
    }

    public byte[] readBitString() {
        /* The int is the number of bits. Convert to bytes. */
        int numBits = readInt();
        // Rounds up to whole bytes: 9 bits gives (9 + 7) / 8 = 2 bytes, and 16 bits also gives 2.
        int numBytes = ((numBits + 7) / 8);

        return readBytes(numBytes);
    }
}
