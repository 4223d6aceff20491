/*
 * Holds one row's values by zero-based index and records which indexes were written through
 * setValue. On read it converts a value to the requested java.sql.Types code with the owner's
 * converter. Values given to the constructor start out unset, because only setValue raises a flag.
 */
package SelveVik;

import java.sql.Types;

class CachedRow
{

    public CachedRow(PreparedStatementCache owner, Object[] values)
    {
        this.owner = owner;
        this.values = values;
        // One flag per value, all zero (unset) at first, so the flags always match the values
        // array in length.
        setFlags = new byte[values.length];
    }

    public boolean isSet(int index)
    {
        // A negative index or one past the end reports false instead of throwing.
        if(index > -1 && index < setFlags.length)
            return setFlags[index] == 1;
        else
            return false;
    }

    public Object getValue(int index, int sqlType)
        throws Exception
    {
        if(index > -1 && index < setFlags.length)
        {
            Object val = values[index];
            // Null stays null whatever type is asked for, and -99 returns the stored object
            // without any conversion.
            if(val == null || sqlType == -99)
                return val;
            ConvertingValueAccessor cvt = owner.getHelper();
            switch(sqlType)
            {
            // Types not listed here, such as DECIMAL or TIMESTAMP, return the stored object
            // unchanged. Each listed case passes the converter a fallback value of 0, false or
            // null.
            default:
                return val;

            case Types.TINYINT:
                return Byte.valueOf(cvt.getByte(val, (byte)0));

            case Types.BIGINT:
                return Long.valueOf(cvt.readLong(val, 0L));

            case Types.INTEGER:
                return Integer.valueOf(cvt.readInt(val, 0));

            case Types.SMALLINT:
                return Short.valueOf(cvt.getShort(val, (short)0));

            case Types.FLOAT:
                return Float.valueOf(cvt.getFloat(val, 0.0F));

            case Types.DOUBLE:
                return Double.valueOf(cvt.readDouble(val, 0.0D));

            case Types.VARCHAR:
                return cvt.readString(val, (String)null);

            case Types.BOOLEAN:
                return Boolean.valueOf(cvt.readBoolean(val, false));

            case Types.DATE:
                return cvt.readValue(val, (DateTime)null);
            }
        }
        // Reached only for an index outside 0 to length-1.
        throw new FunctionException("ResultSetCacheRow", JdbcMessages.format("Index out of range: The index must be between 1 and {0}.", Integer.valueOf(index)));
    }

    public void setValue(int index, Object value)
    {
        // An out-of-range index is ignored without an exception and leaves the flags untouched.
        if(-1 < index && index < values.length)
        {
            values[index] = value;
            setFlags[index] = 1;
        }
    }

    private Object values[];
    private byte setFlags[];
    private PreparedStatementCache owner;
}
