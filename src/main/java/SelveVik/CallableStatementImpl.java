/*
 * Implements the JDBC callable-statement contract on top of a stored-procedure command whose
 * parameter slots live in `statement.getParameters()`. `prepareStatement` rewrites `{? = call
 * ...}` to `{call ...}` and sets `hasReturnValue`; from then on, caller index 1 means the
 * procedure's return value, and every other caller index is shifted down by one through
 * `toJdbcIndex` before it reaches the metadata. The `set*` methods funnel into
 * `setParameterInternal`, which writes `SqlParameter` slots. `registerOutParameter` records types
 * in both the metadata and the slots. Each execute strips the unset slots, runs, and opens
 * `outResultSet`; the getters then read the return value from the cursor's `ObjectSource`, or read
 * out parameters by name from `outResultSet`.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.sql.Types;

/**
 * Caller-facing indexes count the return value when one was declared. Metadata lookups and slot
 * positions use the index after `toJdbcIndex`. Several stream, Clob, SQLXML and URL accessors
 * throw instead of binding or reading.
 */
public abstract class CallableStatementImpl extends AbstractPreparedStatement {

	/**
	 * Also reads the `MapResultColumnsAsOutParameters` session setting, which makes the first
	 * result row act as the out-parameter row.
	 */
	public CallableStatementImpl(String s, AbstractConnection abstractConnection, int i, int j,
			int k) throws SQLException {
		super(s, abstractConnection, 2, i, j, k);
		parameterInfos = null;
		mapResultColumnsAsOutParameters = session.getBooleanSetting(
				"MapResultColumnsAsOutParameters", false);
	}

	@Override
	public boolean execute() throws SQLException {
		// Removes the null placeholder slots before running. The full list is kept in
		// `pendingParameters` and restored by the next set call.
		dropUnsetParameters();
		boolean flag = super.execute();
		// Opens `outResultSet` after the run so that the out-parameter getters and `wasNull` have
		// a cursor to read.
		openOutResultSet();
		// When result columns are mapped to out parameters, this reports false whatever
		// `super.execute` returned; the first row is then read through the getters.
		return mapResultColumnsAsOutParameters ? false : flag;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		dropUnsetParameters();
		ResultSet resultset = super.executeQuery();
		// If the out cursor cannot be opened, the query's result set is closed before the original
		// exception is rethrown, so no open result set is handed back on failure.
		try {
			openOutResultSet();
		} catch (SQLException sqlexception) {
			if (resultset != null) {
				try {
					resultset.close();
				} catch (Exception exception) {
				}
			}
			throw sqlexception;
		}
		return resultset;
	}

	@Override
	public int executeUpdate() throws SQLException {
		// Runs with the parameter list as it stands. `dropUnsetParameters` is not called here,
		// then the out cursor is opened as in `execute`.
		int i = super.executeUpdate();
		openOutResultSet();
		return i;
	}

	public Array getArray(int i) throws SQLException {
		// Pattern shared by the indexed getters: with a declared return value, index 1 is read
		// from the cursor by type code (2003 is `Types.ARRAY`). Any other index must be a
		// registered out or in-out parameter and is read from `outResultSet` by its metadata name.
		if (isReturnValueIndex(i))
			return (Array) readReturnValue(2003);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getArray(s);
	}

	public Array getArray(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getArray(s);
	}

	public BigDecimal getBigDecimal(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return (BigDecimal) readReturnValue(Types.DECIMAL);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getBigDecimal(s);
	}

	public BigDecimal getBigDecimal(int i, int j) throws SQLException {
		// On the return-value path the scale `j` is not applied; the value comes back as the
		// cursor gives it.
		if (isReturnValueIndex(i))
			return (BigDecimal) readReturnValue(Types.DECIMAL);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getBigDecimal(s, j);
	}

	public BigDecimal getBigDecimal(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getBigDecimal(s);
	}

	public Blob getBlob(int i) throws SQLException {
		// The return value may arrive as a `Blob` or as raw bytes; bytes are wrapped in
		// `ByteArrayBlob`, and any other class ends in an error naming that class.
		if (isReturnValueIndex(i)) {
			Object obj = readReturnValue(Types.BLOB);
			if (obj == null)
				return null;
			if (obj instanceof Blob)
				return (Blob) obj;
			if (obj instanceof byte[])
				return new ByteArrayBlob((byte[]) obj);
			else
				throw SqlExceptionUtils.fromMessage(String.format(
						"Invalid data type: %s", new Object[] { obj.getClass()
								.getName() }));
		}
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getBlob(s);
	}

	public Blob getBlob(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getBlob(s);
	}

	public boolean getBoolean(int i) throws SQLException {
		// 16 is `Types.BOOLEAN`. A null return value becomes false, because the primitive result
		// cannot carry null.
		if (isReturnValueIndex(i))
			return ((Boolean) readReturnValueOrDefault(16, Boolean.FALSE)).booleanValue();
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getBoolean(s);
	}

	public boolean getBoolean(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getBoolean(s);
	}

	public byte getByte(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return ((Byte) readReturnValueOrDefault(-6, Byte.valueOf((byte) 0))).byteValue();
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getByte(s);
	}

	public byte getByte(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getByte(s);
	}

	public byte[] getBytes(int i) throws SQLException {
		// The byte-array, character-stream and Clob getters below throw for both index and name
		// forms.
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public byte[] getBytes(String s) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public Reader getCharacterStream(int i) throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public Reader getCharacterStream(String s) throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public Clob getClob(int i) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public Clob getClob(String s) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public Date getDate(int i) throws SQLException {
		// 91 is `Types.DATE`; a null return value stays null because the result is an object.
		if (isReturnValueIndex(i))
			return (Date) readReturnValue(Types.DATE);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getDate(s);
	}

	public Date getDate(int i, Calendar calendar) throws SQLException {
		// The calendar is applied only to out parameters; a return value is returned as read.
		if (isReturnValueIndex(i))
			return (Date) readReturnValue(Types.DATE);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getDate(s, calendar);
	}

	public Date getDate(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getDate(s);
	}

	public Date getDate(String s, Calendar calendar) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getDate(s, calendar);
	}

