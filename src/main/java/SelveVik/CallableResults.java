/*
 * Wraps an executed CallableStatement so callers can read its current result set as a row cursor,
 * step to later result sets or update counts with poll(), and read output parameters. The
 * constructor executes the statement, wraps the first ResultSet in a DbQueryResultSet or stores
 * the update count, and builds one ProcedureColumn per output parameter. options.mode decides when
 * output parameters are fetched: right after execute, on the first poll, once the results run out,
 * or on each getValue call. outParams, keyed by each column's getNonce(), is the store shared by
 * the constructor, poll and getValue.
 */
package SelveVik;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CallableResults implements Pollable, ResultRowCursor, ObjectSource
{

	protected CallableStatement statement = null;
	private DataAccessCapabilities options;
	private DbQueryResultSet results = null;
	private int updateCount = -1;
	private AbstractDbDataAccess context;
	private boolean closeOnRead = true;
	private ProcedureColumn[] columns;
	private DatabaseValueConverter converter = null;
	private HashMap<String, Object> outParams;

	public CallableResults(CallableStatement statement, SqlParameterList params,
			AbstractDbDataAccess context)
			throws Exception
	{
		this.statement = statement;
		this.context = context;
		DataAccessCapabilities options = this.options = context.getSettings();

		final int PARAM_INDEX = 1;
		final int NO_UPDATE = -1;

		int updateCount = NO_UPDATE;
		ResultSet resultset = null;

		// execute() returns true when the first result is a ResultSet; otherwise the first result
		// is an update count, which getRowCount later reports.
		boolean isQuery = statement.execute();

		if (isQuery)
			resultset = statement.getResultSet();
		else
			updateCount = statement.getUpdateCount();

		if (isQuery)
		{
			results = new DbQueryResultSet(null, resultset, -1, this.context);
			results.setOpen(closeOnRead);
		}
		else
		{
			this.updateCount = updateCount;
		}
		this.columns = buildColumns(params);
		if (context != null
				&& context.dataConnection instanceof ResultSetContext)
		{
			converter = ((ResultSetContext) context.dataConnection).getValueConverter();
		}
		else
		{
			converter = DatabaseValueConverter.instance.copy();
		}
		// In on-demand mode outParams stays null; getValue then reads straight from the statement
		// and never touches the map.
		if (options.mode != DataAccessCapabilities.OUT_PARAMS_ON_DEMAND)
		{
			outParams = new HashMap<String, Object>(10);
			if (this.options.mode == DataAccessCapabilities.OUT_PARAMS_AFTER_EXECUTE && columns.length > 0)
			{
				for (ProcedureColumn col : columns)
				{
					// Columns that share a nonce overwrite one another, so the map keeps the last
					// such parameter's value.
					outParams.put(col.getNonce(), this.context
							.getOutParam(statement, col.getPort()));
				}
			}
		}
	}

	@Override
	public boolean moveToPrevious() throws Exception
	{
		try
		{
			// A statement that produced only an update count has no rows: moveToPrevious() reports false
			// rather than failing.
			if (results == null)
				return false;
			return results.moveToPrevious();
		}
		catch (Exception err)
		{
			throw new FunctionException("RealMultipleResultSet",
					CodedException.messageOf(err));
		}
	}

	@Override
	public boolean isAfterLast() throws Exception
	{
		try
		{
			if (results == null)
				return false;
			return results.isAfterLast();
		}
		catch (Exception err)
		{
			throw new FunctionException("RealMultipleResultSet",
					CodedException.messageOf(err));
		}
	}

	@Override
	public boolean moveToPosition(int index) throws Exception
	{
		try
		{
			if (results == null)
				return false;
			return results.moveToPosition(index);
		}
		catch (Exception err)
		{
			throw new FunctionException("RealMultipleResultSet",
					CodedException.messageOf(err));
		}
	}

	@Override
	public void close() throws Exception
	{
		if (results != null)
			results.close();
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public ColumnDescriptor[] getColumns() throws Exception
	{
		try
		{
			if (results == null)
				return null;
			return results.getColumns();
		}
		catch (Exception err)
		{
			throw new FunctionException("RealMultipleResultSet",
					CodedException.messageOf(err));
		}
	}

	@Override
	public Object getObject(int index) throws Exception
	{
		return results.getObject(index);
	}

	@Override
	public Object getValueAt(int row, int column) throws Exception
	{
		return results.getValueAt(row, column);
	}

	@Override
	public int getColumnCount()
	{
		if (results != null)
		{
			return results.getColumnCount();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int getRowCount() throws Exception
	{
		if (results != null)
		{
			return results.getRowCount();
		}
		else
		{
			// With no result set this reports the update count, which stays -1 when no update
			// count has been seen.
			return updateCount;
		}
	}

	@Override
	public void setListener(RowCursorListener listener)
	{
	}

	@Override
	public boolean poll() throws Exception
	{
		// read the output parameters once, before the current result set is released
		if (options.mode == DataAccessCapabilities.OUT_PARAMS_ON_FIRST_POLL
				&& columns.length > 0 && outParams.size() == 0)
		{
			for (ProcedureColumn col : columns)
			{
				outParams.put(col.getNonce(),
						context.getOutParam(statement, col.getPort()));
			}
		}
		if (options.mode != DataAccessCapabilities.OUT_PARAMS_AFTER_RESULTS_KEEP_OPEN && results != null)
		{
			results.close();
		}

		// getMoreResults() returning false means the next result is an update count or nothing;
		// under JDBC the results are exhausted only when getUpdateCount() is also -1.
		if (statement.getMoreResults())
		{
			results = new DbQueryResultSet(null, statement.getResultSet(), -1,
					context);
			results.setOpen(closeOnRead);
		}
		else
		{
			results = null;

			// In these two modes the output parameters are fetched again each time no further
			// result set follows.
			if (options.mode == DataAccessCapabilities.OUT_PARAMS_AFTER_RESULTS
					|| options.mode == DataAccessCapabilities.OUT_PARAMS_AFTER_RESULTS_KEEP_OPEN)
			{
				if (columns.length > 0)
				{
					for (ProcedureColumn col : columns)
					{
						outParams.put(col.getNonce(),
								context.getOutParam(statement, col.getPort()));
					}
				}
			}
		}
		int nextUpdateCount = statement.getUpdateCount();
		// Example: a procedure yielding a result set, then an update count of 5, then nothing: the
		// first poll stores 5 and returns true, the second poll sees -1 and returns false.
		if (results == null && nextUpdateCount > -1)
		{
			this.updateCount = nextUpdateCount;
			return true;
		}
		return results != null;
	}

	@Override
	public boolean isDone()
	{
		if (results != null && results instanceof ObjectSource)
		{
			return true;
		}
		return false;
	}

	@Override
	public ProcedureColumn[] getNodes()
	{
		return columns;
	}

	@Override
	public Object getValue(String name, int sqlType) throws Exception
	{
		Object value = null;
		if (options.mode == DataAccessCapabilities.OUT_PARAMS_ON_DEMAND)
		{
			// Matching here ignores case, while the map lookup in the other branch needs an exact,
			// case-sensitive key.
			for (int i = 0; i < columns.length; i++)
			{
				if (StringUtil.equalsIgnoreCase(name,
						columns[i].getNonce()))
				{
					value = context.getOutParam(statement,
							columns[i].getPort());
					break;
				}
			}
		}
		else
		{
			value = outParams.get(name);
		}
		return convert(value, sqlType);
	}

	@Override
	public Object getValue(int sqlType) throws Exception
	{
		final int RETURN_VALUE = 3;
		Object value = null;
		// Only the first column whose getTimeout() equals RETURN_VALUE is used; in on-demand mode
		// only columns[0] is checked and statement parameter 1 is read.
		if (options.mode != DataAccessCapabilities.OUT_PARAMS_ON_DEMAND)
		{
			for (int i = 0; i < columns.length; i++)
			{
				if (columns[i].getTimeout() == RETURN_VALUE)
				{
					value = outParams.get(columns[i].getNonce());
					break;
				}
			}
		}
		else if (columns.length > 0
				&& columns[0].getTimeout() == RETURN_VALUE)
		{
			value = context.getOutParam(statement, 1);
		}
		return convert(value, sqlType);
	}

	private ProcedureColumn[] buildColumns(SqlParameterList params)
	{
		List<ProcedureColumn> cols = new ArrayList<ProcedureColumn>();
		if (params != null)
		{
			String name;
			int sqlType;
			for (int i = 0; i < params.size(); i++)
			{
				SqlParameter entry = params.get(i);
				// Entries whose getScale() is 0 are skipped but still use up a position: for
				// params with scales [0, 2], one column is built with i + 1 = 2.
				if (entry.getScale() == 0)
					continue;
				name = entry.getName();
				sqlType = entry.getSqlType();
				cols.add(new ProcedureColumn(i + 1, name, null, null, null,
						name, entry.getScale(), sqlType, 2000, 2000,
						ColumnConverter.getDefaultDecimalDigits(sqlType), true, false,
						AbstractDbDataAccess.getDataTypeName(sqlType), null, null));
			}
		}
		return cols.size() > 0 ? cols
				.toArray(new ProcedureColumn[cols.size()])
				: new ProcedureColumn[0];
	}

	protected Object convert(Object value, int sqlType)
			throws Exception
	{
		// java.sql.Timestamp and java.sql.Date are subclasses of java.util.Date, so they are
		// wrapped in DateTime here as well.
		if (value instanceof Date)
		{
			Date javaDate = (Date) value;
			value = new DateTime(javaDate);
		}

		if (sqlType == Types.VARCHAR || sqlType == Types.CHAR)
			return converter.toText(value);
		else if (sqlType == -99) // -99: value is returned unconverted
			return value;

		// Every other type goes through text first: the converter turns the value into a string,
		// then converts that to sqlType with the type's default decimal digits.
		String stringValue = converter.toText(value);
		return converter.convert((Object) stringValue, sqlType, ColumnConverter.getDefaultDecimalDigits(sqlType));
	}
}
