/*
 * Builds and parses HTTP/2 HEADERS frames whose header block uses HPACK compression. encode lays
 * out the optional pad length, the priority fields, the compressed header list taken from context
 * and zero padding, then hands that payload to the base frame. decode reverses those steps and
 * fills headers. Both directions read and update dynamic tables kept on the context's connection,
 * so the order in which frames are encoded or decoded on a connection changes the bytes produced
 * and the meaning of indexes read.
 */
package SelveVik;

import java.util.Vector;

class HeadersFrame extends Http2Frame {

	/**
	 * Selects Huffman coding for literal names and values in encode only; decoding reads the
	 * Huffman bit of each string instead.
	 */
	private boolean useHuffman = true;
	private static final String[] connectionHeaders = new String[]{"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"};

	private int padLength = 0;
	private int weight = 0;
	private int streamDependency = 0;
	private Vector headers = new Vector();
	/**
	 * Supplies the outgoing header list and, through its connection, the encoder and decoder
	 * tables, the never-indexed names and the table size.
	 */
	private HttpStatusText context = null;

	public void setUseHuffman(boolean useHuffman) {
		this.useHuffman = useHuffman;
	}

	public Vector getHeaders() {
		return headers;
	}

	public boolean isEndStream() {
		return ((getFlags() & 1) == 1); // END_STREAM flag
	}

	public boolean isEndHeaders() {
		return ((getFlags() & 4) == 4); // END_HEADERS flag
	}
	
	public boolean isPriority() {
		return ((getFlags() & 0x20) == 32); // PRIORITY flag
	}	

	public void setEndStream() {
		setFlags(getFlags() | 1);
	}

	public void setEndHeaders() {
		setFlags(getFlags() | 4);
	}

	public HeadersFrame(HttpStatusText context) {
		this.context = context;
	}

