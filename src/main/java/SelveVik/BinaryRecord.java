package SelveVik;

// Byte arrays are written as a length followed by the bytes; null counts as empty
class BinaryRecord {
	/**
	 * Order: header, payload, status, extra, trailer; each byte array gets a length prefix.
	 */
	public int header = 0;
	public byte[] payload;
	public int status = 0;
	public byte[] extra;
	public byte[] trailer;

	public byte[] serialize() {
		ByteArrayBuilder buf = new ByteArrayBuilder();
		buf.writeInt(header);

		// A null payload is written as length 0 with no bytes, just like an empty array.
		int len1 = (payload == null) ? 0 : payload.length;
		buf.writeInt(len1);

		if (len1 > 0) {
			buf.writeBytes(payload);
		}

		buf.writeInt(status);

		int len2 = (extra == null) ? 0 : extra.length;
		buf.writeInt(len2);

		if (len2 > 0) {
			buf.writeBytes(extra);
		}

		int len3 = (trailer == null) ? 0 : trailer.length;
		buf.writeInt(len3);

		if (len3 > 0) {
			buf.writeBytes(trailer);
		}

		return buf.toByteArray();
	}
}
