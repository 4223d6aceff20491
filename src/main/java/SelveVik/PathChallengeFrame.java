/*
 * A QUIC frame holding an 8-byte data field, read raw and written after the type byte set in the
 * constructor.
 */
package SelveVik;

class PathChallengeFrame extends QuicFrame
{
	public PathChallengeFrame() {
		this.typeCode = 0x1A;
	}

	@Override
	public void readFrom(VarIntBuffer buffer) {
		this.data = buffer.readBytes(8);
	}

	@Override
	public void writeTo(VarIntBuffer buffer) {
		buffer.writeUnsignedByte(0x1A);
		buffer.writeBytes(this.data);
	}

	@Override
	public String toString() {
		return "PATH_CHALLENGE: (Data: " + StringUtil.toHex(this.data) + ")";
	}

	public byte[] data = null;
}
