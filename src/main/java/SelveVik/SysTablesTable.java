/*
 * Serves the sys_tables system table, with one row per table-like object reported by the source
 * connection. init fills nine base columns; getColumns and getRows both extend those columns with
 * the same filtered custom column definitions, so each row vector lines up with the reported
 * columns. getRows gathers name filters from the request, queries table metadata for each catalog,
 * schema and table name combination, and maps each Table into a row of names, type, remarks, four
 * boolean flags and any extra columns. getColumns and getRows both read the columns array that
 * init fills.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

@SuppressWarnings({"JavaDoc"})
class SysTablesTable extends AbstractSystemTable
{

    public SysTablesTable() throws Exception
    {
        super("sys_tables");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws Exception
    {
        // Positions 0 to 8 here are the indexes getRows writes for each table, so reordering one
        // requires reordering the other.
        super.columns = new ColumnDescriptor[9];
        super.columns[0] = textColumn(0, "CatalogName", 255);
        super.columns[1] = textColumn(1, "SchemaName", 255);
        super.columns[2] = textColumn(2, "TableName", 512);
        super.columns[3] = textColumn(3, "TableType", 512);
        super.columns[4] = textColumn(4, "Description", 512);
        super.columns[5] = booleanColumn(5, "IsInsertable");
        super.columns[6] = booleanColumn(6, "IsUpdateable");
        super.columns[7] = booleanColumn(7, "IsDeletable");
        super.columns[8] = booleanColumn(8, "IsStandardTable");
        super.init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DriverProperty getConnectionProperty()
    {
        return DriverProperty.CustomizedSysTables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ColumnDescriptor[] getColumns(ProviderConnection context) throws Exception
    {
        // The context must be a MetadataConnection whose source connection is a
        // CacheConnectionBase, or the casts throw ClassCastException; IncludeExtraInfo defaults to
        // false and decides which custom columns filterColumns keeps.
        CacheConnectionBase connectionBase = (CacheConnectionBase) ((MetadataConnection) context).getSourceConnection();
        final CustomSystemTableColumn[] columnDefinitions = loadColumnDefinitions(context);
        boolean includeExtraInfo = connectionBase.getBooleanOption("IncludeExtraInfo", false);
        final CustomSystemTableColumn[] filteredColumnDefs = filterColumns(columnDefinitions, includeExtraInfo);
        return applyExtraInfo(this.columns, filteredColumnDefs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultRow> getRows(ProviderConnection iContext, BoundedRowSet request, SqlParameterList parameters) throws Exception
    {
        CacheConnectionBase connectionBase = (CacheConnectionBase) ((MetadataConnection) iContext).getSourceConnection();
        // With the Tables flag set, catalog, schema and table each keep only the first requested
        // value; otherwise all requested values go to combineNames, while table types always use
        // getValuesAll.
        boolean tables = ConnectionStringParser.isFlagSet(connectionBase, "Tables");
        String[] catalogAliases = tables ? new String[] {firstValue(request, "CatalogName", parameters)} : getValues(request, "CatalogName", parameters);
        String[] schemaNames = tables ? new String[] {firstValue(request, "SchemaName", parameters)} : getValues(request, "SchemaName", parameters);
        String[] tableNames = tables ? new String[] {firstValue(request, "TableName", parameters)} : getValues(request, "TableName", parameters);
        String[] tableTypes = getValuesAll(request, "TableType", parameters);
        final TableMetadataOptions options = new TableMetadataOptions();
        options.expandCatalogSchemas = connectionBase.getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
        // The name filters are LIKE patterns (% and _), as sys_tablecolumns reads its own.
        options.ignoreCase = true;
        options.includeSynonyms = false;
        options.includeIndexes = true;
        options.includeTables = true;
        options.includeViews = true;
        options.sortTables = connectionBase.getBooleanProperty(DriverProperty.SortTables, true);
        options.includeProcedures = true;

        // get the tables
        final TableMetaDataList list = new TableMetaDataList();
        // Each element is a String[] read as catalog, schema and table at indexes 0, 1 and 2.
        List nameCombos = combineNames(catalogAliases, schemaNames, tableNames);
        for (int index = 0; index < nameCombos.size(); index++)
        {
            String[] names = (String[]) nameCombos.get(index);
            // shouldRethrow decides whether a failure propagates; a table-not-found error ends the
            // whole call with an empty list, discarding tables already gathered from earlier
            // combinations, and any other error is ignored so the loop moves on to the next
            // combination.
            try
            {
                list.addElements(connectionBase.getTableMetadataFiltered(names[0], names[1], names[2], tableTypes, options));
            }
            catch (Exception iException)
            {
                if (shouldRethrow(iContext, iException))
                {
                    throw iException;
                }

                if (ErrorChainFactory.isTableNotFound(iException))
                {
                    return new ArrayList();
                }
            }
        }

        // With no matching tables, an empty list is returned before any column definitions are
        // loaded.
        if (list.size() == 0)
        {
            return new ArrayList();
        }
        // convert tables to ResultRows

        final List<ResultRow> rows = new ArrayList<ResultRow>();

        // The same loading and filtering as in getColumns is repeated, so the row width matches
        // the columns reported.
        final CustomSystemTableColumn[] columnDefinitions = loadColumnDefinitions(iContext);
        boolean includeExtraInfo = connectionBase.getBooleanOption("IncludeExtraInfo", false);
        final CustomSystemTableColumn[] filteredColumnDefs = filterColumns(columnDefinitions, includeExtraInfo);
        final ColumnDescriptor[] columnInfos = applyExtraInfo(this.columns, filteredColumnDefs);

        ItemAttributes itemAttributes;
        // The name index is built once from columnInfos and passed to every row's ItemAttributes.
        HashMap nameIndex = buildNameIndex(columnInfos);
        for (int index = 0; index < list.size(); index++)
        {
            final Table table = list.getTable(index);
            final Vector values = new Vector(columnInfos.length);
            // setSize pads the vector with nulls to the full column count, so set works at any
            // index up to the last extra column.
            values.setSize(columnInfos.length);
            // For a view, compared ignoring case, the fallback passed to resolveFlag is false for
            // all three permission flags; for other types it is true for IsUpdateable and null for
            // IsInsertable and IsDeletable.
            boolean isViewTable = StringUtil.equalsIgnoreCase("VIEW", table.getType());
            // insert the information into a new resultRow
            values.set(0, table.getCatalog());
            values.set(1, table.getSchema());
            values.set(2, table.getName());
            values.set(3, table.getType());
            values.set(4, table.getRemarks());
            values.set(5, resolveFlag(table.getAttribute("IsInsertable"), isViewTable ? "false" : null));
            values.set(6, resolveFlag(table.getAttribute("IsUpdateable"), isViewTable ? "false" : "true"));
            values.set(7, resolveFlag(table.getAttribute("IsDeletable"), isViewTable ? "false" : null));
            // IsStandardTable is parsed strictly with a false default and is stored only as the
            // string true or false.
            values.set(8, StringUtil.parseBooleanStrict(table.getAttribute("IsStandardTable"), false) ? "true" : "false");
            fillExtraInfo(filteredColumnDefs, values, table);
            // Each row is wrapped in an RssItemWrapper around an Attribute with an empty name.
            itemAttributes = new ItemAttributes(false, nameIndex, values, null);
            rows.add(new RssItemWrapper(new Attribute("", itemAttributes), true));
        }
        return rows;
    }
}
