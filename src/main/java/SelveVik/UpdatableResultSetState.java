/*
 * Keeps the cursor position, the pending column changes and a per-row cache for an updatable
 * result over a single table. Callers move the cursor, record changes with updateObject and then
 * call applyUpdate. applyUpdate issues an UPDATE keyed on the table's primary key columns. When a
 * row was affected, it re-reads that row with a SELECT and stores it under the current row index.
 * Column reads go to the cached row when the current index has one, and to the underlying result
 * set otherwise. Generated SQL quotes identifiers with quotes taken from driver settings or from
 * the configured dialect.
 */
package SelveVik;

public class UpdatableResultSetState
{
	/**
	 * Lazily created store from row index to refreshed row values; an index without an entry is
	 * read from resultSet.
	 */
	private PreparedStatementCache rowBuffer;
	/**
	 * Pending changes for the current row, or null when nothing is pending.
	 */
	private CachedRow updateRow;
	/**
	 * -1 before the first row and after moveAfterLast; moveNext and movePrevious step it by one.
	 */
	private int rowIndex;
	private ResultRowCursor resultSet;
	private final DatabaseMetaDataImpl connection;
	private boolean afterLast;

	public UpdatableResultSetState(DatabaseMetaDataImpl connection, ResultRowCursor resultSet)
	{
		this.connection = connection;
		this.resultSet = resultSet;
		this.rowIndex = -1;
		this.afterLast = false;
	}

	public void reset()
	{
		// Returns to the starting state with no cache and no pending changes, and also drops the
		// result set reference.
		this.rowIndex = -1;
		this.rowBuffer = null;
		this.updateRow = null;
		this.afterLast = false;
		this.resultSet = null;
	}

	public void moveNext()
	{
		this.rowIndex++;
		// Moving forward leaves the after-last state; movePrevious does not clear the flag.
		this.afterLast = false;
	}

	public void movePrevious()
	{
		this.rowIndex--;
	}

	public void setRowIndex(int rowIndex)
	{
		this.rowIndex = rowIndex;
	}

	public void moveAfterLast()
	{
		this.afterLast = true;
		this.rowIndex = -1;
	}

	public boolean isAfterLast()
	{
		return this.afterLast;
	}

	public int getRowIndex()
	{
		return this.rowIndex;
	}

	/**
	 * 
	 * @return true if a cached row exists for the current cursor position.
	 */
	public boolean isOnRow()
	{
		return (this.rowBuffer != null) && (this.rowBuffer.contains(this.rowIndex));
	}

	public void clearUpdateRow()
	{
		this.updateRow = null;
	}

	public void updateObject(int columnIndex, Object value)
	{
		// The pending row is created on the first change and sized to the result column count; if
		// the metadata lookup fails, it gets zero columns.
		if (this.updateRow == null)
		{
			ColumnDescriptor[] columns = null;
			try
			{
				columns = this.resultSet.getColumns();
			}
			catch (Exception ignored)
			{
			}
			int columnCount = (columns == null) ? 0 : columns.length;
			this.updateRow = new CachedRow(null, new Object[columnCount]);
		}
		// columnIndex is stored as given, and the SQL and parameter builders read it back by
		// 0-based result column position, so callers must use that numbering.
		this.updateRow.setValue(columnIndex, value);
	}

