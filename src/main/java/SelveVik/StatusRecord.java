/*
 * Record decoded from page bytes. The superclass first decodes its own character value, then
 * twelve sub-columns follow, each decoded from where the previous one ended. The sub-columns hold
 * a type name and numeric attributes of mixed widths. getType maps the type-name slot to a
 * ValueType2 and caches the result until the next decode. getPrecision and getScale read
 * single-byte slots.
 */
package SelveVik;

class StatusRecord extends CharacterDataType {
  /**
   * fieldCount sizes slots. The index fields must stay distinct and inside 0..fieldCount-1, and
   * each one picks the slot its getter casts.
   */
  private static int fieldCount = 12;
  private int typeNameIndex = 0, ordinalIndex = 1, precisionIndex = 2,
              scaleIndex = 3, radixIndex = 4, nullableIndex = 5,
              lengthIndex = 6, sqlTypeIndex = 7, columnSizeIndex = 8,
              bufferLengthIndex = 9, decimalDigitsIndex = 10,
              nullableFlagIndex = 11;
  private RowBase.Column[] slots = null;
  private ValueType2 cachedType = null;

  public StatusRecord(CharsetSpec charset, boolean bigEndian) throws Exception {
    super("          ", 11, 0, charset, bigEndian);
    slots = new RowBase.Column[fieldCount];
    // Every slot's concrete class must match the cast its reader applies, such as ByteColumn for
    // precision and scale.
    slots[typeNameIndex] = new CharacterDataType(ValueType2.CHAR.toString(), 1, 0, charset, true);
    slots[ordinalIndex] = new IntColumn(0);
    slots[precisionIndex] = new ByteColumn((byte) 0);
    slots[scaleIndex] = new ByteColumn((byte) 0);
    slots[radixIndex] = new ShortColumn((short) 0);
    slots[nullableIndex] = new ByteColumn((byte) 0);
    slots[lengthIndex] = new ShortColumn((short) 0);
    slots[sqlTypeIndex] = new ByteColumn((byte) 0);
    slots[columnSizeIndex] = new IntColumn(0);
    slots[bufferLengthIndex] = new ShortColumn((short) 0);
    slots[decimalDigitsIndex] = new ByteColumn((byte) 0);
    slots[nullableFlagIndex] = new ByteColumn((byte) 0);
  }
  /**
   * Passes the other record's dataType and false to the main constructor, which makes fresh
   * zero-valued slots. No decoded values are carried over, and newInstance ignores copyValue.
   */
  public StatusRecord(StatusRecord another) throws Exception {
    this(another.dataType, false);
  }
  protected RowBase.Column newInstance(boolean copyValue) throws Exception {
    return new StatusRecord(this);
  }
  /**
   * Slot order in the array is the byte order on the page. The returned position is the offset
   * just past the last slot.
   */
  public int decodeFrom(int pageSize, byte[] data, int offset, RowBase.Column over) throws Exception {
    // The type is looked up again from the bytes read now.
    this.cachedType = null;
    int newPos = super.decodeFrom(pageSize, data, offset, over);
    for(int i = 0; i < this.slots.length; i++) {
      newPos = this.slots[i].decodeFrom(pageSize, data, newPos, over);
    }
    return newPos;
  }
  /**
   * Cuts the value at its first NUL character. With no NUL present, indexOf returns -1 and
   * substring throws StringIndexOutOfBoundsException.
   */
  public String getText() {
    String str = super.getValue().toString();
    return str.substring(0, str.indexOf(0));
  }
  /**
   * The type name is compared, with case ignored, to each listed constant's toString in turn, and
   * the first match wins. A name that matches none, such as an empty one, gives CHAR. Example:
   * "double" gives DOUBLE.
   */
  public ValueType2 getType() {
    if(this.cachedType != null)
      return this.cachedType;
    this.cachedType = ValueType2.CHAR;
    String typeString = ((CharacterDataType) slots[typeNameIndex]).getValue().toString();
    if(StringUtil2.equalsIgnoreCase(ValueType2.LONG.toString(), typeString)) {
      this.cachedType = ValueType2.LONG;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.DOUBLE.toString(), typeString)) {
      this.cachedType = ValueType2.DOUBLE;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.NUMERIC.toString(), typeString)) {
      this.cachedType = ValueType2.NUMERIC;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.FLOAT.toString(), typeString)) {
      this.cachedType = ValueType2.FLOAT;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.INTEGER.toString(), typeString)) {
      this.cachedType = ValueType2.INTEGER;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.TIME.toString(), typeString)) {
      this.cachedType = ValueType2.TIME;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.MONEY.toString(), typeString)) {
      this.cachedType = ValueType2.MONEY;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.POINT.toString(), typeString)) {
      this.cachedType = ValueType2.POINT;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.BOOLEAN.toString(), typeString)) {
      this.cachedType = ValueType2.BOOLEAN;
    } else if(StringUtil2.equalsIgnoreCase(ValueType2.YEAR.toString(), typeString)) {
      this.cachedType = ValueType2.YEAR;
    }
    return this.cachedType;
  }
  /**
   * Reads the precision byte as an int.
   */
  public int getPrecision() {
    return ((ByteColumn)slots[precisionIndex]).getIntValue();
  }
  public int getScale() {
    return ((ByteColumn)slots[scaleIndex]).getIntValue();
  }
}
