/*
 * Adapts a ResultRowCursor to the JDBC ResultSet interface. Almost every typed getter goes through
 * getColumnValue, which checks the 1-based index against the column count, reads the cursor at the
 * zero-based position, converts the value by JDBC type code through TypeConverters, and records
 * whether the result was null for wasNull. Name-based overloads first map the name to a position
 * with findColumn, whose lowercase name table is built during reset, so the constructor runs reset
 * before any read. Update methods pass a zero-based index to setColumnValue, which checks the
 * column's descriptor and works out the value's type code.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Reports itself as forward-only and read-only through getType and getConcurrency, while absolute
 * and previous still hand movement to the cursor. The cursor is exposed through getSource, and
 * close closes that same cursor.
 */
public class CursorResultSet implements ResultSet {

    /**
     * Built on the first getMetaData call from the cursor's columns and set back to null by reset,
     * so metadata follows the columns present at the last reset.
     */
    private ResultSetMetaData metaData;
    /**
     * Supplies both row values and column descriptors; every access here uses zero-based column
     * positions, one less than the JDBC index.
     */
    protected ResultRowCursor cursor;
    protected ConnectionView query;
    /**
     * Fallback null flag: getColumnValue clears it before each read and sets it when the converted
     * value is null; wasNull returns it only when the cursor does not track nulls itself.
     */
    private boolean wasNull = false;
    /**
     * Set by buildColumnIndex to the number of descriptors, or 0 when the cursor returns none; it
     * bounds the indexes accepted by getColumnValue and findColumn.
     */
    private int columnCount = 0;
    /**
     * Set by close, even when closing the cursor throws, and reported by isClosed; the getters and
     * update methods do not consult it.
     */
    private boolean closed = false;
    /**
     * Maps each lowercased column name to its zero-based position; with duplicate names the first
     * column keeps the entry.
     */
    private Hashtable<String, Integer> columnIndexes = null;
    /**
     * Descriptors taken in reset; getBigDecimal reads their scale, and setColumnValue their count
     * and read-only flag.
     */
    private ColumnDescriptor[] columns;

    /**
     * Runs reset at once so the name table, column count and descriptors are filled before any
     * getter; a null or failing cursor surfaces from reset as SQLException.
     */
    public CursorResultSet(ResultRowCursor results, ConnectionView query) throws SQLException {
        this.cursor = results;
        this.query = query;
        this.reset();
    }

    /** The cursor the rows are read from. */
    public ResultRowCursor getSource() {
        return this.cursor;
    }

