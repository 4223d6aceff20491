/*
 * Builds the "sys_tablecolumns" system table, one row per column of each table matching the
 * catalog, schema and table restrictions. init fixes 22 descriptors whose array positions match
 * the row indexes set in getRows. getColumns and getRows derive the extra columns the same way:
 * the time-check pair, when enabled, is added to the extra columns, those are selected, and the
 * result is merged with the fixed descriptors, so each row's width equals the declared column
 * count. In getRows, columns are then filtered by pseudo-column and key restrictions before each
 * row is filled.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class TableColumnsMetadata extends AbstractSystemTable
{

	public TableColumnsMetadata() throws Exception
	{
		super ("sys_tablecolumns");
	}

	@Override
	public void init() throws Exception
	{
		// Array positions must agree with the indexes used in row.set in getRows.
		columns = new ColumnDescriptor[22];
		columns [0] = stringColumn (0, "CatalogName", 255);
		columns [1] = stringColumn (1, "SchemaName", 255);
		columns [2] = stringColumn (2, "TableName", 512);
		columns [3] = stringColumn (3, "ColumnName", 512);
		columns [4] = intColumn (4, "DataType");
		columns [5] = stringColumn (5, "DataTypeName", 32);
		columns [6] = intColumn (6, "Length");
		columns [7] = intColumn (7, "DisplaySize");
		columns [8] = intColumn (8, "NumericScale");
		columns [9] = booleanColumn (9, "IsNullable");
		columns [10] = stringColumn (10, "Description", 1024);
		columns [11] = intColumn (11, "Ordinal");
		columns [12] = booleanColumn (12, "IsAutoIncrement");
		columns [13] = booleanColumn (13, "IsGeneratedColumn");
		columns [14] = booleanColumn (14, "IsReadOnly");
		columns [15] = booleanColumn (15, "IsKey");
		columns [16] = intColumn (16, "NumericPrecision");
		columns [17] = booleanColumn (17, "IsHidden");
		columns [18] = booleanColumn (18, "IsArray");
		// getRows reads IsPseudoColumn and IsOdbcTypeCode back as restrictions, so a query can ask
		// for pseudo-columns only or for ODBC type codes.
		columns [19] = inputIntColumn (19, "IsPseudoColumn", true);
		columns [20] = stringColumn (20, "ColumnDefault", 1024);
		columns [21] = inputIntColumn (21, "IsOdbcTypeCode", true);
		
		super.init();
	}

	@Override
	protected DriverProperty getConnectionProperty()
	{
		return DriverProperty.CustomizedSysTableColumns;
	}

	@Override
	public List<ResultRow> getRows (ProviderConnection context, BoundedRowSet pr,
		SqlParameterList options) throws Exception
	{
		CacheConnectionBase conn = (CacheConnectionBase) ((MetadataConnection)context).getSourceConnection ();
		// Both properties default to false when the connection does not set them.
		boolean negScale = conn.getBoolean(DriverProperty.SupportsNegativePrecisionScale, false);
		boolean showTimeCheck =  conn.getBoolean(DriverProperty.ReportTimeCheckColumn, false);
		
		// When the Columns table is in use, catalog, schema and table each narrow to a single
		// restriction value instead of a list.
		boolean columnsTableUsed = ConnectionStringParser.isTableUsed(conn, "Columns");
		
		String catalogNames [] = columnsTableUsed ? new String [] {getRestriction (pr, "CatalogName", options)} : getRestrictions (pr, "CatalogName", options);
		String schemaNames [] = columnsTableUsed ? new String [] {getRestriction (pr, "SchemaName", options)} : getRestrictions (pr, "SchemaName", options);
		String tableNames [] = columnsTableUsed ? new String [] {getRestriction (pr, "TableName", options)} : getRestrictions (pr, "TableName", options);
		String pat = getRestriction (pr, "ColumnName", options);
		String isPseudoColumnString = getRestriction (pr, "IsPseudoColumn", options);		
		String isKeyString = getRestriction (pr, "IsKey", options);	
		String odbcTypeCodeString = getRestriction (pr, "IsOdbcTypeCode", options);		
		// A missing or unparsable restriction leaves each flag false.
		boolean pseudoColumns = StringUtil.parseBooleanStrict(isPseudoColumnString, false);
		boolean keys = StringUtil.parseBooleanStrict(isKeyString, false);
		boolean convertTypeCodes = StringUtil.parseBooleanStrict(odbcTypeCodeString, false);
		
		FlagSet fl = new FlagSet ();

		fl.allowNull = true;
		fl.allowEmpty = false;
		fl.ordered = true;
		fl.descending = true;
		fl.cached = true;
		// distinct is set only when ShowAPICallColumn is on; the set flags go to every
		// getColumnMetadataFiltered call below.
		if (conn.getBooleanProperty("ShowAPICallColumn", false))
		{
			fl.distinct = true;
		}

		// Defaults to true, taking each column's own ordinal; false switches to the counter kept
		// in orders.
		boolean naturalOrdinal = conn.getBooleanProperty("NaturalColumnOrdinal", true);
		
		ColumnList ci = new ColumnList ();
		List tbls = listTables (catalogNames, schemaNames, tableNames);
		for (int i = 0; i < tbls.size (); i++)
		{
			// Each entry is a catalog, schema and table triple; only columns matching pat are
			// fetched.
			String list[] = (String []) tbls.get (i);
			try
			{
				ci.addElements (conn.getColumnMetadataFiltered(list [0], list [1], list [2], pat, fl));
			}
			catch (Exception e)
			{
				// A failure is rethrown if shouldRethrow says so; an ignorable one ends the call
				// with an empty result, dropping columns already gathered; any other failure skips
				// that table.
				if (shouldRethrow (context, e)) throw e;
				if (ErrorChainFactory.isIgnorable(e))
					return new ArrayList<ResultRow> ();
			}//if
		}//for

		if (ci.count() == 0) return new ArrayList<ResultRow> ();

		PseudoColumnFilter filter = conn.getPseudoColumnFilter();
		Hashtable orders = null;
		// orders exists only when naturalOrdinal is false, which is the only branch that reads it.
		if (!naturalOrdinal)
				orders = new Hashtable();		
		
		List<ResultRow> rows = new ArrayList<ResultRow> ();
		CustomSystemTableColumn cd[] = selectExtraColumns (addTimeCheckColumns(getExtraColumns(context), showTimeCheck),
				conn.getBooleanProperty ("IncludeExtraInfo", false));
		ColumnDescriptor[] constantColumns = mergeColumns (columns, cd);
		HashMap nameMap = buildNameMap (constantColumns);
		AbstractOpFactory opFactory = conn.getOpFactory();
		for (int i = 0; i < ci.count (); i++)
		{
			ColumnDescriptor column = ci.getColumn (i);
			String tableName = column.getTable ();
			String columnName = column.getColumnName ();
			boolean pseudoColumn = StringUtil.parseBooleanStrict(column.getProperty ("IsPseudoColumn"), false);
			// When pseudo-columns are requested only they pass; otherwise a pseudo-column passes
			// only if the connection's filter matches its table and column, and ordinary columns
			// always pass.
			if (pseudoColumns)
			{
				if (!pseudoColumn)
					continue;
			}//if
			else
			{
				if (pseudoColumn)
				{
					if (!filter.matches (tableName, columnName))
						continue;
				}//if
			}//else
			// A non-empty default value also counts as a key here, for the keys filter and the
			// display size, while position 15 reports column.isKey() alone.
			boolean isKey = column.isKey () || !StringUtil.isEmpty (column.getDefaultValue ());
			if (keys)
			{
				if (!isKey)
					continue;
			}//if
			int type = column.getDataType ();
			String typeName = ColumnConverter.resolveTypeName (column, conn.getColumnTypeConverter());
			int size = column.getColumnSize ();
			int scale = column.getScale ();
			boolean isArray = StringUtil.parseBooleanStrict(column.getProperty ("IsArray"), false);
			String defaultValue = column.getProperty ("DefaultValue");
			Vector row = new Vector (constantColumns.length);
			// setSize fills every slot with null, so positions left unset below (6, 7, 8, 16, 20)
			// stay null.
			row.setSize (constantColumns.length);
			row.set (0, column.getCatalog ());
			row.set (1, column.getSchema ());
			row.set (2, tableName);
			row.set (3, columnName);
			row.set (4, intToString (convertTypeCodes ? toOdbcTypeCode(type) : type));
			row.set (5, typeName);
			// A size of -1 leaves Length and DisplaySize null.
			if (size > -1)
			{
				row.set (6, intToString (size));
				row.set (7, intToString (opFactory.getColumnDisplaySize (type, size, scale, typeName, isKey)));
			}//if
			// A negative scale is written only when the connection supports it.
			if (scale > -1 || negScale)
			{
				row.set (8, intToString (scale));
			}//if
			row.set (9, column.isNullable () ? "true" : "false");
			row.set (10, column.getRemarks ());
			int ordinal = 0;
			if(naturalOrdinal)
				ordinal = column.getOrdinal();
			else
			{
				// Ordinals count per catalog, schema and table key in fetch order: the first
				// column of a table gets 0, is stored, and the next gets 0 + 1 = 1.
				String key = SharedMetadataCache.makeKey(column.getCatalog(), column.getSchema(), column.getTable());
				if(orders.containsKey(key))
				{
					ordinal = ((Integer)orders.get(key)).intValue() + 1;
				}
				orders.put(key, ordinal);
			}
			row.set (11, intToString (ordinal));
			row.set (12, column.isAutoIncrement () ? "true" : "false");		
			row.set (13, column.isDbGenerated () ? "true" : "false");		
			row.set (14, column.isReadOnly () ? "true" : "false");		
			row.set (15, column.isKey () ? "true" : "false");
			// As with scale, a negative precision is written only when negative precision and
			// scale are supported.
			if (column.getPrecision () > -1 || negScale)
			{
				row.set (16, intToString (column.getPrecision ()));
			}//if
			row.set (17, column.isHidden () ? "true" : "false");
			row.set (18, isArray ? "true" : "false");
			row.set (19, pseudoColumn ? "true" : "false");
			
			if(defaultValue != null)
				row.set(20, defaultValue);
			
			// fillExtraValues receives the row and the selected extra columns after the fixed
			// positions are set.
			fillExtraValues (cd, row, column);
			Attribute record = new Attribute ("", new ItemAttributes(false, nameMap, row, null));
			rows.add (new RssItemWrapper (record, true));
		}//for
		
		return rows;
	}//getRows(

	@Override
	public ColumnDescriptor[] getColumns (ProviderConnection context) throws Exception
	{
		CacheConnectionBase conn = (CacheConnectionBase) ((MetadataConnection) context).getSourceConnection ();
		// Builds the same merged descriptor array as getRows, so the declared columns line up with
		// the row values.
		boolean showTimeCheck = conn.isEnabled(DriverProperty.ReportTimeCheckColumn);
		CustomSystemTableColumn cd[] = selectExtraColumns (addTimeCheckColumns(getExtraColumns(context), showTimeCheck),
				conn.getBooleanProperty ("IncludeExtraInfo", false));
		ColumnDescriptor[] constantColumns = mergeColumns (columns, cd);
		return constantColumns;
	}//getColumns(

	private CustomSystemTableColumn[] addTimeCheckColumns(CustomSystemTableColumn[] colDefs, boolean showTimeCheck) 
	{
		// When the time-check columns are off, the given array is returned as is; otherwise a new
		// array with two boolean columns defaulting to "false" is appended after the originals.
		if(!showTimeCheck)
			return colDefs;
		ArrayList<CustomSystemTableColumn> colList = new ArrayList<CustomSystemTableColumn> ();
		colList.addAll(Arrays.asList(colDefs));		
		CustomSystemTableColumn tc = new CustomSystemTableColumn("IsTimeCheckColumn",
				"isTimeCheckColumn", "false", java.sql.Types.BOOLEAN);
		tc.setContext (options);
		colList.add(tc);
		CustomSystemTableColumn tco = new CustomSystemTableColumn("CanOrderTimeCheckColumn",
				"canOrderTimeCheckColumn", "false", java.sql.Types.BOOLEAN);
		tco.setContext (options);
		colList.add(tco);
		return colList.toArray (new CustomSystemTableColumn [0]);
	}

	private static String intToString (int value)
	{
		return String.valueOf (value);
	}//intToString(
}//class TableColumnsMetadata
