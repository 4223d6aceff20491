/*
 * Column for float values stored as fixed-length text. Read text is trimmed, then parsed with new
 * Float, and Float.MAX_VALUE serves as the high value. newInstance ignores keepConstraints and
 * always copies through the copy constructor.
 */
package SelveVik;

import java.nio.charset.Charset;

/**
 * A <code>RowBase.Column</code> implementation which handles float values stored as text.
 */
class FloatParser extends FixedLengthString
{
    private static final Float MAX_FLOAT = Float.MAX_VALUE;
    
    public FloatParser(int ordinal) throws Exception
    {
        super(null, ValueType2.FLOAT, ordinal);
    }

    public FloatParser(FloatParser floatColumn)
    {
        super(floatColumn);
    }

    @Override
    protected RowBase.Column newInstance(boolean keepConstraints) throws Exception
    {
        return new FloatParser(this);
    }

    @Override
    protected String readString(byte[] data, int offset, Charset encoding)
    {
        return super.readString(data, offset, encoding).trim();
    }

    @Override
    protected Object parseValue(String s) throws Exception
    {
        // Malformed text makes the Float constructor throw NumberFormatException, which passes to
        // the caller.
        return new Float(s);
    }

    @Override
    public Object getHighValue()
    {
      return MAX_FLOAT;
    }
}
