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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * PreparedStatement decorator: adds the PreparedStatement methods to StatementProxy, each delegated to the
 * wrapped statement inside a CloseableScope.
 */
public class TracingPreparedStatement extends StatementProxy implements PreparedStatement
{
	/**
	 * The same statement the superclass delegates the Statement methods to, typed as
	 * PreparedStatement for the calls added here.
	 */
	private final PreparedStatement statement;

	public TracingPreparedStatement(final PreparedStatement delegate)
	{
		super(delegate);
		this.statement = delegate;
	}

	@Override
	public ResultSet executeQuery() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.statement.executeQuery();
		}
	}

	@Override
	public int executeUpdate() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.statement.executeUpdate();
		}
	}

	@Override
	public void setNull(final int parameterIndex, final int sqlType) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNull(parameterIndex, sqlType);
		}
	}

	@Override
	public void setBoolean(final int parameterIndex, final boolean x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBoolean(parameterIndex, x);
		}
	}

	@Override
	public void setByte(final int parameterIndex, final byte x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setByte(parameterIndex, x);
		}
	}

	@Override
	public void setShort(final int parameterIndex, final short x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setShort(parameterIndex, x);
		}
	}

	@Override
	public void setInt(final int parameterIndex, final int x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setInt(parameterIndex, x);
		}
	}

	@Override
	public void setLong(final int parameterIndex, final long x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setLong(parameterIndex, x);
		}
	}

	@Override
	public void setFloat(final int parameterIndex, final float x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setFloat(parameterIndex, x);
		}
	}

	@Override
	public void setDouble(final int parameterIndex, final double x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setDouble(parameterIndex, x);
		}
	}

	@Override
	public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBigDecimal(parameterIndex, x);
		}
	}

	@Override
	public void setString(final int parameterIndex, final String x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setString(parameterIndex, x);
		}
	}

	@Override
	public void setBytes(final int parameterIndex, final byte[] x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBytes(parameterIndex, x);
		}
	}

	@Override
	public void setDate(final int parameterIndex, final java.sql.Date x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setDate(parameterIndex, x);
		}
	}

	@Override
	public void setTime(final int parameterIndex, final java.sql.Time x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setTime(parameterIndex, x);
		}
	}

	@Override
	public void setTimestamp(final int parameterIndex, final java.sql.Timestamp x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setTimestamp(parameterIndex, x);
		}
	}

	@Override
	public void setAsciiStream(final int parameterIndex, final java.io.InputStream x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setAsciiStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setUnicodeStream(final int parameterIndex, final java.io.InputStream x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setUnicodeStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setBinaryStream(final int parameterIndex, final java.io.InputStream x, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBinaryStream(parameterIndex, x, length);
		}
	}

	@Override
	public void clearParameters() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.clearParameters();
		}
	}

	@Override
	public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setObject(parameterIndex, x, targetSqlType);
		}
	}

	@Override
	public void setObject(final int parameterIndex, final Object x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setObject(parameterIndex, x);
		}
	}

	@Override
	public boolean execute() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.statement.execute();
		}
	}

	@Override
	public void addBatch() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.addBatch();
		}
	}

	@Override
	public void setCharacterStream(final int parameterIndex, final java.io.Reader reader, final int length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setCharacterStream(parameterIndex, reader, length);
		}
	}

	@Override
	public void setRef(final int parameterIndex, final Ref x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setRef(parameterIndex, x);
		}
	}

	@Override
	public void setBlob(final int parameterIndex, final Blob x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBlob(parameterIndex, x);
		}
	}

	@Override
	public void setClob(final int parameterIndex, final Clob x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setClob(parameterIndex, x);
		}
	}

	@Override
	public void setArray(final int parameterIndex, final Array x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setArray(parameterIndex, x);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.statement.getMetaData();
		}
	}

	@Override
	public void setDate(final int parameterIndex, final java.sql.Date x, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setDate(parameterIndex, x, cal);
		}
	}

	@Override
	public void setTime(final int parameterIndex, final java.sql.Time x, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setTime(parameterIndex, x, cal);
		}
	}

	@Override
	public void setTimestamp(final int parameterIndex, final java.sql.Timestamp x, final Calendar cal) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setTimestamp(parameterIndex, x, cal);
		}
	}

	@Override
	public void setNull(final int parameterIndex, final int sqlType, final String typeName) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNull(parameterIndex, sqlType, typeName);
		}
	}

	@Override
	public void setURL(final int parameterIndex, final java.net.URL x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setURL(parameterIndex, x);
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.statement.getParameterMetaData();
		}
	}

	@Override
	public void setRowId(final int parameterIndex, final RowId x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setRowId(parameterIndex, x);
		}
	}

	@Override
	public void setNString(final int parameterIndex, final String value) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNString(parameterIndex, value);
		}
	}

	@Override
	public void setNCharacterStream(final int parameterIndex, final Reader value, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNCharacterStream(parameterIndex, value, length);
		}
	}

	@Override
	public void setNClob(final int parameterIndex, final NClob value) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNClob(parameterIndex, value);
		}
	}

	@Override
	public void setClob(final int parameterIndex, final Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setClob(parameterIndex, reader, length);
		}
	}

	@Override
	public void setBlob(final int parameterIndex, final InputStream inputStream, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBlob(parameterIndex, inputStream, length);
		}
	}

	@Override
	public void setNClob(final int parameterIndex, final Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNClob(parameterIndex, reader, length);
		}
	}

	@Override
	public void setSQLXML(final int parameterIndex, final SQLXML xmlObject) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setSQLXML(parameterIndex, xmlObject);
		}
	}

	@Override
	public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		}
	}

	@Override
	public void setAsciiStream(final int parameterIndex, final java.io.InputStream x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setAsciiStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setBinaryStream(final int parameterIndex, final java.io.InputStream x, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBinaryStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setCharacterStream(final int parameterIndex, final java.io.Reader reader, final long length) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setCharacterStream(parameterIndex, reader, length);
		}
	}

	@Override
	public void setAsciiStream(final int parameterIndex, final java.io.InputStream x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setAsciiStream(parameterIndex, x);
		}
	}

	@Override
	public void setBinaryStream(final int parameterIndex, final java.io.InputStream x) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBinaryStream(parameterIndex, x);
		}
	}

	@Override
	public void setCharacterStream(final int parameterIndex, final java.io.Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setCharacterStream(parameterIndex, reader);
		}
	}

	@Override
	public void setNCharacterStream(final int parameterIndex, final Reader value) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNCharacterStream(parameterIndex, value);
		}
	}

	@Override
	public void setClob(final int parameterIndex, final Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setClob(parameterIndex, reader);
		}
	}

	@Override
	public void setBlob(final int parameterIndex, final InputStream inputStream) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setBlob(parameterIndex, inputStream);
		}
	}

	@Override
	public void setNClob(final int parameterIndex, final Reader reader) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setNClob(parameterIndex, reader);
		}
	}

	@Override
	public void setObject(final int parameterIndex, final Object x, final SQLType targetSqlType, final int scaleOrLength) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		}
	}

	@Override
	public void setObject(final int parameterIndex, final Object x, final SQLType targetSqlType) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.statement.setObject(parameterIndex, x, targetSqlType);
		}
	}

	@Override
	public long executeLargeUpdate() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.statement.executeLargeUpdate();
		}
	}
}
