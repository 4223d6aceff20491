package SelveVik;

/** Represents an MQTT Control Packet */
public class MqttPacket extends AbstractPacket {

/**
 * Index 0 is a placeholder so that each packet type number indexes its own name directly.
 */
private static final String[] PACKET_TYPE_NAMES = {
    "", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL",
    "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK",
    "PINGREQ", "PINGRESP", "DISCONNECT"
};

private BinaryPacketBuffer buffer = null;
private int packetType = 0;
private int flags = 0;
private int remainingLength = -1;
private int lengthFieldSize = 0;
private int packetId = -1;

/**
 * Parse a packet from raw bytes
 */
public MqttPacket(byte[] data) {
    this.buffer = new BinaryPacketBuffer(data);
    // The high nibble of the first byte is the type and the low nibble holds the flags.
    this.packetType = (data[0] & 0xF0) >> 4;
    this.flags = data[0] & 0x0F;
    int[] lenSize = new int[1];
    this.remainingLength = decodeLength(data, lenSize);
    this.lengthFieldSize = lenSize[0];

    this.reserveHeader();
    // These types, PUBACK, PUBREC, PUBREL, PUBCOMP, SUBACK and UNSUBACK, carry a packet identifier
    // right after the fixed header.
    if (this.packetType == 4 || this.packetType == 5 || this.packetType == 6 || this.packetType == 7 || this.packetType == 9 || this.packetType == 11) {
        this.packetId = this.readUnsignedShort();
        // Seeks back to the end of the fixed header, so later reads start at the packet identifier
        // again.
        this.reserveHeader();
    }
} // MqttPacket

/**
 * Create a new empty packet for writing
 * @param packetType The MQTT packet type (1-14)
 */
public MqttPacket(int packetType) {
    // remainingLength -1 marks the header as not yet encoded; toBytes builds it lazily.
    this.packetType = packetType;
    this.flags = 0;
    this.remainingLength = -1;
    this.lengthFieldSize = 0;
    this.buffer = new BinaryPacketBuffer();
    this.buffer.writeByte(((this.packetType << 4) | this.flags) & 0xFF);
} // MqttPacket

/**
 * Get the packet type (1=CONNECT, 2=CONNACK, 3=PUBLISH, etc.)
 */
public int getPacketType() { return this.packetType; }

/**
 * Get the DUP flag
 */
public boolean isDup() { return (flags & 0x08) != 0; }

/**
 * Get the RETAIN flag
 */
public boolean isRetain() { return (flags & 0x01) != 0; }

/**
 * Get the QoS level (0, 1, or 2)
 */
public int getQos() { return (flags & 0x06) >> 1; }

/**
 * Get the remaining length of the packet
 */
public int getRemainingLength() { return this.remainingLength; }

/**
 * Get the packet ID (for QoS 1+ packets)
 */
public int getPacketId() { return this.packetId; }

/**
 * Set the DUP flag
 */
public void setDup(boolean dup) {
    if (dup) flags |= 0x08; else flags &= ~0x08;
    // Byte 0 is rewritten each time so the stored header always matches the flags.
    buffer.setByte(0, (byte) (((packetType << 4) | flags) & 0xFF));
} // setDup

/**
 * Set the RETAIN flag
 */
public void setRetain(boolean retain) {
    if (retain) flags |= 0x01; else flags &= ~0x01;
    buffer.setByte(0, (byte) (((packetType << 4) | flags) & 0xFF));
} // setRetain

/**
 * Set the QoS level (0, 1, or 2)
 */
public void setQos(int qos) {
    flags &= ~0x06;
    // QoS sits in bits 1 and 2; for example QoS 2 sets flags to 0x04.
    if (qos > 0) flags |= (qos << 1);
    buffer.setByte(0, (byte) (((packetType << 4) | flags) & 0xFF));
} // setQos

/**
 * Set the packet ID for QoS 1+ packets
 */
public void setPacketId(int packetId) {
    // Only the field changes; nothing is written to the buffer here.
    this.packetId = packetId;
} // setPacketId

/**
 * Write a byte array directly to the packet buffer.
 */
public void writePayload(byte[] payload) {
    this.buffer.writeBytes(payload);
} // writePayload

/**
 * Write a string with a 2-byte length prefix (MQTT string format).
 */
public void writeString(String str) {
    byte[] bytes = StringUtil.getBytes(str);
    this.buffer.writeShort(bytes.length);
    this.buffer.writeBytes(bytes);
} // writeString

/**
 * Write a single byte to the packet buffer.
 */
public void writeByte(int val) {
    this.buffer.writeByte(val);
} // writeByte

/**
 * Write a 16-bit unsigned short to the packet buffer.
 */
public void writeShort(int val) {
    this.buffer.writeShort(val);
} // writeShort

/**
 * Serialize the packet to bytes for sending
 */
public byte[] toBytes() {
    // The length is encoded only once; writes made after the first toBytes do not update it.
    if (this.remainingLength < 0) this.rewriteHeader();
    return buffer.toByteArray();
} // toBytes

/**
 * Move the buffer to the end of the fixed header (packet type, flags, remaining length)
 */
public void reserveHeader() {
    buffer.setPosition(this.lengthFieldSize + 1);
} // reserveHeader

/**
 * Read a byte from the packet buffer.
 */
public byte readByte() {
    return buffer.readByte();
} // readByte

/**
 * Read a string (2-byte length prefix).
 */
public String readString() {
    // Read as a signed short, so a length of 32768 or more comes out negative.
    short len = buffer.readShort();
    return StringUtil.fromBytes(buffer.readBytes(len));
} // readString

/**
 * Read a 16-bit unsigned short from the packet buffer.
 */
public int readUnsignedShort() {
    return buffer.readShort() & 0xFFFF;
} // readUnsignedShort

/**
 * Read a fixed number of bytes from the packet buffer.
 */
public byte[] readBytes(int len) {
    return buffer.readBytes(len);
} // readBytes

/**
 * Get the current buffer position.
 */
public int getBufferLength() {
    // Returns the read or write position, not the total size.
    return buffer.position;
} // getBufferLength

/**
 * Read the remaining length field from the packet buffer.
 */
public int readRemainingLength() {
    return decodeVarInt(this.buffer, null);
} // readRemainingLength

/**
 * Decode a variable-length integer from the buffer.
 */
public static int decodeVarInt(BinaryPacketBuffer buf, int[] lengthOut) {
    int multiplier = 1;
    int value = 0;
    int i = 0;
    byte encodedByte;
    do {
        encodedByte = buf.readByte();
        i++;
        // Little-endian base 128: bytes 0xC1 0x02 decode to 65 + 2*128 = 321.
        value += (encodedByte & 0x7F) * multiplier;
        multiplier *= 128;
    } while ((encodedByte & 0x80) != 0);
    if (lengthOut != null) lengthOut[0] = i;
    return value;
} // decodeVarInt

/**
 * Get human-readable packet type name
 */
public static String getPacketTypeName(int type) {
    if (type >= 1 && type <= 14) return PACKET_TYPE_NAMES[type];
    return "UNKNOWN";
} // getPacketTypeName

/**
 * Parse a complete MQTT packet from a ByteBuilder and remove it from the buffer.
 * Returns null if no complete packet is available.
 */
public static MqttPacket parse(ByteBuilder buf) {
    // A complete packet needs at least the type byte and one length byte.
    if (buf.length() < 2) return null;

    // Decode fixed header to find packet boundary without copying the whole buffer
    byte[] header = buf.length() > 5 ? buf.copyRange(0, 5) : buf.toBytes();
    int[] lenSizeOut = new int[1];
    int remainingLen = MqttPacket.decodeLength(header, lenSizeOut);
    // -1 means the length field ran past the available bytes, so the caller waits for more data.
    if (remainingLen == -1) return null;

    // For example, a 200-byte body needs a 2-byte length, so the total is 1 + 2 + 200 = 203.
    int totalSize = 1 + lenSizeOut[0] + remainingLen;
    if (totalSize > buf.length()) return null;

    // The shift is signed, so a type byte at or above 0x80 gives a negative value; only 3 matters
    // here.
    int packetType = header[0] >> 4;
    MqttPacket p = null;
    if (packetType == 3) {
        // PUBLISH uses the ConfigurableMessage subclass
        p = new ConfigurableMessage(buf.copyRange(0, totalSize));
    } else {
        p = new MqttPacket(buf.copyRange(0, totalSize));
    }
    // Bytes are removed only once a whole packet has been copied out, so a partial packet stays
    // buffered.
    buf.removeRange(0, totalSize);
    return p;
} // parse

private static int decodeLength(byte[] buf, int[] sizeOut) {
    // Starts at index 1, skipping the type byte.
    int multiplier = 1, value = 0, i = 1;
    byte encodedByte;
    do {
        if (i >= buf.length) return -1;
        encodedByte = buf[i++];
        value += (encodedByte & 0x7F) * multiplier;
        multiplier *= 128;
    } while ((encodedByte & 0x80) != 0);
    // i - 1 is the number of length bytes read.
    if (sizeOut != null) sizeOut[0] = i - 1;
    return value;
} // decodeLength

protected void rewriteHeader() {
    // The body is everything after the type byte, because a fresh buffer holds no length field.
    this.remainingLength = buffer.length() - 1;
    byte messageType = buffer.getByte(0);
    byte[] body = buffer.copyBytes(1, this.remainingLength);
    this.lengthFieldSize = 0;

    long remainingLength = this.remainingLength;
    byte[] remainingLengthArray = new byte[4];
    byte digit;
    do {
        digit = (byte) (remainingLength % 128);
        remainingLength = remainingLength / 128;
        if (remainingLength > 0) digit = (byte)(digit | 0x80);
        remainingLengthArray[this.lengthFieldSize++] = digit;
    } while (remainingLength > 0 && this.lengthFieldSize < 4);
    buffer.clear();
    buffer.writeByte(messageType);
    buffer.writeBytes(remainingLengthArray, 0, this.lengthFieldSize);
    buffer.writeBytes(body);
} // rewriteHeader

/**
 * Splits at the first occurrence of prefix and drops the prefix; if it is absent the whole string
 * is returned alone.
 */
public static String[] split(String upper, String prefix) {
	if (upper == null) return new String[0];
	int prefixIndex = upper.indexOf(prefix);
        if (prefixIndex < 0) return new String[] { upper };
        String keys    = StringUtil.substring(upper, 0, prefixIndex);
        String value = StringUtil.substringFrom(upper, prefixIndex + prefix.length());
        return new String[] { keys, value };
}

} // MqttPacket
