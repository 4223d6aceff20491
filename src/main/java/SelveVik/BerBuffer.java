package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads BER/DER TLVs from a byte array by moving pos up to limit, and writes TLVs into an internal
 * stream. Tags must fit in one octet, and lengths may use at most 4 octets.
 */
public class BerBuffer
{
	protected byte []data = AbstractStore.EMPTY_BYTES;
	protected int pos = 0;
	private int savedPos = 0;
	private int skipCount = 0;
	protected int limit = 0;
	protected int tag = 0;
	protected int length = 0;
	protected boolean indefinite = false;
	protected boolean nestedIndefinite = false;
	protected boolean endOfContents = false;
	private int tagNo = 0;
	private ByteArrayOutputStream out = null;
	protected BerBuffer parent = null;
	boolean definiteLength = true;
	int offsetBase = 0;
	private Vector offsetStack = new Vector();
	private Vector children = null;
	private int headerStart = 0;

	/**
	 * Creates a new instance of the Asn1 class 
	 */
	BerBuffer(byte[] data, int tag, BerBuffer parent)
	{
		this.data = data;
		tagNo = tag;
		// A child opened inside an indefinite-length parent is closed by an end-of-contents pair,
		// so it takes that mode from the parent.
		nestedIndefinite = parent.indefinite;
		limit = data.length;
		this.parent = parent;
	}

	BerBuffer(byte[] data, int tag)
	{
		this.data = data;
		tagNo = tag;
		limit = data.length;
	}

	/**
	 * Creates a parser for reading the given data.
	 */
	BerBuffer(byte[] data)
	{ 				
		this.data = data;
		limit = data.length;
	}

	/**
	 * Clears all reading and writing state.
	 */
	void reset()
	{
		out = new ByteArrayOutputStream();
		data = AbstractStore.EMPTY_BYTES;
		tagNo = 0;
		parent = null;
		pos = savedPos = skipCount = limit = tag = length = 0;
		offsetStack.clear();
	}


	/**
	 * Get length
	 *  
	 */
	public int getLength()
	{
		return length;
	}

	int getTagNo()
	{
		return tagNo;
	}

	int getTag()
	{
		return tag;
	}

	byte[] getData()
	{
		return data;
	}

	/**
	 * Grows the buffer so more received bytes can be parsed. A null argument adds nothing, and pos
	 * is left where it was.
	 */
	void append(byte[] b)
	{
		if (b == null)
		{
			b = new byte[0];
		}
		byte[] oldData = data;
		limit += b.length;
		data = new byte[limit];
		System.arraycopy(oldData, 0, data, 0, oldData.length);
		System.arraycopy(b, 0, data, oldData.length, b.length);
	}

	/**
	 * Returns true when no further element can be read.
	 */
	boolean hasMore() throws ProtocolException
	{
		return !hasNextElement();
	}

	/**
	 * Looks ahead without consuming anything. pos, length and tag are restored whatever the header
	 * said, and running out of data (code 447) counts as "no next element" rather than an error.
	 */
	protected boolean hasNextElement() throws ProtocolException
	{
		int origPos = pos;
		int origLength = length;
		int origTag = tag;
		boolean hasMore = true; // assume true

		try
		{
			if (pos < limit)
			{
				readHeader();
				if (endOfContents)
				{
					// Got to end of sequence/set.
					hasMore = false;
				}
				else if (nestedIndefinite)
				{
					hasMore = true;
				}
				else
				{
					// For example, pos=10 and length=5 gives 14 < data.length, which needs at
					// least 15 bytes, so the whole value is present.
					hasMore = (pos + length - 1) < data.length;
				}
			}
			else
			{
				// end of sequence/set
				hasMore = false;
			}
		}
		catch (ProtocolException pe)
		{
			// If no more data, return false without generating an error
			if (pe.getErrorCode() == 447)
			{
				hasMore = false;
			}
			else
				throw pe;
		}

		pos = origPos;
		length = origLength;
		tag = origTag;
		return hasMore;
	}

	/**
	 * Drops the bytes already read, so offsets kept from before (savedPos, skipCount) no longer
	 * line up until they are reset.
	 */
	void compact()
	{
		limit -= pos;
		byte[] newData = data;
		data = new byte[limit];
		System.arraycopy(newData, pos, data, 0, limit);
		pos = 0;
	}

	/**
	 * Narrow processing to the content of the current TLV only.
	 */
	void narrowToContent() throws ProtocolException
	{
		// The header is consumed first, so pos points at the content. savedPos and skipCount are
		// cleared because the indexes now count from inside the content.
		readHeader();
		if (pos + length > data.length)
			throw new ProtocolException(447, "No more data.");
		byte[] newData = new byte[length];
		System.arraycopy(data, pos, newData, 0, length);
		data = newData;
		limit = length;

		skipCount = savedPos = pos = 0;
	}

	/**
	 * Format an OID into its string representation.
	 */
	static String oidToString(int[] asn1OID)
	{
		StringBuffer value = new StringBuffer();
		long element;
		int maxlen = asn1OID.length;
		for (int i = 0; i < maxlen; i++)
		{
			// Arcs are printed as unsigned 32-bit values, so an int of -1 appears as 4294967295.
			element = 0xFFFFFFFFL & asn1OID[i];
			value.append(element);
			if (i < (maxlen - 1))
			{
				value.append('.');
			}
		}
		return value.toString();
	}

