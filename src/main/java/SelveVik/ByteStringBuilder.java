package SelveVik;

/**
 * Constructs a modifiable string whose content is an array of bytes.
 */
public class ByteStringBuilder
{
	/**
	 * The mutable array of bytes that constitutes the contents of this
	 * object.
	 */
	private ByteBuilder buffer = new ByteBuilder();

	/**
	 * @return 0
	 *
	 */
	public int append( String string )
	{
        // A null string appends nothing, unlike setString, which treats null as empty.
        if (string != null)
            buffer.append((StringUtil.toBytes(string)));
		return (0);
	}

	/**
	 * Does the same as {@link #append(String)} but with fewer characters
	 * from the source may be copied. If <code>length</code> is not greater
	 * than zero, nothing is done.
	 *
	 * @param string the source string.
	 * @param length the number of characters to copy.
	 * @return 0
	 *
	 */
	public int appendPrefix( String string, int length )
	{
		// Only the positive-length check is made; a null string or a length past its end is handed
		// on to substring as is.
		if (length > 0)
            buffer.append((StringUtil.toBytes(string.substring(0, length))));
		return (0);
	}

	/**
	 * @return 0
	 *
	 */
	public int append( byte[] bytes )
	{
        if (bytes != null)
            buffer.append(bytes);
		return (0);
	}

	/**
	 * @return 0
	 *
	 */
	public int appendPrefix( byte[] bytes, int length )
	{
		if (length > 0)
            buffer.append(bytes, 0, length);
		return (0);
	}

	/**
	 * Does the same as {@link #append(byte[])} but with fewer bytes
	 * from the source may be copied. If <code>length</code> is not greater
	 * than zero, nothing is done.
	 *
	 * @param bytes the source array.
	 * @param offset the offset of the first element from <code>bytes</code>
	 *        to copy.
	 * @param length the number of bytes to copy.
	 * @return 0
	 *
	 */
	public int appendRange( byte[] bytes, int offset, int length )
	{
		if (length > 0)
            buffer.append(bytes, offset, offset+length);
		return (0);
	}

	/**
	 * @return 0
	 *
	 */
	public int append( int integer )
	{
        // The integer is appended as its decimal text, so 42 adds the two bytes '4' and '2'.
        buffer.append((StringUtil.toBytes("" + integer)));
		return (0);
	}

	/**
	 * Sets the contents of this object to the contents of <code>string</code>.
	 *
	 * @return 0
	 *
	 */
	public int setString( String string )
	{
		if (string == null)
			string = "";
        buffer.assign((StringUtil.toBytes(string)));
		return (0);
	}

	/**
	 * Sets the contents of this object to the contents of <code>bytes</code>.
	 *
	 * @return 0
	 *
	 */
	public int setBytes( byte[] bytes )
	{
		// A null array empties the buffer instead of being passed on to assign.
		if (bytes == null)
			return (clear());
        buffer.assign(bytes);
		return (0);
	}

	/**
	 * Does the same as {@link #setBytes(byte[])} but with fewer bytes
	 * from the source may be copied. If <code>length</code> is less than
	 * zero, nothing is done.
	 *
	 * @param bytes the source array.
	 * @param length the number of bytes to copy.
	 * @return 0
	 *
	 */
	public int setBytesPrefix( byte[] bytes, int length )
	{
		return (setBytesRange(bytes, 0, length));
	}

	/**
	 * Does the same as {@link #setBytes(byte[])} but with fewer bytes
	 * from the source may be copied. If <code>length</code> is less than
	 * zero, nothing is done.
	 *
	 * @param bytes the source array.
	 * @param offset the offset of the first element from <code>bytes</code>
	 *        to copy.
	 * @param length the number of bytes to copy.
	 * @return 0
	 *
	 */
	public int setBytesRange( byte[] bytes, int offset, int length )
	{
		if (bytes == null)
			return (clear());
        // A negative length leaves the current contents unchanged, while a null array clears them.
        if (length< 0)
            return (0);
        buffer.assign(bytes, offset, length);
		return (0);
	}

	/**
	 * Appends the low byte of the character onto the end of this object.
	 *
	 * @param c The character.
	 * @return 0
	 */
	public int appendChar( char c )
	{
        // The cast keeps only the low eight bits, so characters above 255 lose their high byte.
        buffer.appendByte((byte) c);
		return (0);
	}

	/**
	 * @return 0
	 *
	 */
	public int appendByte( byte b )
	{
        buffer.appendByte(b);
		return (0);
	}

	/**
	 * @return 0
	 */
	public int appendPadded( int left, int length )
	{
        // Despite the name, this replaces the contents with the range given by left and length
        // rather than appending.
        buffer.assign(buffer.copyRange(left, length));
		return (0);
	}

