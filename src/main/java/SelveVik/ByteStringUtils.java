package SelveVik;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Byte array and string helper routines.
 */
class ByteStringUtils extends PlatformConstants
{

    /**
     * Creates a copy of the byte array.
     * @param value The array to copy.
     * @return A copy of the byte array.
     */
    public static byte[] copyBytes(byte[] value)
    {
    	if (value == null) {
			// A null array gives the shared empty array rather than null.
			return EMPTY_BYTES;
		} else {
			return copyRange(value, 0, value.length);
		}
    }

    public static byte[] copyBytesRange(byte[] array, int type, int order)
    {
        if (array == null)
        {
            return EMPTY_BYTES;
        }
        // The start is clamped to the array and the length shortened so the range never runs past
        // the end; for a 5-byte array, start 3 and length 10 copy 2 bytes.
        if (type < 0)
        {
            type = 0;
        }
        else if (type > array.length)
        {
            type = array.length;
        }
        if (order < 0)
        {
            order = 0;
        }
        if (type + order > array.length)
        {
            order = array.length - type;
        }
        return copyRange(array, type, order);
    }
    
    /**
     * Copies a range of the array into a new array.
     * @param c1 The source array.
     * @param type The starting index.
     * @param order The length to copy.
     */
    private static byte[] copyRange(byte[] c1, int type, int order)
    {
        byte[] dst = new byte[order];
        System.arraycopy(c1, type, dst, 0, order);
        return dst;
    }
    
	/**
	 * Converts an integer to the fewest bytes that hold it, lowest byte first.
	 * @param value The value to write.
	 * @return A byte array of one to four bytes.
	 */
	static byte[] intToBytes(int value)
	{
		// The mask starts at the top byte and moves down while it finds zero bytes.
		int bitMask = 0xFF000000;
		int marker = 4;

		// DROP THE EMPTY HIGH-ORDER BYTES.
		while (marker > 1)
		{
			// CHECK THE MASK. IF THE MASK SHOWS A VALUE, THEN ACCEPT IT.
			if ((value & bitMask) != 0)
			{
				break;
			}
			else
			{
				marker--;
				bitMask >>>= 8;
			}
		}

		// BUILD THE ARRAY, LOWEST BYTE FIRST.
		byte[] bytes = new byte[marker];
		for (int i = 0; i < marker; i++)
		{
			bytes[i] = (byte) value;
			value >>>= 8;
		}

		// RETURN THE ARRAY.
		return bytes;
	}
	
	/**
	 * Converts the low bytes of an integer to an array of at most four
	 * bytes, highest byte first.
	 */
	static byte[] intToBytesWidth(int value, int voteWidth)
    {
        // Widths above 4 are capped at 4; a width of zero gives an empty array and a negative
        // width throws.
        voteWidth =
            Math.min(voteWidth, 4);
        byte[] array = new byte[voteWidth];
        for (int i = 0; i < voteWidth; i++)
        {
            int ch = value & 0xFF;
            array[(voteWidth - i) - 1] = (byte)ch;
            // The signed shift fills from the sign, but only the low width bytes are kept.
            value >>= 8;
        }
        return array;
    }
	
