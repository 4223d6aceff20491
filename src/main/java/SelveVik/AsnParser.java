/*
 * Reads BER/DER-encoded ASN.1 from a byte array, moving a cursor forward as tags, lengths and
 * contents are consumed. Nested SEQUENCE, SET and tagged elements are tracked on a chain of
 * RangeNode objects. beginElement pushes a node after reading the header, every readBytes adds the
 * consumed count to each node on the chain, and hasMoreChildren compares that count with the
 * declared length or looks for an end-of-contents pair. Callers must pair each begin call with its
 * end call in nesting order. While beginRawData marks are active, every consumed byte is also
 * copied into a shared buffer, so callers can recover the exact encoding of a span.
 */
package SelveVik;

class AsnParser {

    /**
     * Input bytes; position is the next unread index and limit the end, so remaining() is limit
     * minus position.
     */
    private byte[] data       = CryptoConfigBase.EMPTY_BYTES;
    private int position   = 0;
    private int limit      = 0;

    /**
     * Innermost element still being read; outer ones are reached through left links, and each
     * parent's right link points to its child.
     */
    private RangeNode currentElement  = null;

    /**
     * Stack of start offsets into rawBuffer, one per pending beginRawData; both are null when no
     * capture is active.
     */
    private int[]             rawOffsets        = null;
    private ByteBuilder        rawBuffer         = null;

    /**
     * A null array is treated as empty, so every later read fails in ensureAvailable.
     */
    public AsnParser(byte[] data)
    {
        if(data == null)
            data = CryptoConfigBase.EMPTY_BYTES;
        setData(data, 0);
    }

    public AsnParser(byte[] data, int offset)
    {
        setData(data, offset);
    }


    /**
     * Every peek and read checks here first, so an over-read raises ProviderException 447 before
     * any bytes are copied.
     */
    private void ensureAvailable(int length) {
        if (this.remaining() < length)
            throw new ProviderException(447, "CAsnParser: no more ASN.1 data to read.");
    }

    private int remaining() {
        return this.limit - this.position;
    }

    public int peekTag() {
        return peekBytes(1)[0] & 255;
    }

    private byte[] peekBytes(int length) {
        return peekAt(0, length);
    }

    /**
     * Returns length bytes starting offset bytes past the cursor, without moving the cursor.
     */
    private byte[] peekAt(int offset, int length) {
        this.ensureAvailable(offset + length);
        return StringUtil.subBytes(this.data, this.position + offset, length);
    }

    // Like peekAt, but returns fewer bytes (or none) when the data runs out.
    private byte[] peekUpTo(int offset, int maxLength) {
        // Example: with 10 bytes left, offset 4 and maxLength 128 give the 6 bytes from offset 4
        // onward, and offset 10 or more gives an empty array.
        if (offset >= this.remaining()) {
            return CryptoConfigBase.EMPTY_BYTES;
        } else {
            if (offset + maxLength > this.remaining()) {
                maxLength = this.remaining() - offset;
            }

            return this.peekAt(offset, maxLength);
        }
    }

