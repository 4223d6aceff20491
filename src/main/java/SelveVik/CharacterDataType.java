/*
 * Holds a CHAR column value of declared size 0..255 tied to a CharsetSpec. setValue rejects text
 * longer than the size, trims it and stores it. getText right-pads the stored text with spaces to
 * the declared length. Copies made through newInstance can be padded in place.
 */
package SelveVik;

import java.nio.charset.Charset;
import java.util.Arrays;

class CharacterDataType
    extends FixedLengthString {

  private static final String emptyMarker = new String(new char[] {
      '\uFFFF'
  });
  protected CharsetSpec dataType;
  protected boolean fixedLength;
  private int valueLength; // real char length

  private static String truncateTo(String value, int num) {
    if (value == null) {
      return value;
    }
    if (value.length() > num) {
      value = value.substring(0, num - 1);
    }
    return value;
  }

  /**
   * The length is checked before trimming, so surrounding blanks count: "ab  " with requiredLen 3
   * fails. trim then strips leading and trailing whitespace.
   */
  protected String validateAndTrim(String str, int requiredLen) throws Exception {
    if (str == null) {
      return null;
    }
    if (str.length() > requiredLen) {
      throw SqlExceptions.newChain(
          new ErrorDetails(ErrorCode.STRING_TOO_LONG.formatWithNumber(requiredLen)));
    }
    str = str.trim();
    return str;

  }

  public CharacterDataType(String name, int size, int id, CharsetSpec charset,
                           boolean fixedLength) throws Exception {
    this(ValueType2.CHAR, name, size, id, charset, fixedLength);
  }

  protected CharacterDataType(ValueType2 valueType, String name, int size, int id,
                              CharsetSpec charset,
                              boolean fixedLength) throws Exception {
    super(name, valueType, size);

    this.dataType = charset;
    this.fixedLength = fixedLength;

    this.setValue(name);
    validateSize(size);

    valueLength = (name == null) ? 0 : name.length();
    if (valueLength > size) {
      throw SqlExceptions.newChain(
          new ErrorDetails(ErrorCode.STRING_TOO_LONG.formatWithNumber(size)));
    }
  }

  /**
   * Accepts 0 through 255 inclusive. The error always cites 255, whatever value was passed.
   */
  protected void validateSize(int maxLen) throws Exception {
    if (maxLen < 0 || maxLen > 255) {
      throw SqlExceptions.newChain(new ErrorDetails(
          ErrorCode.CHARACTER_TOO_LONG.formatWithNumber(255L)));
    }
  }

  public CharacterDataType(CharacterDataType m) {
    super(m);
    this.dataType = m.dataType;
    this.fixedLength = m.fixedLength;
    this.valueLength = m.valueLength;
  }

  @Override
  protected String readString(byte[] data, int off, Charset charset) {
    // Ignores the charset argument and decodes with the column's own charset.
    return super.readString(data, off, this.dataType.getCharset());
  }

  @Override
  protected Object parseValue(String value) throws Exception {
    return value;
  }

  @Override
  protected Object getBlankValue() {
    // Binary charsets have a null blank; all others use the space-padded text.
    return dataType.isBinary() ? null : getPaddedValue();
  }

  @Override
  protected RowBase.Column newInstance(boolean shouldPad) throws Exception {
    CharacterDataType clone = new CharacterDataType(this);
    if (shouldPad) {
      // Turns the copy's stored value into its space-padded text.
      clone.padToLength();
    }
    return clone;
  }

  @Override
  public void setValue(Object value) throws Exception {
    String text = validateAndTrim((String) value, getLength());
    text = truncateTo(text, getLength());
    super.setValue(text);

    // Measures the value as passed, before trimming: "  ab" records 4.
    valueLength = (isNull()) ? 0 : ((String) value).length();
  }

  @Override
  public int computeSize(Dimensions dim) {
    return getLength();
  }

  @Override
  public Object getHighValue() {
    return emptyMarker;
  }

  /**
   * Pads on the right up to getLength(); "ab" at length 5 becomes "ab   ".
   */
  @Override
  public String getText() {
    String v = super.getText();
    char[] tail = new char[getLength() - v.length()];
    Arrays.fill(tail, ' ');

    v = v.concat(new String(tail));
    return v;
  }

  @Override
  public String toString() {
    String s;
    if (isNull()) {
      s = "<null>";
    }
    else {
      s = getText();
    }

    return s;
  }

  /**
   * A null value stays null; any other value is replaced by its padded text.
   */
  protected void padToLength() {
    if (value == null) {
      return;
    }
    value = getText();  
  }
}
