package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractResultSet {

    public static final int CANCELLED = 1;

    private ResultSetMetaData metaData;
    protected AbstractStatement statement;
    protected ResultRowCursor rowSource;
    protected AbstractConnection connection;
    private boolean wasNull = false;
    private int columnCount = 0;
    private int maxRows;
    private boolean closed = false;
    private Hashtable<String, Integer> columnIndexes = null;
    private ColumnDescriptor[] columnInfos;
    private ArrayDescriptor[] arrayDescriptors;
    private UpdatableResultSetState cursor;
    private ColumnTypeConverter valueConverter;

    private int cancelState;

    /**
     * The connection must be non-null: the converter is read from its session before initialize
     * runs.
     */
    public AbstractResultSet(ResultRowCursor source, AbstractConnection connection) throws SQLException {
        this.rowSource = source;
        this.connection = connection;
        valueConverter = this.connection.getSession().getColumnTypeConverter();

        initialize();
    }

    /**
     * Resets the cached metadata and maxRows and rebuilds the name index and cursor from the
     * current row source. setStatement must run after this, or maxRows stays 0, which means no
     * limit.
     */
    public void initialize() throws SQLException {
        metaData = null;
        maxRows = 0;
        buildColumnIndex();
        cursor = new UpdatableResultSetState(getDataConnection(), rowSource);

        try {
            columnInfos = rowSource.getColumns();

            // One descriptor slot is allocated per column only when an array format is configured.
            // A null array later tells getValue to reject array conversion.
            if (!StringUtil.isEmpty(getDataConnection().getStringSetting(DriverProperty.ArrayValueFormat))) {
                arrayDescriptors = new ArrayDescriptor[columnInfos.length];
            } else {
                arrayDescriptors = null;
            }
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }
    }

    public boolean absolute(int position) throws SQLException {
        if (rowSource != null) {
            try {
                boolean valid = rowSource.moveToPosition(position - 1);
                if (!valid) {
                    return false;
                }

                cursor.setRowIndex(position - 1);
                clearUpdateRow();
                return true;
            } catch (Exception ex) {
                throw SqlExceptions.toSqlException(ex);
            }
        }

        return false;
    }

    public void afterLast() throws SQLException {
    }

    public void beforeFirst() throws SQLException {
    }

    public void cancelRowUpdates() throws SQLException {
        // Does nothing
    }

    public void clearWarnings() throws SQLException {
        if (rowSource != null && rowSource instanceof ItemSource) {
            ((ItemSource) rowSource).clearWarnings();
        }
    }

    /**
     * The finally block marks the set closed and drops the source even when the source's close
     * throws. The exception is still rethrown after that.
     */
    public void close() throws SQLException {
        try {
            if (rowSource != null) {
                rowSource.close();
            }
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        } finally {
            rowSource = null;
            // The cursor is reset, not nulled, so getRow and next still have an object to work
            // with after close.
            cursor.reset();
            closed = true;
        }
    }

    public void deleteRow() throws SQLException {
    }

    /**
     * Returns a 1-based index. It returns -1 only when no index map exists; after initialize the
     * map always exists. An unknown name throws instead of returning -1.
     */
    public int findColumn(String columnName) throws SQLException {
        if (columnIndexes == null) {
            return -1;
        }
        Integer index = columnIndexes.get(columnName.toLowerCase());
        // The map stores 0-based positions, so 1 is added. A missing name becomes -1 and falls
        // through to the exception.
        Integer pos = (index == null) ? -1 : index + 1;
        if (pos > 0 && pos <= columnCount) {
            return pos;
        }
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Invalid column name '{0}'.", columnName));
    }

    public boolean first() throws SQLException {
        return false;
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as an Array object in the
     * Java programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value as an Array. If the value is SQL NULL, the value returned is null
     */
    public Array getArray(int columnIndex) throws SQLException {
        // A value that is not an Array, including SQL NULL, throws here. The documented null
        // return does not happen for a null value.
        Object val = getValue(columnIndex, Types.ARRAY);
        if (val instanceof Array) {
            return (Array) val;
        }

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getArray(int i) is not supported."));
    }

    public Array getArray(String columnName) throws SQLException {
        return getArray(findColumn(columnName));
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.LONGVARCHAR);
        // Streams and Clobs are returned directly. Other non-null values are re-read as bytes
        // through getBytes, which means a second fetch of the column.
        if (data instanceof InputStream) {
            return (InputStream) data;
        }
        if (data instanceof Clob) {
            return ((Clob) data).getAsciiStream();
        }
        if (data != null) {
            byte[] d = getBytes(columnIndex);
            if (d != null) {
                return new ByteArrayInputStream(d);
            }
        }
        return null;
    }

    public InputStream getAsciiStream(String string) throws SQLException {
        return getAsciiStream(findColumn(string));
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a java.math.BigDecimal in
     * the Java programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value with full precision. If the value is SQL NULL, the value returned is null
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return getBigDecimal(columnIndex, -1);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The value must already be a BigDecimal or null. Any other class fails the cast, unless a
        // value converter has produced a BigDecimal.
        BigDecimal val = (BigDecimal) getValue(columnIndex, Types.DECIMAL);
        if (val == null) {
            return null;
        }

        // A scale of -1 keeps the value's own scale. Otherwise it is rounded half-even: 2.345 at
        // scale 2 gives 2.34, and 2.355 gives 2.36.
        if (scale > -1) {
            val = val.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return val;
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(String string, int scale) throws SQLException {
        return getBigDecimal(findColumn(string), scale);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.LONGVARBINARY);

        if (data instanceof InputStream) {
            return (InputStream) data;
        }
        // Byte arrays are wrapped without a second fetch; other non-array values fall back to
        // getBytes.
        if (data instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) data);
        }
        if (data != null) {
            byte[] d = getBytes(columnIndex);
            if (d != null) {
                return new ByteArrayInputStream(d);
            }
        }
        return null;
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a Blob object in the Java
     * programming language.
     *
     * @param columnIndex the first column is 1, the second is 2, and so on
     * @return the column value as a Blob object in the Java programming language. If the value is SQL NULL, the value
     *         returned is null
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        Object d = getValue(columnIndex, Types.BLOB);
        if (d != null) {
            if (d instanceof Blob) {
                return (Blob) d;
            } else if (d instanceof byte[]) {
                return new ByteArrayBlob((byte[]) d);
            }
            throw SqlExceptions.fromMessage(String.format("Invalid data type: %s", d.getClass().getName()));
        }

        return null;
    }

    public Blob getBlob(String columnName) throws SQLException {
        return getBlob(findColumn(columnName));
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a boolean in the Java
     * programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is false
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        // A null value maps to false; a non-null value that is not a Boolean fails the cast.
        Object data = getValue(columnIndex, Types.BOOLEAN);
        if (data == null) {
            return false;
        } else {
            return (Boolean) data;
        }
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a byte in the Java
     * programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is 0
     */
    public byte getByte(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.TINYINT);
        if (data == null) {
            return (byte) 0;
        } else {
            return (Byte) data;
        }
    }

    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a byte array in the Java
     * programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is null
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.BINARY);
        if (data == null) {
            return null;
        }

        return SqlValueConverter.toBytes(data);
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.LONGVARCHAR);
        if (data instanceof Reader) {
            return (Reader) data;
        }
        if (data instanceof Clob) {
            return ((Clob) data).getCharacterStream();
        }
        // Non-reader values are re-read through getString and served from a char array, so the
        // whole value is held in memory.
        if (data != null) {
            String d = getString(columnIndex);
            if (d != null) {
                return new CharArrayReader(d.toCharArray());
            }
        }
        return null;
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a Clob object in the Java
     * programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value as a Clob object in the Java programming language. If the value is SQL NULL, the value
     *         returned is null
     */
    public Clob getClob(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.CLOB);
        if (data instanceof Clob) {
            return (Clob) data;
        }
        // Non-Clob values become an in-memory Clob built from their string form.
        if (data != null) {
            String d = getString(columnIndex);
            if (d != null) {
                return new CharClob(d.toCharArray());
            }
        }
        return null;
    }

    public Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public String getCursorName() throws SQLException {
        throw SqlExceptions.fromMessage("getCursorName() is not supported.");
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a java.sql.Date object in
     * the Java programming language.
     *
     * @param col - the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is null
     */
    public Date getDate(int col) throws SQLException {
        Object data = getValue(col, Types.DATE);
        if (data == null) {
            return null;
        }

        // The millisecond value is copied into a new java.sql.Date, so subclasses such as
        // Timestamp come back as plain Dates.
        return new Date(((java.util.Date) data).getTime());
    }

    public Date getDate(int col, Calendar cal) throws SQLException {
        Object data = getValue(col, Types.DATE);
        if (data == null) {
            return null;
        }
        java.util.Date d = (java.util.Date) data;
        // The date is rebuilt at midnight in the supplied calendar's zone. getYear is years since
        // 1900, hence the +1900. Milliseconds are cleared separately because set() leaves them
        // untouched. Unlike the Time and Timestamp variants, a null calendar here throws.
        cal.set(d.getYear() + 1900, d.getMonth(), d.getDate(), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new Date(cal.getTime().getTime());
    }

    public Date getDate(String string, Calendar cal) throws SQLException {
        return getDate(findColumn(string), cal);
    }

    public Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a double in the Java
     * programming language.
     *
     * @param columnIndex the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is 0
     */
    public double getDouble(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.DOUBLE);
        if (data == null) {
            return 0;
        }

        return (Double) data;
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public int getFetchDirection() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getFetchDirection() is not supported."));
    }

    public int getFetchSize() throws SQLException {
        return 0;
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a float in the Java
     * programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is 0
     */
    public float getFloat(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.FLOAT);
        if (data == null) {
            return 0;
        }

        return (Float) data;
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getInt(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.INTEGER);
        if (data == null) {
            return 0;
        }

        return (Integer) data;
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.BIGINT);
        if (data == null) {
            return 0;
        }

        // Only these four numeric classes are accepted; any other non-null value yields 0 and is
        // not reported as an error. BigInteger and BigDecimal keep only the low 64 bits of the
        // integer part, so values beyond the long range wrap around.
        if (data instanceof Long) {
            return (Long) data;
        } else if (data instanceof BigInteger) {
            return ((BigInteger) data).longValue();
        } else if (data instanceof Integer) {
            return ((Integer) data).longValue();
        } else if (data instanceof BigDecimal) {
            return ((BigDecimal) data).longValue();
        }
        return 0;
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * Metadata is built once and cached until initialize clears it. It uses the current column
     * descriptors, so changes to the columns after the first call are not reflected.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        if (rowSource == null) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("No result set is currently available."));
        }

        if (metaData == null) {
            try {
                ResultNode query = null;
                if (statement != null && statement.getStatement() != null) {
                    query = statement.getStatement().getQuery().getCommand();
                }
                ColumnDescriptor[] colDescs = rowSource.getColumns();
                // With upper-case identifiers, the metadata reports copies of the descriptors with
                // upper-cased names (shiftColumns with flag 1). The getters read the originals.
                if (colDescs != null && getDataConnection().getSettings().upperCaseIdentifiers) {
                    colDescs = ColumnList.shiftColumns(colDescs, 1);
                }

                // Array types are resolved only when an array value format is configured,
                // mirroring the array handling in getValue. The loop needs colDescs to be
                // non-null.
                if (!StringUtil.isEmpty(getDataConnection().getStringSetting(DriverProperty.ArrayValueFormat))) {
                    for (int i = 0; i < colDescs.length; i++) {
                        colDescs[i] = ColumnConverter.resolveArrayType(valueConverter, colDescs[i]);
                    }
                }
                metaData = connection.getFactory().createResultSetMetaData(connection, colDescs, query);
            } catch (Exception ex) {
                throw SqlExceptions.toSqlException(ex);
            }
        }

        return metaData;
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.LONGNVARCHAR);
        if (data instanceof Reader) {
            return (Reader) data;
        }
        if (data instanceof NClob) {
            return ((NClob) data).getCharacterStream();
        }
        if (data != null) {
            String d = getString(columnIndex);
            if (d != null) {
                return new CharArrayReader(d.toCharArray());
            }
        }
        return null;
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.NCLOB);
        if (data instanceof NClob) {
            return (NClob) data;
        }
        if (data != null) {
            String d = getString(columnIndex);
            if (d != null) {
                return new CharArrayNClob(d.toCharArray());
            }
        }
        return null;
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as an Object in the Java
     * programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is null
     */
    public Object getObject(int columnIndex) throws SQLException {
        // A forward-only source must be positioned with next() before any column is read through
        // getObject. The index-based typed getters do not make this check.
        if (rowSource instanceof ForwardOnlyRowSource &&
                cursor.getRowIndex() < 0) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("You must iterate through the result set and" +
                    " check for the next row before reading from it."));
        }

        return getValue(columnIndex, -99);
    }

    public Object getObject(int parm1, Map<String, Class<?>> parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getObject(int i, Map<String>, Class<?> map) is not supported."));

    }

    public Object getObject(String parm1, Map<String, Class<?>> parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getObject(String colName, Map<String>, Class<?> map) is not supported."));
    }

    /**
     * The same guard is repeated before the name lookup, so an unknown name on an unpositioned set
     * reports the positioning error rather than the name error.
     */
    public Object getObject(String columnName) throws SQLException {
        if (rowSource instanceof ForwardOnlyRowSource &&
                cursor.getRowIndex() < 0) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("You must iterate through the result set and" +
                    " check for the next row before reading from it."));
        }

        return getObject(findColumn(columnName));
    }

    public Ref getRef(int columnIndex) throws SQLException {
        Object d = getValue(columnIndex, -99);
        if (d instanceof Ref) {
            return (Ref) d;
        }

        if (d != null) {
            // The reference type name comes from the column's NATIVE_TYPE_NAME attribute. The
            // index is shifted to 0-based, and it is already range-checked by getValue.
            ColumnDescriptor col = columnInfos[columnIndex - 1];
            return new ReferenceValue(col.getAttribute("NATIVE_TYPE_NAME"), d);
        }
        return null;
    }

    public Ref getRef(String columnName) throws SQLException {
        return getRef(findColumn(columnName));
    }

    /**
     * The cursor index is 0-based, so the first row reports 1. When no cursor exists, 0 is
     * returned.
     */
    public int getRow() throws SQLException {
        if (cursor != null) {
            return cursor.getRowIndex() + 1;
        }
        return 0;
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        byte[] d = getBytes(columnIndex);
        if (d != null) {
            return new ByteRowId(d);
        }
        return null;
    }

    public RowId getRowId(String columnName) throws SQLException {
        return getRowId(findColumn(columnName));
    }

    public short getShort(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.SMALLINT);
        if (data == null) {
            return (short) 0;
        }

        return (Short) data;
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Statement getStatement() throws SQLException {
        return (Statement) statement;
    }

    /**
     * Gets the value of the designated column in the current row of this ResultSet object as a String in the Java
     * programming language.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @return the column value; if the value is SQL NULL, the value returned is null
     */
    public String getString(int columnIndex) throws SQLException {
        return (String) getValue(columnIndex, Types.VARCHAR);
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Time getTime(int col, Calendar cal) throws SQLException {
        Time time = getTime(col);
        if (time == null) {
            return null;
        }
        if (cal == null) {
            return time;
        }

        // The millisecond part is recovered for times before the epoch too. Java's % keeps the
        // sign of the dividend, so for negative values it is computed from the absolute remainder.
        // For -1500 ms (23:59:58.500 on the previous day), -(-1500) % 1000 = 500, then (1000 -
        // 500) % 1000 = 500. For -1000 the result is (1000 - 0) % 1000 = 0.
        long datetime = time.getTime();
        int millisecond;
        if (datetime < 0) {
            millisecond = (int) ((1000 - (-datetime % 1000)) % 1000);
        } else {
            millisecond = (int) (datetime % 1000);
        }
        // The wall-clock fields are re-read in the caller's calendar on 1970-01-01. The same hour
        // therefore maps to a different instant when the calendar's zone differs from the default
        // one.
        cal.set(1970, 0, 1, time.getHours(), time.getMinutes(), time.getSeconds());
        cal.set(Calendar.MILLISECOND, millisecond);
        return new Time(cal.getTime().getTime());
    }

    public Time getTime(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.TIME);
        if (data == null) {
            return null;
        }

        return (Time) data;
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(findColumn(columnName), cal);
    }

    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(int col, Calendar cal) throws SQLException {
        Timestamp ts = getTimestamp(col);
        if (ts == null) {
            return null;
        }
        if (cal == null) {
            return ts;
        }

        // Fields are copied into the calendar, but Calendar holds only milliseconds. The nanos are
        // copied back afterwards so sub-millisecond precision is kept, for example 123456789 ns.
        cal.set(ts.getYear() + 1900, ts.getMonth(), ts.getDate(),
                ts.getHours(), ts.getMinutes(), ts.getSeconds());
        Timestamp dt = new Timestamp(cal.getTimeInMillis());
        dt.setNanos(ts.getNanos());
        return dt;
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object data = getValue(columnIndex, Types.TIMESTAMP);
        if (data == null) {
            return null;
        }

        return (Timestamp) data;
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    public int getType() throws SQLException {
        if (statement != null) {
            return statement.getResultSetType();
        } else {
            return ResultSet.TYPE_FORWARD_ONLY;
        }
    }

    public InputStream getUnicodeStream(int parm1) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getUnicodeStream(int columnIndex) is not supported."));
    }

    public InputStream getUnicodeStream(String parm1) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getUnicodeStream(String columnName) is not supported."));
    }

    public URL getURL(int parm1) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getURL(int columnIndex) is not supported."));
    }

    public URL getURL(String parm1) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getURL(String columnName) is not supported."));
    }

    public SQLWarning getWarnings() throws SQLException {
        if (rowSource != null && rowSource instanceof ItemSource) {
            return SqlExceptionUtils.chainWarnings(null, ((ItemSource) rowSource).getWarnings());
        }
        return null;
    }

    public void insertRow() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public boolean isAfterLast() throws SQLException {
        return false;
    }

    public boolean isBeforeFirst() throws SQLException {
        return false;
    }

    /**
     * Closing the connection makes the set report closed, even if close() was never called. A set
     * with no connection always counts as closed.
     */
    public boolean isClosed() throws SQLException {
        if (closed) {
            return true;
        }
        if (connection != null) {
            return connection.isClosed();
        } else {
            return true;
        }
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

    public boolean isWrapperFor(Class<?> cls) throws SQLException {
        return cls.isInstance(this);
    }

    public void moveToCurrentRow() throws SQLException {
        // Does nothing
    }

    public void moveToInsertRow() throws SQLException {
        // Does nothing
    }

    /**
     * A cancelled set closes itself first and then throws. Every later next() call throws again,
     * which needs a non-null cursor, since close keeps the cursor.
     */
    public boolean next() throws SQLException {
        if (cancelState == CANCELLED) {
            close();
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("The operation is cancelled!"));
        }

        // A cursor in the after-last state is advanced without consulting the row source or
        // maxRows.
        if (cursor.isAfterLast()) {
            cursor.moveNext();
            clearUpdateRow();
            return true;
        }

        // The row index is 0-based, so with maxRows 10 the call made while on index 9, the tenth
        // row, returns false. A maxRows of 0 means no limit.
        int pos = cursor.getRowIndex();
        if (maxRows > 0 && pos + 1 >= maxRows) {
            return false;
        }

        if (rowSource != null) {
            try {
                boolean bret = rowSource.isAfterLast();
                if (!bret) {
                    return false;
                }

                cursor.moveNext();
                clearUpdateRow();
                return true;

            } catch (Exception ex) {
                throw SqlExceptions.toSqlException(ex);
            }
        }

        return false;
    }

    public boolean previous() throws SQLException {
        try {
            if (cursor.isAfterLast()) {
                return false;
            }

            int pos = cursor.getRowIndex();
            if (pos == 0) {
                cursor.moveAfterLast();
                clearUpdateRow();
                return false;
            }

            if (rowSource != null) {
                boolean ret = rowSource.moveToPrevious();
                if (!ret) {
                    return false;
                }

                cursor.movePrevious();

                clearUpdateRow();
                return true;
            }

            return false;
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }

    }

    /**
     * Requires the same updatable state as updateRow. With no statement, nothing is written.
     */
    public void refreshRow() throws SQLException {
        checkUpdatable();

        try {
            if (statement != null) {
                cursor.writeUpdate(statement.getStatement().getRootNode(), null);
            }
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }
    }

    public boolean relative(int parm1) throws SQLException {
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

    public void setFetchDirection(int direction) throws SQLException {
        // Does nothing
    }

    public void setFetchSize(int size) throws SQLException {
        // Does nothing
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> cls) throws SQLException {
        // Unwraps only to this class or one of its supertypes; there is no delegation to the row
        // source.
        if (cls.isAssignableFrom(getClass())) {
            return cls.cast(this);
        } else {
            throw new SQLException("Cannot unwrap to " + cls.getName());
        }
    }

    public void updateArray(int parm1, Array parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateArray(String parm1, Array parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(int parm1, InputStream parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(int parm1, InputStream parm2, int parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(int parm1, InputStream parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String parm1, InputStream parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String parm1, InputStream parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String parm1, InputStream parm2, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Updates the designated column with a java.math.BigDecimal value. The updater methods are used to update column
     * values in the current row or the insert row. The updater methods do not update the underlying database. To update
     * the underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        setValue(columnIndex - 1, x, Types.DECIMAL);
    }

    /**
     * Updates the designated column with a java.math.BigDecimal value. The updater methods are used to update column
     * values in the current row or the insert row. The updater methods do not update the underlying database. To update
     * the underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnLabel - the column name
     * @param x - the new column value
     */
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateBigDecimal(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream arg2, int arg3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(int arg1, InputStream arg2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(int arg1, InputStream arg2, long arg3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String parm1, InputStream parm2, int parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String parm1, InputStream parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String parm1, InputStream parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(int arg1, Blob arg2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(int arg1, InputStream arg2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(int arg1, InputStream arg2, long arg3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String parm1, InputStream parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String parm1, Blob parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String parm1, InputStream parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Updates the designated column with a Boolean value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x The new column value
     */
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        setValue(columnIndex - 1, x, Types.BOOLEAN);
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateBoolean(columnIndex, x);
    }

    /**
     * Updates the designated column with a byte value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateByte(int columnIndex, byte x) throws SQLException {
        setValue(columnIndex - 1, x, Types.TINYINT);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateByte(columnIndex, x);
    }

    public void updateBytes(int arg1, byte[] arg2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBytes(String parm1, byte[] parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int parm1, java.io.Reader parm2, int parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String parm1, Reader parm2, int parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(int parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(int parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(int parm1, Clob parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String parm1, Clob parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Updates the designated column with a java.sql.Date value. The updater methods are used to update column values in
     * the current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateDate(int columnIndex, Date x) throws SQLException {
        setValue(columnIndex - 1, x, Types.DATE);
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateDate(columnIndex, x);
    }

    /**
     * Updates the designated column with a double value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x The new column value
     */
    public void updateDouble(int columnIndex, double x) throws SQLException {
        setValue(columnIndex - 1, x, Types.DOUBLE);
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateDouble(columnIndex, x);
    }

    /**
     * Updates the designated column with a float value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x The new column value
     */
    public void updateFloat(int columnIndex, float x) throws SQLException {
        setValue(columnIndex - 1, x, Types.FLOAT);
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateFloat(columnIndex, x);
    }

    /**
     * Updates the designated column with an int value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateInt(int columnIndex, int x) throws SQLException {
        setValue(columnIndex - 1, x, Types.INTEGER);
    }

    /**
     * Updates the designated column with an int value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnLabel - the column name
     * @param x - the new column value
     */
    public void updateInt(String columnLabel, int x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateInt(columnIndex, x);
    }

    /**
     * Updates the designated column with a long value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateLong(int columnIndex, long x) throws SQLException {
        setValue(columnIndex - 1, x, Types.BIGINT);
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateLong(columnIndex, x);
    }

    public void updateNCharacterStream(int parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(int parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int parm1, NClob parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String parm1, Reader parm2, long parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String parm1, NClob parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String parm1, Reader parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Updates the designated column with a String value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateNString(int columnIndex, String x) throws SQLException {
        setValue(columnIndex - 1, x, Types.VARCHAR);
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateNString(columnIndex, x);
    }

    /**
     * Updates the designated column with a null value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     */
    public void updateNull(int columnIndex) throws SQLException {
        // A type of 0 is not one of the mapped types, so the null is stored without temporal
        // conversion.
        setValue(columnIndex - 1, null, 0);
    }

    /**
     * Updates the designated column with a null value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnLabel - the column name
     */
    public void updateNull(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateNull(columnIndex);
    }

    /**
     * The column type is inferred from the value; see setValue.
     */
    public void updateObject(int parm1, Object parm2) throws SQLException {
        setValue(parm1 - 1, parm2, Types.JAVA_OBJECT);
    }

    public void updateObject(int parm1, Object parm2, int parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(String parm1, Object parm2, int parm3) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(String parm1, Object parm2) throws SQLException {
        int columnIndex = findColumn(parm1);
        updateObject(columnIndex, parm2);
    }

    public void updateRef(int parm1, java.sql.Ref parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateRef(String parm1, java.sql.Ref parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Exceptions from checkUpdatable, including its SQLException, go through toSqlException.
     */
    public void updateRow() throws SQLException {
        try {
            checkUpdatable();

            if (statement != null) {
                cursor.applyUpdate(statement.getStatement().getRootNode());
            }

        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }
    }

    public void updateRowId(int parm1, RowId parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateRowId(String parm1, RowId parm2) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Updates the designated column with a short value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateShort(int columnIndex, short x) throws SQLException {
        setValue(columnIndex - 1, x, Types.SMALLINT);
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateShort(columnIndex, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML argument) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateSQLXML(String columnLabel, SQLXML argument) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Updates the designated column with a String value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateString(int columnIndex, String x) throws SQLException {
        setValue(columnIndex - 1, x, Types.VARCHAR);
    }

    /**
     * Updates the designated column with a String value. The updater methods are used to update column values in the
     * current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnLabel - the column name
     * @param x - the new column value
     */
    public void updateString(String columnLabel, String x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateString(columnIndex, x);
    }

    /**
     * Updates the designated column with a java.sql.Time value. The updater methods are used to update column values in
     * the current row or the insert row. The updater methods do not update the underlying database. To update the
     * underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateTime(int columnIndex, Time x) throws SQLException {
        setValue(columnIndex - 1, x, Types.TIME);
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateTime(columnIndex, x);
    }

    /**
     * Updates the designated column with a java.sql.Timestamp value. The updater methods are used to update column
     * values in the current row or the insert row. The updater methods do not update the underlying database. To update
     * the underlying database, the method updateRow or insertRow must be called.
     *
     * @param columnIndex - the first column is 1, the second is 2, and so on
     * @param x - the new column value
     */
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        setValue(columnIndex - 1, x, Types.TIMESTAMP);
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        updateTimestamp(columnIndex, x);
    }

    /**
     * A wrapped source is unwrapped one level. If that source tracks nulls itself, its answer wins
     * over the local flag set by getValue. Otherwise the flag from the last getValue call is used.
     */
    public boolean wasNull() throws SQLException {
        ResultRowCursor r;
        if (rowSource instanceof TelemetryStatement) {
            r = ((TelemetryStatement) rowSource).getDelegate();
        } else {
            r = rowSource;
        }

        if (r != null && r instanceof NullTrackingSource) {
            return ((NullTrackingSource) r).wasNull();
        } else {
            return wasNull;
        }
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Only LocalDateTime is supported; any other class throws an unchecked exception instead
        // of an SQLException.
        if (type == LocalDateTime.class) {
            // 132183 requests the value as a LocalDateTime
            return (T) getValue(columnIndex, 132183);
        }

        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        if (type == LocalDateTime.class) {
            int columnIndex = findColumn(columnLabel);
            return (T) getValue(columnIndex, 132183);
        }

        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null when there is no connection. Callers such as initialize then fail on the
     * property lookup.
     */
    public CacheConnectionBase getDataConnection() {
        if (connection != null) {
            return connection.getSession();
        }

        return null;
    }

    /**
     * A statement whose getMaxRows fails, or no statement at all, leaves the set unlimited (0).
     */
    void setStatement(AbstractStatement stmt) {
        statement = stmt;
        if (statement != null) {
            try {
                this.maxRows = statement.getMaxRows();
            } catch (SQLException e) {
                maxRows = 0;
            }
        } else {
            maxRows = 0;
        }
    }

    void setCancelState(int state) {
        cancelState = state;
    }

    /**
     * Labels are lowercased so that name lookup is case-insensitive. When two columns share a
     * label, only the first, lowest index is kept. With columns "ID", "id", lookups of "Id"
     * resolve to column 1.
     */
    private void buildColumnIndex() throws SQLException {
        columnIndexes = new Hashtable<String, Integer>();

        try {
            ColumnDescriptor[] colDescs = rowSource.getColumns();
            // A null descriptor array yields zero columns, so every index-based read then fails
            // the range check.
            columnCount = colDescs == null ? 0 : colDescs.length;
            for (int i = 0; i < columnCount; ++i) {
                String label = colDescs[i].getLabel().toLowerCase();

                if (!columnIndexes.containsKey(label)) {
                    columnIndexes.put(label, i);
                }
            }
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }
    }

    /**
     * Central read path for every getter. Column indexes are 1-based here and shifted to 0-based
     * for the row source. A null row source throws, and an index outside 1..columnCount throws.
     * With 3 columns, 0 and 4 are rejected and 1..3 are accepted. Any other exception is rewrapped
     * as an SQLException.
     */
    private Object getValue(int columnIndex, int targetType) throws SQLException {
        if (rowSource == null) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("No result set is currently available."));
        }
        if (columnIndex <= 0 || columnIndex > columnCount) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Index out of range: The index must be between 1 and {0}.", columnCount));
        }

        try {
            // Reset before each read so a failed or earlier read cannot leave a stale null flag
            // behind.
            wasNull = false;
            Object data = null;
            // When the cursor is not on a cached row, the value is read straight from the row
            // source; otherwise the cached row's copy is used. Values set by the update methods
            // live in that cached row.
            if (!cursor.isOnRow()) {
                // -99 asks for the value in the column's own type
                if (targetType == -99) {
                    data = rowSource.getObject(columnIndex - 1);
                } else {
                    data = rowSource.getValueAt(columnIndex - 1, targetType);
                }
            } else {
                CachedRow r = cursor.getCachedRow();
                data = r.getValue(columnIndex - 1, targetType);
            }

            // The column's declared type is resolved only after the fetch, so the raw read above
            // still sees -99. The converter and switch below then see the real type instead.
            if (targetType == -99) {
                ColumnDescriptor[] colDescs = rowSource.getColumns();
                if (colDescs != null && columnIndex - 1 < colDescs.length) {
                    targetType = colDescs[columnIndex - 1].getDataType();
                }
            }

            // The finally block below runs on every exit, including the early converter return.
            // wasNull therefore tracks the final converted value, not the raw one.
            try {
                if (valueConverter != null) {
                    ColumnDescriptor colInfo = columnInfos[columnIndex - 1];
                    // A matching value converter takes precedence over the built-in conversions in
                    // the switch below, and its result is returned without further processing.
                    if (valueConverter.matches(colInfo, targetType)) {
                        data = valueConverter.convert(data, colInfo, targetType);
                        return data;
                    }
                }

                switch (targetType) {
                    case Types.VARCHAR:
                        // Strings pass through unchanged; anything else, including null, is handed
                        // to toStr.
                        if (!(data instanceof String)) {
                            data = SqlValueConverter.toStr(data);
                        }
                        break;

                    // Non-array values become arrays only when an array value format is
                    // configured, which is when arrayDescriptors is non-null. A null value is
                    // returned as null. Without the format, a non-null, non-array value throws.
                    case Types.ARRAY:
                        if (!(data instanceof Array)) {
                            if (data != null) {
                                if (arrayDescriptors != null) {
                                    ArrayDescriptor arrayDesc = arrayDescriptors[columnIndex - 1];

                                    // Descriptors are created lazily, once per column, and cached.
                                    // If create returns null, the slot stays null and creation is
                                    // attempted again on the next read.
                                    if (arrayDesc == null) {
                                        arrayDesc = ArrayDescriptor.create(getDataConnection(), columnInfos[columnIndex - 1]);
                                        arrayDescriptors[columnIndex - 1] = arrayDesc;
                                    }

                                    if (arrayDesc != null) {
                                        // Only string values are parsed into arrays. Other
                                        // non-array types fall through unchanged, so getArray then
                                        // rejects them.
                                        if (data instanceof String) {
                                            data = SqlValueConverter.toArray(arrayDesc, (String) data);
                                        }
                                    }
                                } else {
                                    throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Unable to convert value to array object."));
                                }
                            }
                        }
                        break;

                    case Types.DATE:
                        data = SqlValueConverter.toSqlDate(data);
                        break;

                    case Types.TIME:
                        data = SqlValueConverter.toTime(data);
                        break;

                    case Types.TIMESTAMP:
                        data = SqlValueConverter.toTimestamp(data);
                        break;

                    // Values that are not already a UUID are passed to toUuid; existing UUID
                    // instances are kept as they are.
                    case 66647:
                        if (!(data instanceof UUID)) {
                            data = SqlValueConverter.toUuid(data);
                        }
                        break;

                    // Any other target type returns the fetched value as is. The typed getters
                    // then cast it, and a value of the wrong class fails with a
                    // ClassCastException, which is not turned into an SQLException.
                    default:
                        break;
                }

                return data;

            } finally {
                // Any null result, whether from the source or from a conversion, marks the column
                // as null for wasNull().
                if (data == null) {
                    wasNull = true;
                }
            }
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }
    }

    private void clearUpdateRow() {
        cursor.clearUpdateRow();
    }

    /**
     * Unlike getValue, this takes a 0-based index; every caller subtracts 1. The message still
     * reports the 1-based upper bound, which is columnInfos.length.
     */
    private void setValue(int columnIndex, Object value, int targetType) throws SQLException {
        if (columnInfos == null) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Not support the data type."));
        }
        if (columnIndex < 0 || columnIndex >= columnInfos.length) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Index out of range: The index must be between 1 and {0}.", columnInfos.length));
        }

        ColumnDescriptor colInfo = columnInfos[columnIndex];
        // Read-only columns are rejected before any type mapping, so no value is stored for them.
        if (colInfo.isReadOnly()) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Column [{0}] could not be updated. This column is read-only.", colInfo.getColumnName()));
        }

        // JAVA_OBJECT picks the SQL type from the runtime class of the value. java.sql.Date, Time
        // and Timestamp are separate subclasses of java.util.Date, so their order in this chain
        // does not change the result. Any class not listed throws.
        if (targetType == Types.JAVA_OBJECT) {
            if (value == null) {
                targetType = Types.NULL;
            } else if (value instanceof Boolean) {
                targetType = Types.BOOLEAN;
            } else if (value instanceof Byte) {
                targetType = Types.TINYINT;
            } else if (value instanceof Short) {
                targetType = Types.SMALLINT;
            } else if (value instanceof Integer) {
                targetType = Types.INTEGER;
            } else if (value instanceof Long) {
                targetType = Types.BIGINT;
            } else if (value instanceof Double) {
                targetType = Types.DOUBLE;
            } else if (value instanceof Float) {
                targetType = Types.FLOAT;
            } else if (value instanceof Date) {
                targetType = Types.DATE;
            } else if (value instanceof Time) {
                targetType = Types.TIME;
            } else if (value instanceof Timestamp) {
                targetType = Types.TIMESTAMP;
            } else if (value instanceof BigDecimal) {
                targetType = Types.DECIMAL;
            } else if (value instanceof String) {
                targetType = Types.VARCHAR;
            } else {
                throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Not support the data type."));
            }
        }

        // Temporal values are split into fields with the deprecated accessors. getYear is years
        // since 1900 and getMonth is 0-based; both are passed on unadjusted. A date of 2000-03-15
        // gives (100, 2, 15). A null value with one of these types throws a NullPointerException
        // here.
        if (targetType == Types.DATE) {
            Date dt = (Date) value;
            value = new DateTime(dt.getYear(), dt.getMonth(), dt.getDate());
        } else if (targetType == Types.TIME) {
            Time dt = (Time) value;
            // For TIME, the date fields are zero and only hours, minutes and seconds are kept;
            // milliseconds are dropped.
            value = new DateTime(0, 0, 0, dt.getHours(), dt.getMinutes(), dt.getSeconds());
        } else if (targetType == Types.TIMESTAMP) {
            Timestamp dt = (Timestamp) value;
            // Timestamps keep the full nanosecond field alongside the date and time fields.
            value = new DateTime(dt.getYear(), dt.getMonth(), dt.getDate(), dt.getHours(), dt.getMinutes(), dt.getSeconds(), dt.getNanos());
        }

        // The value only reaches the cursor's pending row; updateRow must be called to apply it.
        cursor.updateObject(columnIndex, value);
    }

    /**
     * Updates need a positioned row and a select on a single table without functions. The
     * statement must be set: it is dereferenced without a null check, unlike in updateRow and
     * refreshRow.
     */
    private void checkUpdatable() throws SQLException {
        if (cursor.getRowIndex() < 0) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("You must iterate through the result set and" +
                    " check for the next row before reading from it."));
        }

        SqlStatement queryStmt = statement.getStatement().getQuery();
        BoundedRowSet selectStmt = queryStmt == null ? null : queryStmt.asSelect();
        // Any one of these conditions makes the set non-updatable; all of them share one message.
        if (selectStmt == null || selectStmt.getTable() == null ||
                selectStmt.hasFunctions() || getDataConnection() == null ||
                columnInfos == null) {

            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("The Result Set is not updatable. The result must be created" +
                    " with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the" +
                    " query must contains only one table without functions and must select" +
                    " all primary keys from that table."));
        }
    }

}
