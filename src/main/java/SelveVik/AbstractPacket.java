/*
 * Holds a packet header (payload length, major and minor version, sequence number) with a payload,
 * and converts it to and from bytes through BinaryPacketBuffer. toBytes writes the header fields,
 * then the payload, then goes back and writes the real length at offset 0. parse reads the fields
 * back in the same order and uses the length it read to size the payload read.
 */
package SelveVik;

class AbstractPacket {

	private int length = 0;
	private int versionMajor = 0;
	private int versionMinor = 0;
	private int sequenceNumber = 0;

	private byte[] payload = null;

	public AbstractPacket() {

	}

	public int getLength() {
		return length;

	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;

	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
	}

	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] toBytes() {
		BinaryPacketBuffer buffer = new BinaryPacketBuffer();
		// Placeholder for the payload length, filled in once the payload is written.
		buffer.writeInt(0);
		// The cast keeps only the low 8 bits, and parse masks with 0xFF to get 0..255, so a
		// version of 300 comes back as 44.
		buffer.writeByte((byte) versionMajor);
		buffer.writeByte((byte) versionMinor);
		buffer.writeShort(sequenceNumber);
		if (payload != null) {
			buffer.writeBytes(payload);
		}
		// A null payload writes a length of 0 and no payload bytes.
		buffer.writeIntAt(0, payload == null ? 0 : payload.length);
		return buffer.toByteArray();
	}

	public void parse(byte[] raw) {
		BinaryPacketBuffer buffer = new BinaryPacketBuffer(raw);
		length = buffer.readInt();
		versionMajor = buffer.readByte() & 0xFF;
		versionMinor = buffer.readByte() & 0xFF;
		sequenceNumber = buffer.readShort();
		payload = buffer.readBytes(length);
	}
}
