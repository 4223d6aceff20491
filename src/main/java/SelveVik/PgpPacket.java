/*
 * Holds an OpenPGP packet or subpacket body and keeps it in step with subclass fields through a
 * three-value state. Setting a tag or marking fields modified sets state 1, and getBodyBytes then
 * rebuilds the body with encodeBody. Loading raw bytes sets state 2, and decodeIfNeeded then
 * rewinds the offset and runs parseBody; both paths return to idle. Read helpers take lengths,
 * timestamps, MPIs, key IDs and length-prefixed fields from a moving offset after a bounds check,
 * and static writers append the same forms. Static helpers also encode header lengths and print
 * packet lists.
 */
package SelveVik;

import java.util.Vector;

class PgpPacket extends BaseObject {

    /**
     * Scratch buffer that describe refills on each call; copyFrom appends another packet's text
     * into it.
     */
    protected PacketBuffer text = new PacketBuffer();
    protected static final byte[] EMPTY_BYTES = CryptoConfigBase.EMPTY_BYTES;
    /**
     * Read position in the body shared by all read helpers; each helper advances it by the bytes
     * it consumed.
     */
    protected int offset;

    private boolean enabled;
    private int tag;
    /**
     * Body bytes, either produced by encodeBody from the fields or loaded raw and waiting for
     * parseBody.
     */
    private PacketBuffer data = new PacketBuffer();
    // 0 = idle, 1 = body must be encoded, 2 = body must be parsed
    private int state;
    private boolean subpacket;
    private boolean critical;

    public PgpPacket() {
        super();
        this.enabled = true;
        this.tag = 0;
        this.data.clear();
        this.state = 0;
        this.offset = 0;
        this.subpacket = false;
        this.critical = false;
    }

    /**
     * Setting a tag also marks the body for encoding, so the next body read runs encodeBody.
     */
    public void setTag(int value) {
        this.tag = value;
        this.state = 1;
    }

    public void initSubpacket(int tag, boolean critical) {
        this.critical = critical;
        subpacket = true;
        // setTag runs last, so the subpacket ends in the encoding state.
        setTag(tag);
    }

    /**
     * Encodes lazily: only in state 1 is the buffer cleared and rebuilt by encodeBody. In states 0
     * and 2 the stored bytes come back as they are, so raw bytes still waiting to be parsed are
     * returned unparsed.
     */
    public byte[] getBodyBytes() {
        if (isEncoding()) {
            data.clear();
            encodeBody(data);
            markIdle();
        }
        return data.getBytes();
    }

    public int getBodyLength() {
        // Called only for its side effect, so that a pending encode updates the body before its
        // length is read.
        getBodyBytes();
        return data.getLength();
    }

    public void appendData(byte[] bytes, int length) {
        data.setBytes(bytes, length);
        markReady();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean v) {
        enabled = v;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return tag;
    }

    public byte[] getBody() {
        return getBodyBytes();
    }

    public byte[] getData() {
        return getBodyBytes();
    }

    public byte[] getBytes() {
        return getBodyBytes();
    }

    public int getLength() {
        return getBodyLength();
    }

    public void clear() {
        reset();
    }

    // Takes a raw body under the given tag; it is parsed when first read.
    public void setContent(int tag, byte[] body) {
        this.tag = tag;
        // body.length is read here, so a null body throws NullPointerException.
        data.setBytes(body, body.length);
        markReady();
    }

    public void reset() {
        data.clear();
        markIdle();
        // Clears the body, drops any pending encode or parse, and rewinds the read offset.
        resetOffset();
    }

