package SelveVik;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Column metadata over an array of ColumnDescriptor. Every column argument is 1-based and is read at
 * column - 1, so 0 or a value above the count throws ArrayIndexOutOfBoundsException.
 */
public class NativeTypeLookup {

	private AbstractConnection session;
	private ColumnDescriptor[] columns;
	private int[] displaySizes;
	private String[] typeNames;

	/**
	 * Whether the SQL scale value can be negative.
	 */
	private boolean supportsNegativeScale;

	/**
	 * Whether to use column label in place of name.
	 */
	private boolean useLabelAsName;

	/**
	 * Whether the columns are case sensitive.
	 */
	private boolean caseSensitive;

	private ColumnTypeConverter typeMapper;

	/**
	 * The server type information.
	 */
	private ResultNode typeInfo;

	/**
	 * Indicates that the column might not allow NULL values.
	 * This value is in the interface <code>ResultSetMetaData</code>.
	 */
	public static final int columnNoNulls = 0;

	/**
	 * Indicates that the column definitely allows NULL values.
	 * This value is in the interface <code>ResultSetMetaData</code>.
	 */
	public static final int columnNullable = 1;

	/**
	 * Indicates that the nullability of columns is unknown.
	 * This value is in the interface <code>ResultSetMetaData</code>.
	 */
	public static final int columnNullableUnknown = 2;

	public static final int METADATA_CALL_INFO = 5;

	/**
	 * The constructor for the result set code.
	 * 
	 * @param session2
	 *            the connection to server.
	 * @param ci
	 *            the column information for the table.
	 * @param typeInfo2
	 *            the server type information.
	 */
	public NativeTypeLookup(AbstractConnection session2, ColumnDescriptor[] ci, ResultNode typeInfo2) {
		// The session must be non-null; its settings are read once here and stay fixed for this
		// object.
		session = session2;
		if (session.getSession().getBooleanProperty("UseColumnLabelAsColumnName", false)) {
			useLabelAsName = true;
		} else {
			useLabelAsName = false;
		}
		if (session.getSession().isEnabled(DriverProperty.SupportsNegativePrecisionScale, false)) {
			supportsNegativeScale = true;
		} else {
			supportsNegativeScale = false;
		}
		columns = ci;
		// Display sizes are computed once up front; a null column array leaves this null and the
		// count at 0.
		displaySizes = computeDisplaySizes(columns);
		typeInfo = typeInfo2;
		typeMapper = session.getSession().getColumnTypeConverter();
		caseSensitive = session.getSession().getSettings().caseSensitive;
		// The type-name cache exists only when there are columns; it is filled lazily by
		// getColumnTypeName.
		if (columns != null) {
			typeNames = new String[ci.length];
		}
	}

	/**
	 * The number of columns.
	 * 
	 * @return the number of columns.
	 */
	public int getColumnCount() throws SQLException {
		if (columns == null) {
			return 0;
		} else {
			return columns.length;
		}
	}

	/**
	 * Indicates whether the designated column is automatically numbered.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return true if so; false otherwise.
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		// The lookups below share the column - 1 indexing described above.
		return columns[column - 1].isAutoIncrement();
	}

	/**
	 * Indicates that uppercase and lowercase letters 
	 * are treated as different when comparisons are made.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return true if case matters; otherwise return false.
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		// One server-wide answer, whatever the column.
		return caseSensitive;
	}

	/**
	 * Indicates whether the designated column can be used in a where clause.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return always false.
	 */
	public boolean isSearchable(int column) throws SQLException {
		return false;
	}

	/**
	 * Indicates whether the designated column is a cash value.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return always false.
	 */
	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	/**
	 * Indicates the nullability of values in the designated column.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return columnNullable or columnNoNulls.
	 */
	public int isNullable(int column) throws SQLException {
		return columns[column - 1].isNullable() ? columnNullable : columnNoNulls;
	}

