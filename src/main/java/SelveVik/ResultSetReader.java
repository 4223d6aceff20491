package SelveVik;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * DataReader定义标准结果集.
 *
 */
public class ResultSetReader {

	/**
	 * The result set be be wrapped.
	 */
	private ResultSet resultSet = null;

	/**
	 * column list.
	 */
	private List<String> columnNames = null;

	/**
	 * row index.
	 */
	private int rowIndex = -1;

	/**
	 * The statement.
	 */
	private Statement statement;

	/**
	 * Create a DataReader instance.
	 *
	 * @param rs the interface to retrieve database information.
	 * @throws Exception if an error occurs load the column name information.
	 */
	public ResultSetReader(ResultSet rs) throws Exception {
		// With no statement, close() closes only the result set.
		this(null, rs);
	}

	/**
	 * Create a DataReader instance.
	 *
	 * @param stmt statement to be disposed.
	 * @param rs the interface to retrieve database information.
	 * @throws Exception if an error occurs load the column name information.
	 */
	public ResultSetReader(Statement stmt, ResultSet rs) throws Exception {
		resultSet = rs;
		statement = stmt;
		loadColumnNames();
	}

	/**
	 * Get column names.
	 *
	 * @throws Exception if an error occurs load the column name information.
	 */
	private void loadColumnNames() throws Exception {
		// Labels are cached once at construction; lookups use these labels, not the underlying
		// column names.
		this.columnNames = new ArrayList<>();

		ResultSetMetaData md = resultSet.getMetaData();
		int count = md.getColumnCount();
		for (int i = 1; i <= count; i++) {
			this.columnNames.add(md.getColumnLabel(i));
		}
	}

	/**
	 * Go to the next row.
	 *
	 * @return {@code true} if there is a row; {@code false} if no more rows.
	 * @throws Exception execute failed.
	 */
	public boolean next() throws Exception {
		// Incremented even when next() returns false; rowIndex is not read anywhere in this class.
		rowIndex++;
		return resultSet.next();
	}