    /**
     * Sizes the element whose tag byte lies offset bytes past the cursor and writes the results
     * into the one-slot arrays. tagSize counts the tag plus the length octets, contentSize the
     * content, and numSize the two-byte end-of-contents marker of an indefinite element. The tag
     * is taken as a single byte. Example: 30 05 gives 2, 5 and 0, and 04 82 01 00 gives 4, 256 and
     * 0.
     */
    private void measureElement(int offset, int[] tagSize, int[] contentSize, int[] numSize) {
        byte[] head = this.peekAt(offset, 2);
        int octet = head[1] & 255;
        if (octet < 128) {
            tagSize[0] = 2;
            numSize[0] = 0;
            contentSize[0] = octet;
        } else {
            int nsize = octet & 127;
            // A length byte of exactly 0x80 means indefinite length, so the content size has to be
            // found by scanning.
            if (nsize == 0) {
                tagSize[0] = 2;
                numSize[0] = 2;
                // Constructed (bit 0x20 set): adds up the full sizes of the child elements,
                // measured recursively, until the next child position holds 00 00.
                if ((head[0] & 32) == 32) {
                    int subOffset = offset + 2;
                    byte[] buff = this.peekAt(subOffset, 2);

                    int[] subNumSize = new int[]{0};
                    int[] subContentSize = new int[]{0};
                    int[] subTagSize = new int[]{0};

                    while(buff[0] != 0 || buff[1] != 0) {
                        subNumSize[0] = 0;
                        subContentSize[0] = 0;
                        subTagSize[0] = 0;
                        this.measureElement(subOffset, subNumSize, subContentSize, subTagSize);
                        int size = subNumSize[0] + subContentSize[0] + subTagSize[0];
                        contentSize[0] += size;
                        subOffset += size;
                        buff = this.peekAt(subOffset, 2);
                    }
                } else {
                    // Primitive: scans the content in windows of up to 128 bytes for the first 00
                    // 00 pair.
                    int subOffset = offset + 2;
                    byte[] content = this.peekUpTo(subOffset, 128);
                    boolean toEnd = false;

                    while(!toEnd) {
                        for(int i = 0; i < content.length - 1; ++i) {
                            if (content[i] == 0 && content[i + 1] == 0) {
                                contentSize[0] += i;
                                toEnd = true;
                                break;
                            }
                        }

                        if (!toEnd) {
                            // Advancing by one less than the window length keeps the window's last
                            // byte as the first byte of the next window, so a pair split across
                            // two windows is still found.
                            contentSize[0] += content.length - 1;
                            subOffset += content.length - 1;
                            content = this.peekUpTo(subOffset, 128);
                        }
                    }
                }
            } else {
                // More than four length octets would not fit an int, so the element is rejected.
                if (nsize > 4)
                    throw new ProviderException(446, "CAsnParser: Element is too long.");

                int size = StringUtil.bytesToInt(this.peekAt(offset, 2 + nsize), 2, nsize);
                tagSize[0] = 2 + nsize;
                numSize[0] = 0;
                contentSize[0] = size;
            }
        }
    }

    /**
     * Total encoded size of the element at the cursor, counting the header and any terminator,
     * without consuming anything.
     */
    private int readHeaderSize() {
        int[] tagSize = new int[]{0};
        int[] contentSize = new int[]{0};
        int[] numSize = new int[]{0};
        this.measureElement(0, tagSize, contentSize, numSize);
        return tagSize[0] + contentSize[0] + numSize[0];
    }


    private void skip(int length) {
        this.readBytes(length);
    }

    private int readUnsignedByte() {
        return this.readBytes(1)[0] & 255;
    }

    /**
     * The cursor moves only here. The consumed count is also added to every enclosing element, and
     * during raw capture the bytes are appended to the capture buffer.
     */
    private byte[] readBytes(int length) {
        this.ensureAvailable(length);
        byte[] result = StringUtil.subBytes(this.data, this.position, length);
        this.position += length;
        this.advanceElements(length);
        if (this.rawBuffer != null) {
            this.rawBuffer.append(result);
        }

        return result;
    }

    /**
     * Takes the content of a primitive indefinite element: everything up to the first 00 00 pair.
     * The pair is then consumed but not returned. Both steps go through readBytes, so element
     * counts and raw capture include them.
     */
    private byte[] readIndefiniteContent() {
        for (int i = this.position; i < this.limit - 1; ++i) {
            if (this.data[i] == 0 && this.data[i + 1] == 0) {
                byte[] result = this.readBytes(i - this.position);
                this.skip(2);
                return result;
            }
        }

        throw new ProviderException(446, "CAsnParser: Can not find the 0x00, 0x00.");
    }

    /**
     * Walks from the innermost element outward, so bytes read inside a child also count against
     * each ancestor's declared length.
     */
    private void advanceElements(int length) {
        for (RangeNode e = this.currentElement; e != null; e = e.left) {
            e.startOffset += (long) length;
        }
    }

