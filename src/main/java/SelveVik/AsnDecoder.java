/*
 * Decodes one BER tag-length-value element, in several calls if the bytes arrive in parts, and
 * re-encodes its content. decode(bytes, index) parses the header with decodeHeader, checks the
 * tag, then copies the content with decodeContent, which records the element's end through
 * skipEndOfContents. A call that finds too few bytes returns the index it reached and keeps its
 * state, so the caller can call again with a longer array. Encoding works the other way: writeTo
 * writes content under expectedTag into a BerBuffer.
 */
package SelveVik;

import java.util.Hashtable;

class AsnDecoder {
	/**
	 * Maps dotted object identifier strings to short name-attribute labels; the static block below
	 * fills it and getOidName reads it.
	 */
	static public Hashtable oidNames = new Hashtable();
	/**
	 * Tag used by writeTo when encoding and by checkExpectedTag when decoding; that check ignores
	 * bit 0x20.
	 */
	int expectedTag = 5;

	byte[] content = new byte[0];
	boolean checkTag = true;
	boolean primitive = true;
	int headerLength = 0;
	int tag = 0;
	int length = 0;
	boolean indefinite = false;
	boolean headerParsed = false;
	boolean done = false;
	// An OPTIONAL element that is absent is marked not present, and its owner leaves it out.
	boolean present = true;
	/**
	 * Offset of the element's tag byte in the decoded array; end, set only by skipEndOfContents,
	 * marks the offset just past it.
	 */
	int start = 0;
	private int end = 0;

	static {
		HashtableUtil.put(AsnDecoder.oidNames, "1.2.840.113549.1.9.1", "E"); // Email address
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.3", "CN"); // Common name
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.6", "C"); // Country
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.7", "L"); // Locality
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.8", "S"); // State or province
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.9", "STREET"); // Street
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.10", "O"); // Organization
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.11", "OU"); // Organizational unit
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.12", "T"); // Title
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.17", "PostalCode"); // Postal code
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.20", "Phone"); // Phone
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.4", "SN"); // Surname
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.42", "G"); // Given Name
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.43", "I"); // Initials

		HashtableUtil.put(AsnDecoder.oidNames, "0.9.2342.19200300.100.1.25", "DC"); // Domain Component
		HashtableUtil.put(AsnDecoder.oidNames, "0.9.2342.19200300.100.1.1", "UID"); // User ID
		HashtableUtil.put(AsnDecoder.oidNames, "2.5.4.5", "SERIALNUMBER"); // serialNumber
	}

	public static String getOidName(String oid) {
		return (String)HashtableUtil.get(AsnDecoder.oidNames, oid);
	}

	/**
	 * Takes a complete encoding and needs at least two bytes: the first byte becomes the tag, and
	 * the content is everything after the length field, whatever length that field declares.
	 * Example: 04 82 01 00 gives nBytes 2, so the content starts at offset 4.
	 */
	public void setEncoded(byte[] arg) {
		setPrimitive(true);
		setExpectedTag(arg[0] & 0xFF);
		int b2 = arg[1] & 0xFF;
		if (b2 < 0x80) {
			content = StringUtil.subArray(arg, 2, arg.length - 2);
		} else {
			int nBytes = b2 & 0x7F;
			content = StringUtil.subArray(arg, 2 + nBytes, arg.length - 2 - nBytes);
		}
	}

	public void setExpectedTag(int oid) {
		expectedTag = oid;
	}

	public void setCheckTag(boolean doCheck) {
		checkTag = doCheck;
	}

