/*
 * Routes a connection's transaction control, metadata queries, data queries and DDL through named
 * ".rsd" scripts, and combines or falls back to an optional delegate provider. Most methods first
 * load a script by name through loadScriptText. An empty result means the script is absent, and
 * the method then asks the delegate, returns a default, or throws. Script results come back as
 * ResultRow lists, are read by column name, and are turned into descriptor objects. A property
 * value of "User" for MetadataSources skips the scripts for tables, columns, indexes, procedures
 * and functions. Instance state guards schema-file generation against re-entry and caches the
 * allowed operations parsed from the data script.
 */
package SelveVik;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SysScriptConnection extends AbstractDataProvider
{
    public SysScriptConnection(ConnectionView context, ProviderConnection delegate)
    {
        // The context is cast to ProviderContext, so a ConnectionView that is not also a
        // ProviderContext fails here with ClassCastException. The delegate may be null, and every
        // use of delegate in this class checks for null first.
        super((ProviderContext) context, delegate);
    }
    
    /**
     * Looks up "<script>.rsd" through the connection helper. It returns null when nothing
     * resolves, and otherwise whatever StringUtil.orDefault picks from the entry's label and the
     * file name. For example, "sys_tables" is looked up as "sys_tables.rsd". Callers treat a null
     * or empty return as "this script does not exist".
     */
    private String loadScriptText(String script)
    throws CodedException2
    {
        // The ".rsd" extension is appended here, so callers pass bare names such as
        // "sys_transaction".
        String scriptName = script + "." + "rsd";

        PropertyEntry entry = getConnectionHelper().resolveFile(scriptName);
        if (entry == null)
            return null;
            
        return  StringUtil.orDefault(entry.label, scriptName);
    }

    @Override
    public boolean isConnected() throws Exception
    {
    
        // The transaction methods below all use the single sys_transaction script and say what to
        // do through a "Verb" parameter. The verbs are GETAUTOCOMMIT here, SETAUTOCOMMIT, BEGIN,
        // COMMIT, ROLLBACK and SETISOLATIONLEVEL.
        String scriptText = loadScriptText("sys_transaction");
        
        if (StringUtil.isEmpty(scriptText))
        {
            //without a script, ask the delegate; auto-commit is on otherwise.
            if (delegate != null) {
                return delegate.isConnected();
            }

            // With neither a script nor a delegate, the connection is reported as connected.
            return true;
        }
        
        Hashtable params = new Hashtable();
        params.put("Verb", "GETAUTOCOMMIT");
        
        // Only the script text and the Verb table are passed; the null session, statement and
        // context arguments mean the call is not tied to any running statement.
        List rows = fetchRawRecords(null, null, null, 0, scriptText, params, 0, ServiceCallType.CALL_TABLE_META);
        if (rows != null && rows.size() > 0) {
            ResultRow row = (ResultRow)rows.get(0);
            // Only the first row is read, and only its "autocommit" column; true is passed as the
            // fallback to parseBooleanStrict. A null or empty row list falls through to the return
            // of true below.
            return StringUtil.parseBooleanStrict(row.getValue("autocommit"), true);
        }
        
        return true;
    }

    @Override
    public void setAutoCommit(boolean value) throws Exception
    {
        // Without the script, the delegate still receives the value, and the method returns
        // without error even when there is no delegate, so the setting is silently dropped.
        String scriptText = loadScriptText("sys_transaction");
        
        if (StringUtil.isEmpty(scriptText))
        {
            if (delegate != null) {
                delegate.setAutoCommit(value);
            }
            
            //ignore setting autocommit.
            return; 
        }

        Hashtable params = new Hashtable();
        params.put("Verb", "SETAUTOCOMMIT");
        // The flag goes to the script as the text "true" or "false", not as a Boolean object.
        params.put("AutoCommit", value ? "true" : "false");
        
        // The script's rows are discarded; only the script's side effect matters for
        // SETAUTOCOMMIT.
        fetchRawRecords(null, null, null, 0, scriptText, params, 0, ServiceCallType.CALL_TABLE_META);
    }

    @Override
    public void flushBatch() throws Exception
    {
        // flushBatch maps to the BEGIN verb of the transaction script; with no script it forwards
        // to the delegate or does nothing.
        String scriptText = loadScriptText("sys_transaction");
        
        if (StringUtil.isEmpty(scriptText))
        {
            if (delegate != null) {
                delegate.flushBatch();
            }
            
            //ignore init transaction.
            return; 
        }

        Hashtable params = new Hashtable();
        params.put("Verb", "BEGIN");
        
        // As with the other verb calls, any exception the script raises propagates to the caller
        // unchanged.
        fetchRawRecords(null, null, null, 0, scriptText, params, 0, ServiceCallType.CALL_TABLE_META);
    }

    @Override
    public void resetSession() throws Exception
    {
        // resetSession maps to the COMMIT verb; with no script it forwards to the delegate's
        // resetSession.
        String scriptText = loadScriptText("sys_transaction");
        
        if (StringUtil.isEmpty(scriptText))
        {
            if (delegate != null) {
                delegate.resetSession();
            }
            
            //ignore transaction commit.
            return; 
        }

        Hashtable params = new Hashtable();
        params.put("Verb", "COMMIT");
        
        fetchRawRecords(null, null, null, 0, scriptText, params, 0, ServiceCallType.CALL_TABLE_META);
    }

    @Override
    public void abort() throws Exception
    {
        // abort maps to the ROLLBACK verb; with no script it forwards to the delegate's abort.
        String scriptText = loadScriptText("sys_transaction");
        
        if (StringUtil.isEmpty(scriptText))
        {
            if (delegate != null) {
                delegate.abort();
            }
            
            //ignore transaction abort.
            return; 
        }

        Hashtable params = new Hashtable();
        params.put("Verb", "ROLLBACK");
        
        fetchRawRecords(null, null, null, 0, scriptText, params, 0, ServiceCallType.CALL_TABLE_META);
    }
    
    @Override
    public void setFetchSize(int size) throws Exception
    {
        // The size argument selects an isolation level only when the transaction script exists. In
        // the no-script branch the delegate receives the raw size unchanged.
        String scriptText = loadScriptText("sys_transaction");
        
        if (StringUtil.isEmpty(scriptText))
        {
            if (delegate != null) {
                delegate.setFetchSize(size);
            }
            
            //ignore isolation level.
            return; 
        }

        Hashtable params = new Hashtable();
        params.put("Verb", "SETISOLATIONLEVEL");
        
        // Size codes map to isolation levels as follows: 256 gives READ UNCOMMITTED, 4096 gives
        // READ COMMITTED, 65536 and -1 both give REPEATABLE READ, and 1048576 gives SERIALIZABLE.
        // Any other value, such as 100, throws "Feature is not supported." before the script is
        // called.
        switch (size) {
            case 4096:
                params.put("IsolationLevel", "READ COMMITTED");
                break;
            case 256:
                params.put("IsolationLevel", "READ UNCOMMITTED");
                break;
            case 65536:
                params.put("IsolationLevel", "REPEATABLE READ");
                break;
            case 1048576:
                params.put("IsolationLevel", "SERIALIZABLE");
                break;
            case -1:
                params.put("IsolationLevel", "REPEATABLE READ");
                break;
            default:
                throw ErrorBuilder.create(ErrorCategory.RSB,
                    "Feature is not supported.");
        }
        
        fetchRawRecords(null, null, null, 0, scriptText, params, 0, ServiceCallType.CALL_TABLE_META);
    
    }
    
    /**
     * Intentionally empty: there is no warning state to clear.
     */
    @Override
    public void clearWarnings()
    throws Exception
    {
    
    
    }
    
    @Override
    public CatalogEntry[] getCatalogs()
    throws Exception
    {
        // Delegate catalogs are added first and script catalogs after them. Duplicates between the
        // two sources are kept.
        List catalogList = new ArrayList();
        
        //get all the catalogs from delegate. The request must go to the delegate.
        if (delegate != null) {
            CatalogEntry[] system = delegate.getCatalogs();
            if (system != null)
            {
                for (CatalogEntry scheme : system)
                {
                    catalogList.add(scheme);
                }
            }
        }
        
        // The script is required. When it is missing the method throws "Invalid object name
        // 'sys_catalogs.rsd'", even if the delegate already returned catalogs, and the collected
        // delegate entries are not returned.
        String script = loadScriptText("sys_catalogs");
        if (StringUtil.isEmpty(script)) {
            throw ErrorBuilder.create(ErrorCategory.RSB,
                    "Invalid object name '{0}'.", new Object[]{"sys_" + "catalogs" + ".rsd"});
        }
    
        // Catalogs are read with the CALL_CONNECT call type and no parameters, unlike the
        // CALL_TABLE_META calls used for tables, columns and routines.
        List result = fetchRawRecords(null, null, null, 0, script, null, 0, ServiceCallType.CALL_CONNECT);
        if (result != null)
        {
            // A single collector is shared by all rows. It is built with a null name list, so it
            // gets no list of standard column names.
            ParameterCollector collector = new ParameterCollector(null);
            Iterator rowIter = result.iterator();
            while (rowIter.hasNext())
            {
                ResultRow row = (ResultRow) rowIter.next();
                
                String base = row.getValue("BaseCatalogName");
                
                List children = collector.collect(row);
                // Each script row becomes one CatalogEntry, named by its BaseCatalogName, with the
                // collector's per-row list as the entry's children.
                catalogList.add(new CatalogEntry(base, children));
            }
        }
                    

        return (CatalogEntry[]) catalogList
                .toArray(new CatalogEntry[catalogList.size()]);        
    }
    
    @Override
    public NameList[] getSchemas(String catalog)
    throws Exception
    {
        // Like getCatalogs, delegate schemas come first, script schemas are appended, and a
        // missing sys_schemas script throws even when the delegate supplied rows.
        List schemaList = new ArrayList();
        
        //get all the schemas from delegate. The request must go to the delegate.
        if (delegate != null) {
            NameList[] system = delegate.getSchemas(catalog);
            if (system != null)
            {
                for (NameList scheme : system)
                {
                    schemaList.add(scheme);
                }
            }
        }
        
        String script = loadScriptText("sys_schemas");
        if (StringUtil.isEmpty(script)) {
            throw ErrorBuilder.create(ErrorCategory.RSB,
                    "Invalid object name '{0}'.", new Object[]{"sys_" + "schemas" + ".rsd"});
        }
    
        Hashtable context = new Hashtable();
        
        // The catalog filter is passed to the script only when given; a null catalog leaves the
        // script free to return schemas of every catalog.
        if (catalog != null)
        {
            context.put("CatalogName", catalog);
        }
        
    
        List result = fetchRawRecords(null, null, null, 0, script, context, 0, ServiceCallType.CALL_CONNECT);
        if (result != null)
        {
            Iterator rowIter = result.iterator();
            while (rowIter.hasNext())
            {
                ResultRow row = (ResultRow) rowIter.next();
                
                // The options list holds every non-null column of the row as alternating name and
                // value entries, including BaseCatalogName and BaseSchemaName themselves.
                List options = extractOptions(row);
                
                schemaList.add(new NameList(row.getValue("BaseCatalogName"),
                    row.getValue("BaseSchemaName"), options));
            }
        }
                    

        return (NameList[]) schemaList
                .toArray(new NameList[schemaList.size()]);
    }
    
    
    @Override
    public Table[] getTables(
            String catalog, 
            String schemaPattern,
            String tableNamePattern, 
            String[] types)
    throws Exception
    {
        Table[] result = null;
        
        // MetadataSources equal to "User" (case-insensitive) bypasses the sys_tables script, so
        // the delegate answers alone.
        String metaSources = context.getProperty("MetadataSources");
        
        if (!StringUtil.equalsIgnoreCase(metaSources, "User")) {
            // getTableList returns null only when sys_tables is missing. A script that matches
            // nothing returns an empty array, which is returned as is, and the delegate is not
            // consulted.
            result = getTableList(catalog, 
                    schemaPattern, tableNamePattern, types);
        }
        
        //get all the tables from delegate. The request must go to the delegate.
        if (result != null) {
            return result;
        }
        else if (delegate != null)
        {
            return delegate.getTables(catalog, schemaPattern, tableNamePattern, types);
        }
        else {
            // With neither a script result nor a delegate, callers get an empty array rather than
            // null.
            return new Table[]{};
        }
    }
    
    @Override
    public ColumnDescriptor[] getColumns(
            String catalog, 
            String schemaPattern,
            String tableNamePattern, 
            String columnNamePattern)
    throws Exception
    {
        ColumnDescriptor[] result = null;
        
        // The script result, when present, replaces the delegate entirely; the delegate is asked
        // only when getTableColumns returns null, which happens when sys_tables columns script is
        // absent or MetadataSources is "User".
        String metaSources = context.getProperty("MetadataSources");
        
        if (!StringUtil.equalsIgnoreCase(metaSources, "User")) {
            // getTableColumns returns null only when the sys_tablecolumns script is missing;
            // otherwise it returns an array, possibly empty.
            result = getTableColumns(catalog, schemaPattern, tableNamePattern);
        }
        
        //get all the columns from delegate. The request must go to the delegate.
        if (result == null && delegate != null)
        {
            result = delegate.getColumns(catalog, schemaPattern, 
                tableNamePattern, columnNamePattern);
        }        
        
        // The schemaGenerating flag is set for the duration of generation and cleared in finally.
        // Any call to getColumns on this instance while it is set skips generation entirely and
        // only returns the columns.
        if (!schemaGenerating) {
            int schemaFilesFlag = 0;
            
            try {
                schemaGenerating = true;
                //Methodology used to generate file names
                String option = context.getProperty("GenerateSchemaFiles");
                boolean ignoreFileGeneration = context.getBooleanProperty("_ignore_generateschemafiles", false);
                // Files are generated only when GenerateSchemaFiles matches "OnUse" under
                // equalsIgnoreCaseDefault, the _ignore_generateschemafiles property is not true,
                // and some columns were found.
                if (StringUtil.equalsIgnoreCaseDefault("OnUse", option) && !ignoreFileGeneration
                        && result != null) {            
                    // The lock is taken only when getHolder() returns a non-null holder.
                    // schemaFilesFlag records whether it was taken, so the finally block releases
                    // only a lock this call acquired.
                    if (getSchemaFilesLock().getHolder() != null) {
                        getSchemaFilesLock().acquire();
                        schemaFilesFlag = 1;
                    }
                    
                    // These three names track the table of the previous column; they start null,
                    // so the first column always triggers a file.
                    String catalogName = null, schemaName = null, tableName = null;
                    
                    // Columns are compared only with the one just before them, case-insensitively
                    // on table, schema and catalog. A file is ensured once per run of adjacent
                    // columns from the same table. For example, columns ordered t1.a, t1.b, t2.a,
                    // t1.c cause three calls: t1, t2, then t1 again.
                    for (ColumnDescriptor c : result) {
                        if (!StringUtil.equalsIgnoreCase(tableName, c.getTable()) ||
                            !StringUtil.equalsIgnoreCase(schemaName, c.getSchema()) ||
                            (!StringUtil.equalsIgnoreCase(catalogName, c.getCatalog()))) {
                            
                            ensureSchemaFile(
                                c.getCatalog(), c.getSchema(), c.getTable());
                            
                            catalogName = c.getCatalog();
                            schemaName = c.getSchema();
                            tableName = c.getTable();
                            
                        }
                    }                    
                }
                
            }
            finally {
                if (schemaFilesFlag != 0) {
                    getSchemaFilesLock().release();
                }
                schemaGenerating = false;
            }
        }

        // An absent result becomes an empty array, so this method never returns null.
        return result != null ? result : new ColumnDescriptor[0];
    }
    
    
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(
            String catalog, 
            String schemaPattern,
            String tableNamePattern)
    throws Exception
    {
        // Primary keys come only from the delegate; with no delegate the result is null, not an
        // empty array.
        if (delegate != null)
            return delegate.getPrimaryKeys(catalog, schemaPattern, tableNamePattern);
        else
            return null;
    }

    @Override        
    public ForeignKeyInfo[] getForeignKeys(
        String catalog, 
        String schemaPattern,
        String tableNamePattern, 
        int type)
        throws Exception
    {
        // Foreign keys likewise come only from the delegate, with null returned when there is
        // none.
        ForeignKeyInfo[] result = null;
        
        //The request must go to the delegate.
        if (delegate != null)
        {
            result = delegate.getForeignKeys(catalog, schemaPattern, 
                tableNamePattern, type);
        }
        
        return result;
    }
    
    @Override        
    public ColumnInfo[] getIndexes(
        String catalog, 
        String schemaPattern,
        String tableNamePattern)
        throws Exception
    {
        // Indexes never fall back to the delegate. With MetadataSources "User" or no sys_indexes
        // script, the else branch throws an unsupported error.
        List resultList = new ArrayList();
        String metaSources = context.getProperty("MetadataSources");
        
        String sql = StringUtil.equalsIgnoreCase(metaSources, "User") ? null
                : loadScriptText("sys_indexes");
        
        if (!StringUtil.isEmpty(sql)) {
            List rows = null;
            Hashtable params = new Hashtable();
            
            // Each filter is sent only when non-null, so a null argument leaves that dimension
            // unfiltered in the script.
            if (catalog != null)
                params.put("CatalogName", catalog);
                
            if (schemaPattern != null)
                params.put("SchemaName", schemaPattern);
                
            if (tableNamePattern != null)
                params.put("TableName", tableNamePattern);
            
            try {
                rows = fetchRawRecords(null, null, null, 0, sql, params, 0, ServiceCallType.CALL_TABLE_META);
            } catch (CodedException2 e) {
            
                // A failure with error code "404" gets a hint about identifier case appended, but
                // only when the CaseSensitive flag is on. The rebuilt error keeps the original
                // exception and code "404"; every other error is rethrown unchanged. The same
                // handling appears in each metadata script call below.
                if (context.getFlag(DriverProperty.CaseSensitive, false)
                    && StringUtil.equalsIgnoreCase("404", ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)e))) {
                    throw ErrorBuilder.withDetails(e, new ErrorDetails.Builder()
                        .setCategory(ErrorCategory.RSB).setMessage(
                            e.getMessage() + "\r\n"
                        + JdbcMessages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", 
                            DriverInfo2.dataSourceName))                          
                        .putProperty("exception.code", "404")
                        .buildWithDefaultCategory());
                }
                else {
                    throw e;
                }
            }
            
            // These flags decide whether row-level catalog and schema names may override the
            // context defaults.
            boolean bSchemasEnabled = context.isSupported(DriverProperty.SupportsMultipleSchemas);
            boolean bCatalogsEnabled = context.isSupported(DriverProperty.SupportsMultipleCatalogs);
            Hashtable temp = new Hashtable();
            int ordinalPos = 0;
            
            for (Iterator itRows = rows.iterator(); itRows.hasNext(); ) {
                ResultRow row = (ResultRow) itRows.next();
                // The defaults are reset on every row, so one row's catalog or schema never
                // carries over to the next.
                String catalogName = context.getDefaultCatalog();
                String schemaName = context.getDefaultSchema();
                    
                if (bSchemasEnabled || bCatalogsEnabled) {
        
                    if (row.getValue("BaseCatalogName") != null) {
                        catalogName = row.getValue("BaseCatalogName");
                    } 
                    // Schema names come from the row only when multiple schemas are supported;
                    // with only catalogs enabled, the context default schema is kept.
                    if (bSchemasEnabled) {
                        if (row.getValue("BaseSchemaName") != null)
                            schemaName = row.getValue("BaseSchemaName");
                    } 
                }
        
                if (row.getValue("TableName") != null) {
                    // The tableNamePattern parameter is overwritten with each row's TableName, and
                    // rows that lack one reuse the last name seen. For example, a row with
                    // TableName "orders" followed by a row with none labels both as "orders"; a
                    // first row with none keeps the caller's pattern.
                    tableNamePattern =  row.getValue("TableName"); 
                }
                String columnName = row.getValue("ColumnName");
                String indexName = row.getValue("IndexName");
                // IndexType defaults to 3 when the column is missing or not a number.
                int indexType = StringUtil.parseInt(
                    row.getValue("IndexType"), 3);
                boolean isKey = StringUtil.parseBooleanStrict(
                    row.getValue("IsKey"), false);
                // Key columns are always reported as unique, whatever IsUnique says.
                boolean isUnique = isKey 
                                ? true 
                                : StringUtil.parseBooleanStrict(
                                    row.getValue("IsUnique"), false);
                
                // Rows without an IndexName get a synthesized one. It is built from catalog,
                // schema, table and either "PRIMARYKEY" for key columns or the column name
                // otherwise, so all key columns of a table share one index name.
                if (StringUtil.isEmpty(indexName))
                {
                    indexName = 
                        ConnectionStringParser.buildIndexName(catalogName, 
                            schemaName, 
                            tableNamePattern, 
                            isKey ? "PRIMARYKEY" : columnName);
                }
                
                int indexOrdPos;
        
                // temp maps each index name to the last ordinal given, so columns of the same
                // index are numbered 0, 1, 2, and so on, in row order, even if other indexes' rows
                // come between them. For example, rows ix.a, ix2.x, ix.b give ix.a 0, ix2.x 0 and
                // ix.b 1.
                if (temp.containsKey(indexName)) { 
                    indexOrdPos = ((Integer)temp.get(indexName)).intValue();
                    indexOrdPos += 1;
                }
                else {
                    indexOrdPos = 0;
                }
                
                String sortOrder = row.getValue("IndexSortOrder");
                // A missing sort order is reported as "A".
                if (sortOrder == null) sortOrder = "A";
                
                temp.put(indexName, indexOrdPos); 
        
                // Catalog and schema pass through getCatalogOrDefault and getSchemaOrDefault, and
                // the trailing null leaves the final descriptor argument unset.
                ColumnInfo s = new ColumnInfo(
                                getCatalogOrDefault(catalogName),
                                getSchemaOrDefault(schemaName),
                                tableNamePattern,
                                indexName,
                                columnName,
                                isUnique,
                                isKey,
                                indexType,
                                sortOrder,
                                indexOrdPos,                       
                                null
                                );
        
                resultList.add(s);
            }                    
                
            return (ColumnInfo[]) resultList
                    .toArray(new ColumnInfo[resultList.size()]);                           
        } else {
            throw SqlExceptions.create(new ErrorDetails(ErrorCategory.RSB, 0,
                "Get_indexes is not supported."));            
        }
    }

    @Override
    public RoutineMetadata[] getProcedures(
            String catalog, 
            String schemaPattern,
            String procedureNamePattern)
    throws Exception
    {
        // Script routines come first and delegate routines are appended after them, the reverse of
        // the order used by getCatalogs and getSchemas. Unlike those two, a missing sys_sps script
        // is not an error; only the delegate's results are returned.
        List resultList = new ArrayList();
        
        String metaSources = context.getProperty("MetadataSources");
        
        String sql = StringUtil.equalsIgnoreCase(metaSources, "User") ? null
                : loadScriptText("sys_sps");
        
        if (!StringUtil.isEmpty(sql)) {
            List rows = null;
            Hashtable params = new Hashtable();
            if (catalog != null)
                params.put("CatalogName", catalog);
                
            if (schemaPattern != null)
                params.put("SchemaName", schemaPattern);
                
            // The procedure name is filtered only inside the script through the ProcedureName
            // parameter; the loop below checks catalog and schema only.
            if (procedureNamePattern != null)
                params.put("ProcedureName", procedureNamePattern);
            
            try {
                rows = fetchRawRecords(null, null, null, 0, sql, params, 0, ServiceCallType.CALL_TABLE_META);
            } catch (CodedException2 e) {
                
                if (context.getFlag(DriverProperty.CaseSensitive, false)
                    && StringUtil.equalsIgnoreCase("404", ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)e))) {
                    throw ErrorBuilder.withDetails(e, new ErrorDetails.Builder()
                        .setCategory(ErrorCategory.RSB).setMessage(
                            e.getMessage() + "\r\n"
                        + JdbcMessages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", 
                            DriverInfo2.dataSourceName))                          
                        .putProperty("exception.code", "404")
                        .buildWithDefaultCategory());
                }
                else {
                    throw e;
                }
            }
            
            ParameterCollector collector = new ParameterCollector(null);
                
            for (Iterator itRows = rows.iterator(); itRows.hasNext(); ) {
                ResultRow row = (ResultRow) itRows.next();
                
                String catalogName = row.getValue("BaseCatalogName");
                String schemaName = row.getValue("BaseSchemaName");
                String procedureName =  row.getValue("ProcedureName");
                String funcType =  row.getValue("ProcedureType");
                // Rows without a ProcedureType are reported as "PROCEDURE".
                if (StringUtil.isEmpty(funcType)) {
                    funcType = "PROCEDURE";
                }
                String functionDescription = row.getValue("Description");
                    
                // A row is dropped only when both the requested catalog and the row's catalog are
                // present and differ, ignoring case. For example, catalog "Sales" matches row
                // "sales", and a row with no catalog always matches. matchSchema applies the same
                // rule, using plain case-insensitive equality rather than pattern matching.
                boolean matchCatalog = catalog != null 
                                    && catalogName != null 
                                    && !catalog.equalsIgnoreCase(catalogName) ? false : true;
        
                boolean matchSchema  = schemaPattern != null 
                                    && schemaName != null 
                                    && !schemaPattern.equalsIgnoreCase(schemaName) ? false : true;
        
                if ((matchCatalog) && (matchSchema))
                {
                    // Children are collected only for rows that pass the filter.
                    List children = collector.collect(row);
                    RoutineMetadata funcInfo = new RoutineMetadata(
                                            getCatalogOrDefault(catalogName),
                                            getSchemaOrDefault(schemaName),
                                            procedureName,
                                            funcType,
                                            functionDescription,
                                            children
                                            );
        
                    resultList.add(funcInfo);
                }
            }                    
        }
        
        // The delegate is asked every time, whether or not the script produced rows, so routines
        // known to both sources appear twice.
        if (delegate != null) {
            RoutineMetadata[] delegated = delegate.getProcedures(catalog, schemaPattern, procedureNamePattern);
            if (delegated != null)
            {
                for (RoutineMetadata pi : delegated)
                {
                    resultList.add(pi);
                }
            }
        }
        
        return (RoutineMetadata[]) resultList
                .toArray(new RoutineMetadata[resultList.size()]);                          
    }

    @Override
    public ProcedureColumn[] getProcedureParameters(
        String catalog, 
        String schemaPattern,
        String procedureNamePattern)
    throws Exception
    {
        String metaSources = context.getProperty("MetadataSources");
        // With MetadataSources "User" or no sys_spparams script, the delegate answers alone, or an
        // empty array comes back when there is no delegate.
        String sql = StringUtil.equalsIgnoreCase(metaSources, "User") ? null
                : loadScriptText("sys_spparams");
    
        if (StringUtil.isEmpty(sql)) {
            if (delegate != null)
                return delegate.getProcedureParameters(catalog, schemaPattern, procedureNamePattern);
            else
                return new ProcedureColumn[]{};
        }
        
        Hashtable params = new Hashtable();
    
        ResultRow writer = RowFactory.createWriter();
    
        writer.setValue("description", "Stored procedure listing from sys script.");
    
        if (procedureNamePattern != null) {
            params.put("ProcedureName", procedureNamePattern);
        }
        
        if (catalog != null)
            params.put("CatalogName", catalog);
            
        if (schemaPattern != null)
            params.put("SchemaName", schemaPattern);
            
    
        List rows = null;
        
        try {
            rows = fetchRawRecords(null, null, null, 0, sql, params, 0, ServiceCallType.CALL_TABLE_META);
        } catch (CodedException2 e) {
            
            if (context.getFlag(DriverProperty.CaseSensitive, false)
                && StringUtil.equalsIgnoreCase("404", ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)e))) {
                throw ErrorBuilder.withDetails(e, new ErrorDetails.Builder()
                    .setCategory(ErrorCategory.RSB).setMessage(
                        e.getMessage() + "\r\n"
                    + JdbcMessages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", 
                        DriverInfo2.dataSourceName))                          
                    .putProperty("exception.code", "404")
                    .buildWithDefaultCategory());
            }
            else {
                throw e;
            }
        }
    
        // One counter numbers parameters across all procedures in the result, so it is not reset
        // per procedure. For example, P1(a, b) then P2(c) give ordinals 0, 1, 2. Skipped rows do
        // not use up a number.
        int ordPos = 0;
        List results = new ArrayList();
        ParameterCollector collector = new ParameterCollector(null);
        
        for (Iterator itRows = rows.iterator(); itRows.hasNext(); ) 
        {
            ResultRow row = (ResultRow) itRows.next();
            
            String procedureCat = row.getValue("BaseCatalogName");
            
            String procedureSch = row.getValue("BaseSchemaName");
    
            String procedureName = row.getValue("ProcedureName");
            
            // Rows without a ProcedureName are dropped before any other column is read.
            if (StringUtil.isEmpty(procedureName))
                continue;
    
            String procedureColumnName = row.getValue("ParameterName");
            
            String procedureColumnType = row.getValue("Direction");
            
            String columnTypeName = row.getValue("DataTypeName");
            
            String columnSize = row.getValue("ColumnSize");
            
            // A missing or empty ColumnSize is reported as "2000".
            if (StringUtil.isEmpty(columnSize))    
                columnSize = "2000";            
    
            String scale = row.getValue("NumericScale");
            
            String remarks = row.getValue("Description");
            
            // Parameters are nullable unless the script says otherwise, while IsRequired and
            // IsSensitive default to false.
            boolean IsNullable = StringUtil.parseBooleanStrict(row.getValue("IsNullable"), true);
    
            boolean isRequired = StringUtil.parseBooleanStrict(
                                  row.getValue("IsRequired"), false);
    
            boolean isSensitive = StringUtil.parseBooleanStrict(
                                  row.getValue("IsSensitive"), false);                        
    
            List children = collector.collect(row);
            
            // Direction and DataTypeName are passed through as text; converting them is left to
            // SchemaTypeUtils.newParameter.
            ProcedureColumn p = SchemaTypeUtils.newParameter(
            getCatalogOrDefault(procedureCat),
            getSchemaOrDefault(procedureSch),
            procedureName,
            procedureColumnName,
            procedureColumnType,
            IsNullable,
            isRequired,
            isSensitive,
            columnTypeName,
            columnSize,
            scale,
            remarks,
            ordPos++,
            children);
    
            results.add(p);
    
        }        
        
        return (ProcedureColumn[]) results.toArray(new ProcedureColumn[results.size()]);
    }

    @Override
    public RoutineMetadata[] getFunctions(
            String catalog, 
            String schemaPattern,
            String functionNamePattern)
    throws Exception
    {
        // This has the same shape as getProcedures, but reads sys_functions, filters on
        // FunctionName, and types every row as "FUNCTION".
        List resultList = new ArrayList();
        
        String metaSources = context.getProperty("MetadataSources");
        
        // "User" metadata sources skip sys_functions, leaving only the delegate's functions.
        String sql = StringUtil.equalsIgnoreCase(metaSources, "User") ? null
                : loadScriptText("sys_functions");
        
        if (!StringUtil.isEmpty(sql)) {
            List rows = null;
            
            Hashtable params = new Hashtable();
            if (catalog != null)
                params.put("CatalogName", catalog);
                
            if (schemaPattern != null)
                params.put("SchemaName", schemaPattern);
                
            if (functionNamePattern != null)
                params.put("FunctionName", functionNamePattern);
        
            try {
                rows = fetchRawRecords(null, null, null, 0, sql, params, 0, ServiceCallType.CALL_TABLE_META);
            } catch (CodedException2 e) {
                
                if (context.getFlag(DriverProperty.CaseSensitive, false)
                    && StringUtil.equalsIgnoreCase("404", ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)e))) {
                    throw ErrorBuilder.withDetails(e, new ErrorDetails.Builder()
                        .setCategory(ErrorCategory.RSB).setMessage(
                            e.getMessage() + "\r\n"
                        + JdbcMessages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", 
                            DriverInfo2.dataSourceName))                          
                        .putProperty("exception.code", "404")
                        .buildWithDefaultCategory());
                }
                else {
                    throw e;
                }
            }
            
            ParameterCollector collector = new ParameterCollector(null);
            
            for (Iterator itRows = rows.iterator(); itRows.hasNext();) {
                ResultRow row = (ResultRow) itRows.next();
                
                String catalogName = row.getValue("BaseCatalogName");
                String schemaName = row.getValue("BaseSchemaName");
                String functionName =  row.getValue("FunctionName");
                    
                String functionDescription = row.getValue("Description");
                    
                // Rows are dropped only when both sides name a catalog or schema and the names
                // differ, ignoring case; a null on either side matches.
                boolean matchCatalog = catalog != null 
                                    && catalogName != null 
                                    && !catalog.equalsIgnoreCase(catalogName) ? false : true;
        
                boolean matchSchema  = schemaPattern != null 
                                    && schemaName != null 
                                    && !schemaPattern.equalsIgnoreCase(schemaName) ? false : true;
        
                if ((matchCatalog) && (matchSchema))
                {
                    List children = collector.collect(row);
                    RoutineMetadata funcInfo = new RoutineMetadata(
                    getCatalogOrDefault(catalogName),
                    getSchemaOrDefault(schemaName),
                    functionName,
                    "FUNCTION",
                    functionDescription,
                    children
                    );
        
                    resultList.add(funcInfo);
                }
            }
        }
        
        // Delegate functions are appended after the script ones without removing duplicates.
        if (delegate != null)
        {
            RoutineMetadata[] delegated = delegate.getFunctions(catalog, schemaPattern, functionNamePattern);
            if (delegated != null)
            {
                for (RoutineMetadata pi : delegated)
                {
                    resultList.add(pi);
                }
            }
        }
        
        return (RoutineMetadata[]) resultList.toArray(new RoutineMetadata[resultList.size()]);     
    }

    @Override
    public ProcedureColumn[] getFunctionParameters(
            String catalog, 
            String schemaPattern,
            String functionNamePattern)
    throws Exception
    {
        // This has the same shape as getProcedureParameters, but reads sys_functionparameters. Ordinal
        // positions are again shared across all functions.
        String metaSources = context.getProperty("MetadataSources");
        
        // Without the script, the delegate's parameters are returned, or an empty array when there
        // is no delegate.
        String sql = StringUtil.equalsIgnoreCase(metaSources, "User") ? null
                : loadScriptText("sys_functionparameters");
        
        if (StringUtil.isEmpty(sql)) {
            if (delegate != null)
                return delegate.getFunctionParameters(catalog, schemaPattern, functionNamePattern);
            else
                return new ProcedureColumn[]{};
        }
        
        Hashtable params = new Hashtable();
        if (catalog != null)
            params.put("CatalogName", catalog);
            
        if (schemaPattern != null)
            params.put("SchemaName", schemaPattern);
            
        if (functionNamePattern != null)
            params.put("FunctionName", functionNamePattern);
        
        List rows = null;
        
        try {
            rows = fetchRawRecords(null, null, null, 0, sql, params, 0, ServiceCallType.CALL_TABLE_META);
        } catch (CodedException2 e) {
            
            if (context.getFlag(DriverProperty.CaseSensitive, false)
                && StringUtil.equalsIgnoreCase("404", ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)e))) {
                throw ErrorBuilder.withDetails(e, new ErrorDetails.Builder()
                    .setCategory(ErrorCategory.RSB).setMessage(
                        e.getMessage() + "\r\n"
                    + JdbcMessages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", 
                        DriverInfo2.dataSourceName))                          
                    .putProperty("exception.code", "404")
                    .buildWithDefaultCategory());
            }
            else {
                throw e;
            }
        }
        
        int ordPos = 0;
        List results = new ArrayList();
        ParameterCollector collector = new ParameterCollector(null);
        
        for (Iterator itRows = rows.iterator(); itRows.hasNext();) 
        {
            ResultRow row = (ResultRow) itRows.next();
            String functionCat = row.getValue("BaseCatalogName");
            String functionSch = row.getValue("BaseSchemaName");
            String functionName = row.getValue("FunctionName");
            
            // Rows without a FunctionName are skipped and do not use up an ordinal.
            if (StringUtil.isEmpty(functionName))
                continue;
            
            String functionColumnName = row.getValue("ParameterName");
            String functionColumnType = row.getValue("Direction");
            String columnTypeName = row.getValue("DataTypeName");
            String columnSize = row.getValue("ColumnSize");
            
            // As for procedures, an absent ColumnSize becomes "2000".
            if (StringUtil.isEmpty(columnSize))    
                columnSize = "2000";            
            
            String scale = row.getValue("NumericScale");
            String remarks = row.getValue("Description");
            boolean IsNullable = StringUtil.parseBooleanStrict(row.getValue("IsNullable"), true);
            boolean isRequired = StringUtil.parseBooleanStrict(
                                  row.getValue("IsRequired"), false);
        
            boolean isSensitive = StringUtil.parseBooleanStrict(
                                  row.getValue("IsSensitive"), false);                
        
            List children = collector.collect(row);
            
            ProcedureColumn p = SchemaTypeUtils.newParameter(
            getCatalogOrDefault(functionCat),
            getSchemaOrDefault(functionSch),
            functionName,
            functionColumnName,
            functionColumnType,
            IsNullable,
            isRequired,
            isSensitive,
            columnTypeName,
            columnSize,
            scale,
            remarks,
            ordPos++,
            children);
            
            results.add(p);
            
        }        

        return (ProcedureColumn[]) results.toArray(new ProcedureColumn[results
            .size()]);    
    }
    
    @Override
    public ResultRowCursor fetchRows(StatementHandle session, SqlParameterList cntx, int stmtType)
    throws Exception
    {
        ResultRowCursor result = null;        
        String queryText = null;
        // The statement's parsed source drives the DDL dispatch below; stat is also what the
        // script calls receive.
        NamedHandle stat = session.getStatistics();
        SqlStatement query = stat.getSource();

        // Parameters are bound into the parsed query before dispatch, except for schema query
        // types or when the context skips binding.
        if (!CommandTypes.isSchemaQueryType(stmtType) 
            && !context.skipsParameterBinding()) {
            ParameterBinder.bind(query, cntx, context.getDateFormats());
        }

        // DDL statements go to the dedicated handlers. Each returns null when its sys_tables
        // script is absent, which lets the delegate take the statement at the end of this method.
        if (query.asCreate() != null) 
            result = createTable(stat);
        else if (query.asDrop() != null) 
            result = dropTable(stat);
        else if (query.asAlterTable() != null) 
            result = alterTable(stat);

        else {
            int type = stat.getKind();
            // The name comes from the statement's table or procedure; a name that SqlTypes marks
            // as deleted has its table suffix stripped before any lookup.
            queryText = getTableOrProcName(stat, type); 
            queryText = SqlTypes.isDeletedName(queryText)
                    ? SchemaTypeUtils.stripTableSuffix(queryText)
                    : queryText;
            
            // Kind 1 that is not a procedure runs sys_data.rsd; everything else runs sys_call.rsd.
            // Both are resolved against the script location, so scriptName is a path, not a bare
            // name.
            boolean isDataQueryType = (type == 1 
               && !query.isProcedure().booleanValue());
    
            String scriptName = isDataQueryType 
                //data type query
                ? StringUtil.resolvePath(context.getScriptLocation(), "sys_data" + "."+ "rsd")
                //procedure type query
                : StringUtil.resolvePath(context.getScriptLocation(), "sys_call" + "." + "rsd");
            
            Hashtable parameterValues = null;
            
            boolean allowAnyScript = context.allowsAnyScript(stat);
            
            // When the context allows any script for this statement, no validation or method check
            // happens and only the Table parameter is passed.
            if (allowAnyScript) {
                //allow anything
                parameterValues = new Hashtable();
            }
            else if (stat.getKind() == 4 || query.isProcedure()) {
                ColumnIndexResolver parameters = null;
                // Input parameters come only from a QueryStatement whose handler is a
                // StoredProcedureCommand; otherwise parameters stays null and getParameterValues
                // receives null.
                BaseStatement mh = session instanceof QueryStatement
                    ? ((QueryStatement) session).getHandler() : null;  
                
                if (mh != null && mh instanceof StoredProcedureCommand) {
                    StoredProcedureCommand mc = (StoredProcedureCommand) mh;
                    parameters = mc.getInputParams();        
                }
                
                // Validation is on unless ValidateStoredProcedureParameters is set to false. When
                // it is on, a failed findTableInfo lookup on the call script rejects the statement
                // as not a valid stored procedure.
                boolean validateProcs
                    = context.getBooleanProperty("ValidateStoredProcedureParameters", true);    

                if (validateProcs) {
                    PropertyEntry t = findTableInfo(scriptName, 7);
    
                    if (t == null) {
                        throw ErrorBuilder.create(ErrorCategory.RSB,
                            "<{0}> is not a valid stored procedure.",
                            new Object[]{queryText});
                    }
                }    
    
                parameterValues = getParameterValues(stat, cntx, parameters);
            }
            else {
                // For table queries, the data script must resolve through the connection helper,
                // or the statement fails as "not a valid table".
                scriptName 
                    = getConnectionHelper().resolveFile(scriptName) != null
                        ? scriptName : null; 
                if (scriptName == null) {
                    throw ErrorBuilder.create(ErrorCategory.RSB,
                        "<{0}> is not a valid table.",
                        new Object[]{queryText});
                }
                
                // With RequiresInputArgs set, values from the statement's criteria are collected
                // and sent to the script; otherwise the script receives no criteria values.
                boolean bAllColumns = context.getFlag(DriverProperty.RequiresInputArgs, false);   
        
                parameterValues = bAllColumns
                                    ? new CriteriaValueCollector(context)
                                                .collectValues(stat, cntx) 
                                    : new Hashtable();
                        
                // createSchemaFlag of -1 means the allowed methods have not been read yet. The
                // first call parses them from the script object's methods and caches the result on
                // this instance. If no script object or script is found, the flag stays -1 and
                // that call skips checkOperationAllowed.
                if (createSchemaFlag == -1) {
                    ScriptLoader loader = getConnectionHelper();
                    
                    PropertyEntry file = loader.resolveFile(scriptName);
                    RsbScriptHandler rt = loader.buildScriptObject(file);
                    
                    if (rt != null) {
                        OperationRef scriptResult = rt.getResult();
                        
                        if (scriptResult.getScript() != null) {
                            ResultRow scriptInfo = RowFactory.createWriter();
                            String methodStr = scriptResult.getScript().methods;
                            scriptInfo.setValue("rsb:methods", methodStr);
                            
                            // The methods text is stored in a row under "rsb:methods" and read
                            // back before it is parsed, so parsing sees the row's value rather
                            // than the raw field.
                            createSchemaFlag = parseHttpMethods(scriptInfo.getValue("rsb:methods"));                          
                            checkOperationAllowed(stat.getSource(), createSchemaFlag);
                        }
                    }
                }
                else 
                    checkOperationAllowed(stat.getSource(), createSchemaFlag);
            }
    
            if (parameterValues != null)
                parameterValues.put("Table", queryText);

            result = super.executeQueryPage(session, stat, cntx, stmtType, 
                scriptName, parameterValues);
            
        }

        // The delegate handles the statement only when no local path produced a result, for
        // example DDL with no sys_tables script.
        if (result == null && delegate != null) {
            result = delegate.fetchRows(session, cntx, stmtType);
        }
            
        return result;
    }
    
    @Override
    public void commit() throws Exception 
    {
        // The delegate commits first; any exception it throws stops the method before the test or
        // connect script runs.
        if (delegate != null)
            delegate.commit();
        
        // DriverProperty.TestConnectionOp may hold a Class. It is instantiated through
        // StringUtil.newInstance, visited on the helper's execute result, and the method returns
        // early, so sys_connect is not run.
        Class testConnectionOp
            = (Class)context.getValue(DriverProperty.TestConnectionOp);

        Resolvable testOp = null;        
        if (testConnectionOp != null) {
            testOp = (Resolvable)StringUtil.newInstance(testConnectionOp);
        }
        
        if (testOp != null) {
            getConnectionHelper().execute((CallContext)null, 
                (PendingCommandQueue)null).visit(testOp);

            return;
        }
           
        String script = loadScriptText("sys_connect");
        
        // Without a test operation or a sys_connect script, the method throws a localized "does
        // not support testing connections" error with code "600".
        if (StringUtil.isEmpty(script)) {
            ErrorDetails ed = new ErrorDetails.Builder()
                .setCategory(ErrorCategory.RSB)
                .setLocalizedMessage(JdbcMessages.INSTANCE,
                    "This provider does not support testing connections.")               
                .putProperty("exception.code", "600")
                .buildWithDefaultCategory();            
                
            throw ErrorBuilder.fromDetails(ed);
        }

        // The connect script runs with no parameters and its rows are discarded; only its failure
        // or success matters.
        fetchRawRecords(null, null, null, 0, script, null, 0, ServiceCallType.CALL_CONNECT);
        
    }

    @Override
    public void rollback() throws Exception
    {    
        // The delegate's rollback runs first, and its exceptions propagate before any local work.
        if (delegate != null)
            delegate.rollback();
        
        String n = "sys_connect";
        
        // With connection pooling supported, sys_connect.rsd runs again when it exists as a file
        // under the script location or is known to the dialect. Here the resolved path is passed
        // instead of loaded script text.
        if (context.isSupported(DriverProperty.UseConnectionPooling)) {
            n += "." + "rsd";
            
            if (StringUtil.exists(StringUtil.resolvePath(context.getScriptLocation(), n))
               || getDialect().hasScript(n)) {
                fetchRawRecords(null, null, null, 0, StringUtil.resolvePath(
                    context.getScriptLocation(), n), null, 0, 
                    ServiceCallType.CALL_CONNECT);      
            }
        }
        
        // Schema files for all tables and views are generated at start when GenerateSchemaFiles is
        // "OnStart". The same lock and re-entry guard rules apply as in getColumns.
        if (!schemaGenerating) {
            int schemaFilesFlag = 0;
            
            try {
                schemaGenerating = true;
                //Methodology used to generate file names
                String option = context.getProperty("GenerateSchemaFiles");
                boolean ignoreFileGeneration = context.getBooleanProperty("_ignore_generateschemafiles", false);
                if (StringUtil.equalsIgnoreCaseDefault("OnStart", option) && !ignoreFileGeneration) {          
                    // As in getColumns, the lock is acquired only when it already has a holder,
                    // and released in finally only if this call took it.
                    if (getSchemaFilesLock().getHolder() != null) {
                        getSchemaFilesLock().acquire();
                        schemaFilesFlag = 1;
                    }
                    
                    // With no catalog or schema, this generates files for every table and view
                    // that context metadata returns.
                    formatMessage(null, null);
                }
                
            }
            finally {
                if (schemaFilesFlag != 0) {
                    getSchemaFilesLock().release();
                }
                schemaGenerating = false;
            }       
        }
        
    }

    @Override
    public void closeConnection() throws Exception
    {
        // The delegate closes first, outside the try block, so its failures propagate and the
        // disconnect script is then not run.
        if (delegate != null)
            delegate.closeConnection();
        
        try
        {
            String script = loadScriptText("sys_disconnect");
            
            if (!StringUtil.isEmpty(script)) {
                // sys_disconnect runs with an empty parameter table and the CALL_DISCONNECT type;
                // any failure here is only logged as a warning, so closing never fails because of
                // the script.
                fetchRawRecords(null, null, null, 0, script, new Hashtable(), 0,
                    ServiceCallType.CALL_DISCONNECT);
            }

        }
        catch (Exception e)
        {
            context.log(0,
                Messages.WARNING, CodedException.messageOf(e));
        }    
    }

    @Override
    protected ResultRowCursor executeQueryPage(StatementHandle session, 
    NamedHandle stat, SqlParameterList cntx,
        int stmtType, String scriptName, Hashtable parameters)
    throws Exception
    {
        // Passes straight to the base implementation, with no change to the arguments or result.
        return super.executeQueryPage(session, stat, cntx, stmtType,
            scriptName, parameters);        
    }
    
    /**
     * Turns script column rows into ColumnDescriptors for tableName. Visible columns come first,
     * numbered from 0, and hidden ones follow, numbered after them. Hidden columns are dropped
     * unless bIncludeInvisible is true. Catalog and schema start from the context defaults and,
     * once a row sets them, carry over to later rows. The caller's docs list is emptied entry by
     * entry, so it must be mutable and is useless afterwards.
     */
    public ColumnDescriptor[] buildColumnMetadata(String tableName, 
        List<ResultRow> docs, boolean bIncludeInvisible)
    throws CodedException2
    {
        List resultList = new ArrayList();
        List invisibleColumns = new ArrayList();
        int ordPos = 0;
    
        boolean bSchemasEnabled
            = context.isSupported(DriverProperty.SupportsMultipleSchemas);
        
        boolean bCatalogsEnabled 
            = context.isSupported(DriverProperty.SupportsMultipleCatalogs);
        
        // Normalizeschema lets a row's Normalized column hide the row; it is off unless set.
        boolean bNormalizationEnabled = context.getBooleanProperty("Normalizeschema", false);
        
        String catalogName = context.getDefaultCatalog();
        String schemaName = context.getDefaultSchema();
        boolean upperCaseNames = context.usesUpperCaseNames();
        
        // start must run first: it fills the static columnNames that the collector on the next
        // line receives.
        start();
        
        // The collector is given the standard column names listed in start(), unlike the
        // null-named collectors used elsewhere.
        ParameterCollector collector = new ParameterCollector(columnNames);
        AbstractOpFactory of = context.getOpFactory();       
        
        for (int i = 0; i < docs.size(); i++)
        {
            int systemDataType;
                        
            //get row, replacing it with null to collect it garbage
            ResultRow doc = docs.get(i);
            // Each list slot is set to null once its row is taken, so the caller's list holds only
            // nulls when this returns.
            docs.set(i, null);
            
            String rsbDataType
                = doc.getValue("DataTypeName");
            
            // DataTypeName wins, and SystemDataType is used only when DataTypeName is null or
            // empty.
            String dataTypeName = StringUtil.isEmpty(rsbDataType)
                ? doc.getValue("SystemDataType")
                : rsbDataType;
            
            String references = doc.getValue("References");
            boolean hasReferences = StringUtil.isEmpty(references) ? false : true;
            
            // Keys default to not nullable further down.
            boolean isKey = StringUtil.parseBooleanStrict( doc.getValue("IsKey"), 
                false);          
            
            boolean isReadOnly 
                = StringUtil.parseBooleanStrict(
                    doc.getValue("IsReadOnly"), false);          
            
            boolean isDbGenerated 
                = StringUtil.parseBooleanStrict(
                    doc.getValue("IsDBGenerated"), false);         
            
            boolean isAutoIncrement 
                = StringUtil.parseBooleanStrict(
                    doc.getValue("IsAutoIncrement"), false);    
            
            // Scale is looked up in order under NumericScale, decimal_digits and scale, taking the
            // first non-null. Precision tries NumericPrecision, then precision. Both stay strings
            // for createType.
            String scale = doc.getValue("NumericScale"); 
            if (scale == null)
                scale = doc.getValue("NumericScale");
            
            if (scale == null)
                scale = doc.getValue("decimal_digits");
            
            if (scale == null)
                scale = doc.getValue("scale");
            
            String precision = doc.getValue("NumericPrecision");
            if (precision == null)
                precision = doc.getValue("precision");
            
            // A null from filterIgnoredType marks a type with no script mapping, which the branch
            // below reports as a string.
            String rsbDt = filterIgnoredType(dataTypeName);
            
            String columnSizeStr  =  doc.getValue("ColumnSize");
            int    columnSizeInt;
            
            
            // "longvarchar", in any case, always uses defaultLongVarCharSize. Otherwise ColumnSize
            // is parsed, with -1 when it is missing or not a number. For example, "50" gives 50
            // and "abc" gives -1.
            if (StringUtil.equalsIgnoreCase(
                    "longvarchar", dataTypeName))
                columnSizeInt = defaultLongVarCharSize;
            else
                columnSizeInt 
                    = columnSizeStr == null ? -1 : StringUtil.parseInt(columnSizeStr, -1);
            
            Location conv;
            
            int colSize;
            int colPrecision;
            int colScale;

            // For unmapped types, createType still uses the type code of the raw name. The column
            // is then reported as VARCHAR, named "string", with precision and scale 0 and a size
            // taken from getColumnDisplaySize.
            if (rsbDt == null) {
                //no mapped type: the column is reported as a string
                int sysType = SchemaTypeUtils.typeCodeFor(dataTypeName);            
                
                // A column that is a key or has References is passed to createType as a key
                // column.
                boolean isPk = isKey || hasReferences;
                
                try {
                    conv = of.createType(sysType, columnSizeInt, precision, scale, isPk);
                }
                catch (Exception e) {
                    // Conversion failures are rewrapped as RSB errors, which stops the whole
                    // build; no partial array is returned.
                    throw ErrorBuilder.wrap(e, ErrorCategory.RSB);
                }
        
                colPrecision = 0;
                colScale = 0;
                
                rsbDt = "string";
                
                colSize = of.getColumnDisplaySize(sysType, 
                        conv.columnSize, conv.scale, rsbDt, isPk);
                systemDataType = Types.VARCHAR;
            }
            else {
                // Mapped types take their JDBC code from the mapped name, and size, precision and
                // scale come straight from the conversion result.
                systemDataType = SchemaTypeUtils.typeCodeFor(rsbDt);            
                try {
                    conv = of.createType(systemDataType, columnSizeInt, precision, scale,
                        isKey || hasReferences);
                }
                catch (Exception e) {
                    throw ErrorBuilder.wrap(e, ErrorCategory.RSB);
                }
                            
                colSize = conv.columnSize;
                colPrecision = conv.precision;
                colScale = conv.scale;
            }
            
            String nullSz
                = doc.getValue("IsNullable");
            
            // Nullability falls back from IsNullable to is_nullable. When both are missing, key
            // columns default to not nullable and all others to nullable.
            if (nullSz == null) {
                nullSz = doc.getValue("is_nullable");
            }
                
            boolean bIsNullable
                = StringUtil.parseBooleanStrict(nullSz, !isKey);
    
            // IsOwnedByDB defaults to true only for columns that are both keys and read-only.
            boolean isOwnedByDb
                = StringUtil.parseBooleanStrict(
                    doc.getValue("IsOwnedByDB"), isKey && isReadOnly);
            
            boolean isHidden
             = StringUtil.parseBooleanStrict(doc.getValue("IsHidden"), false);
             
            // With normalization on, an explicit IsHidden true still wins. Otherwise a Normalized
            // value that parses false hides the column; an absent or empty value changes nothing.
            if (!isHidden && bNormalizationEnabled) {
                String normalized = doc.getValue("Normalized");
                if (!StringUtil.isEmpty(normalized)) {
                    isHidden
                        = !StringUtil.parseBooleanStrict(normalized, true);
                }
            }
            
            // Rows that are skipped here still emptied their slot in docs and do not update
            // catalogName or schemaName.
            boolean doResolve = bIncludeInvisible || !isHidden;
                        
            if (doResolve)
            {
                // Row catalog and schema names overwrite the running values, which persist for
                // later rows without their own names. For example, a row with BaseSchemaName "s1"
                // followed by a row with none labels both "s1".
                if (bSchemasEnabled || bCatalogsEnabled) {
    
                    if (doc.getValue(
                        "BaseCatalogName") != null) {
                        catalogName 
                            = doc.getValue("BaseCatalogName");
                    } 
                    
                    if (bSchemasEnabled) {
                        if (doc.getValue(
                            "BaseSchemaName") != null) {
                            schemaName
                                = doc.getValue("BaseSchemaName");
                        }
                    } 
                }
            
                String tableNamePtrn
                    = doc.getValue("TableName");
                // Rows without TableName are labelled with the tableName argument, which may
                // itself be a pattern or null.
                if (tableNamePtrn == null)
                    tableNamePtrn =  tableName;
                                                            
                String columnName
                    = doc.getValue("ColumnName");
                
                //return the names in uppercase when the provider asks for it
                if (upperCaseNames)
                {
                    if (catalogName != null)
                        catalogName = catalogName.toUpperCase();
        
                    if (schemaName != null)
                        schemaName = schemaName.toUpperCase();
        
                    if (tableNamePtrn != null)
                        tableNamePtrn = tableNamePtrn.toUpperCase();
                        
                    if (columnName != null)
                        columnName = columnName.toUpperCase();    
                }
                    
                int ordinal;
                // Hidden columns take a placeholder ordinal of 0 and do not use up a visible
                // position; their final numbers are given after the loop.
                if (isHidden) {
                    ordinal = 0;
                }
                else {
                    ordinal = ordPos++;
                }
                
                // The binary format code is derived from the mapped type name ("string" for
                // unmapped types) and stored as the descriptor's char-length argument.
                int charLength 
                    = SchemaTypeUtils.binaryFormat(rsbDt);
                
                String remarks = doc.getValue("Description");
                
                List children = collector.collect(doc);
                
                if (isHidden) {
                    invisibleColumns.add(new ColumnDescriptor(
                        0,
                        catalogName,
                        schemaName,
                        tableNamePtrn,
                        columnName,
                        systemDataType,
                        charLength,
                        colSize,
                        colPrecision,
                        colScale,
                        isDbGenerated,
                        isOwnedByDb,
                        isHidden,
                        bIsNullable,
                        isReadOnly,
                        isKey,
                        isAutoIncrement,
                        remarks,
                        references,
                        children
                        ));
                } else {
                    resultList.add(new ColumnDescriptor
                    (ordinal++,
                    catalogName,
                    schemaName,
                    tableNamePtrn,
                    columnName,
                    systemDataType,
                    charLength,
                    colSize,
                    colPrecision,
                    colScale,
                    isDbGenerated,
                    isOwnedByDb,
                    isHidden,
                    bIsNullable,
                    isReadOnly,
                    isKey,
                    isAutoIncrement,
                    remarks,
                    references,
                    children
                    ));
                }
            }

        }
        
        //hidden columns are appended after the visible ones
        Iterator colIter = invisibleColumns.iterator();
        // Hidden columns are copied with new ordinals that continue after the visible ones. For
        // example, visible a and b at 0 and 1 put hidden h at 2.
        while (colIter.hasNext()) {
            ColumnDescriptor col = (ColumnDescriptor)colIter.next();
            resultList.add(new ColumnDescriptor(ordPos++, col));
        }
        
        return (ColumnDescriptor[]) resultList
                .toArray(new ColumnDescriptor[resultList.size()]);
    }    
    
    /**
     * Returns null only when sys_tablecolumns is missing, which tells getColumns to ask the
     * delegate. Otherwise it returns an array, possibly empty, with hidden columns included.
     */
    private ColumnDescriptor[] getTableColumns(String catalogName, 
        String schemaPattern, String tableNamePattern)
    throws Exception
    {
        List data = new ArrayList();
        String sql = loadScriptText("sys_tablecolumns");

        if (!StringUtil.isEmpty(sql)) {
            Hashtable params = new Hashtable();
            if (tableNamePattern != null)
                params.put("TableName", tableNamePattern);
                
            if (catalogName != null)
                params.put("CatalogName", catalogName);
            
            if (schemaPattern != null)
                params.put("SchemaName", schemaPattern);
                    
            // When the context disables metadata queries, the script is not called, data stays
            // empty, and an empty array (not null) comes back, so getColumns does not fall back to
            // the delegate.
            if (data.size() == 0 && !context.isMetadataQueryDisabled()) {
                try {
                    data = fetchRawRecords(null, null, null, 0, sql, params, 0, 
                        ServiceCallType.CALL_TABLE_META);
                } catch (CodedException2 e) {
                    
                    if (context.getFlag(DriverProperty.CaseSensitive, false)
                        && StringUtil.equalsIgnoreCase("404", ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)e))) {
                        throw ErrorBuilder.withDetails(e, new ErrorDetails.Builder()
                            .setCategory(ErrorCategory.RSB).setMessage(
                                e.getMessage() + "\r\n"
                            + JdbcMessages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", 
                                DriverInfo2.dataSourceName))                          
                            .putProperty("exception.code", "404")
                            .buildWithDefaultCategory());
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            // The table pattern becomes the default table name for rows without a TableName, and
            // invisible columns are included.
            return buildColumnMetadata(tableNamePattern, data, true);
        }
        
        return null;
    }

    /**
     * Returns null when there is no sys_tables script, which tells getTables to ask the delegate.
     */
    private Table[] getTableList(String catalogName, String schemaPattern, String tableNamePattern, String[] tableTypesFilter)
            throws Exception
    {
        String sql = loadScriptText("sys_tables");
    
        if (!StringUtil.isEmpty(sql)) {
            Hashtable params = new Hashtable();
            if (catalogName != null)
                params.put("CatalogName", catalogName);
                
            if (schemaPattern != null)
                params.put("SchemaName", schemaPattern);
                
            if (tableNamePattern != null)
                params.put("TableName", tableNamePattern);
                
            // Table types are passed as a List so the script gets every requested type at once;
            // the same filter is applied again to the rows below.
            if (tableTypesFilter != null)
                params.put("TableType", Arrays.asList(tableTypesFilter));
                
            List rows = null;
            List resultList = new ArrayList();
            
            if (rows == null || rows.size() < 1) {
                try {
                    rows = fetchRawRecords(null, null, null, 0, sql, params, 0, 
                        ServiceCallType.CALL_TABLE_META);
                } catch (CodedException2 e) {
                    
                    if (context.getFlag(DriverProperty.CaseSensitive, false)
                        && StringUtil.equalsIgnoreCase("404", ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)e))) {
                        throw ErrorBuilder.withDetails(e, new ErrorDetails.Builder()
                            .setCategory(ErrorCategory.RSB).setMessage(
                                e.getMessage() + "\r\n"
                            + JdbcMessages.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", 
                                DriverInfo2.dataSourceName))                          
                            .putProperty("exception.code", "404")
                            .buildWithDefaultCategory());
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            // ReplicationSkipGetDeleted names tables whose SupportGetDeleted is forced off; names
            // are lowercased so the check below ignores case.
            Hashtable skipListWitoutResolveDelete = new Hashtable();
            String skipTables[] 
                = context.getStringList(DriverProperty.ReplicationSkipGetDeleted);
            
            for (String table : skipTables) 
                skipListWitoutResolveDelete.put(table.toLowerCase(), true);
            
            Iterator dIter = rows.iterator();
            
            ParameterCollector collector = new ParameterCollector(null);
                
            while (dIter.hasNext()) {
                ResultRow doc = (ResultRow) dIter.next();
                
                String tblType = doc.getValue("TableType");             
                // With a type filter, rows with an empty TableType, or with a type that
                // containsLike does not find in the filter, are dropped.
                if (tableTypesFilter != null) {
                    if (StringUtil.isEmpty(tblType) ||
                        !StringUtil.containsLike(tableTypesFilter, tblType)) 
                        continue;
                } 
                
                String baseCatalogName = doc.getValue("BaseCatalogName");
                
                String baseSchemaName = doc.getValue("BaseSchemaName");
                
                String tableName = doc.getValue("TableName");
                
                String remarks = doc.getValue("Description");
                
                boolean isHidden
                    = StringUtil.parseBooleanStrict(doc.getValue("IsHidden"), false);
                
                // A row passes when the caller gave no catalog, when the row has none, or when the
                // two match ignoring case; schema follows the same rule. For example, schema "dbo"
                // keeps rows with "DBO" or no schema and drops "sales".
                boolean matchCatalog = catalogName == null ? true
                                : baseCatalogName == null ? true
                                    : catalogName.equalsIgnoreCase(baseCatalogName);
        
                boolean matchSchema = schemaPattern == null ? true
                                    : baseSchemaName == null ? true
                                    : schemaPattern.equalsIgnoreCase(baseSchemaName);
                
                //only filter out if user specified catalog,schema 
                //in case of catalog,schema not used then everything goes
            
                if (matchCatalog && matchSchema) {
                    // SupportGetDeleted defaults to true. It turns false when the script says so
                    // or when the lowercased table name is in the skip list, for example "Orders"
                    // with "orders" listed.
                    boolean supportGetDeleted 
                        = StringUtil.parseBooleanStrict(doc.getValue("SupportGetDeleted"), true);      
                                
                    if (supportGetDeleted) {
                        Object name 
                            = StringUtil.toLowerCase(tableName);
                            
                        supportGetDeleted 
                            = !skipListWitoutResolveDelete.containsKey(name);
                    }
                
                    // The adjusted value is written back into the row before collecting, so the
                    // table's children carry the final SupportGetDeleted value.
                    doc.setValue("SupportGetDeleted",
                        supportGetDeleted ? "true" : "false");
                    
                    List children = collector.collect(doc);
                    
                    resultList.add(new Table(
                    getCatalogOrDefault(baseCatalogName),
                    getSchemaOrDefault(baseSchemaName),
                    tableName,
                    tblType,
                    null,            
                    remarks,
                    isHidden,
                    children
                    ));
                }
            }
            
            return (Table[]) resultList.toArray(new Table[resultList.size()]);
        }    
        else {
            return null;
        }
    }
    
    //updated for create table
    private ResultRowCursor createTable(NamedHandle stat) throws Exception 
    {
        ResultRowCursor result = null;     
        SqlStatement query = stat.getSource();
        String sql = loadScriptText("sys_tables");
                
        // No sys_tables script means no CREATE support here; the null result passes the statement
        // to the delegate.
        if (StringUtil.isEmpty(sql))
            return null;
        
        CreateTableStatement stmt = query.asCreate();            
        Hashtable<Object, Object> params = new Hashtable<Object, Object>();
        params.put("table", stmt.getTableName());
        params.put("query", query.getText());
        
        // The dropOnly argument is false here, since CREATE always sends full column definitions.
        putColumnParams(params, stmt.getColumns(), false);
        
        boolean schemaMetadataOnly = false;
        
        // With metadata-only mode for "create", the method check and existence check are both
        // skipped and the script is called directly.
        if (context.isMetadataOnly("create")) {
            schemaMetadataOnly = true;
        }
        
        
        if (!schemaMetadataOnly) {
            // The first record from the schema script must list "post" among its info:methods,
            // compared in lower case, or CREATE TABLE is rejected.
            List configList = getSchemaRecords(sql, true);
            int idx = 0;
            ResultRow config = (ResultRow)configList.get(idx);
            
            String methodStr = config.getValue("info:methods");
            if (methodStr == null || !methodStr.toLowerCase().contains("post"))
                throw ErrorBuilder.create(ErrorCategory.RSB, "The query cannot be executed: [CREATE TABLE] is not supported.");
                
            TableMetaDataList existingTables 
                = new TableMetaDataList(context.findTables(null, null, stmt.getTableName()));
                
            // An existing table is no error under IF NOT EXISTS, which returns an empty result
            // with no columns; otherwise the statement fails.
            if (existingTables.size() > 0) {
                if (stmt.isIfNotExists()) {
                    //empty data set with no meta
                    return new ResultSetBuilder(context, null)
                        .fetchRows(new ColumnDescriptor[] {}, 
                            new Vector<Vector>())
                             .getResultSet();
                }
                else {
                    throw ErrorBuilder.create(ErrorCategory.RSB,
                        "The table [{0}] already exists.",
                        new Object[]{stmt.getTableName()});
                }
            }
        }        
        
        // The script runs under a fresh QueryStatement wrapping the same query with kind 1, which
        // is reset in finally even when the script fails.
        QueryStatement localSession 
            = new QueryStatement(context, 
                new NamedHandle(query, 1, null, null));
        
        try {
            stat = localSession.getStatistics();
            // The operation argument differs by statement: 1 for create, 3 for drop and 2 for
            // alter.
            fetchRawRecords(localSession, stat, null, 0, sql, params, 
                1, ServiceCallType.CALL_TABLE_DATA);
                
            ResultSetBuilder builder 
                = new ResultSetBuilder(context, null);
                
            // The caller gets an empty result built with a fetch limit of 0, not the script's
            // rows.
            result = builder.fetchLimit(0).getResultSet();     
        }
        finally {
            localSession.reset();
        }
    
        return result;
    
    }
    
    //updated for drop table
    private ResultRowCursor dropTable(NamedHandle stat) throws Exception 
    {
        ResultRowCursor result = null;    
        SqlStatement query = stat.getSource();
        String sql = loadScriptText("sys_tables");
    
        if (StringUtil.isEmpty(sql))
            return null;
        
        DropTableNode stmt = query.asDrop();
        Hashtable params = new Hashtable();
        params.put("table", stmt.getTableName());
        params.put("query", query.getText());
    
        boolean schemaMetadataOnly = false;
        
        if (context.isMetadataOnly("drop")) {
            schemaMetadataOnly = true;
        }
        
        
        // Unless metadata-only mode is set for "drop", the script's methods must include "delete"
        // and the table must exist.
        if (!schemaMetadataOnly) {
            List configList = getSchemaRecords(sql, true);
            int idx = 0;
            ResultRow config = (ResultRow)configList.get(idx);
            
            String methodStr = config.getValue("info:methods");
            if (methodStr == null || !methodStr.toLowerCase().contains("delete"))
                throw ErrorBuilder.create(ErrorCategory.RSB, "The query cannot be executed: [DROP TABLE] is not supported.");
            
            TableSource node = stmt.getTable();
            
            // The existence lookup uses the table node's schema, table and name parts, whereas
            // createTable looks up only by the statement's table name.
            TableMetaDataList cmp 
                = new TableMetaDataList(context.findTables(node.getSchema(), node.getTable(), 
                    node.getName()));
                
            if (cmp.size() <= 0) {
                // IF EXISTS on a missing table returns an empty result built with a fetch limit of
                // -1, and the drop script is not called.
                if (stmt.isIfExists()) {
                    return new ResultSetBuilder(context, null)
                        .fetchLimit(-1)
                            .getResultSet();
                }
                else {
                    throw ErrorBuilder.create(ErrorCategory.RSB,
                        "The table [{0}] does not exist.",
                        new Object[]{stmt.getTableName()});
                }
            }
            
        }
        
        QueryStatement localSession 
            = new QueryStatement(context, 
                new NamedHandle(query, 1, null, null));
                
        try {
            stat = localSession.getStatistics();
            // As in createTable, the drop runs under a local statement that is reset afterwards,
            // and only an empty result is returned.
            fetchRawRecords(localSession, stat, null, 0, sql, params, 
                3,
                ServiceCallType.CALL_TABLE_DATA);
    
            ResultSetBuilder builder 
                = new ResultSetBuilder(context, null);
    
            result = builder.fetchLimit(0).getResultSet();    
        }
        finally {
            localSession.reset();
        }
        
        return result;
    }
    
    //updated for alter table
    private ResultRowCursor alterTable(NamedHandle stat) throws Exception 
    {
        
        ResultRowCursor result = null;    
        SqlStatement query = stat.getSource();        
        String scriptName 
            = "sys_tables" + "." + "rsd";
        
        // Unlike createTable and dropTable, the script is checked as a file under the script
        // location or in the dialect. The bare script name, not loaded text, is then passed to
        // getSchemaRecords and fetchRawRecords.
        String fileName = StringUtil.resolvePath(context.getScriptLocation(), scriptName);
        
        if (!StringUtil.fileExists(new File(fileName)) && !getDialect().hasScript(scriptName)) {
            return null;  //table does not support alter.
        }
        
        AlterTableStatement stmt = query.asAlterTable();
        Hashtable params = new Hashtable();
        params.put("table", stmt.getTableName());
        params.put("query", query.getText());
        
        AbstractQueryBlock actionNode = stmt.getAction();
        
        // Only ADD, ALTER and DROP COLUMN set an alteroption parameter; other actions send none
        // but still reach the script.
        switch (actionNode.getSource()) {
            case ADD_COLUMN:
                params.put("alteroption", "ADD COLUMN");
                break;
            case ALTER_COLUMN:
                params.put("alteroption", "ALTER COLUMN");
                break;
            case DROP_COLUMN:
                params.put("alteroption", "DROP COLUMN");
                break;
            default:
                break;
        }
                
        // The column definitions of the action are sent in the same parallel-list form as for
        // CREATE TABLE.
        putColumnParams(params, actionNode.getItems(),
            actionNode.getSource() == CommandType.DROP_COLUMN);
    
        boolean schemaMetadataOnly = false;
        
        if (context.isMetadataOnly("alter")) {
            schemaMetadataOnly = true;
        }
        
        
        if (!schemaMetadataOnly) {
            // The schema script must list "merge" among its methods, case-insensitively, for ALTER
            // TABLE to be allowed.
            List configList = getSchemaRecords(scriptName, true);
            int idx = 0;
            ResultRow config = (ResultRow)configList.get(idx);
            
            String methodStr = config.getValue("info:methods");
            if (methodStr == null || !methodStr.toLowerCase().contains("merge"))
                throw ErrorBuilder.create(ErrorCategory.RSB, "The query cannot be executed: [ALTER TABLE] is not supported.");            
            
            TableSource node = stmt.getTable();           
            
            TableMetaDataList cmp 
                = new TableMetaDataList(context.findTables(node.getSchema(), node.getTable(), node.getName()));
                
            // A missing table with IF EXISTS returns an empty result with no columns; without it
            // the statement fails.
            if (cmp.size() <= 0) {
                if (stmt.isIfExists()) {
                    //empty data set with no meta
                    return new ResultSetBuilder(context, null)
                        .fetchRows(new ColumnDescriptor[] {}, 
                            new Vector<Vector>())
                             .getResultSet();
                }
                else {
                    throw ErrorBuilder.create(ErrorCategory.RSB, "The table [{0}] does not exist.",
                        new Object[]{stmt.getTableName()});
                }
            }        
            
        }
        
        QueryStatement localSession 
            = new QueryStatement(context, 
                new NamedHandle(query, 1, null, null));
    
        try {
            stat = localSession.getStatistics();
            fetchRawRecords(localSession, stat, null, 0, 
                scriptName, params, 
                2, 
                ServiceCallType.CALL_TABLE_DATA);
            
            ResultSetBuilder builder 
                = new ResultSetBuilder(context, null);
                
            result = builder.fetchLimit(0).getResultSet();
        } 
        finally {
            localSession.reset();
        }      
        
        return result;     
    
    }
    
    /**
     * Writes column definitions as nine parallel lists, one entry per column in the same order, so
     * index i of every list describes column i. For example, id INT primary key and name
     * VARCHAR(50) give columnname [id, name] and iskey ["true", "false"]. A null column list
     * leaves params unchanged.
     */
    private static void putColumnParams(Hashtable params, 
        CloneableList<DdlColumnDefinition> columns,
        boolean dropOnly)
    throws CodedException2
    {
        if (columns == null)
            return;
    
        List columnNames = new ArrayList();
        List sqlTypeNames = new ArrayList();
        List rsbTypeNames = new ArrayList();
        List colSize = new ArrayList();
        List scale = new ArrayList();
        List isRsbKey = new ArrayList();
        List isNullable = new ArrayList();
        List colDefault = new ArrayList();
        List autoInc = new ArrayList();
        
        for (Iterator i = columns.iterator(); i.hasNext();) 
        {
            DdlColumnDefinition column = (DdlColumnDefinition)i.next();
            
            columnNames.add(column.name);
            
            sqlTypeNames.add(column.sqlType);
                
            // rsbdatatype is the script type of the column's SQL type.
            rsbTypeNames.add(SchemaTypeUtils.typeName(SqlTypes.toJdbcType(column.sqlType)));
            isRsbKey.add(column.primaryKey ? "true" : "false");
            // Size, scale, default and identity clause are added as they are, so absent values
            // become null list entries and keep the lists aligned.
            colSize.add(column.length);
            scale.add(column.scale);
            isNullable.add(column.nullable ? "true" : "false");
            colDefault.add(column.defaultValue);
            autoInc.add(column.identityClause);
        }
                
        params.put("columnname", columnNames);
        
        params.put("datatype", sqlTypeNames);

        params.put("rsbdatatype", rsbTypeNames);
        
        params.put("iskey", isRsbKey);
        
        params.put("columnsize", colSize);
        
        params.put("scale", scale);
        
        params.put("isnullable", isNullable);
        
        params.put("columndefault", colDefault);
        
        params.put("autoincrement", autoInc);
    }

    /**
     * Flattens a row into alternating name and value entries, using the first value of each name
     * and skipping names whose first value is null. For example, a="1" and b=null give ["a", "1"].
     */
    private static List<String> extractOptions(ResultRow row)
    throws CodedException2 {
        String[] keys = row.getNames();
        
        List list = new ArrayList();
        
        for (String key : keys) {
            if (row.getValueAt(key, 0) != null) {
                list.add(key);
                list.add(row.getValueAt(key, 0));
            }
        }
        
        return list;
    }
    
    /**
     * Fills the static columnNames list once, the first time it is null; later calls do nothing.
     */
    private static void start()
    {
        if (columnNames == null) {
            // The array size must equal the number of names assigned below, which is 18.
            String[] result = new String[18];
            
            int idx = 0;
            result[idx++] = "IsKey";
            result[idx++] = "IsReadOnly";
            result[idx++] = "IsDBGenerated";            
            result[idx++] = "IsAutoIncrement";            
            result[idx++] = "NumericScale";  
            result[idx++] = "ColumnSize";            
            result[idx++] = "IsNullable";
            result[idx++] = "TableName";
            result[idx++] = "IsOwnedByDB";
            result[idx++] = "IsHidden";
            result[idx++] = "ColumnName";
            result[idx++] = "BaseCatalogName";
            result[idx++] = "BaseSchemaName";
            result[idx++] = "Description";
            result[idx++] = "References";
            result[idx++] = "DataTypeName";
            result[idx++] = "decimal_digits";
            result[idx++] = "scale";
            
            columnNames = result;
        }        
    }
    
    /**
     * True while schema files are being generated by getColumns or rollback; it blocks nested
     * generation and is always cleared in finally.
     */
    private boolean schemaGenerating = false;
    /**
     * -1 means the allowed methods of the data script have not been parsed yet; fetchRows replaces
     * it with the parsed value and reuses that value afterwards.
     */
    private int createSchemaFlag = -1;
    /**
     * Shared by all instances and filled by start(); it names the standard column fields passed to
     * the collector in buildColumnMetadata.
     */
    private static String[] columnNames;
    
    /**
     * Creates a schema file for one table by running the CreateSchema.rsb script with the target
     * file path. The file goes under the script location as "<table>.rsd", and the directory is
     * created if missing. Tables whose columns already come from script info are skipped. Script
     * failures are logged as warnings and never thrown.
     */
    private void ensureSchemaFile(String catalogName,
        String schemaName, String tableName)
    throws CodedException2
    {
        // The statement is marked as "CREATE SCHEMA" before any other step, including the early
        // return below.
        context.markStatement(2048, "CREATE SCHEMA");
        String queryTxt = "CreateSchema";
        String fileName = tableName + "." + "rsd";
    
        try {
            ColumnSource source = SchemaTypeUtils.tableSource(context.getScriptLocation(), getDialect(),
                tableName);            
            // When the table source cannot be determined, the exception is swallowed and the file
            // is generated anyway.
            if (source == ColumnSource.FROM_SCRIPTINFO)
                return;
        }
        catch (Exception e) {
            // the source cannot be determined; generate the file anyway
        }
                
        Hashtable values = new Hashtable();
        String fileKey = "FileName";
        
        String scriptPath = context.getScriptLocation();
        if (!StringUtil.exists(scriptPath))
            StringUtil.createDirectory(scriptPath);
            
        values.put("TableName", tableName);
        values.put(fileKey, StringUtil.resolvePath(scriptPath, fileName));
    
        // A schema name is sent only when multiple schemas are supported. An empty name falls back
        // to the "schema" property, and it is omitted if still empty; catalogs follow the same
        // rule with the "catalog" property.
        if (context.isSupported(DriverProperty.SupportsMultipleSchemas)) {
            if (StringUtil.isEmpty(schemaName)) {
                schemaName = context.getProperty("schema");
            }
                
            if (!StringUtil.isEmpty(schemaName)) {
                values.put("SchemaName", schemaName);
            }
        }
    
        if (context.isSupported(DriverProperty.SupportsMultipleCatalogs)) {
            if (StringUtil.isEmpty(catalogName)) {
                catalogName = context.getProperty("catalog");
            }
                
            if (!StringUtil.isEmpty(catalogName)) {
                values.put("CatalogName", catalogName);
            }
        } 
    
        try {
            // The script name uses the ".rsb" extension, unlike the ".rsd" metadata scripts, and
            // is passed by name rather than as loaded text.
            fetchRawRecords(null, null, null, 0, 
                queryTxt + "." + "rsb", 
                values, 
                1, 
                ServiceCallType.CALL_TABLE_DATA);                 
        }
        catch (Exception e) {     
            context.log(0, 
                Messages.WARNING, 
                StringUtil.getMessage(e));
        }
        
    }
    
    /**
     * Generates schema files for every object in two metadata lists. The first list gives only
     * type "TABLE" and the second only type "VIEW". A failure to read either list is logged, and
     * that list stays empty, so the other can still be processed.
     */
    private void formatMessage(String catalogName, String schemaName) 
    throws CodedException2
    {
        TableMetaDataList tableData = new TableMetaDataList();
        TableMetaDataList viewData = new TableMetaDataList();
        
        try 
        {
            tableData
                = context.getTableMetaData(catalogName, 
                    schemaName, null, false);
        }
        catch (Exception e) {
            context.getLogger().log(
                0, 
                Messages.EXCEPTION,
                e);
        }
        
        try 
        {
            viewData
                = context.getTableMetaDataByType(catalogName, 
                    schemaName, null, false);
        }
        catch (Exception e) {
            context.getLogger().log(
                0, 
                Messages.EXCEPTION,
                e);
        }
        
        // Only entries whose type matches "TABLE" under equalsIgnoreCaseDefault are generated from
        // the table list.
        for (int i = 0; i < tableData.size(); i++)
        {
            Table tbl = tableData.getTable(i);
            if (StringUtil.equalsIgnoreCaseDefault("TABLE", tbl.getType())) 
                ensureSchemaFile(tbl.getCatalog(), 
                    tbl.getSchema(), tbl.getName());    
        }
        
        
        // The second list is filtered to "VIEW" entries, so tables repeated in it are not
        // generated twice.
        for (int i = 0; i < viewData.size(); i++)
        {
            Table tbl = viewData.getTable(i);
            if (StringUtil.equalsIgnoreCaseDefault("VIEW", tbl.getType())) 
                ensureSchemaFile(tbl.getCatalog(),
                    tbl.getSchema(), tbl.getName());    
        }
    }

}
