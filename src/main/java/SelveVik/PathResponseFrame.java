/*
 * Reads and writes a frame of type 27 carrying exactly 8 data bytes, written after the type as a
 * variable-length integer.
 */
package SelveVik;

class PathResponseFrame extends QuicFrame {
	public byte[] data;

	public PathResponseFrame() {
		typeCode = 27;
	}

	@Override
	public void readFrom(VarIntBuffer buffer) {
		data = buffer.readBytes(8);
	}

	@Override
	public void writeTo(VarIntBuffer buffer) {
		buffer.writeVarInt(27);
		buffer.writeBytes(data);
	}

	@Override
	public String toString() {
		return "PATH_RESPONSE: (Data: " + StringUtil.toHex(data) + ")";
	}
}