	public void setPrimitive(boolean isPrimitive) {
		primitive = isPrimitive;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean value) {
		present = value;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public void writeTo(BerBuffer out) throws ProtocolException {
		out.writeBytesWithTag(content, expectedTag);
	}

	public void encode(BerBuffer out) throws ProtocolException {
		writeTo(out);
	}

	/**
	 * decode(bytes) and parse(bytes) need the element to complete in one pass, while parse(bytes,
	 * index) is the form that can be called again.
	 */
	public void decode(byte[] bytes) throws ProtocolException {
		decodeFully(bytes);
	}

	public void parse(byte[] bytes) throws ProtocolException {
		decodeFully(bytes);
	}

	public int parse(byte[] bytes, int index) throws ProtocolException {
		return decode(bytes, index);
	}

	public byte[] encode() throws ProtocolException {
		return getEncoded();
	}

	public void setTag(int tag) {
		setExpectedTag(tag);
	}

	/**
	 * If one pass from offset 0 leaves the element incomplete, for example with truncated content,
	 * this throws 447 rather than waiting for more bytes.
	 */
	public void decodeFully(byte[] bytes) throws ProtocolException {
		decode(bytes, 0);
		if (!done) {
			throw new ProtocolException(447, "No more data.");
		}
	}

	public int decode(byte[] bytes, int index) throws ProtocolException {
		int retLoc = index;
		if (done) {
			return retLoc;
		}
		if (!headerParsed) {
			// start is taken before the header is read, so getRawBytes and hasMore measure from
			// the tag byte.
			start = retLoc; // capture start of entire block
			retLoc = decodeHeader(bytes, retLoc);
			if (!headerParsed) { // header is not completely available yet
				return retLoc;
			}
			// A definite zero-length element such as 05 00 finishes here, before the tag check,
			// with nothing copied into content.
			if (!indefinite && (length == 0)) {
				done = true;
				return retLoc;
			}
			if (checkTag) {
				checkExpectedTag();
			}
		}

		retLoc = decodeContent(bytes, retLoc);
		// onComplete runs only on the call that finishes the content.
		if (done) {
			onComplete();
		}
		// else more content remains to be decoded still.
		return retLoc;
	}

	protected int decodeContent(byte[] bytes, int index) {
		if (indefinite) {
			for (;;)
				throw new ProtocolException(702, "Not implemented.");
		}
		// Until all length content bytes are present, nothing is consumed and the same index is
		// returned.
		if (!headerParsed || (index + length > bytes.length)) {
			return index;
		}
		content = StringUtil.subArray(bytes, index, length);
		index += length;
		done = true;
		index = skipEndOfContents(bytes, index);
		return index;
	}

	protected void onComplete() {

	}

	/**
	 * Builds a new array of content.length + length bytes with the old content first and the given
	 * range after it.
	 */
	protected void appendContent(byte[] bytes, int index, int length) {
		byte[] newContent = new byte[content.length + length];
		System.arraycopy(content, 0, newContent, 0, content.length);
		System.arraycopy(bytes, index, newContent, content.length, length);
		content = newContent;
	}

	/**
	 * Returns the whole element, header included, from the same array that was decoded; this is
	 * meaningful only once skipEndOfContents has set end.
	 */
	public byte[] getRawBytes(byte[] bytes) {
		return StringUtil.subArray(bytes, start, end - start);
	}

	/**
	 * Returns index unchanged when fewer than two bytes remain, and rewinds to the header start
	 * when long-form length bytes are missing; in both cases headerParsed stays false.
	 */
	public int decodeHeader(byte[] bytes, int index) {
		if (bytes.length - index < 2) {
			return index;
		}
		int len = 2;
		tag = unsignedByte(bytes, index++);
		// When the low five bits are all set, the tag number continues in further bytes, which
		// this method rejects with 305.
		if ((tag & 0x1F) == 31) {
			throw new ProtocolException(305, "Unsupported version.");
		}
		int b2 = unsignedByte(bytes, index++);
		// A zero tag and a zero length, ignoring bit 0x20 in each, mark end-of-contents and finish
		// the element.
		done = ((tag & ~0x20) == 0) && ((b2 & ~0x20) == 0);
		if (done) {
			// end-of-contents marker
			return index;
		}

		// In long form the low seven bits count the length bytes that follow; zero means
		// indefinite length, and more than four is rejected.
		if ((b2 & 0x80) > 0) {
			int nBytes = (byte)(b2 & ~0x80);
			indefinite = nBytes == 0;
			if (indefinite) {
				headerParsed = true;
				return index;
			}
			if (nBytes > 4) {
				throw new ProtocolException(446, "Error decoding.");
			}
			b2 = 0;
			length = 0;
			if (index + nBytes > bytes.length) {
				return index - 2; // length bytes not yet available; rewind to the header start
			}
			// Length bytes are read big-endian: 30 82 01 2C gives length 0x012C = 300 and
			// headerLength 4.
			for (int i = 0; i < nBytes; i++) {
				b2 = (b2 << 8) | unsignedByte(bytes, index++);
				len++;
			}
			length = b2;
		} else {
			length = b2;
		}
		headerParsed = true;
		headerLength = len;
		return index;
	}

	protected int unsignedByte(byte[] bytes, int index) {
		return bytes[index] & 0xFF;
	}

	public byte[] getEncoded() {
		return getAsn1Object().data;
	}

	public ByteChunk getAsn1Object() throws ProtocolException {
		BerBuffer buf = new BerBuffer();
		writeTo(buf);
		return buf.buildResult();
	}

	protected void checkExpectedTag() throws ProtocolException {
		// Masking 0x20 lets the primitive and constructed forms of a tag match; for example, an
		// expected 0x10 accepts 0x30.
		if ((tag & ~0x20) != (expectedTag & ~0x20)) {
			throw new ProtocolException(222,
				"ASN type mismatch. Expected: " + expectedTag + " Found: " + tag);
		}
	}

	/**
	 * Adopts the decoded tag, so a later writeTo encodes with it.
	 */
	public void expectTagFound() {
		expectedTag = tag;
	}

	/**
	 * For indefinite length the next two bytes must both be zero; if they have not arrived yet,
	 * the index is returned without setting done.
	 */
	public int skipEndOfContents(byte[] bytes, int index) {
		if (indefinite) {
			if ((index + 1) >= bytes.length) {
				return index;
			}
			int b1 = unsignedByte(bytes, index);
			int b2 = unsignedByte(bytes, index + 1);
			if ((b1 != 0) || (b2 != 0)) {
				throw new ProtocolException(446, "Error decoding.");
			}
			index += 2;
		}
		done = true;
		end = index;
		return index;
	}

	/**
	 * For indefinite length this returns true only when the next two bytes are zero. For definite
	 * length the limit is start + headerLength + length, so start 10, header 2 and length 5 give
	 * true for indices below 17.
	 */
	public boolean hasMore(byte[] bytes, int index) {
		if (indefinite) {
			if (((index + 1) < bytes.length) && (0 == (bytes[index] & 0xFF))
					&& (0 == (bytes[index + 1] & 0xFF))) {
				return true;
			}
			return false;
		}
		return index < (start + headerLength + length);
	}

}
