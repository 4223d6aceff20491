package SelveVik;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;

/**
 * A java.sql.Array over values already read into memory, with the SQL type of its elements.
 */
public class SqlArray implements Array {
	private final int baseType;
	private final String baseTypeName;
	private List<Object> values;

	public SqlArray(int baseType, String baseTypeName, List<Object> values) {
		this.baseType = baseType;
		this.baseTypeName = baseTypeName;
		this.values = values;
	}

	@Override
	public String getBaseTypeName() throws SQLException {
		checkOpen();
		return baseTypeName;
	}

	@Override
	public int getBaseType() throws SQLException {
		checkOpen();
		return baseType;
	}

	@Override
	public Object getArray() throws SQLException {
		checkOpen();
		return values.toArray();
	}

	/**
	 * The elements are already Java objects, so the type map changes nothing.
	 */
	@Override
	public Object getArray(Map<String, Class<?>> map) throws SQLException {
		return getArray();
	}

	/**
	 * index counts from 1, as in JDBC.
	 */
	@Override
	public Object getArray(long index, int count) throws SQLException {
		checkOpen();
		if (index < 1 || count < 0 || index - 1 + count > values.size()) {
			throw new SQLException("The array range [" + index + ", " + count + "] is out of bounds; the array has "
					+ values.size() + " elements.");
		}
		return values.subList((int) (index - 1), (int) (index - 1 + count)).toArray();
	}

	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
		return getArray(index, count);
	}

	// A result set view of the elements is an optional JDBC feature this array does not offer.
	@Override
	public ResultSet getResultSet() throws SQLException {
		throw new SQLFeatureNotSupportedException("getResultSet is not supported for arrays.");
	}

	@Override
	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
		return getResultSet();
	}

	@Override
	public ResultSet getResultSet(long index, int count) throws SQLException {
		return getResultSet();
	}

	@Override
	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
		return getResultSet();
	}

	@Override
	public void free() throws SQLException {
		values = null;
	}

	private void checkOpen() throws SQLException {
		if (values == null) {
			throw new SQLException("The array has been freed.");
		}
	}
}