    /**
     * Call again after the cursor's columns change. Order here: the cached metadata is dropped,
     * then buildColumnIndex refreshes the name table and columnCount, then the descriptor array is
     * fetched with a second getColumns call.
     */
    public void reset() throws SQLException {
        this.metaData = null;
        this.buildColumnIndex();
        try {
            // Cursor failures of any kind are wrapped in SQLException, the pattern used across
            // this class so JDBC callers see one checked exception type.
            this.columns = this.cursor.getColumns();
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Translates the 1-based JDBC row number to the cursor's zero-based position, so absolute(1)
     * asks for position 0 and absolute(0) for -1; the result is the cursor's own success flag.
     */
    public boolean absolute(int row) throws SQLException {
        try {
            boolean result = this.cursor.moveToPosition(row - 1);
            if (!result) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }

    }

    /**
     * The cursor is left where it is; this call, like beforeFirst and cancelRowUpdates below,
     * changes no state.
     */
    public void afterLast() throws SQLException {
    }

    public void beforeFirst() throws SQLException {
    }

    public void cancelRowUpdates() throws SQLException {
    }

    /**
     * Only ItemSource cursors keep warnings, so for any other cursor this does nothing.
     */
    public void clearWarnings() throws SQLException {
        if (this.cursor != null && this.cursor instanceof ItemSource) {
            ((ItemSource) this.cursor).clearWarnings();
        }
    }

    public void close() throws SQLException {
        try {
            this.cursor.close();
        } catch (Exception ex) {
            throw new SQLException(ex);
        } finally {
            // Runs even when the cursor's close throws, so isClosed reports true after any close
            // attempt.
            this.closed = true;
        }
    }

    public void deleteRow() throws SQLException {
    }

    /**
     * Names are matched without case: the argument is lowercased like the stored keys, and the
     * zero-based stored position gets 1 added. With columns ID and Name, findColumn("NAME") finds
     * "name" at 1 and returns 2. Unknown names throw instead of returning a value.
     */
    public int findColumn(String columnName) throws SQLException {
        // This -1 reaches the caller only when no name table exists; name-based getters then pass
        // -1 to getColumnValue, whose range check rejects it.
        if (this.columnIndexes == null) {
            return -1;
        }
        Integer column = this.columnIndexes.get(columnName.toLowerCase());
        // A missing name gives -1 here, which fails the range test below and throws with the given
        // name in the message.
        Integer result = (column == null) ? -1 : column + 1;
        if (result > 0 && result <= this.columnCount) {
            return result;
        } else {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Invalid column name '{0}'.", columnName));
        }
    }

    /**
     * Returns false without asking the cursor to move to its first row.
     */
    public boolean first() throws SQLException {
        return false;
    }

    /**
     * This and several other getters below throw for every column.
     */
    public Array getArray(int i) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getArray(int i) is not supported."));
    }

    /**
     * The name is resolved before the unsupported call, so an unknown name reports the
     * invalid-column error instead.
     */
    public Array getArray(String colName) throws SQLException {
        int column = findColumn(colName);
        return getArray(column);
    }

    /**
     * Wraps the bytes from getBytes, which TypeConverters.toBytes produces from the raw value; a
     * null column yields a null stream, not an empty one.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        byte[] value = this.getBytes(columnIndex);
        return (value != null) ? new ByteArrayInputStream(value) : null;
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getAsciiStream(column);
    }

    /**
     * The scale comes from the descriptor's getScale value and is applied with half-even
     * rounding. 255 is kept only for index 0 or below, where getColumnValue then throws anyway.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        int scale = 255;
        if (columnIndex > 0) {
            // An index past the end of the descriptor array fails here with
            // ArrayIndexOutOfBoundsException, ahead of getColumnValue's own range check.
            scale = this.columns[columnIndex - 1].getScale();
        }
        return this.getBigDecimal(columnIndex, scale);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The DECIMAL request has no conversion case in getColumnValue, so the cursor must hand
        // back a BigDecimal; any other type fails this cast with ClassCastException.
        BigDecimal result = (BigDecimal) this.getColumnValue(columnIndex, java.sql.Types.DECIMAL);
        if (result == null) {
            return null;
        }

        // A negative scale returns the value unscaled. Half-even rounding sends a tie to the even
        // neighbour: 2.345 at scale 2 becomes 2.34, while 2.355 becomes 2.36.
        if (scale > -1) {
            result = result.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }

        return result;
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getBigDecimal(column);
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getBigDecimal(column, scale);
    }

    /**
     * Reads the cursor directly rather than through getColumnValue, so there is no index range
     * check here, wasNull is left as it was, and cursor failures arrive as RuntimeException, not
     * SQLException.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object value;
        try {
            value = this.cursor.getObject(columnIndex - 1);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // Streams are returned as given, byte arrays are wrapped, null stays null, and every other
        // value type throws.
        if (value instanceof InputStream) {
            return (InputStream) value;
        } else if (value instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) value);
        } else if (value == null) {
            return null;
        } else {
            throw new RuntimeException("Not implemented");
        }
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getBinaryStream(column);
    }

    public Blob getBlob(int i) throws SQLException {
        // The Blob is built from the converted byte array; a null column gives a null Blob.
        byte[] value = this.getBytes(i);
        if (value != null) {
            return new ByteArrayBlob(value);
        }
        return null;
    }

    public Blob getBlob(String colName) throws SQLException {
        int column = this.findColumn(colName);
        return this.getBlob(column);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        // BOOLEAN has no conversion case in getColumnValue, so the cursor's value must already be
        // a Boolean for the cast below.
        Object value = this.getColumnValue(columnIndex, java.sql.Types.BOOLEAN);

        // Primitive getters return false or zero when the column is SQL NULL; callers tell the two
        // apart with wasNull.
        if (value == null) {
            return false;
        } else {
            return ((Boolean) value).booleanValue();
        }
    }

    public boolean getBoolean(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getBoolean(column);
    }

    public byte getByte(int columnIndex) throws SQLException {
        // As with getBoolean, TINYINT is not converted in getColumnValue, so the value must be a
        // Byte or the cast throws ClassCastException.
        Object value = this.getColumnValue(columnIndex, java.sql.Types.TINYINT);

        if (value == null) {
            return 0;
        } else {
            return ((Byte) value).byteValue();
        }
    }

    public byte getByte(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getByte(column);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        // -99 takes the raw value, which getColumnValue then converts by the column's declared
        // type before toBytes turns it into an array.
        Object value = this.getColumnValue(columnIndex, -99);
        if (value == null) {
            return null;
        } else {
            return TypeConverters.toBytes(value);
        }
    }

    public byte[] getBytes(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getBytes(column);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // The VARCHAR request passes through getColumnValue's text conversion first; Reader and
        // Clob results are then handed back as they are.
        Object value = this.getColumnValue(columnIndex, java.sql.Types.VARCHAR);
        if (value instanceof Reader) {
            return (Reader) value;
        } else if (value instanceof java.sql.Clob) {
            return ((java.sql.Clob) value).getCharacterStream();
        } else if (value != null) {
            // Reads the column a second time through getString to get the text, so the cursor is
            // queried twice on this path.
            String content = this.getString(columnIndex);
            return (content != null) ? new CharArrayReader(content.toCharArray()) : null;
        } else {
            return null;
        }
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getCharacterStream(column);
    }

    public Clob getClob(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, java.sql.Types.VARCHAR);
        if (value instanceof java.sql.Clob) {
            return (java.sql.Clob) value;
        } else if (value != null) {
            // Non-Clob values are reread as text and copied into a CharClob; a null string yields
            // null.
            String content = this.getString(columnIndex);
            return (content != null) ? new CharClob(content.toCharArray()) : null;
        } else {
            return null;
        }
    }

    public Clob getClob(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getClob(column);
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public String getCursorName() throws SQLException {
        throw SqlExceptions.fromMessage("getCursorName() is not supported.");
    }

    public java.sql.Date getDate(int columnIndex) throws SQLException {
        // The value comes from TypeConverters.toSqlDate; its milliseconds are copied into a new
        // java.sql.Date, so the caller gets a separate object.
        Object value = this.getColumnValue(columnIndex, java.sql.Types.DATE);
        if (value == null) {
            return null;
        } else {
            return new java.sql.Date(((java.util.Date) value).getTime());
        }
    }

    public java.sql.Date getDate(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getDate(column);
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar calendar) throws SQLException {
        Object value = this.getColumnValue(columnIndex, java.sql.Types.DATE);
        if (value == null) {
            return null;
        }
        // The calendar is modified: its time is set to the value. Since setTime and getTime
        // round-trip the same milliseconds, the returned date holds the same instant as getDate
        // without a calendar; a null calendar throws NullPointerException here.
        calendar.setTime((java.util.Date) value);
        return new java.sql.Date(calendar.getTime().getTime());
    }

    public java.sql.Date getDate(String columnName, java.util.Calendar calendar) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getDate(column, calendar);
    }

    public double getDouble(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, java.sql.Types.DOUBLE);

        if (value == null) {
            return 0;
        } else {
            return ((Double) value).doubleValue();
        }
    }

    public double getDouble(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getDouble(column);
    }

    public int getFetchDirection() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getFetchDirection() is not supported."));
    }

    public int getFetchSize() throws SQLException {
        // No fetch size is stored, so this stays 0 whatever setFetchSize was given.
        return 0;
    }

    public float getFloat(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, java.sql.Types.FLOAT);

        if (value == null) {
            return 0;
        } else {
            return ((Float) value).floatValue();
        }
    }

    public float getFloat(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getFloat(column);
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getInt(int columnIndex) throws SQLException {
        // INTEGER is passed through unconverted, so the cursor must supply an Integer for the cast
        // to hold.
        Object value = this.getColumnValue(columnIndex, java.sql.Types.INTEGER);

        if (value == null) {
            return 0;
        } else {
            return ((Integer) value).intValue();
        }
    }

    public int getInt(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getInt(column);
    }

    public long getLong(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, java.sql.Types.BIGINT);

        if (value == null) {
            return 0;
        } else {
            // Long, BigInteger and Integer are accepted. BigInteger.longValue keeps only the low
            // 64 bits, so 2^64 + 5 comes back as 5. Any other non-null type gives 0 while wasNull
            // stays false.
            if (value instanceof Long) {
                return ((Long) value).longValue();
            } else if (value instanceof java.math.BigInteger) {
                return ((java.math.BigInteger) value).longValue();
            } else if (value instanceof Integer) {
                return ((Integer) value).longValue();
            }
            return 0;
        }
    }

    public long getLong(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getLong(column);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // Cached until reset clears it; the first call builds it from a fresh getColumns call on
        // the cursor.
        if (this.metaData == null) {
            try {
                this.metaData = new ResultSetMetadataImpl(this.cursor.getColumns());
            } catch (Exception ex) {
                throw new SQLException(ex);
            }
        }
        return this.metaData;
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Built from getString, so the text passes through the same VARCHAR conversion before
        // being copied into the reader.
        String value = this.getString(columnIndex);
        if (value != null) {
            return new CharArrayReader(value.toCharArray());
        }
        return null;
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getNCharacterStream(column);
    }

    public NClob getNClob(int i) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public NClob getNClob(String colName) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public String getNString(int columnIndex) throws SQLException {
        return this.getString(columnIndex);
    }

    public String getNString(String columnName) throws SQLException {
        return this.getString(columnName);
    }

    public Object getObject(int columnIndex) throws SQLException {
        // -99 reads the raw cell; getColumnValue then converts it according to the column's
        // declared data type, so a DATE column comes back as toSqlDate's result.
        return this.getColumnValue(columnIndex, -99);
    }

    public Object getObject(int i, java.util.Map<String, Class<?>> map) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getObject(int i, Map<String>, Class<?> map) is not supported."));
    }

    public Object getObject(String colName, java.util.Map<String, Class<?>> map) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getObject(String colName, Map<String>, Class<?> map) is not supported."));
    }

    public Object getObject(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getObject(column);
    }

    public Ref getRef(int i) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getRef(int i) is not supported."));
    }

    public Ref getRef(String colName) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getRef(String colName) is not supported."));
    }

    public int getRow() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public short getShort(int columnIndex) throws SQLException {
        // SMALLINT is passed through unconverted, so the cursor must supply a Short for the cast.
        Object value = this.getColumnValue(columnIndex, java.sql.Types.SMALLINT);

        if (value == null) {
            return 0;
        } else {
            return ((Short) value).shortValue();
        }
    }

    public short getShort(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getShort(column);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public java.sql.Statement getStatement() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public String getString(int columnIndex) throws SQLException {
        // The VARCHAR path converts non-strings through TypeConverters.toText, and this cast
        // relies on that returning a String.
        return (String) this.getColumnValue(columnIndex, java.sql.Types.VARCHAR);
    }

    public String getString(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getString(column);
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar calendar) throws SQLException {
        // Reads through the plain getTime, then round-trips the milliseconds through the calendar;
        // the calendar is left set to the value and the instant does not change.
        Time value = this.getTime(columnIndex);
        if (value == null) {
            return null;
        }
        calendar.setTimeInMillis(value.getTime());
        return new java.sql.Time(calendar.getTime().getTime());

    }

    public java.sql.Time getTime(int columnIndex) throws SQLException {
        // TypeConverters.toTime runs for every TIME read, even when the cursor already returned a
        // Time.
        Object value = this.getColumnValue(columnIndex, java.sql.Types.TIME);
        if (value == null) {
            return null;
        }

        return (java.sql.Time) value;
    }

    public java.sql.Time getTime(String columnName, java.util.Calendar calendar) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getTime(column, calendar);
    }

    public java.sql.Time getTime(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getTime(column);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar calendar) throws SQLException {
        // Same round trip as getTime with a calendar. Building the new Timestamp from milliseconds
        // keeps only millisecond precision, so nanos of 123456789 come back as 123000000.
        Timestamp value = this.getTimestamp(columnIndex);
        if (value == null) {
            return null;
        }
        calendar.setTimeInMillis(value.getTime());
        return new java.sql.Timestamp(calendar.getTime().getTime());
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object value = this.getColumnValue(columnIndex, java.sql.Types.TIMESTAMP);
        if (value == null) {
            return null;
        } else {
            return (java.sql.Timestamp) value;
        }
    }

    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getTimestamp(column);
    }

    public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar calendar) throws SQLException {
        int column = this.findColumn(columnName);
        return this.getTimestamp(column, calendar);
    }

    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getUnicodeStream(int columnIndex) is not supported."));
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getUnicodeStream(String columnName) is not supported."));
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getURL(int columnIndex) is not supported."));
    }

    public URL getURL(String columnName) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getURL(String columnName) is not supported."));
    }
    
     /**
      * Only cursors that implement ItemSource carry warnings. The chain starts from null, so the
      * result holds only the cursor's warnings.
      */
     public SQLWarning getWarnings() throws SQLException {
        
        if(this.cursor==null||!(this.cursor instanceof ItemSource)) 
            return null;
        
        ItemSource warningSource = (ItemSource)this.cursor;
        SQLWarning warnings = SqlExceptionUtils.chainWarnings(null,warningSource.getWarnings());
        return warnings;
     }

    /**
     * This and the other feature stubs throw an SQLException built by SqlExceptions.fromMessage
     * from fixed text, whatever the arguments.
     */
    public void insertRow() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * The is* position queries here and below return false whatever the cursor's position.
     */
    public boolean isAfterLast() throws SQLException {
        return false;
    }

    public boolean isBeforeFirst() throws SQLException {
        return false;
    }
    
    public boolean isClosed() throws SQLException {
        return this.closed;
    }
    
    public boolean isFirst() throws SQLException {
        return false;
    }

    public boolean isLast() throws SQLException {
        return false;
    }

    public boolean last() throws SQLException {
        return false;
    }

    /**
     * Throws rather than answering false for any interface.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void moveToCurrentRow() throws SQLException {
    }

    public void moveToInsertRow() throws SQLException {
    }

    /**
     * The answer is taken straight from cursor.isAfterLast(): true exactly when that call returns
     * true, false otherwise. No move method of the cursor is called here.
     */
    public boolean next() throws SQLException {
        try {
            if (!this.cursor.isAfterLast()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    public boolean previous() throws SQLException {
        try {
            // The backward step is left to the cursor and its flag returned; failures become
            // SQLException.
            boolean ret = this.cursor.moveToPrevious();
            if (!ret) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    public void refreshRow() throws SQLException {
    }

    /**
     * Returns false for any offset without touching the cursor.
     */
    public boolean relative(int row) throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowUpdated() throws SQLException {
        return false;
    }

    /**
     * Direction and fetch size are not stored, so getFetchSize keeps returning 0 and
     * getFetchDirection keeps throwing.
     */
    public void setFetchDirection(int direction) throws SQLException {
    }

    public void setFetchSize(int rows) throws SQLException {
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateArray(int columnIndex, Array arrayValue) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateArray(String columnName, Array arrayValue) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        // JDBC indexes start at 1 and setColumnValue takes zero-based positions, hence the minus
        // one; the same shift appears in each typed update.
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.DECIMAL);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        // The name-based update resolves the name first, so an unknown name fails in findColumn
        // before any column check.
        int column = this.findColumn(columnName);
        this.updateBigDecimal(column, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String columnName, InputStream inputStream) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String columnName, InputStream inputStream, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.BOOLEAN);
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateBoolean(column, x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.TINYINT);
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateByte(column, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnName, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnName, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String columnName, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String columnName, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.DATE);
    }

    public void updateDate(String columnName, java.sql.Date x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateDate(column, x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.DOUBLE);
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateDouble(column, x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.FLOAT);
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateFloat(column, x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.INTEGER);
    }

    public void updateInt(String columnName, int x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateInt(column, x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.BIGINT);
    }

    public void updateLong(String columnName, long x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateLong(column, x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnName, Reader x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String columnName, Reader x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String columnName, NClob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String columnName, Reader x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.VARCHAR);
    }

    public void updateNString(String columnName, String x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateNString(column, x);
    }

    public void updateNull(int columnIndex) throws SQLException {
        // NULL is passed directly, so the read-only check still applies to a null update.
        this.setColumnValue(columnIndex - 1, null, java.sql.Types.NULL);
    }

    public void updateNull(String columnName) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateNull(column);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        // JAVA_OBJECT asks setColumnValue to pick the type code from the value's runtime class; a
        // null value becomes NULL.
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.JAVA_OBJECT);
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateObject(column, x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateRow() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.SMALLINT);
    }

    public void updateShort(String columnName, short x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateShort(column, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        // VARCHAR is used for both updateString and updateNString.
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.VARCHAR);
    }

    public void updateString(String columnName, String x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateString(column, x);
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.TIME);
    }

    public void updateTime(String columnName, java.sql.Time x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateTime(column, x);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        this.setColumnValue(columnIndex - 1, x, java.sql.Types.TIMESTAMP);
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
        int column = this.findColumn(columnName);
        this.updateTimestamp(column, x);
    }

    /**
     * When the cursor tracks nulls itself, its wasNull result is returned and the field set by
     * getColumnValue is ignored.
     */
    public boolean wasNull() throws SQLException {
        if (cursor instanceof NullTrackingSource) {
            NullTrackingSource nullTracker = (NullTrackingSource) this.cursor;
            return nullTracker.wasNull();
        } else {

            return this.wasNull;
        }

    }
    
     /**
      * Produces values for one target class only, built from the column's TIMESTAMP value; every
      * other requested class throws UnsupportedOperationException. A null class throws
      * NullPointerException at getName.
      */
     @Override
    public <T> T getObject(int columnIndex, Class<T> aClass) throws SQLException {
        
        // The target is matched by its name, compared without case to a fixed class name, so this
        // code compiles without that class being present.
        if(StringUtil.equalsIgnoreCase(aClass.getName(), "microsoft.sql.DateTimeOffset")){
            // The column is read with the TIMESTAMP conversion, and a null column returns null
            // before any reflection is attempted.
            Object value = this.getColumnValue(columnIndex, java.sql.Types.TIMESTAMP);
            if (value == null) {
                return null;
            }
            else if (value instanceof java.sql.Timestamp){
                try {
                    // Calls the target class's static valueOf(Timestamp, Calendar) reflectively,
                    // passing a Calendar for the default time zone and locale; lookup or
                    // invocation failures are wrapped in SQLException.
                    return (T) aClass.getMethod("valueOf", Timestamp.class, java.util.Calendar.class).invoke(null, (java.sql.Timestamp) value, java.util.Calendar.getInstance());
                } catch (Exception ex) {
                    throw new SQLException(ex);
                }
            }
        }
        // Reached for any other class, and for the matching class when the converted value is
        // non-null but not a Timestamp.
        throw new java.lang.UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public <T> T getObject(String string, Class<T> type) throws SQLException {
        // Throws for every column name and class.
        throw new java.lang.UnsupportedOperationException("Not supported yet."); 
    }

// <editor-fold defaultstate="collapsed" desc=" Private functions ">
    private void buildColumnIndex() throws SQLException {
        // A fresh table replaces the old one, so names from an earlier column set do not linger
        // after reset.
        this.columnIndexes = new Hashtable<String, Integer>();
        Object result = null;

        ColumnDescriptor[] cursorColumns;
        try {
            cursorColumns = this.cursor.getColumns();
            // A null descriptor array counts as zero columns, so every index then fails
            // getColumnValue's range check.
            this.columnCount = (cursorColumns == null) ? 0 : cursorColumns.length;

            for (int i = 0; i < this.columnCount; i++) {
                // Keys use the no-argument toLowerCase, which follows the default locale, matching
                // the lowercasing in findColumn. A null column name throws here and is wrapped
                // below.
                String column = cursorColumns[i].getColumnName().toLowerCase();

                // Keeps the first position for a repeated name: columns "id" and "ID" both map to
                // "id", stored as 0, so findColumn("Id") returns 1 and the second column is
                // reachable by index only.
                if (!this.columnIndexes.containsKey(column)) {
                    this.columnIndexes.put(column, i);
                }
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    private Object getColumnValue(int columnIndex, int type) throws SQLException {
        // Accepts 1 through columnCount. With three columns, 0 and 4 both throw, and the message
        // reports the upper bound 3.
        if (columnIndex <= 0 || columnIndex > this.columnCount) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Index out of range: The index must be between 1 and {0}.", this.columnCount));
        }

        try {
            // Cleared before reading, so a flag from an earlier null read does not carry over; if
            // the read throws, the flag stays false.
            this.wasNull = false;
            Object res = null;
            // -99 reads the raw value and converts it by the column's own data type
            if (type == -99) {
                res = this.cursor.getObject(columnIndex - 1);
            } else {
                // A typed request passes the code to the cursor's getValueAt; the switch below
                // then applies this class's own conversion for that code.
                res = this.cursor.getValueAt(columnIndex - 1, type);
            }

            // For raw reads the type code is replaced by the column's declared data type, so
            // getObject and getBytes results are normalised as if that type had been requested. If
            // no descriptor covers the column, -99 stays and the default branch keeps the value
            // unchanged.
            if (type == -99) {
                ColumnDescriptor[] exColumns = this.cursor.getColumns();

                if (exColumns != null && columnIndex - 1 < exColumns.length) {
                    type = exColumns[columnIndex - 1].getDataType();
                }
            }

            switch (type) {
                // Byte arrays become streams, streams and null pass through, and other values
                // raise a RuntimeException that the outer catch turns into SQLException.
                case java.sql.Types.LONGVARBINARY:{
                    if (res instanceof byte[]) {
                        res = new ByteArrayInputStream((byte[]) res);
                    }

                    if (!(res instanceof InputStream)) {
                        if (res == null) {
                            res = null;
                        } else {
                            throw new RuntimeException("Not implemented");
                        }
                    }
                    break;
                }
                case java.sql.Types.VARBINARY:
                case java.sql.Types.BINARY:

                    // Any value not already a byte array, null included, is handed to
                    // TypeConverters.toBytes.
                    if(!(res instanceof byte[]))
                        res = TypeConverters.toBytes(res);

                    break;
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                    // Non-strings, null included, go through TypeConverters.toText; a String is
                    // kept as is.
                    if (!(res instanceof String)) {
                        res = TypeConverters.toText(res);
                    }

                    break;
                // Float and Double values are kept; anything else, null included, goes to the
                // matching converter.
                case java.sql.Types.FLOAT: {
                    if (!(res instanceof Float)) {
                        res = TypeConverters.toFloat(res);
                    }
                    break;
                }
                case java.sql.Types.DOUBLE: {
                    if (!(res instanceof Double)) {
                        res = TypeConverters.toDouble(res);
                    }
                    break;
                }
                // The date and time cases convert every value, including ones already of the
                // target class and null.
                case java.sql.Types.DATE: {
                    res = TypeConverters.toSqlDate(res);
                    break;
                }
                case java.sql.Types.TIME: {
                    res = TypeConverters.toTime(res);
                    break;
                }
                case java.sql.Types.TIMESTAMP: {
                    res = TypeConverters.toTimestamp(res);
                    break;
                }
                // Values under this code are turned into java.util.UUID unless they already are
                // one.
                case 66647: // UUID
                    if (!(res instanceof java.util.UUID)) {
                        res = TypeConverters.toUuid(res);
                    }
                    break;
                // Other codes, such as INTEGER, BOOLEAN and DECIMAL, return the cursor's value
                // unchanged, which is why their getters cast directly.
                default:
                    break;
            }

            // Tested after conversion, so wasNull reflects the converted value, not the raw one.
            if (res == null) {
                this.wasNull = true;
            }

            return res;
        } catch (Exception ex) {
            // Cursor errors, converter errors and the RuntimeException from the long-binary case
            // all leave as SQLException; the range check above throws outside this try.
            throw new SQLException(ex);
        }
    }

    /**
     * Checks that the current row's column can be updated with the value
     *
     * @param index Zero-based Index
     * @param value the new value
     * @param dataType the JDBC type code; JAVA_OBJECT takes the type from the value
     * @throws SQLException
     */
    private void setColumnValue(int index, Object value, int dataType) throws SQLException {
        // Without descriptors no column can be checked, so the update is refused with the
        // data-type message.
        if (this.columns == null) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Not support the data type."));
        }

        // Valid positions run from 0 to columns.length - 1; because callers subtract one from the
        // JDBC index, column 0 arrives as -1 and fails here.
        if (-1 < index && index < this.columns.length) {
            ColumnDescriptor column = this.columns[index];
            // The read-only test comes before type resolution, so a read-only column refuses every
            // update, even of an unsupported value type.
            if (column.isReadOnly()) {
                throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Column [{0}] could not be updated. This column is read-only.", column.getColumnName()));
            }

            // Maps the runtime class to a JDBC code in the order listed; for example Integer 5
            // gives INTEGER and a String gives VARCHAR, while a byte[] or UUID matches nothing and
            // throws.
            if (dataType == java.sql.Types.JAVA_OBJECT) {
                if (value == null) {
                    dataType = java.sql.Types.NULL;
                } else if (value instanceof Boolean) {
                    dataType = java.sql.Types.BOOLEAN;
                } else if (value instanceof Byte) {
                    dataType = java.sql.Types.TINYINT;
                } else if (value instanceof Short) {
                    dataType = java.sql.Types.SMALLINT;
                } else if (value instanceof Integer) {
                    dataType = java.sql.Types.INTEGER;
                } else if (value instanceof Long) {
                    dataType = java.sql.Types.BIGINT;
                } else if (value instanceof Double) {
                    dataType = java.sql.Types.DOUBLE;
                } else if (value instanceof Float) {
                    dataType = java.sql.Types.FLOAT;
                } else if (value instanceof java.sql.Date) {
                    dataType = java.sql.Types.DATE;
                } else if (value instanceof java.sql.Time) {
                    dataType = java.sql.Types.TIME;
                } else if (value instanceof java.sql.Timestamp) {
                    dataType = java.sql.Types.TIMESTAMP;
                } else if (value instanceof BigDecimal) {
                    dataType = java.sql.Types.DECIMAL;
                } else if (value instanceof String) {
                    dataType = java.sql.Types.VARCHAR;
                } else {
                    throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Not support the data type."));
                }
            }
            
            // The casts below assume the value class matches the code. A null value under DATE,
            // TIME or TIMESTAMP throws NullPointerException, and a mismatched class throws
            // ClassCastException; neither is wrapped in SQLException.
            if(dataType==java.sql.Types.DATE){
                java.sql.Date date = (java.sql.Date) value;
                // The deprecated java.util.Date getters give the year minus 1900 and a month
                // counted from 0, and these raw numbers are what the DateTime constructor
                // receives.
                DateTime datetime = new DateTime(date.getYear(), date.getMonth(), date.getDate());
            } else if(dataType==java.sql.Types.TIME){
                java.sql.Time time = (java.sql.Time) value;
                DateTime datetime = new DateTime(0,0,0, time.getHours(), time.getMinutes(), time.getSeconds());
            } else if(dataType==java.sql.Types.TIMESTAMP){
                java.sql.Timestamp ts = (java.sql.Timestamp) value;
                // The timestamp's nanoseconds are passed along in full, unlike the seconds-only
                // TIME branch above.
                DateTime datetime = new DateTime(ts.getYear(), ts.getMonth(), ts.getDate(), 
                        ts.getHours(), ts.getMinutes(), ts.getSeconds(), ts.getNanos());
            }
        } else {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Index out of range: The index must be between 1 and {0}.", this.columns.length + 1));
        }
    }
// </editor-fold>

}