	/**
	 * Takes the first whole element off the front of the buffer and returns its bytes. Returns
	 * null when no complete element is present yet.
	 */
	byte[] readBufferedBytes() throws ProtocolException
	{
		if (hasNextElement())
		{
			seekToIndex(1);

			// seekToIndex(1) leaves savedPos at the end of element 0, so that many leading bytes
			// form the element.
			byte[] temp = new byte[savedPos];
			System.arraycopy(data, 0, temp, 0, temp.length);

			compact();
			savedPos = pos;

			skipCount = 0;
			tag = length = tagNo = 0;

			return temp;
		}
		else
		{
			return null;
		}
	}

	Asn1Parser nextChild() throws ProtocolException
	{
		if (hasNextElement())
			return new Asn1Parser(readValue(), tag);
		return null;
	}

	Asn1Parser readChild() throws ProtocolException
	{
		return new Asn1Parser(readValue(), tag);
	}

	Asn1Parser readChildAt(int itemNo) throws ProtocolException
	{
		return new Asn1Parser(readBytesAt(itemNo), tag);
	}

	Asn1Parser readChildOrNull(int itemNo, int acceptErrorCode)
	{
		try
		{
			byte[] temp = readBytesOrNull(itemNo, acceptErrorCode);
			if (temp == null)
			{
				return null;
			}
			return new Asn1Parser(temp, tag);
		}
		catch (ProtocolException pe)
		{
			if (pe.getErrorCode() == acceptErrorCode)
			{
				return null;
			}
			else
			{
				throw pe;
			}
		}
	}

	int readIntAt(int itemNo) throws ProtocolException
	{
		seekToIndex(itemNo);
		return readInt();
	}

	int readInt() throws ProtocolException
	{
		readHeader();

		// Leading octets beyond the four that fit in an int must be zero. Anything else would lose
		// bits and is rejected.
		if (length > 4)
		{
			for (int i = 0; i < (length - 4); i++)
			{
				if (readByte() != 0) // bit loss!
				{
					throw new ProtocolException(446, "Error decoding.");
				}
			}
		}

		// Starts from all ones for a negative value so the sign carries into the int. For example,
		// the single content byte 0xFF decodes to -1.
		int val = ((peekByte() & 0x80) != 0) ? -1 : 0;
		for (int i = 0; i < length; i++)
			val = (val << 8) | readByte();

		return val;
	}

	byte[] readBytesAt(int itemNo) throws ProtocolException
	{
		seekToIndex(itemNo);
		return readValue();
	}

	byte[] readBytesOrNull(int itemNo, int acceptErrorCode)
	{
		try
		{
			seekToIndex(itemNo);
			if (pos >= limit)
				return null;
			return readValue();
		}
		catch (ProtocolException pe)
		{
			if (pe.getErrorCode() == acceptErrorCode)
			{
				return null;
			}
			else
			{
				throw pe;
			}
		}
	}

	protected Asn1Parser openChild() throws ProtocolException
	{
		readHeader();

		Asn1Parser p = null;
		p = new Asn1Parser(data, this.tag, this);
		p.pos = this.pos;
		if (!indefinite)
		{
			p.limit = this.pos + this.length;
		}
		return p;
	}

	/**
	 * Fails unless the child has reached its end. An indefinite child then steps over its two-byte
	 * end-of-contents marker before handing pos back to the parent.
	 */
	protected void closeChild() throws ProtocolException
	{
		if (!hasMore())
		{
			throw new ProtocolException(446, "Error decoding.");
		}

		if (nestedIndefinite)
			pos += 2;

		// Copy position to parent.
		if (parent != null)
		{
			parent.pos = this.pos;
		}
	}

	byte[] readValue() throws ProtocolException
	{
		byte[] val;
		readHeader();
		if (!indefinite)
		{
			if (pos + length > data.length)
				throw new ProtocolException(447, "No more data.");
			val = new byte[length];
			System.arraycopy(data, pos, val, 0, length);
			pos += length;
		}
		else
		{  // Indefinite length string
			if ((tag | 0x20) == 0) // Constructed ?
				throw new ProtocolException(446, "Error decoding.");
			// Re-read tag and length
			pos -= 2;
			Asn1Parser octetString = openChild();
			ByteBuilder arrayContainer = new ByteBuilder();
			// hasMore() is true at the end, so this loop gathers every segment up to the
			// end-of-contents marker.
			while (!octetString.hasMore())
			{
				arrayContainer.append(octetString.readValue());
			}
			octetString.closeChild();
			val = arrayContainer.toBytes();
		}

		return val;
	}

	byte[] readBitString() throws ProtocolException
	{
		byte[] val = readValue();
		
		// The first content octet counts the unused bits and must be 0 to 7. It is removed from
		// the returned bytes.
		if (this.length == 0 || val[0] > 7)
		{
			throw new ProtocolException(446, "Error decoding.");
		}
		if (val.length == 1)
		{
			return AbstractStore.EMPTY_BYTES;
		}
		byte[] newVal = new byte[val.length - 1];
		System.arraycopy(val, 1, newVal, 0, newVal.length);
		return newVal;
	}