	/**
	 * @return 0
	 */
	public int appendSlice( int start )
	{
        // Replaces the contents with everything from start onward, dropping the earlier bytes.
        buffer.assign(buffer.copyFrom(start));
		return (0);
	}

	/**
	 * Determines if the contents of this object are equal to the contents of
	 * <code>string</code>.
	 *
	 * @return <code>true</code> if the contents are equal; <code>false</code> otherwise.
	 */
	public boolean contentEquals( String string )
	{
		if (string == null)
			string = "";
        return (getText().equals(string));
	}

	/**
	 * Determines if this object consists of exactly the first <code>length</code>
	 * bytes of <code>data</code>.
	 * If <code>data</code> has fewer than <code>length</code> bytes,
	 * <code>false</code> is returned.
	 *
	 * @param data the array to compare with.
	 * @param length the number of bytes to check.
	 * @return <code>true</code> if the bytes match; <code>false</code> otherwise.
	 */
	public boolean hasPrefixBytes( byte[] data, int length )
	{
		// A null array matches only an empty object; a null array against a non-empty object
		// reaches data.length below.
		if (data == null && getLength() == 0)
			return (true);
		// Both lengths must equal length, so a longer object never matches a shorter prefix.
		if (getLength() != length || data.length < length)
			return (false);
        return (ByteBuilder.regionMatches(buffer.toBytes(), 0, data, 0, length));
	}

	/**
	 * Sets the contents of this object to the first n bytes of the given
	 * <code>ByteStringBuilder</code>, where n is the number of bytes in
	 * <code>that</code>.
	 *
	 * @param that the source object.
	 * @return 0
	 */
	public int assign( ByteStringBuilder that )
	{
		clear();
		return (appendBuffer(that));
	}

	// The names the packet classes call these by.
	public int length() { return getLength(); }
	public int size() { return getLength(); }
	public int appendNumber( int integer ) { return append(integer); }
	public int appendBytes( byte[] bytes, int length ) { return appendPrefix(bytes, length); }
	public int appendAll( byte[] bytes ) { return append(bytes); }
	public int appendChars( String string, int length ) { return appendPrefix(string, length); }
	public int assignBytes( byte[] bytes, int length ) { return setBytesPrefix(bytes, length); }
	public int assignRange( byte[] bytes, int offset, int length ) { return setBytesRange(bytes, offset, length); }
	public int assignAll( byte[] bytes ) { return setBytes(bytes); }
	public int setText( String string ) { return setString(string); }
	public boolean matchesBytes( byte[] data, int length ) { return hasPrefixBytes(data, length); }
	public int takeNumber() { return getInt(); }
	public byte[] toBytes() { return getBytes(); }
	public byte[] toByteArray() { return getBytes(); }
	public byte[] getBuffer() { return getRawBytes(); }
	public int setBytes( byte[] bytes, int length ) { return setBytesPrefix(bytes, length); }
	public int reset() { return clear(); }

	public int appendBuffer( ByteStringBuilder that )
	{
        // Replaces the current contents rather than appending, despite the name.
        return (setBytesPrefix(that.getBytes(), that.getLength()));
	}

	/**
	 * Sets the contents of this object to the first n bytes of the given
	 * <code>PacketBuffer</code>, where n is the number of bytes in
	 * <code>that</code>.
	 *
	 * @param That the source object.
	 * @return 0
	 */
	public int appendOther( PacketBuffer That )
	{
        return (setBytesPrefix(That.getBytes(), That.getLength()));
	}

	/**
	 * @return the contents of this object as a {@link java.lang.String}.
	 */
	public String getText()
	{
        return (StringUtil.fromBytes(buffer.toBytes()));
	}

	public String asString()
	{
		return getText();
	}

	public byte[] getData()
	{
		return getBytes();
	}

	public int appendString( String string )
	{
		return append(string);
	}

	public boolean matches( String string )
	{
		return contentEquals(string);
	}

	/**
	 * @return the bytes of this object as an array. The
	 * length of the array should match that returned by {@link #getLength()}.
	 */
	public byte[] getBytes()
	{
        return (buffer.toBytes());
	}

	/**
	 * @return the actual internal array of bytes. If the returned array is
	 * longer than the value returned by {@link #getLength()}, the empty spots
	 * in the array contain undefined bytes.
	 */
	public byte[] getRawBytes()
	{
        // The returned array is the live internal buffer, so writing into it changes this object.
        return (buffer.getBuffer());
	}

	/**
	 * Blanks this object's contents.
	 *
	 * @return 0
	 */
	public int clear()
	{
        buffer.reset();
		return (0);
	}

