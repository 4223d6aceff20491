package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * sys_primarykeys: one row per primary key column, with its position in the key.
 */
class PrimaryKeysTable extends AbstractSystemTable
{
	public PrimaryKeysTable()
			throws
				Exception
	{
		super("sys_primarykeys");
	}
	
	@Override
	public void init()
			throws
				Exception
	{
		columns = new ColumnDescriptor[6];
		columns[0] = textColumn(0, "CatalogName", 255);
		columns[1] = textColumn(1, "SchemaName", 255);
		columns[2] = textColumn(2, "TableName", 512);
		columns[3] = textColumn(3, "ColumnName", 512);
		columns[4] = createIntColumn(4, "KeySeq");
		columns[5] = textColumn(5, "KeyName", 255);
		super.init();
	}
	
	@Override
	public List<ResultRow> getRows(ProviderConnection conn, BoundedRowSet req,
			SqlParameterList filter)
			throws
				Exception
	{
		DatabaseMetaDataImpl md =
				(DatabaseMetaDataImpl) (((MetadataConnection) conn)
						.getSourceConnection());
		String catalog = stringArgument(req, "CatalogName", filter);
		String schema = stringArgument(req, "SchemaName", filter);
		String table = stringArgument(req, "TableName", filter);
		List result = new ArrayList();
		// Temporary tables have no keys.
		if (!StringUtil.isEmpty(table)
				&& SqlTypes.isTempName(table)) return result;
		
		ParsedFilter columnSpec = resolveColumnFilter(req, "ColumnName", filter);
		
		CustomSystemTableColumn[] dbColumns = getColumnDefinitions(conn);
		ColumnDescriptor[] ourColumns = buildColumnInfos(columns, dbColumns);
		HashMap ourIndexes = buildNameIndex(ourColumns);
		PrimaryKeyInfo[] primaryRows;
		try
		{
			primaryRows = md.getPrimaryKeys(catalog, schema, table);
		}
		catch (Exception e)
		{
			if (isFatalError(conn, e)) throw e;
			return new ArrayList();
		}
		for (int i = 0; primaryRows != null && i < primaryRows.length; i++)
		{
			PrimaryKeyInfo pk = primaryRows[i];
			// A LIKE pattern takes precedence over an exact name; with neither every column matches.
			boolean matchColumn;
			if (columnSpec.pattern != null)
				matchColumn = StringUtil.matchesLike(columnSpec.pattern, pk.getColumn());
			else
				matchColumn = columnSpec.value == null
						|| StringUtil.equalsIgnoreCase(columnSpec.value, pk.getColumn());
			if (!matchColumn) continue;
			
			Vector values = new Vector(ourColumns.length);
			values.setSize(ourColumns.length);
			values.set(0, pk.getCatalog());
			values.set(1, pk.getSchema());
			values.set(2, pk.getTable());
			values.set(3, pk.getColumn());
			values.set(4, pk.getKeySeq() + "");
			values.set(5, pk.getKeyName());
			fillRowExtras(dbColumns, values, pk);
			Attribute item = new Attribute("",
					new ItemAttributes(false, ourIndexes, values, null));
			result.add(new RssItemWrapper(item, true));
		}
		return result;
	}
}
