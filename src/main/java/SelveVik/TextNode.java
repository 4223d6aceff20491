/*
 * Character column type that can take its value from a linked Operand. getValue returns null when
 * no raw value is set, the expression's value when one is linked and non-empty, and otherwise a
 * blank value that is the empty string unless the data type is binary. Copies made by newInstance
 * keep the expression.
 */
package SelveVik;

class TextNode extends CharacterDataType {

  public TextNode(int cAbortCount, CharsetSpec cCharsetSpec, ValueType2 cPattern)
      throws Exception {
    super("", cAbortCount, 0, cCharsetSpec, true);

    this.formatType = cPattern;
  }

  public TextNode(TextNode cSource) {
    super(cSource);

    this.formatType = cSource.formatType;
  }

  @Override
  protected RowBase.Column newInstance(boolean pIsWidget) throws Exception {
    TextNode ret = new TextNode(this);
    ret.expression = expression;
    return ret;
  }

  public void setExpression(Operand cExpr) {
    expression = cExpr;
  }

  @Override
  public Object getValue() {
    return value == null
        ? null
        : ((expression != null) && !expression.isEmpty()) ? expression.getValue() : getBlankValue();
  }

  public String getTrimmedText() {
    return value == null ? "" : value.toString().trim();
  }

  @Override
  protected Object getBlankValue() {
    return dataType.isBinary() ? null : "";
  }

  @Override
  public ValueType2 getMaxKey() {
    // The reported type follows the linked expression, otherwise the format type given at
    // construction.
    return expression == null ? formatType : expression.getType();
  }

  private Operand expression;
  private ValueType2 formatType;

  @Override
  public int decodeFrom(int pageSize, byte buffer[], int offset, RowBase.Column over)
  	throws Exception
  {
    // A new value has no memo linked to it yet.
    expression = null;
    // Widths up to 4 are read as one int at offset and the offset after the field is returned;
    // wider columns use the superclass decoding.
    int bytes = getWidth();
    if (bytes > 4) return super.decodeFrom(pageSize, buffer, offset, over);
    value = ByteCodec.readInt(buffer, offset);
    return offset + bytes;
  }
}
