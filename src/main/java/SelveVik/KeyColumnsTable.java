/*
 * Builds the rows of the sys_keycolumns system table. getRows reads the catalog, schema, table,
 * column and key-flag filters, asks the connection's metadata for primary keys and then for
 * foreign-key entries, and turns each entry into a row flagged as either kind. The rows are filled
 * by position, so they depend on the columns array that init builds.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class KeyColumnsTable extends AbstractSystemTable
{
	public KeyColumnsTable()
			throws
				Exception
	{
		super("sys_keycolumns");
	}
	
	@Override
	public void init()
			throws
				Exception
	{
		// This order fixes the indexes 0 to 11 that getRows writes, and the two flag columns
		// receive the strings "true" and "false".
		columns = new ColumnDescriptor[12];
		columns[0] = textColumn(0, "CatalogName", 255);
		columns[1] = textColumn(1, "SchemaName", 255);
		columns[2] = textColumn(2, "TableName", 512);
		columns[3] = textColumn(3, "ColumnName", 512);
		columns[4] = flagColumn(4, "IsKey");
		columns[5] = flagColumn(5, "IsForeignKey");
		columns[6] = textColumn(6, "PrimaryKeyName", 255);
		columns[7] = textColumn(7, "ForeignKeyName", 255);
		columns[8] = textColumn(8, "ReferencedCatalogName", 512);
		columns[9] = textColumn(9, "ReferencedSchemaName", 512);
		columns[10] = textColumn(10, "ReferencedTableName", 512);
		columns[11] = textColumn(11, "ReferencedColumnName", 512);
		super.init();
	}
	
	@Override
	public List<ResultRow> getRows(ProviderConnection conn, BoundedRowSet req,
			SqlParameterList filter)
			throws
				Exception
	{
		// The casts throw ClassCastException unless conn is a MetadataConnection whose source is a
		// DatabaseMetaDataImpl.
		DatabaseMetaDataImpl md =
				(DatabaseMetaDataImpl) (((MetadataConnection) conn)
						.getSourceConnection());
		String catalog = stringArgument(req, "CatalogName", filter);
		String schema = stringArgument(req, "SchemaName", filter);
		String table = stringArgument(req, "TableName", filter);
		List result = new ArrayList();
		// Temporary table names return an empty list without querying any metadata.
		if (!StringUtil.isEmpty(table)
				&& SqlTypes.isTempName(table)) return result;
		
		ParsedFilter columnSpec = resolveColumnFilter(req, "ColumnName", filter);
		
		String foreignKeyFlag = stringArgument(req, "IsForeignKey", filter);
		
		String keyFlag = stringArgument(req, "IsKey", filter);
		
		boolean includeFk;
		boolean includePk;
		// When neither flag is given, both kinds are included. A lone IsForeignKey drops primary
		// keys, and a lone IsKey drops foreign keys. The fallback passed to parseBooleanStrict is
		// true only when IsKey is the only flag.
		if (foreignKeyFlag != null && keyFlag != null)
		{
			includeFk = StringUtil.parseBooleanStrict(foreignKeyFlag, false);
			includePk = StringUtil.parseBooleanStrict(keyFlag, false);
		}
		else if (foreignKeyFlag != null && keyFlag == null)
		{
			includeFk = StringUtil.parseBooleanStrict(foreignKeyFlag, false);
			includePk = false;
		}
		else if (foreignKeyFlag == null && keyFlag != null)
		{
			includeFk = false;
			includePk = StringUtil.parseBooleanStrict(keyFlag, true);
		}
		else
		{
			includeFk = true;
			includePk = true;
		}
		
		// ourIndexes maps column names to the positions used in each row's ItemAttributes.
		CustomSystemTableColumn[] dbColumns = getColumnDefinitions(conn);
		ColumnDescriptor[] ourColumns = buildColumnInfos(columns, dbColumns);
		HashMap ourIndexes = buildNameIndex(ourColumns);
		if (includePk)
		{
			try
			{
				PrimaryKeyInfo[] primaryRows = md.getPrimaryKeys(catalog,
						schema, table);
				if (primaryRows != null)
				{
					for (int i = 0; i < primaryRows.length; i++)
					{
						PrimaryKeyInfo pk = primaryRows[i];
						boolean matchColumn = false;
						// A LIKE pattern takes precedence, then an exact case-insensitive name;
						// with neither, every column matches.
						if (columnSpec.pattern != null)
						{
							matchColumn = StringUtil.matchesLike(columnSpec.pattern,pk.getColumn());
						}
						else
						{
							matchColumn = columnSpec.value == null
									|| StringUtil.equalsIgnoreCase(
											columnSpec.value, pk.getColumn());
						}
						
						if (matchColumn)
						{
							// Sizing the Vector to the full column count lets set() work by index,
							// and fillRowExtras fills any columns past the first twelve.
							Vector values = new Vector(ourColumns.length);
							values.setSize(ourColumns.length);
							values.set(0, pk.getCatalog());
							values.set(1, pk.getSchema());
							values.set(2, pk.getTable());
							values.set(3, pk.getColumn());
							values.set(4, "true");
							values.set(5, "false");
							values.set(6, pk.getKeyName());
							values.set(7, null);
							values.set(8, null);
							values.set(9, null);
							values.set(10, null);
							values.set(11, null);
							fillRowExtras(dbColumns, values, pk);
							Attribute item = new Attribute("",
									new ItemAttributes(
											false, ourIndexes, values,
											null));
							result.add(new RssItemWrapper(item, true));
						}
					}
				}
			}
			catch (Exception e)
			{
				// A fatal error propagates. A not-supported error returns an empty list, and any
				// other error is swallowed so the rows gathered so far are kept.
				if (isFatalError(conn, e)) throw e;
				else if (ErrorChainFactory.isNotSupportedError(e))
				{
					return new ArrayList();
				}
			}
		}
		if (includeFk)
		{
			try
			{
				ForeignKeyInfo[] fkInfos = md.getIndexInfo(catalog,
						schema, table, 1, true);
				
				// Every returned entry becomes a row; the ColumnName filter is not applied in this
				// loop.
				for (int i = 0; fkInfos != null && i < fkInfos.length; i++)
				{
					ForeignKeyInfo fk = fkInfos[i];
					Vector values = new Vector(ourColumns.length);
					values.setSize(ourColumns.length);
					values.set(0, fk.getCatalog());
					values.set(1, fk.getSchema());
					values.set(2, fk.getTable());
					values.set(3, fk.getColumn());
					values.set(4, "false");
					values.set(5, "true");
					values.set(6, fk.getPrimaryKeyName());
					values.set(7, fk.getForeignKeyName());
					// A missing referenced catalog or schema falls back to the metadata defaults.
					String refCat = fk.getReferencedCatalog();
					if (refCat == null) refCat = md.getDefaultCatalog();
					values.set(8, refCat);
					String refSchema = fk.getReferencedSchema();
					if (refSchema == null) refSchema = md.getDefaultSchema();
					values.set(9, refSchema);
					values.set(10, fk.getReferencedTable());
					values.set(11, fk.getReferencedColumn());
					fillRowExtras(dbColumns, values, fk);
					Attribute item = new Attribute("", new ItemAttributes(
							false, ourIndexes, values, null));
					result.add(new RssItemWrapper(item, true));
				}
			}
			catch (Exception e)
			{
				// A not-supported error here also discards the primary key rows already collected.
				if (isFatalError(conn, e)) throw e;
				else if (ErrorChainFactory.isNotSupportedError(e))
					return new ArrayList();
			}
		}
		// Primary key rows come before foreign key rows.
		return result;
	}
}
