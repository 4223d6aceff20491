/*
 * Reports the primary-key columns of one table to a script context as index rows. visit takes the
 * connection and the catalog, schema and table names from the context, then fetches that table's
 * column metadata. For each key column it defines the index, column and base names plus fixed key,
 * unique and type values, then resets the context.
 */
package SelveVik;

public class IndexInfoProvider implements Resolvable
{

    @Override
    public String getName()
    {
        // Has no name.
        return null;
    }

    /**
     * Context from the latest visit; each key column's values are written into it.
     */
    private ScriptContext context;


    private CacheConnectionBase connection;


    // Defines index information for each key column of the requested table.
    @Override
    public void visit(ScriptContext context)

            throws CodedException2
    {
        this.context = context;
        // The cast runs before the try block, so an attribute of another type throws a
        // ClassCastException that is not wrapped as a metadata error.
        this.connection = (CacheConnectionBase)
           context.getAttribute("connection");

        StatementHandle schemaCmd = null;

        ResultRowCursor rows = null;

        String catalogName = this.context.lookupName("catalogName");

        String schemaName = this.context.lookupName("schemaName");

        String tableName = this.context.lookupName("tableName");

        try
        {
            FlagSet flagsToUse = new FlagSet();
            // Every column is scanned, but only key columns define values; a table with none
            // defines nothing.
            for (ColumnDescriptor column : connection.getColumnMetadata(catalogName, schemaName, tableName, flagsToUse)) {
                if (column.isPrimaryKey()) {
                    // Every key column gets the primary key's index name (as SysScriptConnection
                    // names it). Each is reported as a unique key.
                    this.context.defineName("IndexName",
                    ConnectionStringParser.buildIndexName(column.getCatalog(), column.getSchema(), column.getTable(), "PRIMARYKEY"));

                    this.context.defineName("ColumnName", column.getColumnName());

                    this.context.defineName("BaseCatalogName", column.getCatalog());

                    this.context.defineName("BaseSchemaName", column.getSchema());

                    this.context.defineName("TableName", column.getTable());
                    this.context.defineName("IsKey", "true");
                    this.context.defineName("IsUnique", "true");
                    this.context.defineName("IndexType", "3");
                    // Called once per key column, after all its names are defined.
                    this.context.reset();
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup or the name definitions is rethrown wrapped in the
            // metadata category.
            throw ErrorBuilder.wrap(e, ErrorCategory.METADATA);
        }
        finally
        {
            if (rows != null)
            {
                try
                {
                    rows.close();
                }
                catch (Exception ignored)
                {
                    // Ignore error
                }
            }
            if (schemaCmd != null)
            {
                try
                {
                    schemaCmd.reset();
                }
                catch (Exception ignored)
                {
                    // Ignore error
                }
            }
        }
    }
}