    private RangeNode pushElement() {
        RangeNode element = new RangeNode();
        if (this.currentElement == null) {
            this.currentElement = element;
        } else {
            this.currentElement.right = element;
            element.left = this.currentElement;
            this.currentElement = element;
        }
        return element;
    }

    /**
     * Unlinks the innermost element and returns it; the parent becomes current and its right link
     * is cleared.
     */
    private RangeNode popElement() {
        if (this.currentElement == null) {
            throw new ProviderException(446, "CAsnParser: no more element to pop.");
        } else {
            RangeNode element = this.currentElement;
            this.currentElement = this.currentElement.left;
            if (this.currentElement != null) {
                this.currentElement.right = null;
            }
            return element;
        }
    }

    /**
     * limit is set to the array end, so offset only moves the starting point; open elements and
     * raw capture state are left as they were.
     */
    public void setData(byte[] buff, int offset) {
        this.data = buff;
        this.position = offset;
        this.limit = buff.length;
    }

    /**
     * Tells whether the buffered bytes appear to hold the whole next element. For a constructed
     * tag it only checks that any long-form length octets lie within the first six bytes.
     * Otherwise it measures the element and compares the size with what remains. Failing that, a
     * definite-length current element with no children left also counts as complete. Any
     * exception, such as running out of bytes while measuring, yields false.
     */
    public boolean isComplete() {
        try{
            if (this.remaining() >= 2) {
                if ((this.getTag() & 32) == 32) {
                    byte[] buff = this.peekUpTo(0, 6);
                    int nsize = buff[1] & 255;
                    if ((nsize & 128) > 0 && (nsize & 127) > buff.length - 2) {
                        return false;
                    }
                    return true;
                }

                int size = this.readHeaderSize();
                if (this.remaining() >= size) {
                    return true;
                }
            }

            if (this.currentElement != null && !this.currentElement.isOpen()) {
                if (!this.hasMoreChildren()) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Pushes a capture mark at the current buffer end; nested calls share one buffer, and each
     * mark records where its own span starts.
     */
    public void beginRawData() {
        if (this.rawBuffer == null) {
            this.rawBuffer = new ByteBuilder();
            this.rawOffsets = new int[]{0};
        } else {
            int[] offsets = new int[this.rawOffsets.length + 1];

            for (int i = 0; i < this.rawOffsets.length; ++i) {
                offsets[i] = this.rawOffsets[i];
            }

            offsets[this.rawOffsets.length] = this.rawBuffer.length();
            this.rawOffsets = offsets;
        }
    }

    /**
     * Returns the bytes captured since the latest mark and pops that mark. The buffer keeps those
     * bytes, so an outer capture still contains them; the buffer is dropped only when the last
     * mark is popped.
     */
    public byte[] endRawData() {
        if (this.rawBuffer == null) {
            throw new ProviderException(446, "CAsnParser: beginRawData() is missing.");
        } else {
            int from = this.rawOffsets[this.rawOffsets.length - 1];
            byte[] data = this.rawBuffer.copyFrom(from);
            int[] offsets = new int[this.rawOffsets.length - 1];

            for (int i = 0; i < this.rawOffsets.length - 1; ++i) {
                offsets[i] = this.rawOffsets[i];
            }

            this.rawOffsets = offsets;
            if (this.rawOffsets.length == 0) {
                this.rawOffsets = null;
                this.rawBuffer = null;
            }

            return data;
        }
    }

    public int getTag() {
        return this.peekTag();
    }


    /**
     * Consumes the next byte, whatever it is, and returns it as 0 to 255.
     */
    public int getLengthByte() {
        return this.readUnsignedByte();
    }

    /**
     * Short form: a byte below 0x80 is the length itself. Long form: 0x80 plus n is followed by n
     * big-endian octets, with n at most 8, and 0x80 alone returns -1 for indefinite length.
     * Example: 82 01 00 gives 256. An eight-octet value with its top bit set turns negative and is
     * rejected.
     */
    public long readLength() {
        long length = 0L;
        int byte1 = this.readUnsignedByte();
        if ((byte1 & 128) > 0) {
            int len2 = byte1 & 127;
            if (len2 == 0) {
                return -1L;
            }

            if (len2 > 8) {
                throw new ProviderException(446, "CAsnParser: Invalid encoding for the element length.");
            }

            byte[] buff = this.readBytes(len2);

            for (int i = 0; i < len2; ++i) {
                length = length << 8 | buff[i] & 255;
            }
        } else {
            length = byte1;
        }

        if (length < 0L) {
            throw new ProviderException(446, "CAsnParser: Invalid encoding for the element length.");
        } else {
            return length;
        }
    }

    /**
     * Peeks only; true when the next two bytes are the 00 00 end-of-contents pair.
     */
    public boolean isEndOfContents() {
        return this.remaining() >= 2 && this.data[this.position] == 0 && this.data[this.position + 1] == 0;
    }

    /**
     * The tag and length bytes are read before the node is pushed, so they count toward the
     * parent, not the new element. endOffset holds the declared length, or -1 when the length is
     * indefinite.
     */
    public void beginElement(int tag) {
        if (this.peekTag() != tag) {
            throw new ProviderException(446, "CAsnParser: expect '" + tag + "' but get '" + this.peekTag() + "'");
        } else {
            this.readUnsignedByte();
            long length = this.readLength();
            RangeNode element = this.pushElement();
            element.sentinel = tag;
            element.endOffset = length;
        }
    }

    /**
     * For an open element the 00 00 terminator is consumed after the pop, so those two bytes count
     * toward the parent. A definite element is popped without checking that its content was fully
     * read.
     */
    public void endElement() {
        RangeNode element = this.popElement();
        if (element.isOpen()) {
            this.readBytes(2);
        }

    }

    public void beginSequence() {
        this.beginElement(48);
    }

    public void endSequence() {
        // With no current element this falls through to endElement, whose pop throws.
        if (this.currentElement != null && this.currentElement.sentinel != 48) {
            throw new ProviderException(446, "CAsnParser: expect Sequence tag to end");
        } else {
            this.endElement();
        }
    }

    public void beginSet() {
        this.beginElement(49);
    }

    public void endSet() {
        if (this.currentElement != null && this.currentElement.sentinel != 49) {
            throw new ProviderException(446, "CAsnParser: expect Set tag to end");
        } else {
            this.endElement();
        }
    }

    /**
     * Inside an open element, more children follow until the next two bytes are 00 00, and
     * peekBytes throws if fewer than two bytes remain. Otherwise the bytes consumed inside the
     * element are compared with its declared length.
     */
    public boolean hasMoreChildren() {
        if (this.currentElement == null) {
            throw new ProviderException(446, "CAsnParser: hasMoreChild() must been invoked after beginElement().");
        } else if (this.currentElement.isOpen()) {
            byte[] buff = this.peekBytes(2);
            return buff[0] != 0 || buff[1] != 0;
        } else {
            return this.currentElement.startOffset < this.currentElement.endOffset;
        }
    }

    /**
     * Returns the whole encoding, tag and length included, and consumes it.
     */
    public byte[] readRawElement() {
        int size = this.readHeaderSize();
        return this.readBytes(size);
    }

    /**
     * Consumes the tag and length and returns only the content. An indefinite length is allowed
     * only for primitive tags (bit 0x20 clear). Definite lengths above Integer.MAX_VALUE are
     * rejected so that the int cast cannot wrap.
     */
    public byte[] readContentBytes() {
        int tag = this.readUnsignedByte();
        long length = this.readLength();
        byte[] result;
        if (length == -1L) {
            if ((tag & 32) != 0) {
                throw new ProviderException(446, "CAsnParser: Indefinite element contains children.");
            }

            result = this.readIndefiniteContent();
        } else {
            if (length > 2147483647L) {
                throw new ProviderException(446, "CAsnParser: Element is too long (>0x7FFFFFFF).");
            }

            result = this.readBytes((int)length);
        }

        return result;
    }

    public int readInteger() {
        return this.readInt32();
    }

    /**
     * The first content byte counts the unused bits in the last byte, must be at most 7, and is
     * dropped. Example: 03 02 00 FF returns {FF}.
     */
    public byte[] readBitString() {
        byte[] data = this.readContentBytes();
        if (data.length != 0 && data[0] <= 7) {
            if (data.length == 1) {
                return CryptoConfigBase.EMPTY_BYTES;
            } else {
                byte[] result = new byte[data.length - 1];
                System.arraycopy(data, 1, result, 0, result.length);
                return result;
            }
        } else {
            throw new ProviderException(446, "CAsnParser: invalid bitString.");
        }
    }

    /**
     * Content shorter than four bytes whose top bit is set is sign-extended with FF bytes.
     * Example: content {80} becomes FF FF FF 80, which is -128.
     */
    public int readInt32() {
        byte[] data = this.readContentBytes();
        if (data.length > 4) {
            throw new ProviderException(446, "CAsnParser: Int32 value is too long (> 4 bytes).");
        } else {
            if (data.length < 4 && (data[0] & 255) >= 128) {
                byte[] newData = new byte[4];

                int i;
                for (i = 0; i < 4 - data.length; ++i) {
                    newData[i] = -1;
                }

                for (i = 4 - data.length; i < newData.length; ++i) {
                    newData[i] = data[i - (4 - data.length)];
                }

                data = newData;
            }

            return StringUtil.toInt32(data);
        }
    }

    /**
     * Accepts exactly 01 01 00 or 01 01 FF. The bytes are peeked first, so nothing is consumed
     * when a check fails.
     */
    public boolean readBoolean() {
        byte[] data = this.peekBytes(3);
        if (data[0] != 1) {
            throw new ProviderException(446, "CAsnParser: Expect bool.");
        } else if (data[1] != 1) {
            throw new ProviderException(446, "CAsnParser: Invalid length for bool.");
        } else if (data[2] != 0 && (data[2] & 255) != 255) {
            throw new ProviderException(446, "CAsnParser: Invalid value for bool.");
        } else {
            this.skip(3);
            return (data[2] & 255) == 255;
        }
    }

    /**
     * Accepts only 05 00 and consumes those two bytes.
     */
    public void readNull() {
        byte[] data = this.peekBytes(2);
        if (data[0] != 5) {
            throw new ProviderException(446, "CAsnParser: Expect NULL.");
        } else if (data[1] != 0) {
            throw new ProviderException(446, "CAsnParser: Invalid length for NULL.");
        } else {
            this.skip(2);
        }
    }

    /**
     * Decodes an OBJECT IDENTIFIER to dotted text. Each encoded value is base 128, seven bits per
     * byte, with the high bit set on every byte but the last. Slot 0 is reserved for the first
     * arc, which is split out of the first value afterwards. Example: 2A 86 48 gives 42 and then
     * (6 << 7) + 72 = 840, printed as 1.2.840.
     */
    public String readOid() {
        byte[] data = this.readContentBytes();
        if (data.length != 0) {
            StringBuilder result = new StringBuilder();
            int[] intArray = new int[255];
            int size = 1;
            int offset = 0;

            for(int length = data.length; offset < length; ) {
                int value = 0;

                while(offset < length) {
                    int b = data[offset] & 255;
                    value = (value << 7) + (b & 127);
                    ++offset;
                    if ((b & 128) == 0) {
                        break;
                    }

                    // The mask 0xFE000000 keeps the value small enough to survive the next
                    // seven-bit shift.
                    if ((value & -33554432) != 0) {
                        throw new ProviderException(446, "CAsnParser: failed to parse ParseOID");
                    }
                }

                intArray[size] = value;
                ++size;
                // Parsing stops with an error once slot 254 is filled, so at most 253 encoded
                // values, or 254 arcs, are accepted.
                if (size == intArray.length) {
                    throw new ProviderException(446, "CAsnParser: failed to parse ParseOID (too many OID parts)");
                }
            }

            // The first value holds 40*X+Y; a value of 80 or more is first arc 2 and 2.(v-80).
            if ((intArray[1] & 0xFFFFFFFFL) >= 80) {
                intArray[0] = 2;
                intArray[1] -= 80;
            } else {
                // Example: 42 gives 1 and 2.
                intArray[0] = intArray[1] / 40;
                intArray[1] %= 40;
            }

            for(int i = 0; i < size; ++i) {
                if (i > 0) {
                    result.append(".");
                }

                result.append(intArray[i] + "");
            }

            return result.toString();
        } else {
            throw new ProviderException(446, "CAsnParser: Invalid length for OID.");
        }
    }

    public byte[] readOctets() {
        return this.readContentBytes();
    }

    public String readIa5String() {
        return this.readAsciiString();
    }

    public String readVisibleString() {
        return this.readAsciiString();
    }

    public String readAsciiString() {
        return StringUtil.toAsciiString(this.readContentBytes());
    }

    public byte[] readContent() {
        return this.readContentBytes();
    }

    public String readUtf8String() {
        return StringUtil.toUtf8String(this.readContentBytes());
    }

    /**
     * Each character is a big-endian two-byte code unit, so odd lengths are rejected. Example: 00
     * 41 00 42 gives AB.
     */
    public String readBmpString() {
        byte[] data = this.readContentBytes();
        if (data.length % 2 != 0) {
            throw new ProviderException(446, "CAsnParser: Invalid length for BMPString.");
        } else {
            StringBuilder result = new StringBuilder();

            for(int i = 0; i < data.length; i += 2) {
                result.append((char)((data[i] & 255) << 8 | data[i + 1] & 255));
            }

            return result.toString();
        }
    }

    /**
     * Peeks the tag to choose a reader: 23 is UTCTime and 24 is GeneralizedTime. The chosen reader
     * consumes the element, and the text is returned unparsed.
     */
    public String readTime() {
        int tag = this.getTag();
        if (tag == 23) {
            return this.readUtcTime();
        } else if (tag == 24) {
            return this.readGeneralizedTime();
        } else {
            throw new ProviderException(446, "CAsnParser: Invalid tag for Time.");
        }
    }

    /**
     * Same dispatch, passing true for UTCTime and false for GeneralizedTime to
     * DateUtil.fromUtcTime.
     */
    public DateUtil readDateTime() {
        int tag = this.getTag();
        if (tag == 23) {
            return DateUtil.fromUtcTime(this.readUtcTime(), true);
        } else if (tag == 24) {
            return DateUtil.fromUtcTime(this.readGeneralizedTime(), false);
        } else {
            throw new ProviderException(446, "CAsnParser: Invalid tag for Time.");
        }
    }

    public String readUtcTime() {
        byte[] data = this.readContentBytes();
        return StringUtil.toAsciiString(data);
    }

    public String readGeneralizedTime() {
        byte[] data = this.readContentBytes();
        return StringUtil.toAsciiString(data);
    }

    // Other names the readers use for the members above.

    public void readSequenceStart() {
        this.beginSequence();
    }

    public void readSequenceEnd() {
        this.endSequence();
    }

    public void enterSequence() {
        this.beginSequence();
    }

    public void exitSequence() {
        this.endSequence();
    }

    public void enterTag(int tag) {
        this.beginElement(tag);
    }

    public void exitTag() {
        this.endElement();
    }

    public boolean hasMore() {
        return this.hasMoreChildren();
    }

    public int readInt() {
        return this.readInt32();
    }

    public byte[] readBytes() {
        return this.readContentBytes();
    }

    public byte[] readOctetString() {
        return this.readContentBytes();
    }

    /** An INTEGER of any size, as its decimal text. */
    public String readIntegerString() {
        // BigInteger reads the content as big-endian two's complement, so 00 FF gives 255 and FF
        // gives -1. Empty content is rejected first because BigInteger does not accept an empty
        // array.
        byte[] data = this.readContentBytes();
        if (data.length == 0) {
            throw new ProviderException(446, "CAsnParser: Invalid length for INTEGER.");
        }
        return new java.math.BigInteger(data).toString();
    }
}