	/**
	 * Matches any name in connectionHeaders, and te unless its value is trailers, all without
	 * regard to case.
	 */
	public static boolean isConnectionHeader(String header, String value) {
		for (int i = 0; i < connectionHeaders.length; i++) {
			if (header.equalsIgnoreCase(connectionHeaders[i])) {
				return true;
			} else if (header.equalsIgnoreCase("te") && !value.equalsIgnoreCase("trailers")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte[] encode() {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		// A padded frame begins with the pad length byte and carries the PADDED flag, value 8.
		if (padLength > 0) {
			buf.writeByte(padLength);
			setFlags(getFlags() | 8); // PADDED flag
		}
		
		// When the PRIORITY flag is already set, the 4-byte stream dependency and 1-byte weight
		// precede the header block.
		if (isPriority()) {
			buf.writeInt(streamDependency);
            buf.writeByte(weight);
		} 
		
		buf.writeBytes(encodeHeaders(useHuffman, context.headers, context.getConnection().getEncoderTable(), context.getConnection().getNeverIndexedHeaders()));
		if (padLength > 0) {
			buf.writeBytes(new byte[padLength]); // padding : 0
		}
		setType(1); // HEADERS frame type
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] frame) {
		super.decode(frame);
		BinaryPacketBuffer buf = new BinaryPacketBuffer(getPayload());
		if ((getFlags() & 8) == 8) {
			padLength = (buf.readByte() & 0xff);
			// A pad length at or above getLength() leaves no room for header data, so the frame is
			// rejected as a protocol error.
			if (padLength >= getLength()) {
				throw new ProviderException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
			}
		}
		
		if (isPriority()) {
            streamDependency = buf.readInt();
            weight = (buf.readByte() & 0xff);
        }
		
		byte[] remaining = buf.readRemaining();
		// The last padLength bytes are padding, so end stops the header loop before them.
		headers = decodeHeaders(remaining, 0, remaining.length - padLength, context);
	}

	/**
	 * Writes value as an HPACK prefix integer, using only the low prefixBits of the first byte;
	 * callers OR their representation flags into bytes[0]. With prefixBits 5, 1337 is at least 31,
	 * giving 31, then 1306 % 128 + 128 = 154, then 1306 / 128 = 10.
	 */
	public static byte[] encodeInteger(int value, int prefixBits) {
		ByteStringBuilder builder = new ByteStringBuilder();
		int power = (1 << prefixBits) - 1;
		if (value < power) {
			builder.appendByte((byte) (value & 0xFF));
		} else {
			builder.appendByte((byte) (power & 0xFF));
			value -= power;
			while (value >= 128) {
				builder.appendByte((byte) (((value % 128) + 128) & 0xFF));
				value /= 128;
			}
			builder.appendByte((byte) (value & 0xFF));
		}
		return builder.getBytes();
	}

	/**
	 * Masking with power drops flag bits above the prefix; a full prefix means continuation bytes
	 * follow, each adding seven bits at a rising shift until one lacks its top bit. Bytes 31, 154,
	 * 10 give 31 + 26 + 10 * 128 = 1337.
	 */
	public static int decodeInteger(BinaryPacketBuffer buf, int prefixBits) {
		int shift = 0;
		int power = (1 << prefixBits) - 1;
		int mask = 255;
		int result = buf.readByte() & mask & power; // integer value
		if (result < power) {
			return result;
		} else {
			do {
				int next = buf.readByte() & mask;
				result += (next & 127) * (1 << shift);
				shift += 7;
				if ((next & 128) != 128) {
					break;
				}
			} while (true);
		}
		return result;
	}

	/**
	 * Tries a full table match, then a name match, then a literal name; indexNever is a
	 * comma-separated list of names kept out of the table.
	 */
	public static byte[] encodeHeaders(boolean isHuffman, Vector headers, HeaderTable table, String indexNever) {
		String[] indexNeverHeaders = indexNever.length() > 0 ? StringUtil.split(indexNever, ",", true) : new String[0];
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		for (int i = 0; i < headers.size(); i++) {
			boolean neverIndex = false;
			String name = ((HeaderField) headers.get(i)).getName().toLowerCase();
			String value = ((HeaderField) headers.get(i)).getValue();
			for (int j = 0; j < indexNeverHeaders.length; j++) {
				if (name.equalsIgnoreCase(indexNeverHeaders[j])) {
					neverIndex = true;
					break;
				}
			}

			int nameValueIndex = table.indexOf(new HeaderField(name, value));
			if (nameValueIndex != -1) { // indexed header field (name and value in table)
				byte[] bytes = encodeInteger(nameValueIndex, 7);
				bytes[0] |= (1 << 7);
				buf.writeBytes(bytes);
			} else { // not in table
				int nameOnlyIndex = table.indexOfName(name);
				byte[] bytes = null;
				if (nameOnlyIndex != -1) { // indexed name (name in table, but not value)
					if (neverIndex) {
						bytes = encodeInteger(nameOnlyIndex, 4);
						// Never-indexed names get the first nibble cleared, the 0000 pattern
						// carrying a 4-bit index.
						bytes[0] &= 0xf; // without indexing
					} else {
						bytes = encodeInteger(nameOnlyIndex, 6);
						bytes[0] |= (1 << 6); // with indexing
					}
					buf.writeBytes(bytes);
				} else { // literal header field (name not in table)
					// A first byte of 0 or 0x40 carries index zero, so the name follows as a
					// length-prefixed string.
					if (neverIndex) {
						buf.writeByte((byte) 0); // without indexing
					} else {
						buf.writeByte((byte) (1 << 6)); // with indexing : 0x40 or b"01000000"
					}
					if (isHuffman) {
						byte[] nameBytes = HuffmanCodec.encode(name);
						int nlen = nameBytes.length;
						bytes = encodeInteger(nlen, 7);
						bytes[0] |= (1 << 7);
						buf.writeBytes(bytes);
						buf.writeBytes(nameBytes, 0, nlen);
					} else {
						buf.writeBytes(encodeInteger(name.length(), 7));
						buf.writeBytes(StringUtil.toBytes(name));
					}
				}
				if (isHuffman) {
					byte[] valueBytes = HuffmanCodec.encode(value);
					int vlen = valueBytes.length;
					bytes = encodeInteger(vlen, 7);
					bytes[0] |= (1 << 7);
					buf.writeBytes(bytes);
					buf.writeBytes(valueBytes, 0, vlen);
				} else {
					buf.writeBytes(encodeInteger(value.length(), 7));
					buf.writeBytes(StringUtil.toBytes(value));
				}
				// Only literals written with the 0x40 form are added, the same form decodeHeaders
				// adds on its side; the table is then capped at 4096.
				if (!neverIndex) {
					table.add(name, value);
					table.setMaxSize(4096);
				}
			}
		}
		return buf.toByteArray();
	}

	private static String decodeString(BinaryPacketBuffer buf) {
		// Peeks at the Huffman flag without advancing, since decodeInteger reads that same byte
		// next and masks the flag off.
		boolean isHuffman = (buf.getByte(buf.getPosition()) & 0x80) == 128;
		int length = decodeInteger(buf, 7);
		if (isHuffman) {
			return HuffmanCodec.decode(buf.readBytes(length));
		} else {
			return StringUtil.fromBytes(buf.readBytes(length));
		}
	}

	public static Vector decodeHeaders(byte[] bytes, int offset, int end, HttpStatusText context) {
		String name = "", value = "";
		HeaderTable header_table = context.getConnection().getDecoderTable();
		Vector headers = new Vector();
		BinaryPacketBuffer buf = new BinaryPacketBuffer(bytes);
		while (buf.getPosition() + offset < end) {
			byte firstByte = buf.getByte(buf.getPosition());
			// Together the five tests cover every first byte: 1xxxxxxx indexed, 01xxxxxx with
			// indexing, 0001xxxx never indexed, 0000xxxx without indexing, 001xxxxx a table size
			// update. Their order matters, because later masks would also match earlier forms.
			if ((firstByte & 0x80) == 128) { // indexed header field representation : indexed name and value
				int index = decodeInteger(buf, 7);
				name = header_table.get(index).getName();
				value = header_table.get(index).getValue();
			} else if ((firstByte & 0x40) == 64) { // literal header field with indexing
				if (firstByte != 64) { // indexed name
					int index = decodeInteger(buf, 6);
					name = header_table.get(index).getName();
				} else {
					buf.readByte(); // skip
					name = decodeString(buf); // literal name
				}
				value = decodeString(buf); // literal value
				// Only this form changes the decoder table, capped at the size the connection
				// currently records.
				header_table.add(name, value);
				header_table.setMaxSize(context.getConnection().getHeaderTableSize());
			} else if ((firstByte & 0xf0) == 16) { // literal header field never indexed
				if (firstByte != 16) { // indexed name
					int index = decodeInteger(buf, 4);
					name = header_table.get(index).getName();
				} else {
					buf.readByte(); // skip
					name = decodeString (buf); // literal name
				}
				value = decodeString (buf); // literal value
			} else if ((firstByte & 0xf) == firstByte) { // literal header field without indexing
				if (firstByte != 0) { // indexed name
					int index = decodeInteger(buf, 4);
					name = header_table.get(index).getName();
				} else {
					buf.readByte(); // skip
					name = decodeString (buf); // literal name
				}
				value = decodeString (buf); // literal value
			} else if ((firstByte & 0x20) == 32 ) { // dynamic table size update
				int size = decodeInteger(buf, 5);
				context.getConnection().setHeaderTableSize(size);
				header_table.setMaxSize(size);
				context.getConnection().log("HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + size + ".", "Info");
				 // A size update yields no header, so nothing is added for it.
				 continue;
			}
			headers.add (new HeaderField (name, value));
		}
		return headers;
	}
}
