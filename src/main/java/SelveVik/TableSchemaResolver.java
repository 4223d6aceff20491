package SelveVik;

import java.util.Hashtable;
import java.util.List;

/**
 * Resolves criteria against a set of table schema columns.
 */
public class TableSchemaResolver extends CriteriaResolver {
    private Hashtable<String,ColumnList> tablesByName;
    private ColumnDescriptor[] columns;
    private boolean strict;

    /**
     * Constructor
     */
    public TableSchemaResolver(ColumnDescriptor[] columns) {
        this.columns = columns;
        strict = false;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    @Override
    public ColumnDescriptor resolveCriteria(TableSource data,
        NamedTypeBase criteria) throws Exception {
        // See if we need to index the table names
        if(tablesByName == null) {
            tablesByName = indexTables(columns);
        }

        // START: determine table that is referenced

        // Try search to see if CriteriaBase has table
        String tableName = null;
        TableSource sourceTable = criteria.getSourceNode();

        // USE: first source table or table passed in
        if((sourceTable != null) && !StringUtil.isEmpty(sourceTable.getAlias())) {
            data = sourceTable;
        }

        // Get table name
        if(data != null) {
            tableName = data.getAlias();

            // The alias is preferred; the table name is used only when the alias is empty.
            if(StringUtil.isEmpty(tableName)) {
                tableName = data.getName();
            }
        }

        // Table was not passed in or CriteriaBase not found
        if(StringUtil.isEmpty(tableName)) { // was not passed in
            // Columns without a table key are grouped under this key by indexTables, so
            // unqualified criteria search that group.
            return findColumn("__no_table_ref_#cdata", criteria);
        }

        // END: determine table that is referenced

        // Locate column
        ColumnDescriptor column = findColumn(tableName, criteria);

        // START: attempt to find (handle NS differences)
        if(column == null) {
            // If the named table has no such column, the group of columns without a table is tried
            // next.
            column = findColumn("__no_table_ref_#cdata", criteria);
        }

        // END: attempt to find (handle NS differences)

        return column;
    }

    /**
     * Returns columns in the same order as the column metadata.  This is
     * in table order.
     *
     * @param    ms Meta data source
     * @param    safeTableName Table name used when the rows have none
     * @param    tables List of ResultRow objects
     *
     * @return    Table schema columns
     */
    static public ColumnDescriptor[] buildColumns(ConnectionView ms, String safeTableName,
        List<ResultRow> tables) throws Exception {
       ColumnDescriptor[] actualCols = null;
        String tableName = null;

        // Find first table
        for(int t = 0; t < tables.size() && (tableName == null); t++) {
            // The first row with a non-null TableName decides the table for all rows.
            tableName = (tables.get(t)).getValue("TableName");
        }

        // START: Fix value as needed
        if(StringUtil.isEmpty(tableName)) {
            tableName = safeTableName;
        }

        // END
        // Get the table columns
        actualCols = (new SysScriptConnection(ms, null)).
            buildColumnMetadata(tableName, tables, false);

        // The actualCols is in table order
        ColumnDescriptor[] cols = new ColumnDescriptor[actualCols.length];

        // Create table of columns
        for(int t = 0; t < actualCols.length; t++) {
            ColumnDescriptor actualCol = actualCols[t];

            // Try to get actual column name, if it is available
            String columnName = actualCol.getAttribute("BaseColumnName");

            if(columnName == null) {
                columnName = actualCol.getName();
            }

            // Create copy of type - set the column name to the same, safe name.  This is needed
            // so that the select statement references the correct value and the correct output
            // column name.
            cols[t] = ResultColumnInfo.fromBase(t,
                    actualCol.getTableName(), actualCol.getTableName(), columnName,
                        actualCol.getName(), actualCol);
        }

        return cols;
    }

     /**
     * Uses schema columns to build a select statement.
     *
     * @param    cols Columns
     * @param    table Table the columns belong to
     * @param    removeSecret Only keep columns that are visible
     * @param    provider Optional provider used to resolve tables and columns
     *
     * @return    select statement
     */
    static public BoundedRowSet buildSchema(ColumnDescriptor[] cols,
            TableSource table, boolean removeSecret, ResultNode provider)
            throws Exception {
        // A null or empty column array is reported as a schema error rather than an empty select.
        if((cols != null) && (cols.length > 0)) {
            NamedColumn namedColumn;
           CloneableList<NamedTypeBase> elements = new CloneableList<NamedTypeBase>();

            // Build column list
            for(int t = 0; t < cols.length; t++) {
                ColumnDescriptor info = cols[t];

                // Skip NS columns as needed
                if(removeSecret && !info.isVisible()) {
                    continue;
                }

                // CriteriaBase must be resolved, if possible
                TableSource sourceNode = null;
                NamedTypeBase col = null;

                // The namespace, when present and found through the provider, gives the column
                // both a local name and its namespace; otherwise only the plain name is used.
                String colName = info.getNamespace();

                // Resolve things if we have a provider
                if(provider != null) {
                    if(!StringUtil.isEmpty(info.getTableName())) {
                        TableSource provided = provider.findTable(info.getTableName());

                        if(provided != null) {
                            sourceNode = TableSource.builder(
                                    provided.getAlias()).build();
                        }
                    }

                    if(!StringUtil.isEmpty(colName)) {
                        col = provider.findEntry(
                                info.getTableName(), colName);
                    }
                }

                if(col != null) {
                    namedColumn = new NamedColumn(sourceNode,
                            col.getLocalName(), colName);
                } else {
                    namedColumn = new NamedColumn(sourceNode,
                            info.getName());
                }

                // Add column
                elements.add(namedColumn);
            }

            // Add columns and table
            String realAlias = table.getAlias();

            return new SelectQuery(elements, null, null,
                null, null, false, TableSource.builder(
                    realAlias).build(), null, false, null, null, false, null);
        } else {
            throw ErrorBuilder.create(ErrorCategory.CORE,
                    "Unable to get schema.");
        }
    }

    /**
     * Builds a schema from table columns.  A rename attribute is maintained.
     *
     * @param    tableColumns Table columns
     * @param    aliasTableName Table name that all columns are generated against
     * @param    removeSecret Only keep columns that are visible
     *
     * @return    SqlStatement object
     */
    static public SqlStatement tableSchema(ColumnList tableColumns,
        String aliasTableName, boolean removeSecret) throws Exception {
        return tableSchemaWithMapping(tableColumns, aliasTableName,
            removeSecret, null);
    }

    /**
     * Builds a schema from table columns.  A rename attribute is maintained.
     *
     * @param    tableColumns Table columns
     * @param    aliasTableName Table name that all columns are generated against
     * @param    removeSecret Only keep columns that are visible
     * @param    provider Optional provider used to resolve tables and columns
     *
     * @return    SqlStatement object
     */
    static public SqlStatement tableSchemaWithMapping(ColumnList tableColumns,
        String aliasTableName, boolean removeSecret, ResultNode provider)
            throws Exception {
        NamedColumn namedColumn;

        // Same construction as buildSchema, but from a ColumnList and wrapped in an SqlStatement.
        if(!tableColumns.isEmpty()) {
            // Build column list
            CloneableList<NamedTypeBase> elements = new CloneableList<NamedTypeBase>();

            for(int t = 0; t < tableColumns.size(); t++) {
                // Skip NS columns as needed
                if(removeSecret && (removeSecret
                    && !tableColumns.isVisible(t))) {
                    continue;
                }

                // CriteriaBase must be resolved, if possible
                TableSource sourceNode = null;
                NamedTypeBase col = null;

                String colName = tableColumns.getNamespace(t);

                // Resolve things if we have a provider
                if(provider != null) {
                    if(!StringUtil.isEmpty(tableColumns.getTableName(t))) {
                        TableSource provided = provider.findTable(tableColumns.getTableName(t));

                        if(provided != null) {
                            sourceNode = TableSource.builder(
                                    provided.getAlias()).build();
                        }
                    }

                    if(!StringUtil.isEmpty(colName)) {
                        col = provider.findEntry(
                                tableColumns.getTableName(t), colName);
                    }
                }

                if(col != null) {
                    namedColumn = new NamedColumn(sourceNode,
                            col.getLocalName(), colName);
                } else {
                    namedColumn = new NamedColumn(sourceNode,
                            tableColumns.getName(t));
                }

                // Add column
                elements.add(namedColumn);
            }

            // Add columns and table
            SelectQuery selectStatement = new SelectQuery(elements, null, null, null, null, false, TableSource.builder(
                        aliasTableName).build(), null, false, null, null, false, null);

            return new SqlStatement(selectStatement);
        } else {
            throw ErrorBuilder.create(ErrorCategory.CORE,
                "Unable to get schema.");
        }
    }

    /**
     * Groups the columns by table name
     */
    private static Hashtable<String,ColumnList> indexTables(ColumnDescriptor[] tableColumns) {
        Hashtable<String,ColumnList> indexedColumns = new Hashtable<String, ColumnList>();

        // No tables were found
        if(tableColumns == null) {
            return indexedColumns;
        }

        // This will process the whole list of columns (regardless of table) and
        // will assemble the list based on table name
        for(int t = 0; t < tableColumns.length; t++) {
            // Find location - if one of the supplied tables, use it, otherwise, create it
            ColumnDescriptor ci = tableColumns[t];
            // A result column is keyed by the table alias it was read under; one read unqualified has none
            String key = ci instanceof ResultColumnInfo ? ci.getTableAlias() : ci.getTable();

            // Keys are lowercased so lookups in findColumn, which also lowercases, ignore case.
            key = StringUtil.isEmpty(key) ? "__no_table_ref_#cdata"
                    : key.toLowerCase();

            ColumnList tableToUse = null;

            // Get preferred table
            if(indexedColumns.containsKey(key)) {
                tableToUse = indexedColumns.get(key);
            } else {
                tableToUse = new ColumnList();
                indexedColumns.put(key, tableToUse);

                // Try to get an internal name
                String internalName = ci.getAttribute("InternalTableName");

                // The internal table name maps to the same ColumnList, so both names find the same
                // columns.
                if(!StringUtil.isEmpty(internalName)) {
                    indexedColumns.put(internalName.toLowerCase(), tableToUse);
                }
            }

            // Add column
            tableToUse.add(ci);
        }

        return indexedColumns;
    }

    /**
     * Finds the column from given the table name and the criteria
     */
    private ColumnDescriptor findColumn(String tableName,
        NamedTypeBase criteria) throws Exception {
        tableName = tableName.toLowerCase();

        ColumnList columns = null;

        if(tablesByName.containsKey(tableName)) {
            columns = tablesByName.get(tableName);
        }

        if(columns != null) {
            // Try to resolve by namespace
            boolean strictColumns = strict;

            // Criteria other than NamedColumn always match by namespace when they have one.
            if(!strictColumns && !(criteria instanceof NamedColumn)) {
                strictColumns = true;
            }

            String ns = criteria.getNamespace();
            int location = -1;

            // With no namespace the match falls back to the local name.
            if(strictColumns && !StringUtil.isEmpty(ns)) {
                location = columns.indexOf(null, ns);
            } else {
                location = columns.indexOf(criteria.getLocalName(), null);
            }

            if(location > -1) { // found a match
                return columns.getColumn(location);
            }
        }

        return null;
    }

}
