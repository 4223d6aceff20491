package SelveVik;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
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
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * ResultSet decorator that enters a CloseableScope around every call delegated to the wrapped result
 * set.
 */
public class ResultSetWrapper implements ProxyWrapper, ResultSet
{
	private final ResultSet delegate;

	public ResultSetWrapper(final ResultSet delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * The wrapped result set itself, not a proxy.
	 */
	public ResultSet getResultSet()
	{
		return this.delegate;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getImpl()
	{
		return (T) this.delegate;
	}

	@Override
	public boolean isProxyFor(final Class<?> type)
	{
		return type.isInstance(this.delegate);
	}

	@Override
	public boolean next() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.next();
		}
	}

	@Override
	public void close() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.close();
		}
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.wasNull();
		}
	}

	@Override
	public String getString(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getString(columnIndex);
		}
	}

	@Override
	public boolean getBoolean(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBoolean(columnIndex);
		}
	}

	@Override
	public byte getByte(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getByte(columnIndex);
		}
	}

	@Override
	public short getShort(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getShort(columnIndex);
		}
	}

	@Override
	public int getInt(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getInt(columnIndex);
		}
	}

	@Override
	public long getLong(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getLong(columnIndex);
		}
	}

	@Override
	public float getFloat(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFloat(columnIndex);
		}
	}

	@Override
	public double getDouble(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDouble(columnIndex);
		}
	}

	@Override
	public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBigDecimal(columnIndex, scale);
		}
	}

	@Override
	public byte[] getBytes(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBytes(columnIndex);
		}
	}

	@Override
	public java.sql.Date getDate(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDate(columnIndex);
		}
	}

	@Override
	public java.sql.Time getTime(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTime(columnIndex);
		}
	}

	@Override
	public java.sql.Timestamp getTimestamp(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTimestamp(columnIndex);
		}
	}

	@Override
	public java.io.InputStream getAsciiStream(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getAsciiStream(columnIndex);
		}
	}

	@Override
	public java.io.InputStream getUnicodeStream(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getUnicodeStream(columnIndex);
		}
	}

	@Override
	public java.io.InputStream getBinaryStream(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBinaryStream(columnIndex);
		}
	}

	@Override
	public String getString(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getString(columnLabel);
		}
	}

	@Override
	public boolean getBoolean(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBoolean(columnLabel);
		}
	}

	@Override
	public byte getByte(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getByte(columnLabel);
		}
	}

	@Override
	public short getShort(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getShort(columnLabel);
		}
	}

	@Override
	public int getInt(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getInt(columnLabel);
		}
	}

	@Override
	public long getLong(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getLong(columnLabel);
		}
	}

	@Override
	public float getFloat(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFloat(columnLabel);
		}
	}

	@Override
	public double getDouble(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDouble(columnLabel);
		}
	}

	@Override
	public BigDecimal getBigDecimal(final String columnLabel, final int scale) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBigDecimal(columnLabel, scale);
		}
	}

	@Override
	public byte[] getBytes(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBytes(columnLabel);
		}
	}

	@Override
	public java.sql.Date getDate(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDate(columnLabel);
		}
	}

	@Override
	public java.sql.Time getTime(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTime(columnLabel);
		}
	}

	@Override
	public java.sql.Timestamp getTimestamp(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTimestamp(columnLabel);
		}
	}

	@Override
	public java.io.InputStream getAsciiStream(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getAsciiStream(columnLabel);
		}
	}

	@Override
	public java.io.InputStream getUnicodeStream(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getUnicodeStream(columnLabel);
		}
	}

	@Override
	public java.io.InputStream getBinaryStream(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBinaryStream(columnLabel);
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getWarnings();
		}
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.clearWarnings();
		}
	}

	@Override
	public String getCursorName() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getCursorName();
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMetaData();
		}
	}

	@Override
	public Object getObject(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getObject(columnIndex);
		}
	}

	@Override
	public Object getObject(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getObject(columnLabel);
		}
	}

	@Override
	public int findColumn(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.findColumn(columnLabel);
		}
	}

	@Override
	public java.io.Reader getCharacterStream(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getCharacterStream(columnIndex);
		}
	}

	@Override
	public java.io.Reader getCharacterStream(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getCharacterStream(columnLabel);
		}
	}

	@Override
	public BigDecimal getBigDecimal(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBigDecimal(columnIndex);
		}
	}

	@Override
	public BigDecimal getBigDecimal(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBigDecimal(columnLabel);
		}
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isBeforeFirst();
		}
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isAfterLast();
		}
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isFirst();
		}
	}

	@Override
	public boolean isLast() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isLast();
		}
	}

	@Override
	public void beforeFirst() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.beforeFirst();
		}
	}

	@Override
	public void afterLast() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.afterLast();
		}
	}

	@Override
	public boolean first() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.first();
		}
	}

	@Override
	public boolean last() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.last();
		}
	}

	@Override
	public int getRow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getRow();
		}
	}

	@Override
	public boolean absolute(final int row) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.absolute(row);
		}
	}

	@Override
	public boolean relative(final int rows) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.relative(rows);
		}
	}

	@Override
	public boolean previous() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.previous();
		}
	}

	@Override
	public void setFetchDirection(final int direction) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setFetchDirection(direction);
		}
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFetchDirection();
		}
	}

	@Override
	public void setFetchSize(final int rows) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setFetchSize(rows);
		}
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFetchSize();
		}
	}

	@Override
	public int getType() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getType();
		}
	}

	@Override
	public int getConcurrency() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getConcurrency();
		}
	}

	@Override
	public boolean rowUpdated() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.rowUpdated();
		}
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.rowInserted();
		}
	}

	@Override
	public boolean rowDeleted() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.rowDeleted();
		}
	}

	@Override
	public void updateNull(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNull(columnIndex);
		}
	}

	@Override
	public void updateBoolean(final int columnIndex, final boolean x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBoolean(columnIndex, x);
		}
	}

	@Override
	public void updateByte(final int columnIndex, final byte x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateByte(columnIndex, x);
		}
	}

	@Override
	public void updateShort(final int columnIndex, final short x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateShort(columnIndex, x);
		}
	}

	@Override
	public void updateInt(final int columnIndex, final int x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateInt(columnIndex, x);
		}
	}

	@Override
	public void updateLong(final int columnIndex, final long x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateLong(columnIndex, x);
		}
	}

	@Override
	public void updateFloat(final int columnIndex, final float x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateFloat(columnIndex, x);
		}
	}

	@Override
	public void updateDouble(final int columnIndex, final double x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateDouble(columnIndex, x);
		}
	}

	@Override
	public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBigDecimal(columnIndex, x);
		}
	}

	@Override
	public void updateString(final int columnIndex, final String x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateString(columnIndex, x);
		}
	}

	@Override
	public void updateBytes(final int columnIndex, final byte[] x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBytes(columnIndex, x);
		}
	}

	@Override
	public void updateDate(final int columnIndex, final java.sql.Date x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateDate(columnIndex, x);
		}
	}

	@Override
	public void updateTime(final int columnIndex, final java.sql.Time x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateTime(columnIndex, x);
		}
	}

	@Override
	public void updateTimestamp(final int columnIndex, final java.sql.Timestamp x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateTimestamp(columnIndex, x);
		}
	}

	@Override
	public void updateAsciiStream(final int columnIndex, final java.io.InputStream x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateAsciiStream(columnIndex, x, length);
		}
	}

	@Override
	public void updateBinaryStream(final int columnIndex, final java.io.InputStream x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBinaryStream(columnIndex, x, length);
		}
	}

	@Override
	public void updateCharacterStream(final int columnIndex, final java.io.Reader x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateCharacterStream(columnIndex, x, length);
		}
	}

	@Override
	public void updateObject(final int columnIndex, final Object x, final int scaleOrLength) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnIndex, x, scaleOrLength);
		}
	}

	@Override
	public void updateObject(final int columnIndex, final Object x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnIndex, x);
		}
	}

	@Override
	public void updateNull(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNull(columnLabel);
		}
	}

	@Override
	public void updateBoolean(final String columnLabel, final boolean x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBoolean(columnLabel, x);
		}
	}

	@Override
	public void updateByte(final String columnLabel, final byte x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateByte(columnLabel, x);
		}
	}

	@Override
	public void updateShort(final String columnLabel, final short x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateShort(columnLabel, x);
		}
	}

	@Override
	public void updateInt(final String columnLabel, final int x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateInt(columnLabel, x);
		}
	}

	@Override
	public void updateLong(final String columnLabel, final long x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateLong(columnLabel, x);
		}
	}

	@Override
	public void updateFloat(final String columnLabel, final float x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateFloat(columnLabel, x);
		}
	}

	@Override
	public void updateDouble(final String columnLabel, final double x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateDouble(columnLabel, x);
		}
	}

	@Override
	public void updateBigDecimal(final String columnLabel, final BigDecimal x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBigDecimal(columnLabel, x);
		}
	}

	@Override
	public void updateString(final String columnLabel, final String x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateString(columnLabel, x);
		}
	}

	@Override
	public void updateBytes(final String columnLabel, final byte[] x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBytes(columnLabel, x);
		}
	}

	@Override
	public void updateDate(final String columnLabel, final java.sql.Date x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateDate(columnLabel, x);
		}
	}

	@Override
	public void updateTime(final String columnLabel, final java.sql.Time x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateTime(columnLabel, x);
		}
	}

	@Override
	public void updateTimestamp(final String columnLabel, final java.sql.Timestamp x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateTimestamp(columnLabel, x);
		}
	}

	@Override
	public void updateAsciiStream(final String columnLabel, final java.io.InputStream x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateAsciiStream(columnLabel, x, length);
		}
	}

	@Override
	public void updateBinaryStream(final String columnLabel, final java.io.InputStream x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBinaryStream(columnLabel, x, length);
		}
	}

	@Override
	public void updateCharacterStream(final String columnLabel, final java.io.Reader reader, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateCharacterStream(columnLabel, reader, length);
		}
	}

	@Override
	public void updateObject(final String columnLabel, final Object x, final int scaleOrLength) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnLabel, x, scaleOrLength);
		}
	}

	@Override
	public void updateObject(final String columnLabel, final Object x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnLabel, x);
		}
	}

	@Override
	public void insertRow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.insertRow();
		}
	}

	@Override
	public void updateRow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateRow();
		}
	}

	@Override
	public void deleteRow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.deleteRow();
		}
	}

	@Override
	public void refreshRow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.refreshRow();
		}
	}

	@Override
	public void cancelRowUpdates() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.cancelRowUpdates();
		}
	}

	@Override
	public void moveToInsertRow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.moveToInsertRow();
		}
	}

	@Override
	public void moveToCurrentRow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.moveToCurrentRow();
		}
	}

	@Override
	public Statement getStatement() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getStatement();
		}
	}

	@Override
	public Object getObject(final int columnIndex, final java.util.Map<String, Class<?>> map) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getObject(columnIndex, map);
		}
	}

	@Override
	public Ref getRef(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getRef(columnIndex);
		}
	}

	@Override
	public Blob getBlob(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBlob(columnIndex);
		}
	}

	@Override
	public Clob getClob(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getClob(columnIndex);
		}
	}

	@Override
	public Array getArray(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getArray(columnIndex);
		}
	}

	@Override
	public Object getObject(final String columnLabel, final java.util.Map<String, Class<?>> map) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getObject(columnLabel, map);
		}
	}

	@Override
	public Ref getRef(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getRef(columnLabel);
		}
	}

	@Override
	public Blob getBlob(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBlob(columnLabel);
		}
	}

	@Override
	public Clob getClob(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getClob(columnLabel);
		}
	}

	@Override
	public Array getArray(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getArray(columnLabel);
		}
	}

	@Override
	public java.sql.Date getDate(final int columnIndex, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDate(columnIndex, cal);
		}
	}

	@Override
	public java.sql.Date getDate(final String columnLabel, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDate(columnLabel, cal);
		}
	}

	@Override
	public java.sql.Time getTime(final int columnIndex, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTime(columnIndex, cal);
		}
	}

	@Override
	public java.sql.Time getTime(final String columnLabel, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTime(columnLabel, cal);
		}
	}

	@Override
	public java.sql.Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTimestamp(columnIndex, cal);
		}
	}

	@Override
	public java.sql.Timestamp getTimestamp(final String columnLabel, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTimestamp(columnLabel, cal);
		}
	}

	@Override
	public java.net.URL getURL(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getURL(columnIndex);
		}
	}

	@Override
	public java.net.URL getURL(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getURL(columnLabel);
		}
	}

	@Override
	public void updateRef(final int columnIndex, final java.sql.Ref x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateRef(columnIndex, x);
		}
	}

	@Override
	public void updateRef(final String columnLabel, final java.sql.Ref x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateRef(columnLabel, x);
		}
	}

	@Override
	public void updateBlob(final int columnIndex, final java.sql.Blob x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBlob(columnIndex, x);
		}
	}

	@Override
	public void updateBlob(final String columnLabel, final java.sql.Blob x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBlob(columnLabel, x);
		}
	}

	@Override
	public void updateClob(final int columnIndex, final java.sql.Clob x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateClob(columnIndex, x);
		}
	}

	@Override
	public void updateClob(final String columnLabel, final java.sql.Clob x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateClob(columnLabel, x);
		}
	}

	@Override
	public void updateArray(final int columnIndex, final java.sql.Array x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateArray(columnIndex, x);
		}
	}

	@Override
	public void updateArray(final String columnLabel, final java.sql.Array x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateArray(columnLabel, x);
		}
	}

	@Override
	public RowId getRowId(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getRowId(columnIndex);
		}
	}

	@Override
	public RowId getRowId(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getRowId(columnLabel);
		}
	}

	@Override
	public void updateRowId(final int columnIndex, final RowId x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateRowId(columnIndex, x);
		}
	}

	@Override
	public void updateRowId(final String columnLabel, final RowId x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateRowId(columnLabel, x);
		}
	}

	@Override
	public int getHoldability() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getHoldability();
		}
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isClosed();
		}
	}

	@Override
	public void updateNString(final int columnIndex, final String nString) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNString(columnIndex, nString);
		}
	}

	@Override
	public void updateNString(final String columnLabel, final String nString) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNString(columnLabel, nString);
		}
	}

	@Override
	public void updateNClob(final int columnIndex, final NClob nClob) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNClob(columnIndex, nClob);
		}
	}

	@Override
	public void updateNClob(final String columnLabel, final NClob nClob) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNClob(columnLabel, nClob);
		}
	}

	@Override
	public NClob getNClob(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getNClob(columnIndex);
		}
	}

	@Override
	public NClob getNClob(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getNClob(columnLabel);
		}
	}

	@Override
	public SQLXML getSQLXML(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSQLXML(columnIndex);
		}
	}

	@Override
	public SQLXML getSQLXML(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSQLXML(columnLabel);
		}
	}

	@Override
	public void updateSQLXML(final int columnIndex, final SQLXML xmlObject) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateSQLXML(columnIndex, xmlObject);
		}
	}

	@Override
	public void updateSQLXML(final String columnLabel, final SQLXML xmlObject) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateSQLXML(columnLabel, xmlObject);
		}
	}

	@Override
	public String getNString(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getNString(columnIndex);
		}
	}

	@Override
	public String getNString(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getNString(columnLabel);
		}
	}

	@Override
	public java.io.Reader getNCharacterStream(final int columnIndex) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getNCharacterStream(columnIndex);
		}
	}

	@Override
	public java.io.Reader getNCharacterStream(final String columnLabel) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getNCharacterStream(columnLabel);
		}
	}

	@Override
	public void updateNCharacterStream(final int columnIndex, final java.io.Reader x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNCharacterStream(columnIndex, x, length);
		}
	}

	@Override
	public void updateNCharacterStream(final String columnLabel, final java.io.Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNCharacterStream(columnLabel, reader, length);
		}
	}

	@Override
	public void updateAsciiStream(final int columnIndex, final java.io.InputStream x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateAsciiStream(columnIndex, x, length);
		}
	}

	@Override
	public void updateBinaryStream(final int columnIndex, final java.io.InputStream x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBinaryStream(columnIndex, x, length);
		}
	}

	@Override
	public void updateCharacterStream(final int columnIndex, final java.io.Reader x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateCharacterStream(columnIndex, x, length);
		}
	}

	@Override
	public void updateAsciiStream(final String columnLabel, final java.io.InputStream x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateAsciiStream(columnLabel, x, length);
		}
	}

	@Override
	public void updateBinaryStream(final String columnLabel, final java.io.InputStream x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBinaryStream(columnLabel, x, length);
		}
	}

	@Override
	public void updateCharacterStream(final String columnLabel, final java.io.Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateCharacterStream(columnLabel, reader, length);
		}
	}

	@Override
	public void updateBlob(final int columnIndex, final InputStream inputStream, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBlob(columnIndex, inputStream, length);
		}
	}

	@Override
	public void updateBlob(final String columnLabel, final InputStream inputStream, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBlob(columnLabel, inputStream, length);
		}
	}

	@Override
	public void updateClob(final int columnIndex, final Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateClob(columnIndex, reader, length);
		}
	}

	@Override
	public void updateClob(final String columnLabel, final Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateClob(columnLabel, reader, length);
		}
	}

	@Override
	public void updateNClob(final int columnIndex, final Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNClob(columnIndex, reader, length);
		}
	}

	@Override
	public void updateNClob(final String columnLabel, final Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNClob(columnLabel, reader, length);
		}
	}

	@Override
	public void updateNCharacterStream(final int columnIndex, final java.io.Reader x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNCharacterStream(columnIndex, x);
		}
	}

	@Override
	public void updateNCharacterStream(final String columnLabel, final java.io.Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNCharacterStream(columnLabel, reader);
		}
	}

	@Override
	public void updateAsciiStream(final int columnIndex, final java.io.InputStream x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateAsciiStream(columnIndex, x);
		}
	}

	@Override
	public void updateBinaryStream(final int columnIndex, final java.io.InputStream x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBinaryStream(columnIndex, x);
		}
	}

	@Override
	public void updateCharacterStream(final int columnIndex, final java.io.Reader x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateCharacterStream(columnIndex, x);
		}
	}

	@Override
	public void updateAsciiStream(final String columnLabel, final java.io.InputStream x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateAsciiStream(columnLabel, x);
		}
	}

	@Override
	public void updateBinaryStream(final String columnLabel, final java.io.InputStream x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBinaryStream(columnLabel, x);
		}
	}

	@Override
	public void updateCharacterStream(final String columnLabel, final java.io.Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateCharacterStream(columnLabel, reader);
		}
	}

	@Override
	public void updateBlob(final int columnIndex, final InputStream inputStream) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBlob(columnIndex, inputStream);
		}
	}

	@Override
	public void updateBlob(final String columnLabel, final InputStream inputStream) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateBlob(columnLabel, inputStream);
		}
	}

	@Override
	public void updateClob(final int columnIndex, final Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateClob(columnIndex, reader);
		}
	}

	@Override
	public void updateClob(final String columnLabel, final Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateClob(columnLabel, reader);
		}
	}

	@Override
	public void updateNClob(final int columnIndex, final Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNClob(columnIndex, reader);
		}
	}

	@Override
	public void updateNClob(final String columnLabel, final Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateNClob(columnLabel, reader);
		}
	}

	@Override
	public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getObject(columnIndex, type);
		}
	}

	@Override
	public <T> T getObject(final String columnLabel, final Class<T> type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getObject(columnLabel, type);
		}
	}

	@Override
	public void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType, final int scaleOrLength) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
		}
	}

	@Override
	public void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType, final int scaleOrLength) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
		}
	}

	@Override
	public void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnIndex, x, targetSqlType);
		}
	}

	@Override
	public void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.updateObject(columnLabel, x, targetSqlType);
		}
	}

	@Override
	public <T> T unwrap(final java.lang.Class<T> iface) throws java.sql.SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.unwrap(iface);
		}
	}

	@Override
	public boolean isWrapperFor(final java.lang.Class<?> iface) throws java.sql.SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isWrapperFor(iface);
		}
	}
}
