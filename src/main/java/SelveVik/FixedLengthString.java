package SelveVik;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The Class FixedLengthString is the base class for fixed-length
 * String based columns.
 */
abstract class FixedLengthString extends RowBase.Column {

	/** The padding cache so the result is either null or a number of spaces. */
	private String paddingCache;

	/**
	 * Instantiates a new column.
	 * 
	 * @param parent
	 *            the parent.
	 * @param formatType
	 *            the format type.
	 * @param length
	 *            the length in bytes.
	 */
	public FixedLengthString(Object parent, ValueType2 formatType, int length) {
		super(parent, formatType, length);
	}

	/**
	 * Instantiates a new column from another one.
	 * 
	 * @param column
	 *            the column to copy.
	 */
	public FixedLengthString(RowBase.Column column) {
		super(column);
	}

	/**
	 * Width of the field in bytes.
	 */
	protected int getLength() {
		return getWidth();
	}

	/**
	 * Read string.
	 * 
	 * @param data
	 *            the data.
	 * @param offset
	 *            the offset.
	 * @return the string.
	 */
	protected String readString(byte[] data, int offset, Charset charSet) {
		// This always reads exactly getLength() bytes from offset, so the array must hold offset +
		// length bytes or the String constructor throws.
		return new String(data, offset, getLength(), charSet);
	}

	/**
	 * Parses the value.
	 * 
	 * @param value
	 *            the string value.
	 * @return either null or a parsed value.
	 * @throws Exception
	 *             on failure.
	 */
	protected abstract Object parseValue(String value) throws Exception;

	/**
	 * Gets the padded value.
	 * 
	 * @return the padded value.
	 */
	protected String getPaddedValue() {
		if (paddingCache == null) {
			String s = "";
			// With s empty this is getLength() spaces. For example, a length of 5 gives "     ".
			// The result is built once and then reused.
			char[] c = new char[getLength() - s.length()];
			Arrays.fill(c, ' ');
			paddingCache = s.concat(new String(c));
		}
		return paddingCache;
	}

	protected Object getBlankValue() {
		return null;
	}

	@Override
	public boolean isSkippable() {
		return true;
	}
	
	@Override
	public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
		try {
			String s = readString(data, offset, Charsets.DEFAULT);
			// A field that is blank after trimming yields the default value instead of being
			// parsed.
			this.value = (s != null && s.trim().length() > 0) ? parseValue(s) : getBlankValue() ;
		} catch (Exception e) {
			this.value = getBlankValue();
		}
		// The returned offset always advances by the full field width, whether or not parsing
		// succeeded.
		return offset + getLength();
	}
	
}
