/*
 * Column type for boolean values, built on a one-character fixed-length string column whose text
 * is parsed into a Boolean and whose highest value is true.
 */
package SelveVik;

/**
 * Boolean column in a database table.
 */
class BooleanValue
    extends FixedLengthString
{
    public BooleanValue()
        throws Exception
    {
        super(null, ValueType2.LONG, 1);
    }

    public BooleanValue(final BooleanValue column)
    {
        super(column);
    }
    
    @Override
    protected RowBase.Column newInstance(
        final boolean isReference)
        throws Exception
    {
        return new BooleanValue(this);
    }
    
    @Override
    protected Object parseValue(
        final String value)
        throws Exception
    {
        // Only text that compareIgnoreCase matches to T, Y or 1 parses as true; anything else,
        // such as N or 0, gives false.
        return ((StringUtil2.compareIgnoreCase(value, "T") == 0) ||
                (StringUtil2.compareIgnoreCase(value, "Y") == 0) ||
                (StringUtil2.compareIgnoreCase(value, "1") == 0));
    }

    @Override
    public Object getHighValue()
    {
        return true;
    }
} // class BooleanValue
