/*
 * Reads a forward-only, read-only result set by column name from a row cursor. The constructor
 * calls initialize, which maps lowercased column names to zero-based positions. When the
 * connection's ArrayValueFormat setting is non-empty, initialize also allocates one
 * array-converter slot per column, filled on first use. Name-based getters funnel through
 * getColumnValue, which needs an open source, asks it as an ObjectSource for the value with a JDBC
 * type code, and converts dates, times, timestamps, strings and arrays. Index-based getters and
 * the update methods throw, while positioning methods return false or do nothing. close drops the
 * source, so reads through getColumnValue fail afterwards.
 */
package SelveVik;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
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
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

/**
 * Declares no abstract methods; the index-based getters, cursor movement and row-state members
 * here are defaults that throw, return false or do nothing.
 */
public abstract class BaseResultSet {

    /**
     * Built lazily by getMetaData and reset to null by initialize, so a re-initialized set
     * rebuilds it from the cursor's current columns.
     */
    private ResultSetMetaData metaData;
    /**
     * Lowercased column name to zero-based position; initialize replaces it with a new map before
     * reading any columns, so it is non-null after construction even when the cursor reports no
     * columns.
     */
    private Hashtable<String, Integer> columnIndex = null;
    /**
     * One slot per column, filled the first time that column is read as ARRAY; null when
     * ArrayValueFormat is empty, which turns array conversion off in getColumnValue.
     */
    private ArrayDescriptor[] valueConverters;
    /**
     * Set to null by close; getColumnValue casts it to ObjectSource, and clearWarnings/getWarnings
     * use it only when it is an ItemSource.
     */
    protected ResultRowCursor source;
    /**
     * Supplies the session for getDataConnection and the factory that builds the metadata.
     */
    protected AbstractConnection statement;
    protected boolean closed = false;

    /**
     * initialize is public and overridable and runs before any subclass constructor body, so the
     * cursor must already report its columns when this object is built.
     */
    public BaseResultSet(ResultRowCursor source, AbstractConnection statement) throws SQLException {
        this.source = source;
        this.statement = statement;
        initialize();
    }

    /**
     * Rebuilds the name map from the cursor's columns and decides whether array conversion is on;
     * any failure, including from getColumns or the settings lookup, is rethrown as an
     * SQLException.
     */
    public void initialize() throws SQLException {
        // Clearing the cached metadata makes the next getMetaData call describe the columns read
        // here rather than older ones.
        this.metaData = null;
        this.columnIndex = new Hashtable<String, Integer>();
        ColumnDescriptor[] columns = null;

        try {
            columns = this.source.getColumns();
            // With no column list the map stays empty and valueConverters keeps whatever it held
            // before, so every lookup by name then fails.
            if (columns == null) {
                return;
            }
            for (int i = 0; i < columns.length; i += 1) {
                // Lowercasing makes lookups case-insensitive, because findColumn and the ARRAY
                // branch lowercase the requested name the same way; toLowerCase uses the default
                // locale.
                String columnName = columns[i].getName().toLowerCase();
                // The first column with a given name wins: for columns "Id", "NAME", "id" the map
                // is {id=0, name=1}, and the third column cannot be reached by name.
                if (!this.columnIndex.containsKey(columnName)) {
                    this.columnIndex.put(columnName, i);
                }
            }
            // Array conversion is allocated only when the ArrayValueFormat setting has text; an
            // empty or absent setting leaves valueConverters null.
            if (!StringUtil.isEmpty(getDataConnection().getStringSetting(DriverProperty.ArrayValueFormat))) {
                this.valueConverters = new ArrayDescriptor[columns.length];
            }
            else {
                this.valueConverters = null;
            }
        }
        catch (Exception exp) {
            throw SqlExceptions.toSqlException(exp);
        }
    }

    /**
     * Positioning methods report failure with false and move nothing; this base class never
     * changes the current row itself.
     */
    public boolean absolute(int row) throws SQLException {
        return false;
    }

    public void afterLast() throws SQLException {
    }

    public void beforeFirst() throws SQLException {
    }

    public void cancelRowUpdates() throws SQLException {
    }