    public boolean isPartial() {
        return false;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isSubpacket() {
        return subpacket;
    }

    /**
     * Hooks for subclasses. Both do nothing here, so a plain PgpPacket encodes to an empty body.
     */
    protected void parseBody() throws ProtocolException { }

    protected void encodeBody(PacketBuffer buffer) throws ProtocolException { }

    protected void decodeIfNeeded() {
        if (isReady()) {
            // The offset is rewound before parseBody so parsing starts at the first body byte; the
            // state returns to idle only after parseBody finishes.
            resetOffset();
            parseBody();
            markIdle();
        }
    }

    protected void startEncoding() {
        data.clear();
        state = 1;
    }

    protected void markReady() {
        state = 2;
    }

    protected void markIdle() {
        state = 0;
    }

    protected boolean isEncoding() {
        return state == 1;
    }

    protected boolean isReady() {
        return state == 2;
    }

    protected int getOffset() {
        return offset;
    }

    protected void resetOffset() {
        offset = 0;
    }

    protected boolean hasMoreData() {
        return offset < data.getLength();
    }

    protected int readUnsigned(int bytes) throws ProtocolException {
        // Widths outside 1 to 4 bytes fail with code 105 before any read. One byte is masked to
        // 0..255, wider values go through PgpUtils.readInt32, and the offset then advances by the
        // width.
        if (bytes < 1 || bytes > 4) {
            throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
        }
        checkAvailable(bytes);
        int value = (bytes == 1) ? (data.getBytes()[offset] & 0xff) :
            PgpUtils.readInt32(data.getBytes(), offset, bytes);
        offset += bytes;
        return value;
    }

    protected static void writeUnsigned(PacketBuffer buffer, int value, int bytes) throws ProtocolException {
        if (bytes < 1 || bytes > 4) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        if (bytes == 1) {
            buffer.appendByte((byte) (value & 0xff));
        } else {
            PgpUtils.appendLongBytes(buffer, value, bytes);
        }
    }

    protected static void writeUnsignedAt(PacketBuffer buffer, int pos, int value, int bytes)
        throws ProtocolException {
        // Overwrites bytes already in the buffer, so pos plus the width must not pass the buffer
        // length; writing 2 bytes at pos 5 needs a length of at least 7.
        if (bytes < 1 || bytes > 4 || (buffer.getLength() - pos) < bytes) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }

        if (bytes == 1) {
            buffer.setByteAt(pos, (byte) (value & 0xff));
            return;
        }

        // StringUtil.putLong fills a scratch array, which is then copied byte by byte into place.
        byte[] data = new byte[bytes];
        StringUtil.putLong(value, data, 0, bytes);
        for (int i = 0; i < bytes; i++) {
            buffer.setByteAt(pos + i, data[i]);
        }
    }

    protected long readTimestamp() throws ProtocolException {
        checkAvailable(4);
        long value = PgpUtils.readInt32(data.getBytes(), offset, 4);
        offset += 4;
        return value * 1000L; // seconds to milliseconds
    }

    protected static void writeTimestamp(PacketBuffer buffer, long time) throws ProtocolException {
        // Fractions of a second are dropped by the integer division, so 1999 ms writes 1.
        writeUnsigned(buffer, (int) (time / 1000L), 4); // milliseconds to seconds
    }

    protected void readLengthPrefixed(PacketBuffer buffer) throws ProtocolException {
        checkAvailable(1);
        // One length byte, 0 to 255, gives the field size, and that many bytes are appended after
        // a second bounds check.
        int bytes = readUnsigned(1);
        checkAvailable(bytes);
        buffer.append(data.bytesFrom(offset), bytes);
        offset += bytes;
    }

    protected static void writeLengthPrefixed(PacketBuffer buffer, byte[] bytes) throws ProtocolException {
        // Refuses a null or empty value, so this writer never emits a zero length byte.
        if (bytes == null || bytes.length == 0) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        int length = bytes.length;

        writeUnsigned(buffer, length, 1);
        buffer.append(bytes, length);
    }

    protected void readMpi(PacketBuffer result) throws ProtocolException {
        readMpiInto(result, true);
    }

    protected void readMpiInto(PacketBuffer result, boolean trimLeadingZeros) throws ProtocolException {
        checkAvailable(2);
        // The two-byte prefix is a bit count rounded up to whole bytes, so 9 bits gives (9 + 7) /
        // 8 = 2 bytes.
        int len = (readUnsigned(2) + 7) / 8;
        checkAvailable(len);
        PacketBuffer mpi = new PacketBuffer();
        mpi.setBytes(data.bytesFrom(offset), len);
        // When trimming, leading zero bytes are dropped before appending, but the offset still
        // advances by the full length read.
        while (trimLeadingZeros && mpi.getLength() > 0 && mpi.getBytes()[0] == 0) {
            mpi.dropFirst(1);
        }
        result.append(mpi.getBytes(), mpi.getLength());
        offset += len;
    }

