/*
 * Fixed-length numeric text field whose value is parsed as a BigDecimal after trimming. The
 * constructor builds a DecimalFormat pattern from the total length and the number of digits after
 * the point.
 */
package SelveVik;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;

class DecimalField extends FixedLengthString
{
  private int fractionDigits;
  private NumberFormat formatter;
  private String pattern;
  private static final BigDecimal MAX_DOUBLE = new BigDecimal(Double.MAX_VALUE);

  public DecimalField(int length, int decimals) throws Exception
  {
    super(null, ValueType2.NUMERIC, length);
    fractionDigits = decimals;
    StringBuilder sb = new StringBuilder();

    // One character is reserved for the point, so length 8 with 2 decimals gives five '#' then
    // '.##', eight characters in all. With 0 decimals that slot becomes another '#', so length 5
    // gives '#####'.
    for (int i = 0; i < length - decimals - 1; i++)
      sb.append('#');

    if (decimals == 0)
      sb.append('#');
    else
    {
      sb.append('.');

      for (int i = 0; i < decimals; i++)
        sb.append('#');
    }

    pattern = sb.toString();
    formatter = new DecimalFormat(pattern);
  }

  public DecimalField(DecimalField source)
  {
    super(source);
  }

  @Override
  public int getDecimalCount()
  {
    return fractionDigits;
  }

  @Override
  protected RowBase.Column newInstance(boolean copyValue) throws Exception
  {
    DecimalField obj = new DecimalField(this);

    // The copy constructor leaves these fields unset, so they are copied here.
    obj.fractionDigits = fractionDigits;
    obj.formatter = formatter;

    return obj;
  }

  @Override
  protected String readString(byte[] buf, int offset, Charset c)
  {
    return super.readString(buf, offset, c).trim();
  }

  @Override
  protected Object parseValue(String s) throws Exception
  {
    // Empty or non-numeric text makes BigDecimal throw NumberFormatException.
    BigDecimal obj = new BigDecimal(s);

    return obj;
  }

  @Override
  public Object getHighValue()
  {
    // Returns the exact decimal form of the largest double as the high value.
    return MAX_DOUBLE;
  }
}
