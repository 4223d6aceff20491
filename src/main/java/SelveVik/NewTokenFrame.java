/*
 * NEW_TOKEN frame with type code 7. readFrom reads a varint length and then that many token bytes,
 * after the type has already been read. writeTo writes the type, then the token prefixed by its
 * length.
 */
package SelveVik;

class NewTokenFrame extends QuicFrame {
	public byte[] token; // VarInt + data

	public NewTokenFrame() {
		super();
		typeCode = 7;
	}

	public void readFrom(VarIntBuffer buffer) { // assume the type is already
													// read
		long tokenLen = buffer.readVarInt();
		// Lengths outside 0 to Integer.MAX_VALUE are rejected before the int cast, which would
		// otherwise wrap them.
		if (tokenLen < 0 || tokenLen > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Invalid NEW_TOKEN length: " + tokenLen);
		token = buffer.readBytes((int) tokenLen);
	}

	public void writeTo(VarIntBuffer buffer) {
		buffer.writeVarInt(7);
		buffer.writeLengthPrefixedBytes(token);
	}

	public String toString() {
		return "NEW_TOKEN: (TokenLen: " + token.length + ", " + "Token: "
				+ StringUtil.toHex(token) + ")";
	}
}
