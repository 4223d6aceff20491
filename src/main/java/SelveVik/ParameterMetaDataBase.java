package SelveVik;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Base implementation of the JDBC ParameterMetaData methods.
 */
public abstract class ParameterMetaDataBase
{
	/**
	 * This flag is never read or changed by the shown code.
	 */
	private boolean closed = false;
	private ColumnList typeMap;
	private List<SqlParameter> parameters;

	/**
	 * Create a new instance.
	 *
	 * @param stmts    a list parameters
	 * @param typeMap  a schema type info that contains a list of column descriptors
	 */
	public ParameterMetaDataBase(List<SqlParameter> stmts, ColumnList typeMap)
	{
		this.parameters = stmts;
		this.typeMap = typeMap;
	}

	/**
	 * Gets the number of parameters in the PreparedStatement object for which
	 * this ParameterMetaData object contains information.
	 *
	 * @return int containing the number of parameters
	 * @exception SQLException If a database access error occurs.
	 */
	public int getParameterCount() throws SQLException
	{
		// A null parameter list counts as zero parameters, so every index then fails the range
		// check.
		return (parameters != null) ? parameters.size() : 0;
	}

	/**
	 * Retrieves the fully-qualified name of the Java class (as used in the
	 * implementation of the method PreparedStatement.setObject) whose instances should
	 * be passed to the method PreparedStatement.setObject.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return String containing the fully-qualified name of the class of a parameter
	 * @exception SQLException If a database access error occurs.
	 */
	public String getParameterClassName(int param) throws SQLException
	{
		ColumnDescriptor column = getParameter(param);

		// When no descriptor is found for the parameter, the class name for VARCHAR is returned
		// instead of failing.
		return (column != null) ? SchemaTypeUtils.javaClassName(column.getDataType())
				: SchemaTypeUtils.javaClassName(Types.VARCHAR);
	}

	/**
	 * Retrieves the designated parameter's mode.
	 * The mode is always ParameterMetaData.parameterModeIn.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return int containing the designated parameter's mode
	 * @exception SQLException If a database access error occurs.
	 */
	public int getParameterMode(int param) throws SQLException
	{
		return ParameterMetaData.parameterModeIn;
	}

	/**
	 * Retrieves the designated parameter's SQL type.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return int containing the SQL type of the parameter
	 * @exception SQLException If a database access error occurs.
	 */
	public int getParameterType(int param) throws SQLException
	{
		ColumnDescriptor column = getParameter(param);

		// Same fallback as the class name: an unknown parameter reports VARCHAR.
		return (column != null) ? column.getDataType() : Types.VARCHAR;
	}

	/**
	 * Retrieves the designated parameter's database-specific type name.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return String containing the database-specific name for the type of the
	 * parameter
	 * @exception SQLException If a database access error occurs.
	 */
	public String getParameterTypeName(int param) throws SQLException
	{
		int dataType = Types.VARCHAR;
		ColumnDescriptor column = getParameter(param);

		if (column != null)
		{
			dataType = column.getDataType();
		}

		try
		{
			// Conversion failures are rethrown as SQLException so callers see only the JDBC
			// exception type.
			return ColumnConverter.getTypeName(dataType);
		}
		catch (Exception ex)
		{
			throw SqlExceptions.toSqlException(ex);
		}
	}

	/**
	 * Retrieves the designated parameter's number of decimal digits.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return int containing the precision of the parameter
	 * @exception SQLException If a database access error occurs.
	 */
	public int getPrecision(int param) throws SQLException
	{
		ColumnDescriptor column = getParameter(param);

		// Precision is read from the descriptor's precision, and 0 is returned when no descriptor
		// exists.
		return (column != null) ? column.getPrecision() : 0;
	}

	/**
	 * Retrieves the designated column's number of digits to right of the
	 * decimal point.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return int containing the scale of the parameter
	 * @exception SQLException If a database access error occurs.
	 */
	public int getScale(int param) throws SQLException
	{
		ColumnDescriptor column = getParameter(param);

		// Scale is read from the descriptor's scale, and 0 is returned when no descriptor
		// exists.
		return (column != null) ? column.getScale() : 0;
	}

	/**
	 * Retrieves whether null values are allowed in the designated column.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return int value describing whether null values are allowed in the
	 * designated parameter
	 * @exception SQLException If a database access error occurs.
	 * @see ParameterMetaData#parameterNoNulls
	 * @see ParameterMetaData#parameterNullable
	 */
	public int isNullable(int param) throws SQLException
	{
		ColumnDescriptor column = getParameter(param);

		// With no descriptor the answer is parameterNullableUnknown rather than a guess either
		// way.
		return (column != null)
		       ? (column.isNullable() ? ParameterMetaData.parameterNullable
		       : ParameterMetaData.parameterNoNulls) : ParameterMetaData.parameterNullableUnknown;
	}

	/**
	 * Retrieves whether values for the designated parameter can be signed numbers.
	 *
	 * @param param The first parameter is 1, second is 2, and so on.
	 * @return always false
	 * @exception SQLException If a database access error occurs.
	 */
	public boolean isSigned(int param) throws SQLException
	{
		return false;
	}

	/**
	 * Return true if the wrapper is able to wrap the specified class.
	 *
	 * @param iface the iface to check
	 * @return true when this instance is an instance of iface
	 * @throws SQLException if all is wrong
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}

	/**
	 * Unwrap this instance.
	 *
	 * @param iface the class to unwrap
	 * @return this instance cast to iface
	 * @throws SQLException when this instance cannot be unwrapped to iface
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Checks against the runtime class, so a subclass instance unwraps to any of its
		// supertypes.
		if (iface.isAssignableFrom(getClass()))
		{
			return iface.cast(this);
		}

		throw new SQLException("Cannot unwrap to " + iface.getName());
	}

	/**
	 * Parameter indexes are 1-based as in JDBC; 0, negatives and values above the count are
	 * rejected.
	 */
	void checkParameterIndex(int param) throws SQLException
	{
		int parameterCount = getParameterCount();

		if ((param < 1) || (param > parameterCount))
		{
			throw SqlExceptions.fromMessage(ErrorChainFactory.format(
					"Index [{0}] in the parameter metadata is out of range.", param));
		}
	}

	/**
	 * Returns null, not an exception, when the list or type map is absent or the name is not in
	 * the map; only a bad index throws.
	 */
	private ColumnDescriptor getParameter(int param) throws SQLException
	{
		checkParameterIndex(param);

		String name = null;

		if ((parameters != null) && (typeMap != null))
		{
			// The 1-based JDBC index is shifted to the 0-based list position; parameter 1 reads
			// element 0.
			name = parameters.get(param - 1).getName();

			if (typeMap.indexOfKey(name) > -1)
			{
				try
				{
					return typeMap.getColumn(name);
				}
				catch (Exception ex)
				{
					throw SqlExceptions.toSqlException(ex);
				}
			}
		}

		return null;
	}
}
