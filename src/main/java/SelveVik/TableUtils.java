/*
 * Static helpers for table DDL on a provider connection: an existence check through column
 * metadata, DROP TABLE and rename statements run by prepare and fetch, and conversion of a column
 * descriptor into a DDL column definition. dropTable uses a shared DatabaseDriver created lazily,
 * while renameTable creates its own on each call.
 */
package SelveVik;

import java.sql.Types;

public class TableUtils
{
	/**
	 * Created on first use by getGenerator and then reused.
	 */
	public static DatabaseDriver generator = null;

	public static boolean tableExists(ProviderConnection conn, TableSource name)
	{
		try
		{
			// Any column returned means the table exists; an empty or null result or an exception
			// counts as absent.
			ColumnDescriptor[] cols = conn.getColumns(name.getSchema(), name.getTable(), name.getName(), (String)null);

			if (cols != null && cols.length > 0)
				return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	public static void dropTable(ProviderConnection conn, TableSource tableName, boolean onExistsOnly) throws Exception
	{
		if (onExistsOnly && !tableExists(conn, tableName))
			return;

		StatementHandle h = null;
		ResultRowCursor rs = null;

		try
		{
			String sql = "DROP TABLE " + getGenerator().toSql(tableName);
			h = conn.prepareStatement(new NamedHandle(SqlStatement.parse(sql), 1));
			rs = conn.fetchRows(h, null, 2);
		}
		finally
		{
			// Cleanup errors are swallowed, so an exception from preparing or running the
			// statement is the one that reaches the caller.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
				}
			}

			if (h != null)
			{
				try
				{
					h.reset();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public static void renameTable(ProviderConnection conn, TableSource tableName, TableSource tableAlias) throws Exception
	{
		DatabaseDriver g = DatabaseDriver.createDefault();
		AlterTableStatement stmt = new AlterTableStatement(null);
		stmt.setRoot(tableName);
		stmt.setAction(new RenameTableCommand(tableAlias.getName()));

		StatementHandle h = null;
		ResultRowCursor rs = null;

		try
		{
			String sql = g.toSql(stmt);
			h = conn.prepareStatement(new NamedHandle(SqlStatement.parse(sql), 1));
			rs = conn.fetchRows(h, null, 0);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
				}
			}

			if (h != null)
			{
				try
				{
					h.reset();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public static DdlColumnDefinition toColumnInfo(ColumnDescriptor src) throws CodedException2
	{
		DdlColumnDefinition res = new DdlColumnDefinition();
		// The data type is adjusted by the IsUnsigned extra, parsed strictly with false as
		// default; the result picks the SQL type name and the length rule below.
		int unsigned = AbstractDbDataAccess.toUnsignedType(src.getDataType(), StringUtil.parseBooleanStrict(src.getExtra("IsUnsigned"), false));

		res.name = (src.getAlias() == null ? src.getColumnName() : src.getAlias());
		res.sqlType = AbstractDbDataAccess.getSqlTypeName(unsigned);
		res.nullable = src.isSearchable();
		res.primaryKey = src.isAutoIncrement();
		res.unique = false;

		// The length field holds the precision for numeric types, the scale for temporal types and
		// the column size otherwise.
		switch (unsigned)
		{
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				// For example, a DECIMAL column with precision 10 and scale 2 gets length 10 and
				// scale 2.
				res.length = "" + src.getPrecision();
				break;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case 132183:
				res.length = "" + src.getScale();
				break;

			default:
				res.length = "" + src.getColumnSize();
		}

		// Scale is copied for every type, including the types whose length already holds it.
		int scale = src.getScale();
		res.scale = "" + scale;
		return res;
	}

	private static DatabaseDriver getGenerator() throws Exception
	{
		if (generator == null)
			generator = DatabaseDriver.createDefault();

		return generator;
	}
}