	String readOidString() throws ProtocolException
	{
		return Asn1Parser.oidToString(readOid());
	}

	int[] readOid() throws ProtocolException
	{
		int val = 0;
		int x;
		int[] objID = new int[255];
		// Starts at 1 because index 0 is filled at the end, when the first encoded arc is split
		// into two.
		int pos = 1;
		readHeader();
		if (length == 0)
		{
			return new int[]
			{ 0 };
		}
		int i = length;
		while (i > 0)
		{
			val = 0;
			do
			{
				x = readByte();
				// Checked before shifting by 7, so a subidentifier cannot grow past 32 bits.
				if ((val & 0xFE000000) != 0)
				{
					throw new ProtocolException(446,
							"Error decoding: subidentifier too long.");
				}
				val = (val << 7) + (x & ~0x80);
				i--;
			}
			while ((x & 0x80) != 0);
			if (pos == 255 /*MaxObjID*/)
			{
				throw new ProtocolException(446,
						"Error decoding: MaxObjID value ("
								+ 255/*MaxOidID*/
								+ ") has been reached.");
			}
			objID[pos++] = val;
		}

		int[] newID = new int[pos];
		System.arraycopy(objID, 0, newID, 0, pos);
		// The first encoded value holds 40*a+b. For example, 43 gives arcs 1 and 3.
		x = newID[1];
		newID[0] = ((x & 0xFFFFFFFFL) >= 80) ? 2 : x / 40;
		newID[1] = ((x & 0xFFFFFFFFL) >= 80) ? x - 80 : x % 40;
		return newID;
	}

	/**
	 * Reads the tag and length of the next element.
	 */
	void readHeader() throws ProtocolException
	{
		headerStart = pos;
		tag = readByte();

		// High-tag-number form, where the low five bits are all set, is not supported.
		if ((tag & 0x1F) == 0x1F)
		{
			throw new ProtocolException(305, "Unsupported version.");
		}

		readLength();
	}

	void readLength() throws ProtocolException
	{
		int byteCount;
		int val = readByte();

		// A zero tag with a zero length octet marks end of contents. Bit 0x20 is ignored on both
		// octets.
		endOfContents = ((tag & ~0x20) == 0) && ((val & ~0x20) == 0);
		if (endOfContents)
		{
			// end of contents
			return;
		}

		// Check for long length (bit 8 set and at most 4 octets long)
		if ((val & 0x80) > 0)
		{
			byteCount = (val & ~0x80);
			// When the length is indefinite, length keeps its previous value, so callers check
			// indefinite instead.
			indefinite = (byteCount == 0);
			if (indefinite)
				return;

			if (byteCount > 4)
			{
				throw new ProtocolException(446,
						"Error decoding.");
			}

			length = 0;
			for (int i = 0; i < byteCount; i++)
			{
				length = (length << 8) | readByte();
			}

		}
		else
		{
			length = val;
		}

		// Four length octets with the high bit set overflow to a negative int, and that is
		// rejected here.
		if (length < 0)
			throw new ProtocolException(446, "Error decoding.");
	}

	protected int peekByte() throws ProtocolException
	{
		if (pos < limit)
			return data[pos] & 0xFF;
		throw new ProtocolException(447, "No more data.");
	}

	int getPos()
	{
		return pos;
	}

	int readByte() throws ProtocolException
	{
		if (pos < limit)
			return data[pos++] & 0xFF;
		throw new ProtocolException(447, "No more data.");
	}

	/**
	 * Moves to the element at position index. Steps forward from the cached savedPos and
	 * skipCount, and starts again from 0 only when asked to go backwards.
	 */
	void seekToIndex(int index) throws ProtocolException
	{
		if (index < skipCount)
		{
			savedPos = skipCount = 0;
		}
		pos = savedPos;
		while (skipCount < index)
		{
			readHeader();
			pos += length;
			++skipCount;
		}
		savedPos = pos;
	}

	/**
	 * Creates a new instance of the Asn1 class 
	 */
	BerBuffer()
	{
		out = new ByteArrayOutputStream();
	}

	/**
	 * Collects every run of digits, so any non-digit acts as a separator. For example, "1.2.840"
	 * gives {1,2,840}.
	 */
	static int[] parseOid(String asn1)
	{
		int[] oidArray = new int[255];
		int oidLen = 0, charPos = 0;
		long val;
		int len = asn1.length();
		while (charPos < len)
		{
			while ((charPos < len) && !Character.isDigit(asn1.charAt(charPos)))
			{
				++charPos;
			}
			int endDigitPos = charPos;
			while ((endDigitPos < len)
					&& Character.isDigit(asn1.charAt(endDigitPos)))
			{
				++endDigitPos;
			}
			if (charPos != endDigitPos)
			{ // it means that asn1[charPos] should be convert to digit!
				val = Long.parseLong(asn1.substring(charPos, endDigitPos));
				oidArray[oidLen++] = (int) val;
			}
			charPos = endDigitPos;
		}
		int[] newOidArray = new int[oidLen];
		System.arraycopy(oidArray, 0, newOidArray, 0, oidLen);
		return newOidArray;
	}