	public double getDouble(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return ((Double) readReturnValueOrDefault(8, Double.valueOf(0d))).doubleValue();
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getDouble(s);
	}

	public double getDouble(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getDouble(s);
	}

	public float getFloat(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return ((Float) readReturnValueOrDefault(6, Float.valueOf(0f))).floatValue();
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getFloat(s);
	}

	public float getFloat(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getFloat(s);
	}

	public int getInt(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return ((Integer) readReturnValueOrDefault(4, Integer.valueOf(0))).intValue();
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getInt(s);
	}

	public int getInt(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getInt(s);
	}

	public long getLong(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return ((Long) readReturnValueOrDefault(-5, Long.valueOf(0L))).longValue();
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getLong(s);
	}

	public long getLong(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getLong(s);
	}

	public Reader getNCharacterStream(int i) throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public Reader getNCharacterStream(String s) throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public NClob getNClob(int i) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public NClob getNClob(String s) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public String getNString(int i) throws SQLException {
		// N-strings are read exactly like plain strings.
		return getString(i);
	}

	public String getNString(String s) throws SQLException {
		return getString(s);
	}

	public Object getObject(int i) throws SQLException {
		// Asks the cursor for the return value as `Types.JAVA_OBJECT`.
		if (isReturnValueIndex(i))
			return readReturnValue(Types.JAVA_OBJECT);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		// `getStoredProcObject` converts the raw value according to the type registered for this
		// parameter.
		return getStoredProcObject(s);
	}

	public Object getObject(int i, Map<String, Class<?>> map)
			throws SQLException {
		// The type-map overloads are not supported and always throw.
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public Object getObject(String s) throws SQLException {
		checkOutParameter(s);
		return getStoredProcObject(s);
	}

	public Object getObject(String s, Map<String, Class<?>> map)
			throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		// Built once and cached. The first build also fills `parameterInfos`, which
		// `resolveParameterName` uses for '@' labels.
		if (parameterMetaData != null)
			return parameterMetaData;
		// Only a stored-procedure command carries the output and bound parameter lists needed
		// here.
		if (!(statement instanceof StoredProcedureCommand))
			throw SqlExceptionUtils.fromMessage(JdbcMessages
					.format("No prepared statement to execute."));
		ColumnIndexResolver columnindexresolver;
		try {
			// Both lists are read in one try block, so a failure in either surfaces as a single
			// `SQLException`.
			columnindexresolver = ((StoredProcedureCommand) statement)
					.getOutputParams();
			parameterInfos = ((StoredProcedureCommand) statement)
					.getBoundParams();
		} catch (Exception exception) {
			throw SqlExceptionUtils.toSqlException(exception);
		}
		// The connection's factory turns the output-parameter resolver into the metadata object
		// that the rest of this class casts to `JdbcParameterMetaData`.
		parameterMetaData = connection.getFactory()
				.createCallableParameterMetaData(columnindexresolver);
		return parameterMetaData;
	}

	public Ref getRef(int i) throws SQLException {
		// Ref and RowId have no return-value branch; the index goes straight through the
		// out-parameter checks.
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getRef(s);
	}

	public Ref getRef(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getRef(s);
	}

	public RowId getRowId(int i) throws SQLException {
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getRowId(s);
	}

	public RowId getRowId(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getRowId(s);
	}

	public short getShort(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return ((Short) readReturnValueOrDefault(5, Short.valueOf((short) 0))).shortValue();
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getShort(s);
	}

	public short getShort(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getShort(s);
	}

	public SQLXML getSQLXML(int i) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public SQLXML getSQLXML(String s) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public String getString(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return (String) readReturnValue(Types.VARCHAR);
		// 12 is `Types.VARCHAR` on the return-value path above; other indexes read the named out
		// column as a string.
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getString(s);
	}

	public String getString(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getString(s);
	}

	public Time getTime(int i, Calendar calendar) throws SQLException {
		// The calendar forms of `getTime` and `getTimestamp` by index have no return-value branch,
		// unlike their calendar-free forms.
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getTime(s, calendar);
	}

	public Time getTime(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return (Time) readReturnValue(Types.TIME);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getTime(s);
	}

	public Time getTime(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getTime(s);
	}