	/**
	 * This method splits a string by matching delimiters.
	 * @param raw The string to split into components.
	 * @param delimchar A collection of delimiter characters.
	 * @param trim Indicates whether to trim values.
	 * @param includeEmpty Indicates whether to include empty values.
	 */
	public static String[] splitString(String raw, String delimchar, boolean trim,
			boolean includeEmpty)
	{
		// AN EMPTY STRING HAS NO FIELDS.
		if (raw == null || raw.length() == 0)
		{
			return new String[0];
		}

		// TOKENIZE THE STRING AT EACH DELIMITER CHARACTER.
		char[] field = raw.toCharArray();
		// Each character of the delimiter text is a separate delimiter.
		char[] delimchars = delimchar.toCharArray();
		Vector fields = new Vector();
		int start = 0;

		for (int k = 0; k < field.length; k++)
		{
			for (int j = 0; j < delimchars.length; j++)
			{
				if (field[k] == delimchars[j])
				{
					// BOUNDS OF THE CURRENT FIELD.
					int startp = start, endp = k;
					String itemvar;

					// TRIM THE FIELD IF REQUESTED.
					if (trim)
					{
						// SKIP LEADING WHITESPACE.
						while (startp < endp && Character.isWhitespace(field[startp]))
						{
							startp++;
						}

						// SKIP TRAILING WHITESPACE.
						while (startp < endp && Character.isWhitespace(field[endp - 1]))
						{
							endp--;
						}
					}

					// ADD THE FIELD UNLESS IT IS EMPTY AND EMPTY FIELDS ARE SKIPPED.
					if (startp != endp || includeEmpty)
					{
						itemvar = raw.substring(startp, endp);
						fields.add(itemvar);
					}

					// THE NEXT FIELD STARTS AFTER THE DELIMITER.
					start = k + 1;
					break;
				}
			}
		}

		// ADD THE TEXT AFTER THE LAST DELIMITER.
		if (start < raw.length())
		{
			String itemvar = raw.substring(start);
			if (trim)
			{
				itemvar = itemvar.trim();
			}
			if (itemvar.length() > 0 || includeEmpty)
			{
				fields.add(itemvar);
			}
		}

		// RETURN THE RESULT AS AN ARRAY.
		return (String[]) fields.toArray(new String[0]);
	}

	static String bytesToString(byte[] bytes)
	{
		return new String(bytes);
	}

	static String bytesToStringRange(byte[] bytes, int index, int length)
	{
		return new String(bytes, index, length);
    }

    /**
     * Drops a trailing zero byte and converts the bytes to a UTF-8 string.
     * @param bytes The bytes to convert.
     * @return A string of the bytes.
     */
    static String bytesToTrimmedString(byte[] bytes)
    {
        // A null array throws here because its length is read in the call after the check.
        if (bytes == null || bytes.length == 0 || 
            bytes[bytes.length - 1] != (byte)0)
        {
            return ByteStringUtils.bytesToUtf8Range(bytes, 0, bytes.length);
        }
        else
        {
            return ByteStringUtils.bytesToUtf8Range(bytes, 0, bytes.length - 1);
        }
    }

	// UTF-8 ENCODING
	/**
	 * Converts an array of bytes to a UTF-8 string.
	 * @param bytes The bytes to convert.
	 * @param idx The starting index to convert.
	 * @param ln The length of the bytes to convert.
	 * @return The string value of the parsed bytes.
	 */
	static String bytesToUtf8Range(byte[] bytes, int idx, int ln)
	{
		try
		{
			return new String(bytes, idx, ln, "UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			// If UTF-8 is not available, the platform default charset is used instead.
			return new String(bytes, idx, ln);
		}
	}
	
	static byte[] stringToBytes(String value)
	{
		return value.getBytes();
	}

	static byte[] stringToUtf8Bytes(String value)
	{
		try
		{
			return value.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value.getBytes();
		}
	}
	
	/**
     * Parses a hexadecimal string as an integer.
     * @param value The hexadecimal text.
     * @return The value of the integer.
     */
    static long parseHexLong(String value)
    {
        return Long.parseLong(value, 16);
    }

    public static char charAtIndex(StringBuffer source, int type)
    {
        return source.charAt(type);
    }
    
    public static String substringRange(StringBuffer source, int startIndex, int length)
    {
        // The second argument is an end index, not a length, despite its name.
        return source.substring(startIndex, length);
    }
    public static String substringToEnd(StringBuffer source, int startIndex)
    {
        return source.substring(startIndex);
    }
    public static String substringFrom(String source, int type)
    {
        return source.substring(type);
    }

    public static String substringBetween(String source, int startIndex, int length)
    {
        // The second argument is an end index, not a length.
        return source.substring(startIndex, length);
    }

    public static long parseDecimalLong(String value)
    {
        return ByteStringUtils.parseLongInRadix(value, 10);
    }
    
    public static long parseLongInRadix(String value, int type)
    {
        return Long.parseLong(value, type);
    }
}