	/**
	 * Close the result set and the statement.
	 */
	public void close() throws Exception {
		resultSet.close();
		// Errors while closing the statement are ignored, but a failure closing the result set
		// propagates and the statement is then left open.
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception ignored) {

			}
		}
	}

	/**
	 * Get String value of the given column.
	 *
	 * @param columnName the given column name.
	 * @return String value.
	 * @throws Exception if an error occurs.
	 */
	public String getString(String columnName) throws Exception {
		return getStringOrDefault(columnName, null);
	}

	/**
	 * Get String value of the given column or default value if not exists or NULL in the row.
	 *
	 * @param columnName the given column name.
	 * @param defaultValue the default value to return if not found or NULL.
	 * @return String value.
	 * @throws Exception if an error occurs.
	 */
	public String getStringOrDefault(String columnName, String defaultValue) throws Exception {
		String name = resolveColumn(columnName);
		if (StringUtil.isEmpty(name)) {
			return defaultValue;
		}

		// SQL NULL gives the default.
		return StringUtil.orDefault(resultSet.getString(name), defaultValue);
	}

	/**
	 * Get boolean value of the given bit column.
	 *
	 * @param columnName the given column name.
	 * @return boolean value.
	 * @throws Exception if an error occurs.
	 */
	public boolean getBoolean(String columnName) throws Exception {
		return getBooleanOrDefault(columnName, false);
	}

	/**
	 * Get boolean value of the given bit column.
	 *
	 * @param columnName the given column name.
	 * @param defaultValue the default value to return if not found.
	 * @return boolean value.
	 * @throws Exception if an error occurs.
	 */
	public boolean getBooleanOrDefault(String columnName, boolean defaultValue) throws Exception {
		String name = resolveColumn(columnName);
		if (StringUtil.isEmpty(name)) {
			return defaultValue;
		}

		// Unlike the int and short getters, SQL NULL is not mapped to the default; it returns
		// whatever getBoolean yields.
		return resultSet.getBoolean(name);
	}

	/**
	 * Get integer value of the given column.
	 *
	 * @param columnName the given column name.
	 * @return int value.
	 * @throws Exception if an error occurs.
	 */
	public int getInt(String columnName) throws Exception {
		// Returns -1 for a missing column or NULL, which cannot be told apart from a stored -1.
		return getIntOrDefault(columnName, -1);
	}

	/**
	 * Get int value of the given column.
	 *
	 * @param columnName the given column name.
	 * @param defaultValue the deafult value.
	 * @return int value.
	 * @throws Exception if an error occurs.
	 */
	public int getIntOrDefault(String columnName, int defaultValue) throws Exception {
		String name = resolveColumn(columnName);
		if (StringUtil.isEmpty(name)) {
			return defaultValue;
		}

		// Checked first because getInt returns 0 for NULL.
		if (resultSet.getObject(name) == null) {
			return defaultValue;
		}

		return resultSet.getInt(name);
	}

	/**
	 * Get short integer value of the given column.
	 *
	 * @param columnName the given column name.
	 * @return short value.
	 * @throws Exception if an error occurs.
	 */
	public short getShort(String columnName) throws Exception {
		return getShortOrDefault(columnName, (short) -1);
	}

	/**
	 * Get short value of the given column.
	 *
	 * @param columnName the given column name.
	 * @param defaultValue the deafult value.
	 * @return short value.
	 * @throws Exception if an error occurs.
	 */
	public short getShortOrDefault(String columnName, short defaultValue) throws Exception {
		String name = resolveColumn(columnName);
		if (StringUtil.isEmpty(name)) {
			return defaultValue;
		}

		if (resultSet.getObject(name) == null) {
			return defaultValue;
		}

		return resultSet.getShort(name);
	}

	/**
	 * Get String value of the given column.
	 *
	 * @param oridinal the given column position 1-based.
	 * @return String value.
	 * @throws Exception if an error occurs.
	 */
	public String getStringAt(int oridinal) throws Exception {
		return getStringAtOrDefault(oridinal, null);
	}

	/**
	 * Get String value of the given column.
	 *
	 * @param oridinal the given column position 1-based.
	 * @return String value.
	 * @param defaultValue the default value to return if not found or NULL.
	 * @throws Exception if an error occurs.
	 */
	public String getStringAtOrDefault(int oridinal, String defaultValue) throws Exception {
		// Ordinals are 1-based; 0, negatives and values past the column count return the default
		// instead of throwing.
		if (isOutOfRange(oridinal)) {
			return defaultValue;
		}

		return StringUtil.orDefault(resultSet.getString(oridinal), defaultValue);
	}

	/**
	 * Get boolean value of the given bit column.
	 *
	 * @param oridinal the given column position 1-based.
	 * @return boolean value.
	 * @throws Exception if an error occurs.
	 */
	public boolean getBooleanAt(int oridinal) throws Exception {
		return getBooleanAtOrDefault(oridinal, false);
	}

	/**
	 * Get boolean value of the given bit column.
	 *
	 * @param oridinal the given column position 1-based.
	 * @param defaultValue the default value to return if not found.
	 * @return boolean value.
	 * @throws Exception if an error occurs.
	 */
	public boolean getBooleanAtOrDefault(int oridinal, boolean defaultValue) throws Exception {
		if (isOutOfRange(oridinal)) {
			return defaultValue;
		}

		return resultSet.getBoolean(oridinal);
	}

	/**
	 * Get integer value of the given column.
	 *
	 * @param oridinal the given column position 1-based.
	 * @return int value.
	 * @throws Exception if an error occurs.
	 */
	public int getIntAt(int oridinal) throws Exception {
		return getIntAtOrDefault(oridinal, -1);
	}

	/**
	 * Get int value of the given column.
	 *
	 * @param oridinal the given column position 1-based.
	 * @param defaultValue the deafult value.
	 * @return int value.
	 * @throws Exception if an error occurs.
	 */
	public int getIntAtOrDefault(int oridinal, int defaultValue) throws Exception {
		if (isOutOfRange(oridinal)) {
			return defaultValue;
		}

		if (resultSet.getObject(oridinal) == null) {
			return defaultValue;
		}

		return resultSet.getInt(oridinal);
	}

	/**
	 * Get Column names.
	 *
	 * @return List<String> column list.
	 */
	public List<String> getColumnNames(){
		return columnNames;
	}

	/**
	 * Tries an exact label match first, then the first case-insensitive match; null means not
	 * found.
	 */
	private String resolveColumn(String columnName) throws Exception {
		if (this.columnNames == null || StringUtil.isEmpty(columnName)) {
			return null;
		}

		if (this.columnNames.contains(columnName)) {
			return columnName;
		}

		for (int i = 0; i < this.columnNames.size(); i++) {
			if (StringUtil.equalsIgnoreCase(this.columnNames.get(i), columnName)) {
				return this.columnNames.get(i);
			}
		}

		return null;
	}

	private boolean isOutOfRange(int oridinal) {
		// Valid range is 1 to the number of columns.
		return oridinal <= 0 || oridinal > this.columnNames.size();
	}

}