	/**
	 * Indicates whether values in the designated column are signed numbers.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return true if it has sign character; false otherwise.
	 */
	public boolean isSigned(int column) throws SQLException {
		String d = null;
		ColumnDescriptor col = columns[column - 1];
		// An IsUnsigned property, when present, decides: the column is signed only if it equals
		// "false", ignoring case.
		d = col.getProperty("IsUnsigned");
		if (d != null) {
			return StringUtil.equalsIgnoreCase("false", d);
		} else {
			// Without the property, only the listed numeric types count as signed; TINYINT, REAL
			// and every other type give false.
			switch (col.getDataType()) {
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DECIMAL:
			case Types.BIGINT:
			case Types.NUMERIC:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Indicates the designated column's normal maximum width in characters.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return the value indicates the normal maximum number of characters.
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		return displaySizes[column - 1];
	}

	/**
	 * Gets the designated column's suggested title for use in printouts
	 * and displays.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return The SQL identifier for the column.
	 */
	public String getColumnLabel(int column) throws SQLException {
		String txt = columns[column - 1].getLabel();
		// An empty label falls back to the column name.
		if (!StringUtil.isEmpty(txt)) {
			return txt;
		} else {
			return columns[column - 1].getColumnName();
		}
	}

	/**
	 * Gets the column name.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return The SQL identifier for the column.
	 */
	public String getColumnName(int column) throws SQLException {
		if (useLabelAsName) {
			// With labels used as names this returns the label, or the name when the label is
			// empty.
			return getColumnLabel(column);
		}
		return columns[column - 1].getColumnName();
	}

	/**
	 * Gets the column schema.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return the schema name for the column.
	 */
	public String getSchemaName(int column) throws SQLException {
		return columns[column - 1].getSchema();
	}

	/**
	 * Gets the designated column's specified column size.
	 * Returns 0 when no size is known.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return the number of digits (size).
	 */
	public int getPrecision(int column) throws SQLException {
		int type = getColumnType(column);
		int decDigit = columns[column - 1].getColumnSize();
		// A column size of -1 or less means no size is known, so the result is 0 for every type.
		if (decDigit > -1) {
			switch (type) {
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.VARCHAR:
			case Types.BOOLEAN:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.OTHER:
			case Types.JAVA_OBJECT:
			case Types.BLOB:
			case 66647:
				return decDigit;
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				// For the numeric types the column's precision is returned in place of the column
				// size.
				return columns[column - 1].getPrecision();
			case Types.INTEGER:
				// A session "integerprecision" other than -1 overrides the precision for INTEGER
				// columns.
				int ip = session.getSession().getIntProperty("integerprecision", -1);
				if (-1 != ip) {
					return ip;
				} else {
					return columns[column - 1].getPrecision();
				}
			default:
				return decDigit;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Gets the designated column's number of digits to the right of the
	 * decimal point.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return the digits after the decimal point.
	 */
	public int getScale(int column) throws SQLException {
		int scaleSize = columns[column - 1].getScale();
		// Without support for negative scales a negative value is reported as 0, e.g. -2 becomes
		// 0.
		if (supportsNegativeScale) {
			return scaleSize;
		} else {
			return (scaleSize > -1) ? scaleSize : 0;
		}
	}

	/**
	 * Gets the designated column's table name.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return The name of the table this column is from.
	 */
	public String getTableName(int column) throws SQLException {
		// With labels used as names, no table name is reported.
		if (useLabelAsName) {
			return "";
		}
		return columns[column - 1].getTable();
	}

	/**
	 * Gets the designated column's table's catalog name.
	 * 
	 * @param column whose the first column is 1, the second is 2, ...
	 * @return the catalog.
	 */
	public String getCatalogName(int column) throws SQLException {
		return columns[column - 1].getCatalog();
	}

	/**
	 * Returns the Java class name for the given column.
	 *
	 * @return 	the java class name for this column
	 * @exception SQLException 	if there is an error.
	 */
	public String getColumnClassName(int column) throws SQLException {
		return SchemaTypeUtils.javaClassName(getColumnType(column));
	}

	/**
	 * Gets the designated column's SQL type.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return SQL type from java.sql.Types.
	 */
	public int getColumnType(int column) throws SQLException {
		return columns[column - 1].getDataType();
	}

	/**
	 * Gets the designated column's database-specific type name.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return the type name used by the database.
	 */
	public String getColumnTypeName(int column) throws SQLException {
		// A null result is not cached, so such a column is resolved again on each call.
		if (typeNames[column - 1] == null) {
			ColumnDescriptor col = columns[column - 1];
			String name = null;
			try {
				name = ColumnConverter.resolveTypeName(col, typeMapper);
			} catch (CodedException2 err) {
				// The coded error is rethrown as an SQLException to keep the JDBC-style signature.
				throw SqlExceptionUtils.toSqlException(err);
			}
			typeNames[column - 1] = name;
		}
		return typeNames[column - 1];
	}

	/**
	 * Indicates whether the designated column is definitely not writable.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return the possibility whether the column is definitely not writable.
	 */
	public boolean isReadOnly(int column) throws SQLException {
		return columns[column - 1].isReadOnly();
	}

	/**
	 * Indicates whether it is possible for a write on the designated column to succeed.
	 * 
	 * @param column whose is the first column is 1, the second is 2, ...
	 * @return `true' if it is possible for a write on the designated column to succeed,
	 * otherwise return `false'. 
	 */
	public boolean isWritable(int column) throws SQLException {
		return isSearchable(column);
	}

	/**
	 * Indicates whether a write on the designated column will definitely succeed.
	 * 
	 * @param column which is the first column is 1, the second is 2, ...
	 * @return always false.
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * Returns this object cast to the given interface if it implements it.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isAssignableFrom(getClass()))
			return iface.cast(this);
		else
			throw new SQLException("Cannot unwrap to " + iface.getName());
	}

	/**
	 * Returns true if this object is an instance of the interface argument.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * Get the property for the column.
	 * 
	 * @param column
	 * @param propertyName
	 * @return the property string value
	 */
	String getColumnProperty(int column, String propertyName) {
		return columns[column - 1].getProperty(propertyName);
	}

	/**
	 * Computes the column display size for all the columns.
	 * 
	 * @param columns
	 *            The column array to be used for the calculation.
	 * @return The display sizes of all columns, or null if there are no columns.
	 */
	private int[] computeDisplaySizes(ColumnDescriptor[] columns) {
		if (columns == null) {
			return null;
		}
		int columnCount = columns.length;
		int[] sizes = new int[columnCount];
		AbstractOpFactory evaluator = session.session.getOpFactory();
		for (int i = 0; i < columnCount; i++) {
			ColumnDescriptor u = columns[i];
			// The references flag is true when the column has references or a non-empty
			// "References" property.
			sizes[i] = evaluator.getColumnDisplaySize(
					u.getDataType(), u.getColumnSize(), u.getScale(), u.getTypeName(), u.hasReferences() || !StringUtil.isEmpty(u.getProperty("References")));
		}
		return sizes;
	}

}