    protected static void writeBitLength(PacketBuffer buffer, byte[] data, int length) throws ProtocolException {
        if (data == null) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        // Starts at length * 8 and subtracts one for each unset bit checked before the first set
        // bit, whole zero bytes included. If that bit is found three checks into the second of two
        // bytes, the count is 16 - 8 - 3 = 5, and an all-zero array writes 0.
        int bits = length * 8;
        int bit = -1;
        // skip leading zero bits until the highest set bit is found
        for (int j = 0; bit < 0 && j < length; ++j) {
            bit = 7;
            while (bit >= 0 && !PgpUtils.isBitSet(data[j], bit)) {
                bit--;
                --bits;
            }
        }
        writeUnsigned(buffer, bits, 2);
    }

    protected static void writeBits(PacketBuffer buffer, byte[] data, int length)
        throws ProtocolException {
        if (data == null) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }

        int bits = length * 8;
        int bit = -1;
        int j;
        // skip leading zero bits until the highest set bit is found
        for (j = 0; bit < 0 && j < length; j++) {
            bit = 7;
            while (bit >= 0 && !PgpUtils.isBitSet(data[j], bit)) {
                bit--;
                bits--;
            }
        }
        writeUnsigned(buffer, bits, 2);
        // After the scan, j is one past the byte that holds the highest set bit, so the copy
        // starts at j - 1 and leading zero bytes are left out.
        buffer.append(StringUtil.copyRange(data, j - 1, length - (j - 1)));
    }

    protected void readBytesInto(PacketBuffer buffer, int length) throws ProtocolException {
        buffer.append(readBytes(length));
    }

    protected void readInto(TextBuffer buffer, int length) throws ProtocolException {
        buffer.append(readBytes(length));
    }

    protected int readNumber(int bytes) throws ProtocolException {
        return readUnsigned(bytes);
    }

    protected void setBody(byte[] bytes, int length) {
        data.setBytes(bytes, length);
        markReady();
    }

    public void load(byte[] bytes, int length) {
        setBody(bytes, length);
    }

    public void setData(byte[] bytes, int length) {
        setBody(bytes, length);
    }

    public void parse(byte[] bytes, int length) {
        setBody(bytes, length);
    }

    // An MPI: the bit count, then the bytes from the first non-zero one.
    protected static void writeMpi(PacketBuffer buffer, byte[] data, int length) throws ProtocolException {
        writeBits(buffer, data, length);
    }

    protected void readMpiValue(PacketBuffer result, boolean trimLeadingZeros) throws ProtocolException {
        readMpiInto(result, trimLeadingZeros);
    }

    // The fields changed: the body is encoded again when next read.
    protected void markModified() {
        state = 1;
    }

    protected void ensureLoaded() {
        decodeIfNeeded();
    }

    protected void ensureDecoded() {
        decodeIfNeeded();
    }

    protected void ensureParsed() {
        decodeIfNeeded();
    }

    // Encodes the body now if fields changed since it was last encoded.
    protected void ensureEncoded() {
        getBodyBytes();
    }

    protected void invalidate() {
        markModified();
    }

    protected static void writeTime(PacketBuffer buffer, long time) throws ProtocolException {
        writeTimestamp(buffer, time);
    }

    protected long readTime() throws ProtocolException {
        return readTimestamp();
    }

    protected int readInt(int bytes) throws ProtocolException {
        return readUnsigned(bytes);
    }

    protected static void writeInt(PacketBuffer buffer, int value, int bytes) throws ProtocolException {
        writeUnsigned(buffer, value, bytes);
    }

    protected void readBytes(TextBuffer buffer, int length) throws ProtocolException {
        readInto(buffer, length);
    }

    // An OID as RFC 6637 stores it: one length byte, then the OID bytes.
    protected void readOid(PacketBuffer buffer) throws ProtocolException {
        readLengthPrefixed(buffer);
    }

    protected static void writeOid(PacketBuffer buffer, byte[] oid) throws ProtocolException {
        writeLengthPrefixed(buffer, oid);
    }

    // True when fields were changed since the body was last encoded or parsed.
    protected boolean hasChanged() {
        return isEncoding();
    }

    protected boolean isDirty() {
        return isEncoding();
    }

    protected void readBytesToStream(ByteStringBuilder buffer, int length) throws ProtocolException {
        buffer.append(readBytes(length));
    }

    protected byte[] readBytes(int length) throws ProtocolException {
        if (length < 0) {
            // A negative length means the rest of the body from the current offset.
            length = data.getLength() - offset;
        }
        checkAvailable(length);
        byte[] bytes = StringUtil.copyRange(data.bytesFrom(offset), 0, length);
        offset += length;
        return bytes;
    }

    protected void copyBytes(PacketBuffer buffer, int length) throws ProtocolException {
        if (length < 0) {
            // Same negative-length rule as readBytes, but the bytes are appended straight from the
            // body without an intermediate copy.
            length = data.getLength() - offset;
        }
        checkAvailable(length);
        PgpUtils.appendBytesRange(buffer, data.getBytes(), offset, length);
        offset += length;
    }

    protected static void writeString(PacketBuffer buffer, String s) throws ProtocolException {
        buffer.append(PgpUtils.stringToBytes(s));
    }

    protected void readKeyId(PacketBuffer buffer) throws ProtocolException {
        readBytesInto(buffer, 8);
    }

    protected static void writeKeyId(PacketBuffer buffer, byte[] keyId, int length) throws ProtocolException {
        // Key IDs must be exactly 8 bytes long.
        if (keyId == null || length != 8) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        buffer.append(keyId, length);
    }

    protected void readWith(S2KSpecifier s2k) throws ProtocolException {
        checkAvailable(2);
        // Needs at least two bytes left; the specifier returns how many bytes it consumed, and the
        // offset moves by that count.
        offset += s2k.readFrom(data.getBytes(), offset);
    }

    protected static void writeWith(PacketBuffer buffer, S2KSpecifier s2k) throws ProtocolException {
        if (s2k == null) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        s2k.writeTo(buffer);
    }

    protected void checkAvailable(int bytes) throws ProtocolException {
        // Fails with code 105 when a read would run past the body end; offset 10 with 4 bytes
        // wanted needs a body of at least 14 bytes.
        if (offset + bytes > data.getLength() ) {
            throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
        }
    }

    public static void writePackets(PacketBuffer buffer, Vector packets, boolean compact) {
        for (int i = 0; packets != null && i < packets.size(); ++i) {
            PgpPacket packet = (PgpPacket) packets.get(i);
            // A packet holding raw bytes is parsed before it is printed. compact selects toString,
            // which here returns describe, while subclasses may override it.
            packet.decodeIfNeeded();
            buffer.append(compact ? packet.toString() : packet.describe());
            buffer.append("\r\n");
        }
    }

    public static boolean isPartialLengthByte(byte b) {
        // First length bytes 224 to 254 (0xe0 to 0xfe) mark a partial body length; 255 is left out
        // because it introduces a four-byte length.
        int bi = b & 0xff;
        return bi > 0xdf && bi < 0xff;
    }

    /*
     * Get the packet length from the packet header.
     *
     * New format, first length byte:
     *   0 .. 191                      value
     *   192 .. 223                    2-byte value
     *   224 .. 254                    1 << (value & 0x1f) -- partial length
     *   255                           4-byte value follows
     *
     * Old format: the low two bits of the first byte select a 1, 2 or 4 byte length;
     * 3 gives -1.
     *
     * When onlyParsingLen is true, the number of further length bytes is returned
     * instead of the length.
     */
    public static long readLength(byte[] header, boolean usingNewHeaders, boolean onlyParsingLen) {
        int bi = header[0] & 0xff;
        if (usingNewHeaders) {
            if (isPartialLengthByte(header[0])) {
                // A partial length is a power of two taken from the low five bits, so 0xe5 gives 1
                // << 5 = 32.
                return onlyParsingLen ? 0 : 1 << (bi & 0x1f);
            }

            if (bi >= 192 && bi <= 223) {
                // Bytes 0xc1 0x10 give ((0xc1 - 0xc0) << 8) + 0x10 + 0xc0 = 256 + 16 + 192 = 464.
                return onlyParsingLen ? 1 : ((bi - 0xc0) << 8) + (header[1] & 0xff) + 0xc0;
            }

            if (bi == 0xff) {
                return onlyParsingLen ? 4 : PgpUtils.readLongBytes(header, 1, 4);
            }

            // Length is a one byte value.
            return onlyParsingLen ? 0 : bi;
        }

        int headerLen = header[0] & 0xff;

        headerLen &= 0x03;

        if (headerLen < 0x03) {
            // The low two bits select the width of the length field: 0 gives 1 byte, 1 gives 2
            // bytes and 2 gives 4 bytes.
            int length = (headerLen + ((headerLen == 0x02) ? 2 : 1));
            return onlyParsingLen ? length : PgpUtils.readLongBytes(header, 1, length);
        }

        // Indeterminate length.
        return -1;
    }

    public static void writeLength(PacketBuffer buffer, int length, boolean usingNewHeaders) {
        // With new headers, lengths from 0x20000 up are written as the single partial-length byte
        // 0xf1, which stands for 1 << 17 = 131072, and no further length bytes follow.
        if (usingNewHeaders && length >= 0x00020000) {
            buffer.appendByte((byte) 0xf1);
        } else if (length > 8383) {
            // Lengths above 8383 get a 0xff marker followed by four length bytes.
            buffer.appendByte((byte) 0xff);
            PgpUtils.appendLongBytes(buffer, length, 4);
        } else if (length >= 192) {
            // Lengths 192 to 8383 use two bytes: 1000 becomes 808, written as 3 + 192 = 195 (0xc3)
            // and then 40 (0x28).
            length -= 192;
            buffer.appendByte((byte) ((length >> 8) + 192));
            buffer.appendByte((byte) (length & 0xff));
        } else {
            buffer.appendByte((byte) (length & 0xff));
        }
    }

    protected static void writeSection(String label, Vector packets, PacketBuffer buffer) {
        // Writes nothing for a null or empty list; otherwise it writes a tab-indented label, then
        // one further-indented line per packet.
        if (packets != null && packets.size() > 0) {
            buffer.append("\r\n\t");
            buffer.append(label);
            buffer.append(": ");
            for (int i = 0; i < packets.size(); i++) {
                PgpPacket packet = (PgpPacket) packets.get(i);
                buffer.append("\r\n\t\t");
                buffer.append(packet.toString());
            }
        }
    }

    public String describe() {
        PacketBuffer bytes = new PacketBuffer();
        // getBodyBytes runs first so any pending encode finishes, and getBodyLength then finds
        // nothing left to encode.
        bytes.setBytes(getBodyBytes(), getBodyLength());
        text.clear();
        text.setString(subpacket ? "subpacket type:\t" : "packet tag:\t");
        text.append(tag);
        text.append(",\t");
        if (subpacket) {
            text.append("critical:\t");
            text.append(critical ? "True" : "False");
            text.append(",\t");
        }
        text.append(subpacket ? PgpUtils.getSubpacketTypeName(tag) : PgpUtils
                    .getPacketTypeName(tag));
        text.append(",\tlen: ");
        text.append(bytes.getLength());
        return text.getText();
    }

    @Override
    public String toString() {
        return describe();
    }

    void copyFromAt(PgpPacket src, int pos) {
        // A positive pos copies the first pos bytes of the source body and sets the offset to pos;
        // otherwise the source body is appended and its offset taken over. Unlike copyFrom, the
        // tag is left as it is.
        if (pos > 0) {
            data.setBytes(src.data.getBytes(), pos);
            offset = pos;
        } else {
            this.offset = src.offset;
            data.appendBuffer(src.data);
        }

        this.enabled = src.enabled;
        this.state = src.state;
        subpacket = src.subpacket;
        critical = src.critical;
    }

    public void copyFrom(PgpPacket other) {
        // Body and text are appended to what this packet already holds, while the scalar fields
        // are overwritten.
        data.appendBuffer(other.data);
        text.appendBuffer(other.text);

        this.enabled = other.enabled;
        this.tag = other.tag;
        this.state = other.state;
        this.offset = other.offset;
        subpacket = other.subpacket;
        critical = other.critical;
    }
}