	public void applyUpdate(TableSource querySpec) throws Exception
	{
		CachedRow updateRow = getUpdateRow();
		// With no pending changes or no table source, this does nothing.
		if (updateRow == null || null == querySpec)
			return;

		// first update the database
		ColumnDescriptor[] tableColumns = connection.getColumns(querySpec.getSchema(), querySpec.getTable(), querySpec.getName());
		// The SET list and its values are both built in result column order from the same pending
		// row, and the WHERE list and key values both in table column order, so placeholders line
		// up. E.g. pending name and qty with key id give SET name = ?, qty = ? WHERE (id = ?) with
		// parameters 1, 2 and 3.
		String sql = buildUpdateSql(querySpec.getName(), tableColumns, this.resultSet.getColumns(), getUpdateRow());
		BaseStatement statementEvaluator = null;
		ResultRowCursor _result = null;
		statementEvaluator = new StatementBuilder().prepare(this.connection, 1, sql);
		// Key values for the WHERE clause come from the current row, not the pending one, so a
		// changed key still matches the stored row.
		_result = statementEvaluator.execute(buildUpdateParams(updateRow, tableColumns, this.resultSet.getColumns()));
		// The cache refresh and the clearing of pending changes happen only when the update
		// reports affected rows; otherwise the changes stay pending.
		if (_result != null && _result.getRowCount() > 0)
		{
			writeUpdate(querySpec, updateRow);
			clearUpdateRow();
		}
		try
		{
			// A failure while closing the result is ignored so the statement is still closed
			// afterwards.
			if (_result != null)
				_result.close();
		}
		catch (Exception ignored)
		{
		}
		try
		{
			if (statementEvaluator != null)
				statementEvaluator.close();
		}
		catch (Exception ignored)
		{
		}
	}