	public Time getTime(String s, Calendar calendar) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getTime(s, calendar);
	}

	public Timestamp getTimestamp(int i) throws SQLException {
		if (isReturnValueIndex(i))
			return (Timestamp) readReturnValue(Types.TIMESTAMP);
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getTimestamp(s);
	}

	public Timestamp getTimestamp(int i, Calendar calendar) throws SQLException {
		checkOutParameterIndex(i);
		String s = getParameterNameAt(i);
		return outResultSet.getTimestamp(s, calendar);
	}

	public Timestamp getTimestamp(String s, Calendar calendar)
			throws SQLException {
		checkOutParameter(s);
		return outResultSet.getTimestamp(s, calendar);
	}

	public Timestamp getTimestamp(String s) throws SQLException {
		checkOutParameter(s);
		return outResultSet.getTimestamp(s);
	}

	public URL getURL(int i) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public URL getURL(String s) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	@Override
	public boolean isClosed() throws SQLException {
		// The statement counts as closed when there is no connection or session, or when the
		// session reports it is not open.
		DatabaseMetaDataImpl obj = connection != null ? connection.session : null;
		return obj != null ? !obj.isOpen() : true;
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return false;
	}

	@Override
	public boolean isWrapperFor(Class<?> class1) throws SQLException {
		return class1.isInstance(this);
	}

	public void registerOutParameter(int i, int j, String s)
			throws SQLException {
		// The type name is ignored; registration uses only the index and SQL type.
		registerOutParameter(i, j);
	}

	public void registerOutParameter(int i, int j, int k) throws SQLException {
		// The scale is ignored; registration uses only the index and SQL type.
		registerOutParameter(i, j);
	}

	public void registerOutParameter(int i, int j) throws SQLException {
		// Registering the return value index does nothing, because its type is supplied at read
		// time by each getter.
		if (isReturnValueIndex(i))
			return;
		checkOutParameterIndex(i);
		((JdbcParameterMetaData) SqlExceptionUtils
				.unwrap(getParameterMetaData())).setParameterType(
				toJdbcIndex(i), j);
		// Then the parameter slot itself is marked as an output slot carrying that type.
		setOutParameterType(i, j);
	}

	public void registerOutParameter(String s, int i, String s1)
			throws SQLException {
		registerOutParameter(s, i);
	}

	public void registerOutParameter(String s, int i, int j)
			throws SQLException {
		registerOutParameter(s, i);
	}

	public void registerOutParameter(String s, int i) throws SQLException {
		// The name lookup returns a caller index (metadata index plus one with a return value),
		// which `registerOutParameter` shifts back. Example: a name at metadata index 2 becomes 3,
		// then 2 again.
		registerOutParameter(getParameterIndexByName(s), i);
	}

	@Override
	public void setAsciiStream(int i, InputStream inputstream, int j)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("ASCII stream parameters are not currently supported"));
	}

	@Override
	public void setAsciiStream(int i, InputStream inputstream, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("ASCII stream parameters are not currently supported"));
	}

	@Override
	public void setAsciiStream(int i, InputStream inputstream)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("ASCII stream parameters are not currently supported"));
	}

	public void setAsciiStream(String s, InputStream inputstream, int i)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("ASCII stream parameters are not currently supported"));
	}

	public void setAsciiStream(String s, InputStream inputstream)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("ASCII stream parameters are not currently supported"));
	}

	public void setAsciiStream(String s, InputStream inputstream, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("ASCII stream parameters are not currently supported"));
	}

	@Override
	public void setBigDecimal(int i, BigDecimal bigdecimal) throws SQLException {
		// 3 is `Types.DECIMAL`.
		setIndexedParameter(i, bigdecimal, 3);
	}

	public void setBigDecimal(String s, BigDecimal bigdecimal)
			throws SQLException {
		setNamedParameter(s, bigdecimal, 3);
	}

	@Override
	public void setBinaryStream(int i, InputStream inputstream)
			throws SQLException {
		// -4 is `Types.LONGVARBINARY`. Only the length-free stream forms are bound; the length
		// overloads throw.
		setIndexedParameter(i, inputstream, -4);
	}

	@Override
	public void setBinaryStream(int i, InputStream inputstream, int j)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Binary stream parameters are not currently supported"));
	}

	@Override
	public void setBinaryStream(int i, InputStream inputstream, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Binary stream parameters are not currently supported"));
	}

	public void setBinaryStream(String s, InputStream inputstream)
			throws SQLException {
		setNamedParameter(s, inputstream, -4);
	}

	public void setBinaryStream(String s, InputStream inputstream, int i)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Binary stream parameters are not currently supported"));
	}

	public void setBinaryStream(String s, InputStream inputstream, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Binary stream parameters are not currently supported"));
	}

	@Override
	public void setBlob(int i, InputStream inputstream, long l)
			throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Blob type parameters are not currently supported"));
	}

	@Override
	public void setBlob(int i, InputStream inputstream) throws SQLException {
		// 2004 is `Types.BLOB`. The stream is bound as is; the named form with a `Blob` binds the
		// `Blob` object itself.
		setIndexedParameter(i, inputstream, 2004);
	}

	public void setBlob(String s, Blob blob) throws SQLException {
		setNamedParameter(s, blob, 2004);
	}

	public void setBlob(String s, InputStream inputstream, long l)
			throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Blob type parameters are not currently supported"));
	}

	public void setBlob(String s, InputStream inputstream) throws SQLException {
		setNamedParameter(s, inputstream, 2004);
	}

	public void setBoolean(int i, boolean flag) throws SQLException {
		setIndexedParameter(i, Boolean.valueOf(flag), 16);
	}

	public void setBoolean(String s, boolean flag) throws SQLException {
		setNamedParameter(s, Boolean.valueOf(flag), 16);
	}

	public void setByte(int i, byte byte0) throws SQLException {
		setIndexedParameter(i, Byte.valueOf(byte0), -6);
	}

	public void setByte(String s, byte byte0) throws SQLException {
		setNamedParameter(s, Byte.valueOf(byte0), -6);
	}

	public void setBytes(int i, byte abyte0[]) throws SQLException {
		// -2 is `Types.BINARY`. `setParameterInternal` wraps the array in a `ByteArrayInputStream`
		// before storing it.
		setIndexedParameter(i, abyte0, -2);
	}

	public void setBytes(String s, byte abyte0[]) throws SQLException {
		setNamedParameter(s, abyte0, -2);
	}

	@Override
	public void setCharacterStream(int i, Reader reader) throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	@Override
	public void setCharacterStream(int i, Reader reader, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	@Override
	public void setCharacterStream(int i, Reader reader, int j)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public void setCharacterStream(String s, Reader reader) throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public void setCharacterStream(String s, Reader reader, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public void setCharacterStream(String s, Reader reader, int i)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	@Override
	public void setClob(int i, Reader reader) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	@Override
	public void setClob(int i, Reader reader, long l) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public void setClob(String s, Reader reader, long l) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public void setClob(String s, Reader reader) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public void setClob(String s, Clob clob) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	@Override
	public void setDate(int i, Date date) throws SQLException {
		// 91 is `Types.DATE`.
		setIndexedParameter(i, date, 91);
	}

	@Override
	public void setDate(int i, Date date, Calendar calendar)
			throws SQLException {
		// The Date is read in the Calendar's time zone and bound as a new value; the caller's
		// object is not changed. The time, timestamp and named date overloads do the same.
		setIndexedParameter(i, DateTime.truncateToDate(date, calendar), 91);
	}

	public void setDate(String s, Date date) throws SQLException {
		setNamedParameter(s, date, 91);
	}

	public void setDate(String s, Date date, Calendar calendar)
			throws SQLException {
		setNamedParameter(s, DateTime.truncateToDate(date, calendar), 91);
	}

	public void setDouble(int i, double d) throws SQLException {
		setIndexedParameter(i, Double.valueOf(d), 8);
	}

	public void setDouble(String s, double d) throws SQLException {
		setNamedParameter(s, Double.valueOf(d), 8);
	}

	public void setFloat(int i, float f) throws SQLException {
		setIndexedParameter(i, Float.valueOf(f), 6);
	}

	public void setFloat(String s, float f) throws SQLException {
		setNamedParameter(s, Float.valueOf(f), 6);
	}

	public void setInt(int i, int j) throws SQLException {
		setIndexedParameter(i, Integer.valueOf(j), 4);
	}

	public void setInt(String s, int i) throws SQLException {
		setNamedParameter(s, Integer.valueOf(i), 4);
	}

	public void setLong(int i, long l) throws SQLException {
		setIndexedParameter(i, Long.valueOf(l), -5);
	}

	public void setLong(String s, long l) throws SQLException {
		setNamedParameter(s, Long.valueOf(l), -5);
	}

	@Override
	public void setNCharacterStream(int i, Reader reader) throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	@Override
	public void setNCharacterStream(int i, Reader reader, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public void setNCharacterStream(String s, Reader reader, long l)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	public void setNCharacterStream(String s, Reader reader1)
			throws SQLException {
		throw SqlExceptionUtils
				.fromMessage(JdbcMessages
						.format("Character stream parameters are not currently supported"));
	}

	@Override
	public void setNClob(int i, NClob nclob) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	@Override
	public void setNClob(int i, Reader reader, long l) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	@Override
	public void setNClob(int i, Reader reader) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public void setNClob(String s, Reader reader) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public void setNClob(String s, NClob nclob) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public void setNClob(String s, Reader reader5, long l) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Clob type parameters are not currently supported"));
	}

	public void setNString(int i, String s) throws SQLException {
		setString(i, s);
	}

	public void setNString(String s, String s1) throws SQLException {
		setString(s, s1);
	}

	public void setNull(int i, int j, String s) throws SQLException {
		// The type name is ignored; a null value is stored with the given SQL type.
		setIndexedParameter(i, null, j);
	}

	public void setNull(int i, int j) throws SQLException {
		setNull(i, j, null);
	}

	public void setNull(String s, int i, String s1) throws SQLException {
		setNamedParameter(s, null, i);
	}

	public void setNull(String s, int i) throws SQLException {
		setNull(s, i, null);
	}

	public void setObject(int i, Object obj, int j, int k) throws SQLException {
		// The given target type is used and the scale is dropped.
		setIndexedParameter(i, obj, j);
	}

	public void setObject(int i, Object obj, int j) throws SQLException {
		setIndexedParameter(i, obj, j);
	}

	public void setObject(int i, Object obj) throws SQLException {
		// `obj` must not be null, since its class name is what chooses the type code through
		// `typeNameOf` and `typeCodeFor`.
		setIndexedParameter(i, obj, SchemaTypeUtils.typeCodeFor(ConnectionStringParser.typeNameOf(obj.getClass())));
	}

	public void setObject(String s, Object obj) throws SQLException {
		setNamedParameter(s, obj,
				SchemaTypeUtils.typeCodeFor(ConnectionStringParser.typeNameOf(obj.getClass())));
	}

	public void setObject(String s, Object obj, int i) throws SQLException {
		setNamedParameter(s, obj, i);
	}

	public void setObject(String s, Object obj, int i, int j)
			throws SQLException {
		setNamedParameter(s, obj, i);
	}

	@Override
	public void setPoolable(boolean flag) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public void setRowId(int i, RowId rowid) throws SQLException {
		// -8 is `Types.ROWID`.
		setIndexedParameter(i, rowid, -8);
	}

	public void setRowId(String s, RowId rowid) throws SQLException {
		setNamedParameter(s, rowid, -8);
	}

	public void setShort(int i, short word0) throws SQLException {
		setIndexedParameter(i, Short.valueOf(word0), 5);
	}

	public void setShort(String s, short word0) throws SQLException {
		setNamedParameter(s, Short.valueOf(word0), 5);
	}

	public void setSQLXML(int i, SQLXML sqlxml) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public void setSQLXML(String s, SQLXML sqlxml) throws SQLException {
		throw SqlExceptionUtils.fromMessage(JdbcMessages
				.format("Feature is not supported."));
	}

	public void setString(int i, String s) throws SQLException {
		// 12 is `Types.VARCHAR`.
		setIndexedParameter(i, s, 12);
	}

	public void setString(String s, String s1) throws SQLException {
		setNamedParameter(s, s1, 12);
	}

	public void setTime(int i, Time time, Calendar calendar)
			throws SQLException {
		// `normalizeTimestamp` takes a `Timestamp`, so the `Time` is converted through its
		// millisecond value both ways. 92 is `Types.TIME`.
		setIndexedParameter(i, new Time(DateTime.normalizeTimestamp(new Timestamp(time.getTime()), calendar).getTime()), 92);
	}

	public void setTime(int i, Time time) throws SQLException {
		setIndexedParameter(i, time, 92);
	}

	public void setTime(String s, Time time, Calendar calendar)
			throws SQLException {
		setNamedParameter(s, new Time(DateTime.normalizeTimestamp(new Timestamp(time.getTime()), calendar).getTime()), 92);
	}

	public void setTime(String s, Time time) throws SQLException {
		setNamedParameter(s, time, 92);
	}

	public void setTimestamp(int i, Timestamp timestamp, Calendar calendar)
			throws SQLException {
		// 93 is `Types.TIMESTAMP`.
		this.setIndexedParameter(i, DateTime.normalizeTimestamp(timestamp, calendar), 93);
	}

	public void setTimestamp(int i, Timestamp timestamp) throws SQLException {
		this.setIndexedParameter(i, timestamp, 93);
	}

	public void setTimestamp(String s, Timestamp timestamp) throws SQLException {
		this.setNamedParameter(s, timestamp, 93);
	}

	public void setTimestamp(String s, Timestamp timestamp, Calendar calendar)
			throws SQLException {
		this.setNamedParameter(s, DateTime.normalizeTimestamp(timestamp, calendar), 93);
	}

	public void setURL(int i, URL url) throws SQLException {
		// The URL object itself is stored as the value, typed as `VARCHAR`.
		this.setIndexedParameter(i, url, 12);
	}

	public void setURL(String s, URL url) throws SQLException {
		this.setNamedParameter(s, url, 12);
	}

	public <T> T unwrap(Class<T> class1) throws SQLException {
		// Unwrapping succeeds only when the requested class is this object's class or a supertype
		// of it, and returns this same object.
		if (class1.isAssignableFrom(this.getClass()))
			return class1.cast(this);
		else
			throw new SQLException((new StringBuilder())
					.append("Cannot unwrap to ").append(class1.getName())
					.toString());
	}

	public boolean wasNull() throws SQLException {
		// Reports false when no out cursor is open.
		return (outResultSet == null) ? false : outResultSet.wasNull();
	}

	public <T> T getObject(int i, Class<T> class1) throws SQLException {
		// These typed forms throw `UnsupportedOperationException`, not `SQLException`.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public <T> T getObject(String s, Class<T> class1) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void clearParameters() throws SQLException {
		super.clearParameters();
		// Closing the out cursor here means values from an earlier run cannot be read after the
		// parameters are cleared.
		closeOutResultSet();
	}

	/**
	 * Reads an out parameter by name and converts it to the Java type that matches the SQL type
	 * registered for it in the metadata.
	 */
	public Object getStoredProcObject(String s) throws SQLException {
		checkOutParameter(s);
		Object obj;
		// Any failure reading the raw value is treated as null, and a null raw value is returned
		// without consulting the registered type.
		try {
			obj = outResultSet.getObject(s);
		} catch (Exception exception) {
			obj = null;
		}
		if (obj == null)
			return null;
		// The caller index from the name lookup is shifted back for the metadata. Example with a
		// return value: metadata index 2 gives caller index 3, and `toJdbcIndex` gives 2 again.
		int i = getParameterIndexByName(s);
		int type = ((JdbcParameterMetaData) SqlExceptionUtils
				.unwrap(getParameterMetaData())).getParameterType(toJdbcIndex(i));
		// Each branch re-reads the column through the typed getter by name, so the out-parameter
		// check runs again and `outResultSet`'s own conversion is used.
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.valueOf(getBoolean(s));

		case Types.TINYINT:
			return Byte.valueOf(getByte(s));

		case Types.BIGINT:
			return Long.valueOf(getLong(s));

		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
			// Binary out parameters cannot be returned as objects.
			throw SqlExceptionUtils.fromMessage(JdbcMessages
					.format("Feature is not supported."));

		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			return getString(s);

		// Unlisted types fall back to the string form.
		default:
			return getString(s);

		case Types.NUMERIC:
		case Types.DECIMAL:
			// Decimals are parsed from the string form. Example: "12.50" gives 12.50, an empty
			// string gives 0, and null stays null.
			String s1 = getString(s);
			if (s1 != null) {
				if (s1.length() == 0)
					return new BigDecimal(0);
				try {
					return new BigDecimal(s1);
				} catch (NumberFormatException numberformatexception) {
					// An unparsable string such as "1,2" ends in a bad-number error naming the
					// parameter.
					throw SqlExceptionUtils.fromMessage(JdbcMessages
							.format("Bad number format: [{0}].", s, s));
				}
			} else {
				return null;
			}

		case Types.INTEGER:
			return Integer.valueOf(getInt(s));

		case Types.SMALLINT:
			return Short.valueOf(getShort(s));

		case Types.FLOAT:
		case Types.REAL:
			return Float.valueOf(getFloat(s));

		case Types.DOUBLE:
			return Double.valueOf(getDouble(s));

		case Types.DATE:
			return getDate(s);

		case Types.TIME:
			return getTime(s);

		case Types.TIMESTAMP:
			return getTimestamp(s);

		// For OTHER the raw cursor object is returned unchanged.
		case Types.OTHER: 
			return obj;
		}
	}

	@Override
	public void close() throws SQLException {
		// The out cursor is closed with the statement only when result columns are mapped to out
		// parameters.
		super.close();
		if (mapResultColumnsAsOutParameters && outResultSet != null)
			closeOutResultSet();
	}

	@Override
	protected void buildGeneratedKeysCursor() throws SQLException {
		try {
			// A missing command is reported as an invalid query with an empty query text.
			if (statement == null)
				throw JdbcMessages.createException("ExecutionException",
						"Invalid query [{0}].", new Object[] { "" });
			try {
				// The command's session is opened before the metadata is touched.
				statement.openSession();
			} catch (Exception exception1) {
				throw SqlExceptionUtils.toSqlException(exception1);
			}
			try {
				// Positional writes in `setParameterInternal` and `setNamedOutParameterType`
				// replace the slot at `position - 1`, so the list is first grown with null slots
				// to the metadata's count.
				int i = getParameterMetaData().getParameterCount();
				// Pad the parameter list up to the declared parameter count.
				while (statement.getParameters().size() < i)
					statement.getParameters().add(null);
			} catch (Exception exception) {
				// If the metadata cannot be read and the call qualifies as passthrough, metadata
				// is switched off and `passthroughMode` is set. This makes later checks skip
				// validation and set calls store nothing. Otherwise the failure is rethrown.
				if (statement instanceof StoredProcedureCommand
						&& isPassthroughCall()) {
					((StoredProcedureCommand) statement)
							.setMetadataDisabled(true);
					passthroughMode = true;
				} else {
					throw exception;
				}
			}
		} catch (Exception exception2) {
			// Every failure leaves this method as an `SQLException`.
			throw SqlExceptionUtils.toSqlException(exception2);
		}
	}

	@Override
	protected BaseStatement prepareStatement(
			String s) throws SQLException {
		// The rewrite runs before the base class sees the text, so the prepared command never
		// contains the `? =` prefix.
		s = rewriteCallSyntax(s);
		return super.prepareStatement(s);
	}

	@Override
	protected int getFetchMode() {
		return 4;
	}

	private Object readReturnValueOrDefault(int i, Object obj) throws SQLException {
		// Used by the primitive getters, which need a non-null value to unbox.
		Object value = readReturnValue(i);
		return value != null ? value : obj;
	}

	private Object readReturnValue(int i) throws SQLException {
		// A return value can only be read when `outResultSet`, directly or through a proxy, is a
		// `CursorResultSet` whose source is an `ObjectSource`; the SP result set built in
		// `openOutResultSet` is the case that supplies one.
		if (!SqlExceptionUtils.isInstanceOrProxy(outResultSet,
				CursorResultSet.class))
			throw SqlExceptionUtils.fromMessage(
					"The data source doesn't support return value of store procedure");
		ResultRowCursor resultcursor = ((CursorResultSet) SqlExceptionUtils
				.unwrap(outResultSet)).getSource();
		// The type code tells the source which conversion to apply when producing the value.
		if (resultcursor instanceof ObjectSource)
			try {
				Object obj = ((ObjectSource) resultcursor).getValue(i);
				return obj;
			} catch (Exception exception) {
				throw SqlExceptionUtils.toSqlException(exception);
			}
		else
			throw SqlExceptionUtils.fromMessage(
					"The data source doesn't support return value of store procedure");
	}

	// Turns "{? = call ...}" into "{call ...}" and remembers that parameter 1 is the return value.
	private String rewriteCallSyntax(String sql) throws SQLException {
		// Only text wrapped in braces is examined. Example: "{ ? = call f(?) }" loses its braces
		// and edges to become "? = call f(?)". Because the first two tokens are "?" and "=", the
		// result is "{call f(?)}".
		if (!StringUtil.isEmpty(sql)) {
			String callText = StringUtil.trimNullSafe(sql);
			if (callText.charAt(0) == '{' && callText.charAt(callText.length() - 1) == '}') {
				callText = StringUtil.trimLeading(callText, '{');
				callText = StringUtil.trimLeading(callText);
				callText = StringUtil.trimTrailing(callText, '}');
				callText = StringUtil.trimTrailing(callText);
				SqlTokenReader tokenreader = new SqlTokenReader(
						callText);
				Token tokens[];
				try {
					// Only two tokens are peeked, so the rest of the call text is not parsed here.
					tokens = tokenreader.peekTokens(2);
				} catch (Exception exception) {
					throw SqlExceptionUtils.toSqlException(exception);
				}
				if (tokens[0].matchesText("?") && tokens[1].matchesText("=")) {
					// Nothing in this class sets the flag back to false.
					hasReturnValue = true;
					callText = StringUtil.trimLeading(callText, '?');
					callText = StringUtil.trimLeading(callText);
					callText = StringUtil.trimLeading(callText, '=');
					callText = StringUtil.trimLeading(callText);
					return "{" + callText + "}";
				}
			}
		}
		// Text that is empty, not in braces, or has no leading `? =` is returned exactly as given,
		// untrimmed.
		return sql;
	}

	// Keeps only the parameters that were set; the full list is restored on the next set call.
	private void dropUnsetParameters() {
		// The original list object is kept so that values and placeholders survive the run.
		pendingParameters = statement.getParameters();
		SqlParameterList parameterList = new SqlParameterList();
		for (SqlParameter sqlparameter : pendingParameters) {
			// Null slots come from the padding in `buildGeneratedKeysCursor` or from positions the
			// caller never set.
			if (sqlparameter != null)
				parameterList.add(sqlparameter);
		}
		statement.setParams(parameterList);
	}

	private void setNamedParameter(String s, Object obj, int i) throws SQLException {
		// An empty name is rejected before any lookup; index -1 tells `setParameterInternal` to
		// resolve the position by name.
		if (StringUtil.isEmpty(s))
			throw SqlExceptionUtils.fromMessage(JdbcMessages.format(
					"Parameter name is empty.", s));
		setParameterInternal(-1, s, obj, i);
	}

	private void setIndexedParameter(int i, Object obj, int j) throws SQLException {
		// Caller indexes start at 1; 0 or below is rejected.
		if (i < 1)
			throw SqlExceptionUtils.fromMessage(JdbcMessages.format(
					"Index [{0}] in the parameter metadata is out of range.", i));
		setParameterInternal(i, null, obj, j);
	}

	private void setParameterInternal(int index, String name, Object value, int sqlType)
			throws SQLException {
		// The first set call after an execute restores the full list saved by dropUnsetParameters,
		// resized to the metadata count when parameterMetaData is loaded, so stripped slots
		// come back.
		if (pendingParameters != null) {
			if (parameterMetaData != null)
				pendingParameters.resize(parameterMetaData.getParameterCount());
			statement.setParams(pendingParameters);
			pendingParameters = null;
		}
		// With metadata disabled, the call returns after restoring the list, so the value is not
		// stored.
		if ((statement instanceof StoredProcedureCommand)
				&& ((StoredProcedureCommand) statement).isMetadataDisabled())
			return;
		int elementIndex = -1;
		int position;
		String parameterName;
		// Indexed path: the caller index is shifted to the metadata position and a name is chosen
		// for the slot.
		if (index != -1) {
			position = toJdbcIndex(index);
			parameterName = resolveParameterName(position, name);
		} else {
			// Named path: an optional "#n" suffix is parsed, and the name is searched among all
			// parameters, input ones included.
			elementIndex = parseArrayIndex(name);
			position = findParameterIndex(name, elementIndex, false);
			parameterName = resolveParameterName(position, name);
		}
		// A position outside 1 to the metadata count becomes -1, and the parameter is then
		// appended instead of replacing a slot. A position in range must be an in or in-out
		// parameter.
		if (1 > position || position > getParameterMetaData().getParameterCount())
			position = -1;
		else
			checkInParameterIndex(position);
		// Raw bytes are always stored as a stream, whichever setter supplied them.
		if (value instanceof byte[])
			value = new ByteArrayInputStream((byte[]) value);
		// The existing slot, if any, decides how the new parameter is built below.
		SqlParameter sqlparameter = position == -1 ? null
				: statement.getParameters().get(position - 1);
		DatabaseValueConverter valueconverter = session.getValueConverter();
		// Array parameters keep a row with an "array_value" field. Element n is stored at position
		// n-1, and an element index of 0 sets the whole field from the text.
		if (elementIndex > -1) {
			ResultRow resultrow = sqlparameter != null ? (ResultRow) sqlparameter
					.getValue() : RowFactory.createWriter();
			try {
				// Example: "arr#3" stores the text of the value at position 2 of "array_value";
				// "arr#0" replaces the whole field.
				if (elementIndex > 0)
					resultrow.setValueAt("array_value",
							valueconverter.toText(value), elementIndex - 1);
				else
					resultrow.setValue("array_value",
							valueconverter.toText(value));
			} catch (Exception exception) {
				throw SqlExceptionUtils.toSqlException(exception);
			}
			// The parameter's value is the row itself, reused from the slot when one existed.
			sqlparameter = new SqlParameter(parameterName, sqlType, resultrow);
		} else if (sqlparameter != null) {
			int scale = sqlparameter.getScale();
			// A slot whose `getScale` is 1 or 2 is rebuilt with 2 and the new value; a slot with 0
			// is rebuilt with the three-argument constructor. For example, registering an out
			// parameter and then setting it moves the slot from 1 to 2.
			if (scale == 2 || scale == 1)
				sqlparameter = new SqlParameter(parameterName, sqlType, 2, value);
			else if (scale == 0)
				sqlparameter = new SqlParameter(parameterName, sqlType, value);
		} else {
			sqlparameter = new SqlParameter(parameterName, sqlType, value);
		}
		// In-range positions replace their slot; others are appended at the end of the list.
		if (position != -1)
			statement.getParameters().set(position - 1, sqlparameter);
		else
			statement.getParameters().add(sqlparameter);
	}

	/**
	 * Out-parameter slots are named from the metadata at the caller's index.
	 */
	private void setOutParameterType(int i, int j) throws SQLException {
		String s = getParameterNameAt(i);
		setNamedOutParameterType(i, s, j);
	}

	private void setNamedOutParameterType(int i, String s, int j)
			throws SQLException {
		// Converts the caller index to the slot position, so with a return value, caller index 2
		// writes slot 0.
		i = toJdbcIndex(i);
		SqlParameter sqlparameter = statement.getParameters()
				.get(i - 1);
		// A slot with 0 or 2 becomes 2 and keeps its value; a slot with 1 stays 1 with no value;
		// an empty slot becomes 1 with no value.
		if (sqlparameter != null) {
			int k = sqlparameter.getScale();
			if (k == 2 || k == 0)
				sqlparameter = new SqlParameter(s, j, 2, sqlparameter.getValue());
			else if (k == 1)
				sqlparameter = new SqlParameter(s, j, 1, null);
		} else {
			sqlparameter = new SqlParameter(s, j, 1, null);
		}
		statement.getParameters().set(i - 1, sqlparameter);
	}	

	private void checkOutParameter(String s) throws SQLException {
		// The name lookup already limits candidates to out and in-out parameters, so an unknown or
		// input-only name fails there first.
		int i = getParameterIndexByName(s);
		checkOutParameterIndex(i);
	}

	private void checkOutParameterIndex(int i) throws SQLException {
		// Passthrough calls skip every out-parameter check, including the mode check.
		if (isPassthroughCall())
			return;
		ensureParameterRegistered(i);
		int j = toJdbcIndex(i);
		int k = getParameterMetaData().getParameterMode(j);
		// 4 and 2 are `ParameterMetaData`'s out and in-out modes; anything else, such as 1 for in,
		// is rejected.
		if (k != 4 && k != 2)
			throw SqlExceptionUtils
					.fromMessage(JdbcMessages
							.format("Parameter at index [{0}] is not an output parameter.",
									i));
		else
			return;
	}

	private void checkInParameterIndex(int i) throws SQLException {
		// Reads the field directly. `setParameterInternal` calls `getParameterMetaData` in its
		// range check just before, so the field is filled. The index here is the shifted position;
		// 1 and 2 are the in and in-out modes.
		int j = parameterMetaData.getParameterMode(i);
		if (j != 1 && j != 2)
			throw SqlExceptionUtils
					.fromMessage(JdbcMessages
							.format("Parameter at index [{0}] is not an input parameter.",
									i));
		else
			return;
	}

	private boolean isReturnValueIndex(int i) {
		// True only when a return value was declared and the caller asked for index 1.
		return i == 1 && hasReturnValue;
	}

	private void openOutResultSet() throws SQLException {
		// Without a cursor from the run, `outResultSet` is left as it was.
		ResultRowCursor resultcursor = getCursor();
		if (resultcursor != null)
			try {
				StatementFactory statementfactory = connection.getFactory();
				// A cursor that is an `ObjectSource` gets the SP result set, which
				// `readReturnValue` can read return values from.
				if (resultcursor instanceof ObjectSource) {
					outResultSet = statementfactory.createSPResultSet(resultcursor,
							connection);
				} else {
					outResultSet = statementfactory.createResultSet(resultcursor,
							connection);
					// With result columns mapped to out parameters, the cursor is moved to its
					// first row so getters read that row. A result with no rows is closed and
					// leaves `outResultSet` null.
					if (mapResultColumnsAsOutParameters
							&& !outResultSet.next())
						closeOutResultSet();
				}
			} catch (Exception exception) {
				throw SqlExceptionUtils.toSqlException(exception);
			}
	}

	private void closeOutResultSet() throws SQLException {
		try {
			// The field is cleared in the finally block, so it becomes null even if `close`
			// throws.
			if (outResultSet != null)
				outResultSet.close();
		} finally {
			outResultSet = null;
		}
	}

	private void ensureParameterRegistered(int i) throws SQLException {
		// The return value has no metadata entry to validate.
		if (isReturnValueIndex(i))
			return;
		try {
			// Failures from `validateIndex` do not propagate from here. For a passthrough
			// stored-procedure call, a failure switches metadata off.
			i = toJdbcIndex(i);
			((JdbcParameterMetaData) SqlExceptionUtils
					.unwrap(getParameterMetaData())).validateIndex(i);
		} catch (Exception exception) {
			if (isPassthroughCall()
					&& (statement instanceof StoredProcedureCommand))
				((StoredProcedureCommand) statement)
						.setMetadataDisabled(true);
		}
	}

	private String getParameterNameAt(int i) throws SQLException {
		// The index is validated first, then the name is read at the shifted index.
		ensureParameterRegistered(i);
		return ((JdbcParameterMetaData) SqlExceptionUtils
				.unwrap(getParameterMetaData())).getParameterName(toJdbcIndex(i));
	}

	private String resolveParameterName(int i, String s) throws SQLException {
		// Order of choice: a bound label starting with '@' wins, then the given name up to '#' or
		// the metadata name when call settings have no template, else the position as text.
		int j = i - 1;
		JdbcParameterMetaData jdbcparametermetadata = (JdbcParameterMetaData) SqlExceptionUtils.unwrap(getParameterMetaData());
		// Example: a bound label "@id" at this position gives "id".
		if (parameterInfos != null && -1 < j && j < parameterInfos.size()) {
			String s1 = parameterInfos.get(j).getLabel();
			if (s1.startsWith("@"))
				return s1.substring(1);
		}
		// Example: a given name "arr#2" gives "arr"; without '#' the name is used unchanged.
		if (statement != null && statement.getCallSettings() != null
				&& statement.getCallSettings().getTemplate() == null) {
			if (s != null) {
				int k = s.indexOf('#');
				if (k > -1)
					return s.substring(0, k);
				else
					return s;
			}
			if (1 <= i && i <= jdbcparametermetadata.getParameterCount())
				return jdbcparametermetadata.getParameterName(i);
		}
		// Positions below 1 become the next append slot. Example: position -1 with 3 slots gives
		// "4".
		if (i < 1)
			i = statement.getParameters().size() + 1;
		return (new StringBuilder()).append(i).append("").toString();
	}

	private int findParameterIndex(String name, int elementIndex, boolean outputOnly)
			throws SQLException {
		JdbcParameterMetaData metadata = (JdbcParameterMetaData) SqlExceptionUtils
				.unwrap(getParameterMetaData());
		// Matching ignores case, and a leading '@' is stripped from both sides before comparing.
		String wantedName = StringUtil.toLowerCaseInvariant(name);
		int count = metadata.getParameterCount();
		String arrayName = null;
		// For a name with an element suffix, the part before '#' is kept to match array
		// parameters. Example: "Arr#2" gives "arr".
		if (elementIndex > -1) {
			int hashIndex = wantedName.indexOf('#');
			arrayName = wantedName.substring(0, hashIndex);
		}
		for (int index = 1; index <= count; index++) {
			if (outputOnly) {
				int mode = metadata.getParameterMode(index);
				// With outputOnly set, only parameters in mode 4 or 2 are candidates.
				if (mode != 4 && mode != 2)
					continue;
			}
			String parameterName = StringUtil.toLowerCaseInvariant(metadata
					.getParameterName(index));
			if (StringUtil.startsWith(parameterName, "@", false))
				parameterName = parameterName.substring(1);
			if (StringUtil.startsWith(wantedName, "@", false))
				wantedName = wantedName.substring(1);
			if (StringUtil.equalsNullSafe(wantedName, parameterName))
				return index;
			// The array-name match counts only for parameters that the metadata marks as arrays.
			if (StringUtil.equalsNullSafe(arrayName, parameterName)
					&& metadata.isArray(index))
				return index;
		}

		// -1 means no match; callers treat it as an error or as an append.
		return -1;
	}

	private boolean isPassthroughCall() {
		// Passthrough holds once `passthroughMode` is set. Otherwise it needs a stored-procedure
		// command with no passthrough parameters plus both the `QueryPassthrough` setting and the
		// `IgnoreCallParamValidationErrors` property enabled.
		return passthroughMode
				|| (statement instanceof StoredProcedureCommand)
				&& ((StoredProcedureCommand) statement).getCallSettings()
						.getPassthroughParams() == null
				&& session.getBooleanSetting("QueryPassthrough", false)
				&& session.getBooleanProperty(DriverProperty.IgnoreCallParamValidationErrors, false);
	}

	private int getParameterIndexByName(String s) throws SQLException {
		// Only out and in-out parameters are searched.
		int i = findParameterIndex(s, -1, true);
		if (i == -1) {
			throw SqlExceptionUtils.fromMessage(JdbcMessages.format(
					"No parameter named [{0}] was found.", s));
		} else {
			// The metadata index is raised by one when a return value was declared, so the result
			// is in caller numbering.
			return hasReturnValue ? i + 1 : i;
		}
	}

	// Returns the array element index written after '#' in a parameter name, or -1.
	private int parseArrayIndex(String s) throws SQLException {
		int i = s.indexOf('#');
		if (i > 0) {
			try {
				// A suffix that is not a number gives -1 through StringUtil.parseInt's default. A
				// '#' at position 0 is not treated as a suffix.
				return StringUtil.parseInt(s.substring(i + 1), -1);
			} catch (Exception exception) {
				throw SqlExceptionUtils.toSqlException(exception);
			}
		} else {
			return -1;
		}
	}

	private int toJdbcIndex(int i) {
		// Example: with a return value, caller index 3 becomes metadata index 2; without one it is
		// unchanged.
		if (hasReturnValue) {
			i--;
		}
		return i;
	}

	/**
	 * Set once from the session setting; it changes the `execute` result, cursor opening and
	 * `close`.
	 */
	private boolean mapResultColumnsAsOutParameters;
	/**
	 * Cached metadata; null until `getParameterMetaData` builds it.
	 */
	private ParameterMetaData parameterMetaData;
	/**
	 * Cursor over the out values of the last run; null when none was opened or after it is closed.
	 */
	private ResultSet outResultSet;
	/**
	 * True when the call text started with `? =`; shifts every caller index by one.
	 */
	private boolean hasReturnValue;
	/**
	 * Bound-parameter labels fetched alongside the metadata; null until then.
	 */
	private List<NamedValueRef> parameterInfos;
	/**
	 * Set when metadata could not be read for a passthrough call; it makes `isPassthroughCall`
	 * true from then on.
	 */
	private boolean passthroughMode;
	/**
	 * Full parameter list saved before a run; non-null until the next set call restores it.
	 */
	private SqlParameterList pendingParameters;

}