	void setTagNo(int tag)
	{
		tagNo = tag;
	}

	/**
	 * A non-zero chunk offset means the chunk carries an indefinite encoding, so its offset is
	 * moved by the bytes already written.
	 */
	void writeResult(ByteChunk data) throws ProtocolException
	{
		// Adjust for offset of previous data
		if (data.offset > 0)
			offsetBase = data.offset + out.size();

		try
		{
			out.write(data.data);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeBytes(byte[] data) throws ProtocolException
	{
		try
		{
			out.write(data);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeOctetString(byte[] data) throws ProtocolException
	{
		writeBytesWithTag(data, 4 /*BERTAGS.OCT_STR_TYPE*/
		);
	}

	void writeInteger(int tagVal) throws ProtocolException
	{
		writeIntegerWithTag(tagVal, 2/*BERTAGS.INT_TYPE*/
		);
	}

	void writeTaggedInteger(int tagID, int tagVal)
	{
		beginConstructed(tagID);
		writeInteger(tagVal);
		endConstructed();
	}

	void writeTaggedBooleanValue(boolean boolVal, int tag)
			throws ProtocolException
	{
		try
		{
			writeHeader(out, tag, 1);
			out.write(boolVal ? 0xFF : 0);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeBoolean(boolean value) throws ProtocolException
	{
		writeTaggedBooleanValue(value, 1 /*BERTAGS.BOOL_TYPE */
		);
	}

	void writeTaggedBoolean(int tagID, boolean value)
	{
		beginConstructed(tagID);
		writeBoolean(value);
		endConstructed();
	}

	void writeEnumerated(int value) throws ProtocolException
	{
		writeEnumeratedWithTag(value, 10 /*BERTAGS.ENUM_TYPE*/
		);
	}

	void writeTagged(byte[] data, int tag) throws ProtocolException
	{
		writeBytesWithTag(data, tag);
	}

	void writeNull() throws ProtocolException
	{
		writeEmptyTagged(5 /*BERTAGS.NULL_TYPE*/
		);
	}

	void writeOidTagged(String asn1, int tagID) throws ProtocolException
	{
		writeOidBytes(parseOid(asn1), tagID
		);
	}

	void writeOid(String asn1) throws ProtocolException
	{
		writeOidBytes(parseOid(asn1), 6 /*BERTAGS.OBJECTID_TYPE*/
		);
	}

	void useSequenceTag() throws ProtocolException
	{
		tagNo = 0x30;
	}

	void useSetTag() throws ProtocolException
	{
		tagNo = 0x31;
	}

	void writeIntegerWithTag(int data, int typeTag) throws ProtocolException
	{
		int size = 4;
		int mask = 0xFF800000;
		// Drops leading octets that only repeat the sign bit, keeping at least one. For example,
		// 127 becomes 7F, 128 becomes 00 80, and -1 becomes FF.
		while ((((data & mask) == 0) || ((data & mask) == mask)) && size > 1)
		{
			--size;
			data <<= 8;
		}
		try
		{
			writeHeader(out, typeTag, size);
			mask = 0xFF000000;
			while (size > 0)
			{
				out.write((byte) ((data & mask) >>> 24));
				data <<= 8;
				--size;
			}
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeEnumeratedWithTag(int data, int typeTag) throws ProtocolException
	{
		int mask, size;

		// ENUMERATED is written as non-negative here. When the top bit is set, a 0x00 octet is
		// added in front so the value does not read as negative.
		boolean shift = ((((data & 0xFF000000) >>> 24) & 0x80) != 0);
		if (shift)
		{
			size = 5;
		}
		else
		{
			size = 4;
		}
		mask = 0xFF800000;
		while (((data & mask) == 0) && size > 1)
		{
			--size;
			data <<= 8;
		}

		try
		{
			writeHeader(out, typeTag, size);
			if (shift)
			{
				out.write(0);
				--size;
			}
			mask = 0xFF000000;
			while (size > 0)
			{
				out.write((byte) ((data & mask) >>> 24));
				data <<= 8;
				--size;
			}
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeBytesWithTag(byte[] data, int typeTag) throws ProtocolException
	{
		if (data == null)
		{
			throw new ProtocolException(445, "Error encoding.");
		}
		try
		{
			writeHeader(out, typeTag, data.length);
			out.write(data);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeIntegerBytes(byte[] data) throws ProtocolException
	{
		writeIntegerBytesWithTag(data, 2/*BERTAGS.INT_TYPE*/
		);
	}

	void writeIntegerBytesWithTag(byte[] data, int typeTag)
			throws ProtocolException
	{
		if (data == null)
		{
			throw new ProtocolException(445, "Error encoding.");
		}
		boolean extraByte = false;
		// A 0x00 octet is added so the value reads as positive, but a single high byte is left as
		// it is.
		if (data.length > 1)
		{
			extraByte = (data[0] & 0xFF) >= 0x80;
		}
		try
		{
			writeHeader(out, typeTag, data.length + (extraByte ? 1 : 0));
			if (extraByte)
			{
				out.write(0);
			}
			out.write(data);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeUnsignedBytesWithTag(byte[] data, int typeTag)
			throws ProtocolException
	{
		if (data == null || data.length == 0)
		{
			throw new ProtocolException(445, "Error encoding.");
		}
		byte[] temp = new byte[data.length + 1];
		temp[0] = 0;
		System.arraycopy(data, 0, temp, 1, data.length);
		writeBytesWithTag(temp, typeTag);
	}

	void writeEmptyTagged(int typeTag) throws ProtocolException
	{
		try
		{
			writeHeader(out, typeTag, 0);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	private void writeOidBytes(int[] objID, int typeTag)
			throws ProtocolException
	{
		int arcPos;
		int len = objID.length;
		ByteArrayOutputStream arcOut = new ByteArrayOutputStream();

		// An OID with fewer than two arcs is written as a single zero first octet instead of
		// failing.
		if (len < 2)
		{// don't fail on a short OID.
			arcOut.write(0);
			arcPos = 1;
		}
		else
		{
			arcOut.write(40 * objID[0] + objID[1]);
			arcPos = 2;
		}
		int arc, bitPos1, filter = 0;
		while (arcPos < len)
		{
			arc = objID[arcPos++];
			if (0 <= arc && arc < 127)
			{ // = if there is only one octet !
				arcOut.write(arc);
				continue;
			}
			// Find highest 7 bits
			filter = 0x7F;
			bitPos1 = 0;
			int mask = 0x7F;
			int mbitPos1 = 0;
			// Finds the highest non-zero 7-bit group and its bit shift, so the arc can be written
			// as base-128 octets with 0x80 set on every octet but the last.
			while (mask != 0)
			{
				if ((arc & mask) != 0)
				{
					filter = mask;
					bitPos1 = mbitPos1;
				}
				mask = (mask << 7);
				mbitPos1 += 7;
			}
			while (filter != 0x7F)
			{
				// This group holds only bits 21 to 24 of the mask. It is widened so the top bits
				// of a 32-bit arc go into this same octet.
				if (filter == 0x01E00000)
				{
					filter = 0x0FE00000;
				}
				arcOut.write(((arc & filter) >>> bitPos1) | 0x080);
				filter = (filter >>> 7);
				bitPos1 -= 7;
			}
			arcOut.write(arc & filter);
		}
		byte[] data = arcOut.toByteArray();
		try
		{
			writeHeader(out, typeTag, data.length);
			out.write(data);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	void writeChild(BerBuffer child) throws ProtocolException
	{
		try
		{
			if (child.tagNo != 0)
				writeHeader(out, child.tagNo, child.out.size());
			out.write(child.out.toByteArray());
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	private static void writeHeader(ByteArrayOutputStream out, int tag,
			int length) throws java.io.IOException
	{
		out.write(tag);
		writeLength(out, length);
	}

	private static void writeIndefiniteHeader(ByteArrayOutputStream out, int tag) throws java.io.IOException
	{
		out.write(tag);
		out.write(0x80);
	}

	/**
	 * Short form below 128. Otherwise 0x80 plus the number of octets, then the octets themselves,
	 * for example 300 becomes 82 01 2C.
	 */
	private static void writeLength(ByteArrayOutputStream out, int length)
			throws java.io.IOException
	{
		int byteCount;

		if (length < 128)
		{
			out.write(length);
			return;
		}

		// if here, we have at least 1 octet.
		byteCount = 0;
		for (int i = 0; i < 4 /*int has 4 octets*/
		; i++)
		{
			if ((length >>> 8 * i) != 0)
			{
				byteCount = i + 1;
			}
		}

		out.write(byteCount | 0x80);
		for (int i = byteCount; i > 0; i--)
			out.write((length >>> 8 * (i - 1)) & 0xFF);
	}

	void setDefiniteLength(boolean definite)
	{
		this.definiteLength = definite;
	}

	byte[] encode()
	{
		return buildResult().data;
	}
	

	ByteChunk buildResult() throws ProtocolException
	{
		ByteChunk result = new ByteChunk();
		if (tagNo != 0)
		{
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			try
			{
				// An indefinite header is used when content offsets are tracked or definite length
				// is turned off. result.offset then includes the two header bytes.
				if (offsetBase > 0 || !definiteLength)
				{
					writeIndefiniteHeader(temp, tagNo);
					result.offset = offsetBase + 2;
				}
				else
				{
					writeHeader(temp, tagNo, out.size());
				}
				temp.write(out.toByteArray());
				if (result.offset != 0)
				{
					temp.write(new byte[2]); // EOC Tag
				}
				result.data = temp.toByteArray();
			}
			catch (java.io.IOException e)
			{
				throw new ProtocolException(e);
			}
		}
		else
		{
			result.data = out.toByteArray();
			result.offset = offsetBase;
		}
		return result;
	}

	/**
	 * Will return true if this is a complete TLV.
	 */
	public static boolean isComplete(byte[] chunk)
	{
		return isWellFormed(chunk, false);
	}

	/**
	 * Checks that the chunk starts with a well formed TLV; with allowTrailing
	 * extra bytes may follow it.
	 */
	public static boolean isWellFormed(final byte[] chunk,
			boolean allowTrailing)
	{
		int start = 0;
		int length = chunk.length;
		int[] tag = new int[1];
		int[] contStart = new int[1];
		int[] contLen = new int[1];
		int[] elemStart = new int[1];
		int[] elemLen = new int[1];
		if (!parseTlv(chunk, start, length, tag, contStart, contLen, elemStart,
				elemLen))
			return false;

		// The TLV must start at offset 0. Without allowTrailing it must also end exactly at the
		// end of the chunk.
		if (allowTrailing)
			return elemStart[0] == start && elemLen[0] <= length;
		else
			return elemStart[0] == start && elemLen[0] == length;
	}

	/**
	 * Parses BER/DER data supporting INDEFINITE length
	 * Limitations: 
	 * 		- only the first TLV in the buffer will be returned or tested
	 * 		- constructed types are not parsed
	 * 		- Length is limited to 4 octets
	 * 
	 */
	private static boolean parseTlv(final byte[] buf, int start, int end,
			int[] tag, int[] contStart, int[] contLen, int[] elemStart,
			int[] elemLen)
	{
		int valLen = 0;
		int pos = start;
		boolean indef = false;

		if (pos < 0 || end > buf.length || end - pos < 2)
			return false;

		elemStart[0] = pos;
		tag[0] = buf[pos++] & 0xFF;
		int x = buf[pos++] & 0xFF;

		if (tag[0] == 0 && x == 0)
		{
			// found end-of-contents (0,0) tag
			contStart[0] = pos;
			contLen[0] = pos;
			elemLen[0] = pos;
			return true;
		}

		if ((x & 0x80) > 0)
		{// long length
			// At most 4 length octets are allowed, and they must all be inside the buffer before
			// reading.
			int noOfBytes = (char) (x & ~0x80);
			if (noOfBytes > 4)
				return false;
			if (noOfBytes > end - pos)
				return false;
			if (noOfBytes == 0)
			{
				indef = true; // indefinite length
			}
			else
			{
				for (int i = 0; i < noOfBytes; ++i)
				{
					valLen = (valLen << 8) | (buf[pos++] & 0xFF);
				}
			}

		}
		else
		{
			valLen = x;
		}
		if (valLen < 0)
			return false;

		contStart[0] = pos; // start of value/content section 
		if (indef)
		{ // indefinite length
			if ((tag[0] & 0x20) == 0x20)
			{
				// repeatedly call ourselves, to step over inner constructed
				// items until we get to an end-of-contents
				int[] tag1 = new int[1];
				int[] contStart1 = new int[1];
				int[] contLen1 = new int[1];
				int[] elemStart1 = new int[1];
				int[] elemLen1 = new int[1];
				for (int i = pos; i < end;)
				{
					if (!parseTlv(buf, i, end, tag1, contStart1, contLen1,
							elemStart1, elemLen1))
						return false;
					// Only a two-byte element with tag 0 counts as the end-of-contents marker.
					if (tag1[0] == 0 && (elemLen1[0] - elemStart1[0] == 2))
					{
						// found end-of-contents tag
						// content length ends 2 bytes before element length end 
						contLen[0] = elemLen1[0] - 2;
						elemLen[0] = elemLen1[0];
						return true;
					}
					// elemLen holds an absolute end offset, not a size, so it is used directly as
					// the next start.
					i = elemLen1[0]; // keep processing!
				}
				return false;
			}
			else
			{
				// A primitive indefinite value is ended by the first zero pair found by scanning.
				// Bit 0x20 is ignored here in the same way as in readLength.
				for (int i = pos; i < end - 1; ++i)
				{
					int b1 = buf[i];
					int b2 = buf[i + 1];
					if (((b1 & ~0x20) == 0) && ((b2 & ~0x20) == 0))
					{
						contLen[0] = i; // value length ends 2 bytes before element length end 
						elemLen[0] = i + 2; // element length to end of indefinite terminator
						return true;
					}
				}
			}
			return false;
		}

		if (valLen <= end - pos)
		{
			contLen[0] = pos + valLen; // value length ends as expected 
			elemLen[0] = pos + valLen; // element length ends as expected
			return true;
		}

		return false;
	}
	
	/**
	 * Only a single TLV filling pos to limit exactly is accepted. Its direct children are stored
	 * only when it is constructed, bit 0x20.
	 */
	public void parseChildren()
	{
		int[] tag = new int[1];
		int[] contStart = new int[1];
		int[] contLen = new int[1];
		int[] elemStart = new int[1];
		int[] elemLen = new int[1];

		if (!parseTlvAt(pos, limit, tag, contStart, contLen, elemStart, elemLen))
		{
			throw new ProtocolException(446, "No more data.");
		}

		if (elemLen[0] != limit)
		{
			throw new ProtocolException(446, "Too much data.");
		}
		
		this.tag = tag[0];

		if ((tag[0] & 0x20) != 0x20)
		{
			return;
		}

		children = new Vector();

		int pos = contStart[0];
		int end = contLen[0];
		while (pos < end)
		{
			if (!parseTlvAt(pos, end, tag, contStart, contLen, elemStart, elemLen))
			{
				throw new ProtocolException(446, "No more data.");
			}
			// Each child gets its own copy of its whole TLV and starts at offset 0.
			Asn1Parser child = new Asn1Parser(StringUtil.subBytes(data,elemStart[0], elemLen[0] - elemStart[0]));
			child.tag = tag[0];
			children.add(child);
			pos = elemLen[0];
		}
	}
	
	public void parseAll()
	{
		parseChildren();
		
		for (int i = 0; i < getChildCount(); i++)
		{
			getChild(i).parseAll();
		}
	}
	
	public int getChildCount()
	{
		return children == null ? 0 : children.size();
	}
	
	public Asn1Parser getChild(int index)
	{
		// Throws a NullPointerException until parseChildren has found a constructed element.
		return (Asn1Parser)children.get(index);
	}
	
	
	public Asn1Parser findChildByTag(int tag)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChild(i).getTag() == tag)
			{
				return getChild(i);
			}
		}
		return null;
	}

	/**
	 * Parses BER/DER data supporting INDEFINITE length
	 * Limitations: 
	 * 		- only the first TLV in the buffer will be returned or tested
	 * 		- constructed types are not parsed
	 * 		- Length is limited to 4 octets
	 * 
	 */
	private boolean parseTlvAt(int start, int end, int[] tag, int[] contStart,
			int[] contLen, int[] elemStart, int[] elemLen)
	{
		int valLen = 0;
		int pos = start;
		boolean indef = false;

		if (pos < 0 || end > data.length || end - pos < 2)
			return false;

		elemStart[0] = pos;
		tag[0] = data[pos++] & 0xFF;
		int x = data[pos++] & 0xFF;

		if (tag[0] == 0 && x == 0)
		{
			// found end-of-contents (0,0) tag
			contStart[0] = pos;
			contLen[0] = pos;
			elemLen[0] = pos;
			return true;
		}

		if ((x & 0x80) > 0)
		{// long length
			int noOfBytes = (byte) (x & ~0x80);
			if (noOfBytes > 4)
				throw new ProtocolException(446, "Error decoding.");
			if (noOfBytes > end - pos)
				return false;
			if (noOfBytes == 0)
			{
				indef = true; // indefinite length
			}
			else
			{
				for (int i = 0; i < noOfBytes; ++i)
				{
					valLen = (valLen << 8) | (data[pos++] & 0xFF);
				}
			}

		}
		else
		{
			valLen = x;
		}
		if (valLen < 0)
			throw new ProtocolException(446, "Error decoding.");

		contStart[0] = pos; // start of value/content section 
		if (indef)
		{ // indefinite length
			if ((tag[0] & 0x20) == 0x20)
			{
				// repeatedly call ourselves, to step over inner constructed
				// items until we get to an end-of-contents
				int[] tag1 = new int[1];
				int[] contStart1 = new int[1];
				int[] contLen1 = new int[1];
				int[] elemStart1 = new int[1];
				int[] elemLen1 = new int[1];
				for (int i = pos; i < end;)
				{
					if (!parseTlvAt(i, end, tag1, contStart1, contLen1, elemStart1, elemLen1))
						return false;
					if (tag1[0] == 0 && (elemLen1[0] - elemStart1[0] == 2))
					{
						// found end-of-contents tag
						// content length ends 2 bytes before element length end 
						contLen[0] = elemLen1[0] - 2;
						elemLen[0] = elemLen1[0];
						return true;
					}
					i = elemLen1[0]; // keep processing!
				}
				return false;
			}
			else
			{
				for (int i = pos; i < end - 1; ++i)
				{
					int b1 = data[i];
					int b2 = data[i + 1];
					if (((b1 & ~0x20) == 0) && ((b2 & ~0x20) == 0))
					{
						contLen[0] = i; // value length ends 2 bytes before element length end 
						elemLen[0] = i + 2; // element length to end of indefinite terminator
						return true;
					}
				}
			}
			return false;
		}

		if (valLen <= end - pos)
		{
			contLen[0] = pos + valLen; // value length ends as expected 
			elemLen[0] = pos + valLen; // element length ends as expected
			return true;
		}

		return false;
	}
	
	/**
	 * Writes the tag with a one-byte 0x80 length placeholder and remembers where it is.
	 * closeConstructed either fills in the placeholder or adds an end-of-contents pair.
	 */
	public void beginConstructed(int tag)
	{    
		int retPos = out.size();
		
		pushOffset(retPos);
		
		try
		{
			out.write(new byte[]{(byte)tag,(byte)0x80});
		}
		catch (Exception e)
		{
			throw new ProtocolException(e);
		}
	}

	public void endConstructed()
	{
		closeConstructed(false);
	}
	
	public void closeConstructed(boolean indefinite) 
	{
		int pos = popOffset();   
		if (indefinite)
		{
			try
			{
				out.write(new byte[]{(byte)0,(byte)0});
			}
			catch (Exception e)
			{
				throw new ProtocolException(e);
			}
		}
		else
		{
			int finalPos = out.size();    
    
			// The 2 is the tag byte plus the placeholder length byte.
			int len = finalPos - (pos + 2);
			if (len < 128)
			{
				byte []buf = out.toByteArray();
	            
				buf[pos+1] = (byte)len;
				out.reset();
				try
				{
					out.write(buf);
				}
				catch (Exception e)
				{
					throw new ProtocolException(e);
				}        
			}
			else
			{
				// A long length has its octets inserted after the placeholder, which moves every
				// later byte along. For example, 300 becomes 82 01 2C.
				byte []tmp = new byte[4];
	            
				int count = 0;
				while (len > 0)
				{
					tmp[3-count] = (byte)(len & 0xFF);
					len >>= 8;
					count++;
				}
	            
				byte []buf = out.toByteArray();
				
				buf[pos+1] = (byte)( 0x80 | count);
	            
				byte []fin = new byte[buf.length + count];
	            
				System.arraycopy(buf, 0, fin, 0, pos + 2);
	            
				System.arraycopy(tmp, 4-count, fin, pos + 2, count);
	            
				System.arraycopy(buf, pos+2, fin, pos + 2 + count, buf.length-pos-2);
	                        
				out.reset();
				try
				{
					out.write(fin);
				}
				catch (Exception e)
				{
					throw new ProtocolException(e);
				}
			}
		}
	}

	public void beginSequence()
    {
		beginConstructed(0x30);
	}

	public void endSequence()
    {
		closeContainer(false);
	}

	public void closeContainer(boolean indef) 
	{
		closeConstructed(indef);
	}

	private void pushOffset(int pos)
	{
		offsetStack.add(Integer.valueOf(pos));
	}
	/**
	 * Calls to open and close must match. Closing with nothing open throws code 445.
	 */
	private int popOffset()
	{
		int pos;
		if (offsetStack.size() > 0)
		{
			pos = ((Integer)offsetStack.lastElement()).intValue();
			offsetStack.removeElementAt(offsetStack.size()-1);
		}
		else
		{
			throw new ProtocolException(445, "Asn encoding error.");
		}
		return pos;
	}		
	

	// The other names callers use for the members above.

	void writeChild(ByteChunk chunk) throws ProtocolException
	{
		writeResult(chunk);
	}

	void append(ByteChunk chunk) throws ProtocolException
	{
		writeResult(chunk);
	}

	byte[] toByteArray()
	{
		return encode();
	}

	byte[] getEncoded()
	{
		return encode();
	}

	byte[] readBytes() throws ProtocolException
	{
		return readValue();
	}

	/** A primitive element with the given tag around the given bytes. */
	void write(byte[] data, int tag) throws ProtocolException
	{
		writeBytesWithTag(data, tag);
	}

	void writeElement(byte[] data, int tag) throws ProtocolException
	{
		writeBytesWithTag(data, tag);
	}

	/** A BIT STRING (no unused bits) under the given tag. */
	void writeBitString(byte[] data, int tag) throws ProtocolException
	{
		writeUnsignedBytesWithTag(data, tag);
	}

	void beginExplicit(int tag)
	{
		beginConstructed(tag);
	}

	void endExplicit()
	{
		endConstructed();
	}

	void wrapWithTag(int tag)
	{
		setTagNo(tag);
	}

	// The tree view used after decode(): this buffer holds one whole TLV, get(i) is its i-th child.

	/** Parses the element and, if constructed, every element inside it. */
	void decode() throws ProtocolException
	{
		parseAll();
	}

	/** Parses the element's own header only. */
	void decodeValue() throws ProtocolException
	{
		parseChildren();
	}

	Asn1Parser get(int index)
	{
		if (index < 0 || index >= getChildCount())
		{
			throw new ProtocolException(446, "Error decoding: no element " + index + ".");
		}
		return getChild(index);
	}

	int size()
	{
		return getChildCount();
	}

	/** The content octets of the element this buffer holds. */
	byte[] getValue() throws ProtocolException
	{
		int[] tag = new int[1];
		int[] contStart = new int[1];
		int[] contEnd = new int[1];
		int[] elemStart = new int[1];
		int[] elemEnd = new int[1];
		if (!parseTlvAt(0, data.length, tag, contStart, contEnd, elemStart, elemEnd))
		{
			throw new ProtocolException(446, "No more data.");
		}
		return StringUtil.subBytes(data, contStart[0], contEnd[0] - contStart[0]);
	}

	/** The content of a BIT STRING without its leading unused-bits octet. */
	byte[] getBitString() throws ProtocolException
	{
		return new BerBuffer(data).readBitString();
	}

	/** The dotted form of the OBJECT IDENTIFIER this buffer holds. */
	String getOid() throws ProtocolException
	{
		return new BerBuffer(data).readOidString();
	}

	/** The size of the tag and length octets of the element last read. */
	int getHeaderLength()
	{
		return pos - headerStart;
	}

	void enterSequence() throws ProtocolException
	{
		narrowToContent();
	}
}

/**
 * The other name the sources use for BerBuffer (the BER reader and writer); the children the
 * reader opens are of this class, so they serve callers of either name. It stands in this file
 * because BerBuffer.java is the first commit's Asn1Parser.java under its new name.
 */
class Asn1Parser extends BerBuffer
{
	Asn1Parser()
	{
	}

	Asn1Parser(byte[] data)
	{
		super(data);
	}

	Asn1Parser(byte[] data, int tag)
	{
		super(data, tag);
	}

	Asn1Parser(byte[] data, int tag, BerBuffer parent)
	{
		super(data, tag, parent);
	}
}