	// write to local cache
	public void writeUpdate(TableSource querySpec, CachedRow updateRow) throws Exception
	{
		if (null == querySpec)
			return;
		// second update the local cache if present
		ColumnDescriptor[] tableColumns = this.connection.getColumns(querySpec.getSchema(), querySpec.getTable(), querySpec.getName());
		ColumnDescriptor[] resultColumns = this.resultSet.getColumns();
		// The SELECT lists every result column in result order, so the fetched values line up with
		// the result set's layout once cached.
		String sql = buildSelectSql(querySpec.getName(), tableColumns, resultColumns);

		BaseStatement statementEvaluator = null;
		ResultRowCursor result = null;
		statementEvaluator = new StatementBuilder().prepare(this.connection, 1, sql);
		result = statementEvaluator.execute(buildPrimaryKeyParams(updateRow, tableColumns, resultColumns));
		try
		{
			// When the fetched cursor reports isAfterLast, its values are copied into the cache at
			// the current index; otherwise the entry for that index is removed, and reads fall
			// back to the original result set.
			if (result.isAfterLast())
			{
				int columnCount = resultColumns == null ? 0 : resultColumns.length;
				Object[] rowBuffer = new Object[columnCount];
				for (int i = 0; i < columnCount; i++)
					rowBuffer[i] = result.getObject(i);
				cacheRow(rowBuffer);
			}
			else
			{
				discardCachedRow();
			}
		}
		finally
		{
			// Cleanup runs even when reading values fails, and each close swallows its own error.
			try
			{
				if (result != null)
					result.close();
			}
			catch (Exception ignored)
			{
			}

			try
			{
				if (statementEvaluator != null)
					statementEvaluator.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public CachedRow getCachedRow()
	{
		// Returns the cached copy for the current index, or null when none exists, even if the
		// result set itself is on a row.
		if (isOnRow())
		{
			return this.rowBuffer.get(this.rowIndex);
		}
		return null;
	}

	/**
	 * The first argument is used as a column position, in the cached row when the current index
	 * has one and in the result set otherwise; any read failure yields null.
	 */
	private Object getColumnValue(int rowIndex, int jdbcColumnType)
	{
		Object value = null;
		if (isOnRow())
		{
			CachedRow row = getCachedRow();
			try
			{
				value = row.getValue(rowIndex, jdbcColumnType);
			}
			catch (Exception ignored)
			{
			}
		}
		else
			try
			{
				value = this.resultSet.getValueAt(rowIndex, jdbcColumnType);
			}
			catch (Exception ignored)
			{
			}
		return value;
	}

	private void cacheRow(Object[] rowBuffer)
	{
		if (this.rowBuffer == null)
		{
			// Created on first use; each row is stored under the current rowIndex.
			this.rowBuffer = new PreparedStatementCache();
		}
		this.rowBuffer.put(this.rowIndex, rowBuffer);
	}

	private void discardCachedRow()
	{
		if (this.rowBuffer != null)
		{
			this.rowBuffer.remove(this.rowIndex);
		}
	}

	private CachedRow getUpdateRow()
	{
		return this.updateRow;
	}

	/**
	 * @param updateRow the pending values, looked up by result column position
	 * @param tableColumns 
	 * @param resultColumns used the position to find value from the pending update row.
	 * @return the changed column values followed by the primary key values, as parameters for the update sql.
	 */
	private SqlParameterList buildUpdateParams(CachedRow updateRow, ColumnDescriptor[] tableColumns, ColumnDescriptor[] resultColumns)
		throws Exception
	{
		SqlParameterList params = new SqlParameterList();
		int paramIndex = 1;
		// Parameters are named by their 1-based position as decimal text: changed columns first,
		// then key columns.
		for (int colPos = 0; colPos < resultColumns.length; colPos++)
		{
			if (updateRow.isSet(colPos))
			{
				Object value = updateRow.getValue(colPos, -99);
				params.add(new SqlParameter("" + paramIndex++, resultColumns[colPos].getDataType(), value));
			}
		}
		for (int i = 0; i < tableColumns.length; i++)
		{
			ColumnDescriptor col = tableColumns[i];
			if (col.isPrimaryKey())
			{
				int rsCurIndex = indexOfColumn(resultColumns, col.getColumnName());
				// A key column that the result does not select cannot be bound, so the result is
				// reported as not updatable.
				if (rsCurIndex == -1)
					throw JdbcMessages.createException("", JdbcMessages.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
				params.add(new SqlParameter("" + paramIndex++, col.getDataType(), getColumnValue(rsCurIndex, -99)));
			}
		}
		return params;
	}


	/**
	 * @param updateRow the pending values, preferred over the current row's values
	 * @param tableColumns 
	 * @param resultColumns used the position to find value from the original resultset.
	 * @return the primary key values in table column order
	 * @throws Exception
	 */
	private SqlParameterList buildPrimaryKeyParams(CachedRow updateRow, ColumnDescriptor[] tableColumns, ColumnDescriptor[] resultColumns)
		throws Exception
	{
		SqlParameterList params = new SqlParameterList();
		int paramIndex = 1;
		for (int i = 0; i < tableColumns.length; i++)
		{
			ColumnDescriptor col = tableColumns[i];
			if (col.isPrimaryKey())
			{
				int rsCurIndex = indexOfColumn(resultColumns, col.getColumnName());
				if (rsCurIndex == -1)
					throw JdbcMessages.createException("", JdbcMessages.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
				Object value;
				// The pending value wins over the current one, so after a key change the refresh
				// finds the row under its new key.
				if (updateRow != null && updateRow.isSet(rsCurIndex))
					value = updateRow.getValue(rsCurIndex, -99);
				else
					value = getColumnValue(rsCurIndex, -99);
				params.add(new SqlParameter("" + paramIndex++, col.getDataType(), value));
			}
		}
		return params;
	}


	/**
	 * @param tableName the wrapped result table name
	 * @param tableColumns for matching the result column to the table column
	 * @param resultColumns for updating this result column
	 * @param updateRow 
	 * @return UPDATE XXX SET XXX = ? [, YYY = ?] WHERE (ZZZ = ?)
	 */
	private static String buildUpdateSql(String tableName, ColumnDescriptor[] tableColumns, ColumnDescriptor[] resultColumns, CachedRow updateRow)
		throws Exception
	{
		DatabaseInfo idQuoter = getIdentifierQuoter();
		StringBuilder _update = new StringBuilder();
		for (int i = 0; i < resultColumns.length; i++)
		{
			if (updateRow.isSet(i)) //only set the changed column value
			{
				if (_update.length() > 0)
					_update.append(", ");
				_update.append(idQuoter.quote(resultColumns[i].getColumnName())).append(" = ").append("?");
			}
		}
		boolean hasPrimaryKey = false;
		StringBuilder _where = new StringBuilder();
		for (ColumnDescriptor column : tableColumns)
		{
			if (column.isPrimaryKey())
			{
				if (_where.length() > 0)
					_where.append(" AND ");
				_where.append("(").append(idQuoter.quote(column.getColumnName())).append(" = ").append("?").append(")");
				hasPrimaryKey = true;
			}
		}
		// A table without primary key columns is refused because no row can be singled out;
		// buildSelectSql applies the same rule.
		if (!hasPrimaryKey)
			throw JdbcMessages.createException("", JdbcMessages.format("No primary key found for table '{0}'.", tableName), new Object[0]);
		StringBuilder _sql = new StringBuilder();
		_sql.append("UPDATE ");
		_sql.append(idQuoter.quote(tableName));
		_sql.append(" SET ");
		_sql.append(_update);
		_sql.append(" WHERE ");
		_sql.append(_where);
		return _sql.toString();
	}


	/**
	 * @param tableName the retrieve table name
	 * @param tableColumns to mapping the primary keys
	 * @param resultColumns to make up the return columns
	 * @return SELECT resultColumns.quoted... FROM tableName WHERE (primary keys)
	 */
	private static String buildSelectSql(String tableName, ColumnDescriptor[] tableColumns, ColumnDescriptor[] resultColumns)
		throws Exception
	{
		DatabaseInfo idQuoter = getIdentifierQuoter();
		StringBuilder _return = new StringBuilder();
		StringBuilder _where = new StringBuilder();
		for (ColumnDescriptor column : resultColumns)
		{
			if (_return.length() > 0)
				_return.append(", ");
			_return.append(idQuoter.quote(column.getColumnName()));
		}
		boolean hasPrimaryKey = false;
		for (ColumnDescriptor column : tableColumns)
		{
			if (column.isPrimaryKey())
			{
				if (_where.length() > 0)
					_where.append(" AND ");
				_where.append("(").append(idQuoter.quote(column.getColumnName())).append(" = ").append("?").append(")");
				hasPrimaryKey = true;
			}
		}
		if (!hasPrimaryKey)
			throw JdbcMessages.createException("", JdbcMessages.format("No primary key found for table '{0}'.", tableName), new Object[0]);
		StringBuilder _sql = new StringBuilder();
		_sql.append("SELECT ");
		_sql.append(_return);
		_sql.append(" FROM ");
		_sql.append(idQuoter.quote(tableName));
		_sql.append(" WHERE ");
		_sql.append(_where);
		return _sql.toString();
	}

	private static int indexOfColumn(ColumnDescriptor[] columns, String columnName)
	{
		// Returns the first case-insensitive name match, or -1 for a null array, a null name or no
		// match.
		if (null != columns && null != columnName)
			for (int i = 0; i < columns.length; i++)
			{
				String column = columns[i].getColumnName();
				if (null != column && columnName.equalsIgnoreCase(column))
					return i;
			}
		return -1;
	}



	private static DatabaseInfo getIdentifierQuoter()
	{
		DatabaseInfo idQuoter = DatabaseInfo.DEFAULT;
		String openQ = Settings.INSTANCE.getString(DriverProperty.IdentifierOpenQuote, (String)null);
		String closeQ = Settings.INSTANCE.getString(DriverProperty.IdentifierCloseQuote, (String)null);
		// The quote settings are used only when both are present; otherwise the configured dialect
		// decides, and a failure or a missing dialect leaves DEFAULT.
		if (openQ == null || closeQ == null)
		{
			try
			{
				// check if the dialect has been set
				Object dialect = Settings.PROPERTIES.getObject(DriverProperty.Dialect);
				// A dialect object supplies its own createDialect result, while a dialect name is
				// resolved through DatabaseDriver and its options are used.
				if (dialect instanceof SqlNodeVisitor)
				{
					SqlNodeVisitor v = (SqlNodeVisitor)dialect;
					if (v.createDialect() != null)
						idQuoter = v.createDialect();
				}
				else if (dialect != null)
				{
					idQuoter = DatabaseDriver.createByName((String)dialect).getOptions();
				}
			}
			catch (Exception ignored)
			{
			}
		}
		else
		{
			// e.g. the open quote ` and close quote ` give the format `%s`.
			idQuoter = new DatabaseInfo(openQ + "%s" + closeQ, "@", true, false, true, false, false);
		}
		return idQuoter;
	}
}