	/**
	 * @return the number of bytes contained in this object.
	 */
	public int getLength()
	{
        return (buffer.length());
	}

	/**
	 * Converts all of the bytes of this object into lowercase.
	 *
	 * @return 0
	 */
	public int toLowerCase()
	{
		// Goes through text and back, so the case change follows String.toLowerCase rules, not
		// byte rules.
		setString(getText().toLowerCase());
		return (0);
	}

	/**
	 * Formats this object's bytes to be a specific length. If the object
	 * already has the requested length, nothing is done. If the requested
	 * number is smaller than the number of current bytes, only the first
	 * <code>length</code> bytes are kept. Otherwise, spaces are
	 * added to the end of the contents until the object contains
	 * <code>length</code> bytes.
	 *
	 * @return 0
	 */
	public int setLength( int length )
	{
		if (buffer.length() == length)
			return (0);
		// if length is shorter than the current length, keep only the
		// first length bytes
		if (buffer.length() > length)
			return (appendPadded(0, length));
		// the current length is lower than the requested length. append with
		// spaces.
		for (int i = buffer.length(); i < length; i++)
			appendChar(' ');
		return (0);
	}

	/**
	 * Like setLength, but pads with zero bytes and never rebuilds the contents by assignment.
	 */
	public void resize(int length)
	{
		if (buffer.length() == length)
			return ;
		// if length is shorter than the current length, cut off the rest
		if (buffer.length() > length)
            buffer.removeFrom(length);
		// the current length is lower than the requested length. append with
		// null characters.
		else buffer.append(new byte [length-buffer.length()]);
	}

	/**
	 * Determines integer value of <code>this</code> ByteStringBuilder
	 */
	public int getInt()
	{
        // Reads an optional leading minus and then digits up to the first non-digit; "12ab" gives
        // 12 and "" gives 0.
        return (parseInt(getText()));
	}

	/**
	 *  Removes the first <code>length</code> bytes
	 *
	 */
	public int truncate( int length )
	{
		// Clamping to the current length means an oversized count leaves the object empty instead
		// of failing.
		if (length > buffer.length())
			length = buffer.length();
        buffer.assign(buffer.copyFrom(length) );
		return (0);
	}

	/**
	 * Decodes the contents of this object in place.
	 *
	 * @return 0
	 */
	public int decode() throws ProviderException
	{
        buffer.assign((StringUtil.decode(buffer.toBytes())));
		return (0);
	}

	/**
	 * Does the same as {@link #getBytes()}, but the array begins at <code>loc</code>.
	 *
	 * @param loc the offset of the first element to return.
	 * @return the copied array.
	 */
	public byte [] getBytesAt( int loc )
	{
		// An offset outside the contents yields null rather than an empty array.
		if (loc>=0 && loc<getLength())
            return (buffer.copyFrom(loc));
		return (null);
	}

	/**
	 * Retrieves the byte at the requested location.
	 *
	 * @param loc the offset of the target byte to return.
	 * @return the byte found at <code>loc</code>.
	 * If <code>loc</code> is beyond the end of the byte buffer, returns 0.
	 */
	public char charAt( int loc )
	{
		// Only the upper bound is checked; a negative loc is handed on to byteAt.
		if (loc>=buffer.length())
			return ((char) 0);
        // The byte is sign-extended in the char cast, so bytes above 0x7F come out as values from
        // 0xFF80 upward.
        return (char) buffer.byteAt(loc);
	}
    //
    /* Return an integer value for this String */
    //
    private int parseInt( String string )
    {
        // Ensure given String exists
        if (string == null ||
            string.length()==0)
                return (0);
        // Extract value
        int value = 0,
        index = 0,
        multiplier = 1;
        // Determine if value is negative
        if ( '-' == string.charAt(0))
        {
          multiplier = -1;
          index++;
        }
        // Convert each digit
        while (index < string.length())
        {
          // String is not valid digit
          if (string.charAt(index)<'0' ||
              string.charAt(index)>'9')
            break;
          // Compute value
          value = 10 * value + (string.charAt(index) - '0');
          index++;
        }
        return (value * multiplier);
    }
  /**
   * Determines if this object is the same as <code>object</code>.
   *
   * @return <code>true</code> if the objects are equal; <code>false</code> otherwise.
   */
   @Override
   public boolean equals(Object object) {
        // A String compares by content, so equals is not symmetric with String.equals and hashCode
        // is not changed to match.
        if (object instanceof String) 
          return (contentEquals((String)object));
		return super.equals(object);
  }
	/**
	 * @return {@link #getText()}
	 */
	@Override
	public String toString()
	{
		return (getText());
	}
}