    /**
     * Only an ItemSource cursor keeps warnings; any other source, or a closed set whose source is
     * null, makes this a no-op.
     */
    public void clearWarnings() throws SQLException {
        if (this.source != null && this.source instanceof ItemSource) {
            ((ItemSource) this.source).clearWarnings();
        }

    }

    /**
     * The finally block clears the source and marks the set closed even when the cursor's close
     * throws, so a failed close still leaves the set closed while the error propagates; a second
     * close finds no source and does nothing.
     */
    public void close() throws SQLException {
        try {
            if (this.source != null) {
                this.source.close();
            }
        }
        catch (Exception exp) {
            throw SqlExceptions.toSqlException(exp);
        }
        finally {
            this.source = null;
            this.closed = true;

        }
    }

    public void deleteRow() throws SQLException {
    }

    /**
     * Returns the JDBC 1-based position of a name, compared case-insensitively. A null name throws
     * NullPointerException from toLowerCase instead of the SQLException below.
     */
    public int findColumn(String columnName) throws SQLException {

        // Since initialize always installs a map, this -1 return is reached only if columnIndex is
        // null, which does not happen after construction.
        if (this.columnIndex == null) {
            return -1;
        }

        Integer value = this.columnIndex.get(columnName.toLowerCase());
        Integer retValue;
        if (value == null) {
            retValue = -1;
        }
        else {
            // Converts the stored zero-based position to 1-based: a column stored at 1 returns 2.
            retValue = value + 1;
        }

        // Every position stored in the map is a valid column position, so only the unknown-name
        // marker is rejected here.
        if (retValue > 0) {
            return retValue;
        }

        // Unknown names end here, so callers never receive -1 from a name that was simply not
        // found.
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Invalid column name '{0}'.", columnName));
    }

    public boolean first() throws SQLException {
        return false;
    }

