/*
 * Builds DER output in a single growing byte buffer. Primitive values are written at once as tag,
 * length and content. A constructed value is opened with beginTagged, which writes only its tag
 * and pushes a RangeNode. It is closed later, when the length bytes are inserted back at the
 * remembered position. Every write adds its byte count to all open nodes, so each node's
 * startOffset ends up equal to its content length. Begin and end calls must pair up in nesting
 * order.
 */
package SelveVik;

class DerWriter
extends AsnBuilderBase {
	private ByteBuilder buffer = new ByteBuilder();
	private RangeNode openNodes = null;

	/**
	 * openNodes is the innermost open element; left points to the enclosing node and right to the
	 * inner one.
	 */
	private RangeNode pushNode() {
		RangeNode node = new RangeNode();
		if (this.openNodes == null) {
			this.openNodes = node;
		} else {
			this.openNodes.right = node;
			node.left = this.openNodes;
			this.openNodes = node;
		}
		return node;
	}

	/**
	 * Throws ProviderException 446 when nothing is open, for example on an end call that has no
	 * matching begin.
	 */
	private RangeNode popNode() {
		if (this.openNodes == null) {
			throw new ProviderException(446, "CAsnBuilder: no more element to pop.");
		}
		RangeNode node = this.openNodes;
		this.openNodes = this.openNodes.left;
		if (this.openNodes != null) {
			this.openNodes.right = null;
		}
		return node;
	}

	private void writeByte(int value) {
		this.buffer.appendByte((byte)(value & 255));
		this.addToOpenLengths(1);
	}

	private void writeBytes(byte[] bytes) {
		this.buffer.append(bytes);
		this.addToOpenLengths(bytes.length);
	}

	private void writeBytesAt(byte[] bytes, int offset) {
		this.buffer.insert(bytes, offset);
		this.addToOpenLengths(bytes.length);
	}

	/**
	 * Walks outward from the innermost node, so a byte written deep inside nested elements counts
	 * toward every enclosing length, including length bytes that closeTagged inserts for an inner
	 * element.
	 */
	private void addToOpenLengths(int count) {
		RangeNode node = this.openNodes;
		while (node != null) {
			node.startOffset += (long)count;
			node = node.left;
		}
	}

	// Short form below 128, otherwise 0x80 | byte count followed by the big-endian length bytes
	private byte[] encodeLength(long length) {
		byte[] encoded;
		int pos;
		if (length < 128) {
			encoded = new byte[]{(byte) (length & 255)};
		} else {
			byte[] work = new byte[9];
			pos = 8;
			while (length > 0) {
				work[pos] = (byte) (length & 255);
				length >>= 8;
				--pos;
			}
			// Example: 300 leaves 01 2C in work[7..8], pos becomes 6, and work[6] = 0x80 | 2, so
			// the result is 82 01 2C.
			work[pos] = (byte) (128 | 8 - pos);
			encoded = StringUtil.subArray(work, pos, 9 - pos);
		}
		return encoded;
	}

	public void beginTagged(int tag) {
		this.writeByte(tag);
		RangeNode node = this.pushNode();
		node.sentinel = tag;
		// level is the buffer position just after the tag byte, where closeTagged later inserts
		// the length.
		node.level = this.buffer.length();
	}

	public void closeTagged() {
		RangeNode node = this.popNode();
		// When isOpen() is true, no length is inserted and two zero bytes are appended instead.
		if (node.isOpen()) {
			this.writeBytes(new byte[]{0, 0});
		} else {
			byte[] lengthBytes = this.encodeLength(node.startOffset);
			// Inserting keeps the content where it is; writeBytesAt also adds the inserted length
			// bytes to the enclosing nodes' counts.
			this.writeBytesAt(lengthBytes, node.level);
		}
	}

	public void beginSequence() {
		this.beginTagged(48);
	}

	public void endSequence() {
		// The tag check applies only while something is open; with nothing open, closeTagged fails
		// in popNode with 446 rather than 445.
		if (this.openNodes != null && this.openNodes.sentinel != 48) {
			throw new ProviderException(445, "CAsnBuilder: expect Sequence tag to end");
		}
		this.closeTagged();
	}

	public void beginSet() {
		this.beginTagged(49);
	}

	public void endSet() {
		if (this.openNodes != null && this.openNodes.sentinel != 49) {
			throw new ProviderException(445, "CAsnBuilder: expect Set tag to end");
		}
		this.closeTagged();
	}

	public void writeTlv(int tag, byte[] bytes) {
		this.writeByte(tag);
		this.writeBytes(this.encodeLength(bytes.length));
		this.writeBytes(bytes);
	}

	public void writeRaw(byte[] bytes) {
		this.writeBytes(bytes);
	}

	public void writeInteger(byte[] bytes) {
		this.writeTlv(2, bytes);
	}

	public void writeIntegerValue(int value) {
		this.writeTlv(2, DerWriter.encodeLongValue(value));
	}

	public void writeBoolean(boolean value) {
		if (value) {
			// Tag 1, length 1, then content 0xFF for true or 0 for false.
			this.writeBytes(new byte[]{1, 1, -1});
		} else {
			this.writeBytes(new byte[]{1, 1, 0});
		}
	}

	public void writeNull() {
		this.writeBytes(new byte[]{5, 0});
	}

	public void writeBitString(byte[] bytes) {
		this.writeBitStringTlv(3, bytes);
	}

	public void writeBitStringTlv(int tag, byte[] bytes) {
		byte[] content = new byte[bytes.length + 1];
		// The leading zero byte states that no bits are unused, so the content must consist of
		// whole bytes.
		content[0] = 0;
		System.arraycopy(bytes, 0, content, 1, bytes.length);
		this.writeTlv(tag, content);
	}

	public void writeOctetString(byte[] bytes) {
		this.writeTlv(4, bytes);
	}

	public void writeOctetStringValue(String text) {
		this.writeTlv(4, StringUtil.toAsciiBytes(text));
	}

	public void writeUtf8String(String text) {
		this.writeTlv(12, StringUtil.toUtf8Bytes(text));
	}

	public void writeIa5String(String text) {
		this.writeTlv(22, StringUtil.toAsciiBytes(text));
	}

	public void writeT61String(String text) {
		this.writeTlv(20, StringUtil.toAsciiBytes(text));
	}

	public void writeBmpString(String text) {
		byte[] bytes = new byte[text.length() * 2];
		int index = 0;
		while (index < text.length()) {
			int ch = text.charAt(index) & 65535;
			// Each char becomes two big-endian bytes; a surrogate pair is written as its two
			// chars, one after the other.
			bytes[index * 2] = (byte) (ch >> 8 & 255);
			bytes[index * 2 + 1] = (byte) (ch & 255);
			++index;
		}
		this.writeTlv(30, bytes);
	}

	public void writePrintableString(String text) {
		if (!DerWriter.isPrintable(text)) {
			throw new ProviderException(445, "CAsnBuilder: invalid printable string '" + text + "'");
		}
		this.writeTlv(19, StringUtil.toAsciiBytes(text));
	}

	public void writeTime(String text) {
		// A 13-character string goes out with tag 23 and any other length with tag 24; the text
		// itself is not checked.
		if (text.length() == 13) {
			this.writeUtcTime(text);
		} else {
			this.writeGeneralizedTime(text);
		}
	}

	public void writeUtcTime(String text) {
		this.writeTlv(23, StringUtil.toAsciiBytes(text));
	}

	public void writeGeneralizedTime(String text) {
		this.writeTlv(24, StringUtil.toAsciiBytes(text));
	}

	public void writeOid(String text) {
		this.writeOidTagged(6, text);
	}

	// The first two arcs share one byte; later arcs are written base 128 with the high bit on all but the last byte
	public void writeOidTagged(int tag, String s) {
		String[] oidParts = StringUtil.split(s, ".", true);
		long[] oidValues = new long[oidParts.length];
		for (int i = 0; i < oidParts.length; i++) {
			try {
				oidValues[i] = StringUtil.parseLong(oidParts[i]);
			} catch (Exception e) {
				// Any arc that fails to parse rejects the whole string with ProviderException 445.
				throw new ProviderException(445, "CAsnBuilder: invalid OID string \"" + s + '\"');
			}
		}
		ByteBuilder oidBuilder = new ByteBuilder();
		// At least two arcs are needed, because the first two share one byte as 40 × first +
		// second; for example, 1.2 gives 42.
		oidBuilder.appendByte((byte) (oidValues[0] * 40 + oidValues[1] & 255));
		for (int i = 2; i < oidValues.length; i++) {
			long currentVal = oidValues[i];
			long power = 1L;
			// power grows to the largest power of 128 not above the arc; for example, 840 stops at
			// 128 and yields 0x86 and then 0x48.
			while (currentVal / power >= 128L) {
				power *= 128L;
			}
			for (; power > 1L; power /= 128L) {
				oidBuilder.appendByte((byte) (currentVal / power % 128L | 0x80L));
			}
			oidBuilder.appendByte((byte) (currentVal & 127));
		}
		this.writeTlv(tag, oidBuilder.toBytes());
	}

	public byte[] getEncoded() {
		return this.buffer.toBytes();
	}

	public static boolean isPrintable(String text) {
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			// Accepts letters, digits and the punctuation listed in isPrintableChar, plus *, &, @
			// and _; an empty string passes.
			if (DerWriter.isPrintableChar(ch) || ch == '*' || ch == '&' || ch == '@' || ch == '_') continue;
			return false;
		}
		return true;
	}

	private static boolean isPrintableChar(char ch) {
		return 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || '0' <= ch && ch <= '9' || (ch == ' ' || ch == '\'' || ch == '(' || ch == ')' || ch == '+' || ch == ',' || ch == '.' || ch == '/' || ch == ':' || ch == '=' || ch == '?' || ch == '-');
	}

	// Minimal two's complement big-endian encoding of a signed value
	private static byte[] encodeLongValue(long value) {
		byte[] bytes = new byte[16];
		if (value < 0) {
			// All eight bytes are written first. Leading 0xFF bytes are then dropped while the
			// next byte still has its top bit set: -129 leaves FF 7F and -1 leaves FF.
			int index = 0;
			while (index < 8) {
				bytes[index] = (byte) (value >> (8 - index - 1) * 8 & 255);
				++index;
			}
			index = 0;
			for (int i = 0; i < 7 && (bytes[i] & 255) == 255 && (bytes[i + 1] & 128) == 128; ++i) {
				++index;
			}
			return StringUtil.subArray(bytes, index, 8 - index);
		}
		if (value < 128) {
			return new byte[]{(byte) (value & 255)};
		}
		int i = 8;
		while (value > 0) {
			bytes[i] = (byte) (value & 255);
			value >>= 8;
			--i;
		}
		// A zero byte is added in front when the top bit is set, so the value stays positive: 200
		// gives 00 C8, while 300 gives 01 2C.
		if ((bytes[i + 1] & 128) != 0) {
			bytes[i] = 0;
			--i;
		}
		return StringUtil.subArray(bytes, i + 1, 8 - i);
	}
}