    /**
     * Only the name-based overload reads arrays; this one always throws.
     */
    public Array getArray(int i) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getArray(int i) is not supported."));
    }

    public java.sql.Array getArray(String colName) throws SQLException {

        // An actual java.sql.Array comes back only when array conversion is on and the raw value
        // is a String; any other value, including a NULL column, falls through to the exception
        // below.
        Object arr = getColumnValue(colName, Types.ARRAY);
        if (arr instanceof Array) {
            return (Array) arr;
        }

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getArray(String colName) is not supported."));
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getAsciiStream(int columnIndex) is not supported."));
    }

    public InputStream getAsciiStream(String columnName)
        throws SQLException {

        // Type code -1 asks for the raw value with no conversion; a NULL column is not an
        // InputStream or Clob, so it also reaches the exception.
        Object value = getColumnValue(columnName, -1);
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        else if (value instanceof Clob) {
            return ((Clob) value).getAsciiStream();
        }

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getAsciiStream(int columnIndex) is not supported."));
    }

    /**
     * Takes the scale from the metadata, or 255 for a negative index, and delegates to the
     * two-argument overload, which throws; unless getScale fails first, the call ends with
     * "Feature is not supported."
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {

        int scale = 255;
        if (columnIndex > -1) {
            scale = getMetaData().getScale(columnIndex);
        }
        return getBigDecimal(columnIndex, scale);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * A scale of -1 means "return the value unrescaled" to the overload below.
     */
    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return this.getBigDecimal(columnName, -1);
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        // The cast sits outside getColumnValue, so a non-BigDecimal value throws
        // ClassCastException directly rather than a wrapped SQLException.
        BigDecimal decimal = (BigDecimal) getColumnValue(columnName, Types.DECIMAL);
        if (decimal == null) {
            return null;
        }

        // Rescales with banker's rounding: 2.345 at scale 2 becomes 2.34 and 2.355 becomes 2.36; a
        // negative scale skips rescaling.
        if (scale > -1) {
            decimal = decimal.setScale(scale, RoundingMode.HALF_EVEN);
        }
        return decimal;
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getBinaryStream(int columnIndex) is not supported."));
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        // Only an InputStream value is accepted; a byte array or a NULL column leads to the
        // exception below.
        Object value = getColumnValue(columnName, Types.LONGVARBINARY);
        if (value instanceof InputStream) {
            return (InputStream) value;
        }

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getBinaryStream(int columnIndex) is not supported."));
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public java.sql.Blob getBlob(String columnName) throws SQLException {
        // A NULL column gives null; a byte array is wrapped in a ByteArrayBlob; any other type
        // throws with its class name in the message.
        Object value = getColumnValue(columnName, Types.BLOB);
        if (value != null) {
            if (value instanceof Blob) {
                return (Blob) value;
            }
            else if (value instanceof byte[]) {
                return new ByteArrayBlob((byte[]) value);
            }
            else {
                throw SqlExceptions.fromMessage(String.format("Invalid data type: %s", value.getClass().getName()));
            }
        }
        return null;
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public boolean getBoolean(String columnName) throws SQLException {
        // NULL maps to false; the cast unboxes, so the value must already be a Boolean or the call
        // fails with ClassCastException.
        Object value = getColumnValue(columnName, Types.BOOLEAN);
        if (value == null) {
            return false;
        }
        else {
            return (boolean) value;
        }
    }

    public byte getByte(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public byte getByte(String columnName) throws SQLException {
        // Casting Object to byte unboxes a Byte, so an Integer value throws ClassCastException
        // rather than being narrowed; NULL maps to 0.
        Object value = getColumnValue(columnName, Types.TINYINT);
        if (value == null) {
            return 0;
        }
        else {
            return (byte) value;
        }
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public byte[] getBytes(String columnName) throws SQLException {
        // NULL short-circuits before conversion, so toBytes only ever sees a non-null value.
        Object bytes = getColumnValue(columnName, Types.BINARY);
        if (bytes == null) {
            return null;
        }
        return SqlValueConverter.toBytes(bytes);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Reads the raw value (-1) and accepts either a Reader or a Clob's character stream; NULL
     * gives null and anything else throws.
     */
    public Reader getCharacterStream(String columnName) throws SQLException {
        Object value = getColumnValue(columnName, -1);
        if (value == null) {
            return null;
        }
        if (value instanceof Reader) {
            return (Reader) value;
        }
        else if (value instanceof java.sql.Clob) {
            return ((java.sql.Clob) value).getCharacterStream();
        }

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getCharacterStream(int columnIndex) is not supported."));
    }

    public Clob getClob(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public java.sql.Clob getClob(String columnName)
        throws SQLException {

        // A NULL column returns null through the cast; a value of any other type throws
        // ClassCastException.
        return (java.sql.Clob) getColumnValue(columnName, Types.CLOB);
    }

    /**
     * Fixed answers matching the read-only, forward-only behavior: no update method here succeeds
     * and no movement method repositions.
     */
    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public String getCursorName() throws SQLException {
        throw SqlExceptions.fromMessage("getCursorName() is not supported.");
    }

    public Date getDate(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Date getDate(int i, Calendar cal) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Setting the caller's calendar and reading back its time keeps the same instant, so the
     * result has the stored value's millis and the calendar is left set to it.
     */
    public java.sql.Date getDate(String columnName, Calendar cal) throws SQLException {
        Object value = getColumnValue(columnName, Types.DATE);
        if (value == null) {
            return null;
        }
        // The value is cast to java.util.Date, which java.sql.Date extends; another type throws
        // ClassCastException.
        cal.setTime((java.util.Date) value);
        return new java.sql.Date(cal.getTime().getTime());
    }

    public java.sql.Date getDate(String columnName) throws SQLException {
        Object value = getColumnValue(columnName, Types.DATE);
        if (value == null) {
            return null;
        }

        // Returns a fresh java.sql.Date carrying the same millis instead of the object the source
        // handed back.
        return new java.sql.Date(((java.util.Date) value).getTime());
    }

    public double getDouble(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public double getDouble(String columnName) throws SQLException {
        // NULL maps to 0; the unboxing cast needs a Double, so a Float or Integer value throws
        // ClassCastException.
        Object value = getColumnValue(columnName, Types.DOUBLE);
        if (value == null) {
            return 0;
        }
        else {
            return (double) value;
        }
    }

    public int getFetchDirection() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getFetchDirection() is not supported."));
    }

    public int getFetchSize() throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getFetchSize() is not supported."));
    }

    public float getFloat(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public float getFloat(String columnName) throws SQLException {
        // The unboxing cast needs a Float; a Double value throws ClassCastException rather than
        // narrowing.
        Object value = getColumnValue(columnName, Types.FLOAT);
        if (value == null) {
            return 0;
        }
        else {
            return (float) value;
        }
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getInt(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public int getInt(String columnName) throws SQLException {
        // The unboxing cast needs an Integer; a Long or Short value throws ClassCastException.
        Object value = getColumnValue(columnName, Types.INTEGER);
        if (value == null) {
            return 0;
        }
        else {
            return (int) value;
        }
    }

    public long getLong(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public long getLong(String columnName) throws SQLException {
        // Unlike the other primitive getters, this one accepts two types and returns 0 for
        // anything else, an Integer included.
        Object value = getColumnValue(columnName, Types.BIGINT);
        if (value == null) {
            return 0;
        }

        if (value instanceof Long) {
            return (long) value;
        }
        else if (value instanceof BigInteger) {
            // longValue keeps only the low 64 bits: 2^64 + 5 comes back as 5.
            return ((BigInteger) value).longValue();
        }
        return 0;
    }

    /**
     * Builds the metadata once, through the statement's factory, from the cursor's current
     * columns; if building fails, the cache stays null and the next call tries again.
     */
    public ResultSetMetaData getMetaData() throws SQLException {

        if (this.metaData == null) {
            try {
                this.metaData = this.statement.getFactory().
                    createResultSetMetaData(this.statement, this.source.getColumns(), null);
            }
            catch (Exception exp) {
                throw SqlExceptions.toSqlException(exp);
            }
        }

        return this.metaData;
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        // An NClob gives its own stream; any other non-null value is read through its toString, so
        // an Integer 42 yields a reader over "42".
        Object value = getColumnValue(columnName, Types.LONGNVARCHAR);
        if (value == null) {
            return null;
        }
        if (value instanceof NClob) {
            return ((NClob) value).getCharacterStream();
        }
        return (Reader) new StringReader(value.toString());
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Both overloads delegate to getString, so the int form throws like getString(int) and the
     * name form converts like getString(String).
     */
    public String getNString(int columnIndex) throws SQLException {
        return this.getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return this.getString(columnLabel);
    }

    public Object getObject(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getObject(int i, Map<String>, Class<?> map) is not supported."));
    }

    public Object getObject(String colName, Map<String, Class<?>> map)
        throws SQLException {

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("getObject(String colName, Map<String>, Class<?> map) is not supported."));
    }

    public Object getObject(String columnName) throws SQLException {
        // A forward-only cursor must be positioned on a row: a row index of -1, or an exception
        // while reading it, means next was not yet called successfully.
        if (this.source instanceof ForwardOnlyRowSource) {
            int currentRecordID = -1;
            try {
                currentRecordID = ((ForwardOnlyRowSource) this.source).getRowIndex();
            }
            catch (Exception exp) {
                /* record id stays -1 and is rejected below */
            }
            if (currentRecordID == -1) {
                throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("You must iterate through the result set and check for the next row before reading from it."));
            }
        }

        // -99 makes getColumnValue look up the column's own declared type and convert to it.
        return getColumnValue(columnName, -99);
    }

    public Ref getRef(int i) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public java.sql.Ref getRef(String colName) throws SQLException {
        // The value is read in its declared type (-99) and paired with the column's native type
        // name; the name stays empty unless the metadata is, or proxies, a NativeTypeLookup.
        Object value = getColumnValue(colName, -99);
        if (value != null) {
            String typeName = "";
            ResultSetMetaData metaData = this.getMetaData();
            if (SqlExceptionUtils.isInstanceOrProxy(metaData, NativeTypeLookup.class)) {
                // findColumn supplies the 1-based position that the metadata lookup takes.
                typeName = ((NativeTypeLookup) SqlExceptionUtils.unwrap(metaData)).getColumnProperty(this.findColumn(colName), "NATIVE_TYPE_NAME");
            }
            return new ReferenceValue(typeName, value);
        }
        return null;
    }

    /**
     * No row numbers are tracked here, so the position is always reported as -1.
     */
    public int getRow() throws SQLException {
        return -1;
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        // The row id is built from the column's binary form; a NULL column gives null.
        byte[] bytes = this.getBytes(columnLabel);
        if (bytes != null) {
            return new ByteRowId(bytes);
        }
        return null;
    }

    public short getShort(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public short getShort(String columnName) throws SQLException {

        // The unboxing cast needs a Short; an Integer value throws ClassCastException.
        Object value = getColumnValue(columnName, Types.SMALLINT);
        if (value == null) {
            return 0;
        }
        else {
            return (short) value;
        }
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * No Statement object is exposed; the connection passed to the constructor is kept only in the
     * protected field.
     */
    public Statement getStatement() throws SQLException {
        return null;
    }

    public String getString(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public String getString(String columnName) throws SQLException {

        // For VARCHAR, getColumnValue runs a non-String value through toStr before this cast.
        return (String) getColumnValue(columnName, Types.VARCHAR);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Time getTime(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        // Delegates to the one-argument form, then copies the instant through the caller's
        // calendar, which keeps the millis unchanged and leaves the calendar set to that time.
        Time time = this.getTime(columnName);
        if (time == null) {
            return null;
        }
        cal.setTimeInMillis(time.getTime());
        return new Time(cal.getTime().getTime());
    }

    public Time getTime(String columnName) throws SQLException {
        Object value = getColumnValue(columnName, Types.TIME);
        if (value == null) {
            return null;
        }
        // getColumnValue already converted the value with toTime for the TIME type code; NULL
        // returned early above.
        return (Time) value;
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        Object value = getColumnValue(columnName, Types.TIMESTAMP);
        if (value == null) {
            return null;
        }
        return (Timestamp) value;
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws SQLException {

        // Same pattern as getTime with a calendar: the stored millis pass through unchanged and
        // the calendar is left set to them.
        Timestamp timestamp = this.getTimestamp(columnName);
        if (timestamp == null) {
            return null;
        }

        cal.setTimeInMillis(timestamp.getTime());
        return new Timestamp(cal.getTime().getTime());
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
     * Chains the cursor's warnings onto an empty chain; non-ItemSource cursors and a closed set
     * report none.
     */
    public SQLWarning getWarnings() throws SQLException {
        if (this.source != null && this.source instanceof ItemSource) {
            return SqlExceptionUtils.chainWarnings(null, ((ItemSource) this.source).getWarnings());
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

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Checks against this object itself, so a subclass instance matches any interface or
        // superclass it implements.
        return iface.isInstance(BaseResultSet.this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Uses the runtime class, so unwrapping to a subclass type works whenever this object is
        // an instance of it.
        if (iface.isAssignableFrom(
            getClass())) {
            return iface.cast(BaseResultSet.this);
        }
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }

    public void moveToCurrentRow() throws SQLException {
    }

    public void moveToInsertRow() throws SQLException {
    }

    /**
     * This base class has no rows to step through, so next reports none.
     */
    public boolean next() throws SQLException {
        return false;
    }

    public boolean previous() throws SQLException {
        return false;
    }

    public void refreshRow() throws SQLException {
    }

    public boolean relative(int rows) throws SQLException {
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
    }

    public void setFetchSize(int rows) throws SQLException {
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateArray(String columnName, Array x) throws SQLException {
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

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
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

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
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

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String columnName, java.sql.Blob x)
        throws SQLException {

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length)
        throws SQLException {

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length)
        throws SQLException {

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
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

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateClob(String columnName, java.sql.Clob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateDate(String columnName, java.sql.Date x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateInt(String columnName, int x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateLong(String columnName, long x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNull(int columnIndex) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateNull(String columnName) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateObject(String columnName, Object x) throws SQLException {
            // Resolves the 1-based position first, so an unknown name throws from findColumn
            // before the int overload, which throws "Feature is not supported."
            this.updateObject(this.findColumn(columnName), x);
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
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateShort(String columnName, short x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateString(String columnName, String x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public boolean wasNull() throws SQLException {
        // NULL is not tracked: getters map NULL to 0, false or null instead of setting a flag
        // here.
        return false;
    }

    public <T> T getObject(int i, Class<T> type)
        throws SQLException {

        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    public <T> T getObject(String str, Class<T> type) throws SQLException {
        throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("Feature is not supported."));
    }

    /**
     * Returns the session of the connection given to the constructor, or null when none was given;
     * initialize and the ARRAY conversion read settings through it.
     */
    public CacheConnectionBase getDataConnection() {
        if (statement != null) {
            return statement.getSession();
        }
        return null;
    }

    /**
     * Package-private access to the live cursor, null once close has run.
     */
    ResultRowCursor getSource() {
        return this.source;
    }

    /**
     * Central read for every name-based getter. desiredDataType is a java.sql.Types code, -1 for
     * the raw value, or -99 to use the column's declared type; DATE, TIME, TIMESTAMP, VARCHAR and
     * ARRAY are converted and other codes return the value as read.
     */
    private Object getColumnValue(String columnName, int desiredDataType) throws SQLException {

        // A closed set, or one built without a cursor, fails here before any cast or lookup.
        if (this.source == null) {
            throw SqlExceptions.fromMessage(JdbcMessageFormatter.format("No result set is currently available."));
        }

        try {
            // The cursor must also be an ObjectSource; a cursor of another type raises
            // ClassCastException, which the catch below rewraps.
            ObjectSource objectSource = (ObjectSource) this.source;
            Object value = objectSource.getValue(columnName, desiredDataType);

            // NULL returns before any type lookup or conversion, so the converters never see null.
            if (value == null) {
                return null;
            }

            // -99: take the column's own data type from the result nodes
            if (desiredDataType == -99) {

                ProcedureColumn[] nodes = objectSource.getNodes();
                // The declared type is taken from the source's procedure-column nodes; with no
                // nodes or no matching name the code stays -99 and the default branch returns the
                // value unconverted.
                if (nodes != null && nodes.length > 0) {
                    ColumnIndexResolver resolver = new ColumnIndexResolver(nodes);
                    int index = resolver.findIndex(columnName);
                    if (index > -1) {
                        desiredDataType = resolver.getDataType(index);
                    }
                }
            }

            switch (desiredDataType) {
                case Types.DATE:
                    return SqlValueConverter.toSqlDate(value);
                case Types.TIME:
                    return SqlValueConverter.toTime(value);
                case Types.TIMESTAMP:
                    return SqlValueConverter.toTimestamp(value);
                case Types.VARCHAR:
                    // Strings pass through as they are; any other value, for example a number, is
                    // converted with toStr.
                    if (!(value instanceof String)) {
                        value = SqlValueConverter.toStr(value);
                    }
                    break;
                case Types.ARRAY:

                    // With array conversion off, the raw value is returned unchanged, so
                    // getArray(String) then rejects it unless the source already produced an
                    // Array.
                    if (this.valueConverters != null) {
                        // The column must be known to the name map here, since the position is
                        // unboxed straight into an int.
                        int index = this.columnIndex.get(columnName.toLowerCase());
                        ArrayDescriptor converter = this.valueConverters[index];

                        // The converter for a column is built on its first ARRAY read and cached
                        // in its slot; if create returns null, the next read tries again.
                        if (converter == null) {
                            converter = ArrayDescriptor.create(this.getDataConnection(), this.source.getColumns()[index]);
                            this.valueConverters[index] = converter;
                        }
                        if (converter != null) {
                            // Only a String raw value is parsed into an array; any other value
                            // falls through and is returned unchanged.
                            if (value instanceof String) {
                                return SqlValueConverter.toArray(converter, (String) value);
                            }
                        }
                    }
                    break;
                default:
                    break;

            }

            return value;
        }
        catch (Exception exp) {
            // Every failure in the lookup and conversion steps leaves as an SQLException built by
            // the driver's own exception helper.
            throw SqlExceptions.toSqlException(exp);
        }
    }

}
