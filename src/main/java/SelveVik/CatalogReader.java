/*
 * Wraps one driver connection and uses it to read catalog metadata (tables, columns, views and
 * procedures) and to run SQL against it. connect parses the connection string once for license
 * keys, creates the PoolRegistry from the shared driverContext on first use, and then opens a
 * CacheConnectionBase. Failures inside connect are stored in lastError instead of being thrown,
 * and connectStrict rethrows them. The listing methods build statements through runQuery or
 * runFilteredQuery and copy cursor rows into String arrays. They close the cursor and then the
 * statement in finally blocks, ignoring errors from close.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class CatalogReader {
	
    /**
     * Created by the first connect that gets past loadDriver, and reused by every later connect.
     */
    private PoolRegistry connectionFactory;
    /**
     * Replaced by each connect that reaches the factory call, so it may be null if the factory
     * returns null. A connect that fails earlier, in loadDriver or PoolRegistry.create, keeps the
     * previous value.
     */
    private CacheConnectionBase connection;
    /**
     * Cleared at the start of every connect, so it describes only the most recent attempt.
     */
    private Exception lastError;
    /**
     * Becomes true once loadDriver completes without throwing. Calling setLoaded(true) beforehand
     * makes connect skip parsing the connection string.
     */
    private boolean loaded;
    private boolean skipLoad = false;
    /**
     * The same SessionCloser is handed to driverContext, so releaseResources closes the pool that
     * connections made through the factory were given.
     */
    private SessionCloser pool = new SessionCloser();
    private DataSourceConfigFactory driverContext = new DataSourceConfigFactory(this.pool);
    
    /**
     * Returns null until a connect has produced a connection.
     */
    public DatabaseMetaDataImpl getConnection() {
        return this.connection;
    }
    
    /**
     * Never throws: any exception from loading, factory creation or opening ends up in lastError.
     * Callers must check getLastError or use connectStrict.
     */
    public void connect(final String s) {
        this.lastError = null;
        try {
            if (!this.loaded) {
                this.loadDriver(s);
            }
            if (this.connectionFactory == null) {
                this.connectionFactory = PoolRegistry.create(this.driverContext);
            }
            // The label "JDBC Driver" and two null overrides are passed, so the connection string
            // s is the only source of settings.
            this.connection = (CacheConnectionBase)this.connectionFactory.connectWithOverrides("JDBC Driver", s, null, null);
            // open is called only when the factory returned a connection that is not yet
            // connected. A null result leaves connection null without recording any error.
            if (this.connection != null && !this.connection.isConnected()) {
                this.connection.open();
            }
        }
        catch (Exception lastError) {
            this.lastError = lastError;
        }
    }
    
    /**
     * Rethrows the exception captured by connect. On success it additionally calls
     * connectTransport on the new connection.
     */
    public void connectStrict(final String s) throws Exception {
        this.connect(s);
        if (this.lastError != null) {
            throw this.lastError;
        }
        this.connection.connectTransport();
    }
    
    /**
     * Closes the connection but keeps the reference, so a later connect replaces it. The pool
     * stays open until releaseResources is called.
     */
    public void disconnect() {
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (Exception ex) {}
        }
    }
    
    public void releaseResources() {
        if (this.pool != null) {
            try {
                this.pool.close();
            }
            catch (Exception ex) {}
        }
    }
    
    public void setLoaded(final boolean loaded) {
        this.loaded = loaded;
    }
    
    public Exception getLastError() {
        return this.lastError;
    }
    
    /**
     * Each row holds five strings in the order CatalogName, SchemaName, TableName, TableType,
     * Description. Without a connection the list is empty.
     */
    public List<String[]> listTables() throws Exception {
        final List<String[]> list = new ArrayList<String[]>();
        BaseStatement runQuery = null;
        ResultRowCursor cursor = null;
        try {
            if (this.connection != null) {
                runQuery = runQuery(this.connection, "select CatalogName, SchemaName, TableName, TableType, Description from sys_tables");
                cursor = runQuery.execute(runQuery.getParameters());
                while (cursor.isAfterLast()) {
                    // Column 1 is SchemaName. Rows in the UserViews schema, matched without regard
                    // to case, are left out here; listViews returns them instead.
                    if (cursor.getObject(1) != null && StringUtil.equalsIgnoreCase((String)cursor.getObject(1), "UserViews")) {
                        continue;
                    }
                    list.add(new String[] { (String)cursor.getObject(0), (String)cursor.getObject(1), (String)cursor.getObject(2), (String)cursor.getObject(3), (String)cursor.getObject(4) });
                }
            }
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception ex) {}
            }
            if (runQuery != null) {
                try {
                    runQuery.close();
                }
                catch (Exception ex2) {}
            }
        }
        return list;
    }
    
    public List<String[]> listColumns(final String catalogName, final String schemaName, final String tableName) throws Exception {
        final List<String[]> list = new ArrayList<String[]>();
        BaseStatement runFilteredQuery = null;
        ResultRowCursor cursor = null;
        try {
            final String s = "SELECT ColumnName, DataTypeName, Length, IsKey, IsReadOnly, Description FROM sys_tablecolumns";
            final String[] filterColumns = { "CatalogName", "SchemaName", "TableName" };
            final String[] filterValues = { catalogName, schemaName, tableName };
            runFilteredQuery = runFilteredQuery(this.connection, s, filterColumns, filterValues);
            cursor = runFilteredQuery.execute(runFilteredQuery.getParameters());
            // Counts unnamed columns so each gets a distinct placeholder: the first is
            // UnknowColumn_0 and the next is UnknowColumn_1.
            int n = 0;
            while (cursor.isAfterLast()) {
                String columnName = (String)cursor.getObject(0);
                if (StringUtil.isEmpty(columnName)) {
                    columnName = "UnknowColumn_" + n++;
                }
                String dataTypeName = (String)cursor.getObject(1);
                if (StringUtil.isEmpty(dataTypeName)) {
                    dataTypeName = "string";
                }
                // Length must be a non-null Integer, because the cast and intValue would throw on
                // null or on another type.
                String length = ((Integer)cursor.getObject(2)).intValue() + "";
                if (StringUtil.isEmpty(length)) {
                    length = "";
                }
                // IsKey and IsReadOnly are unboxed, so they must be non-null Booleans. They are
                // written into the row as "true" or "false".
                final boolean isKey = (Boolean)cursor.getObject(3);
                final boolean isReadOnly = (Boolean)cursor.getObject(4);
                String description = (String)cursor.getObject(5);
                if (StringUtil.isEmpty(description)) {
                    description = "";
                }
                list.add(new String[] { columnName, dataTypeName, length, isKey + "", isReadOnly + "", description });
            }
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception ex) {}
            }
            if (runFilteredQuery != null) {
                try {
                    runFilteredQuery.close();
                }
                catch (Exception ex2) {}
            }
        }
        return list;
    }
    
    /**
     * Resolves s with kind 1, the same code runFilteredQuery uses for queries, and executes it
     * with an empty parameter list. The caller receives the open cursor and owns closing it.
     */
    public ResultRowCursor executeQuery(final String s) throws Exception {
        return this.connection.createResolver().resolveColumn(this.connection, 1, s).execute(new SqlParameterList());
    }
    
    /**
     * Returns only views in the UserViews schema. Each row holds three strings, catalog, schema
     * and table, even though TableType and Description are also selected.
     */
    public List<String[]> listViews() throws Exception {
        final ArrayList<String[]> list = new ArrayList<String[]>();
        BaseStatement runQuery = null;
        ResultRowCursor cursor = null;
        try {
            if (this.connection != null) {
                final String format = String.format("SELECT CatalogName ,SchemaName ,TableName ,TableType, Description FROM sys_tables WHERE TableType = 'VIEW' AND SchemaName = '%s'", "UserViews");
                runQuery = runQuery(this.connection, format);
                cursor = runQuery.execute(runQuery.getParameters());
                while (cursor.isAfterLast()) {
                    list.add(new String[] { (String)cursor.getObject(0), (String)cursor.getObject(1), (String)cursor.getObject(2) });
                }
            }
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception ex) {}
            }
            if (runQuery != null) {
                try {
                    runQuery.close();
                }
                catch (Exception ex2) {}
            }
        }
        return list;
    }
    
    /**
     * Builds a local view named s whose query is the SELECT parsed
     * from s2. The SQL is generated through the connection's dialect. Nothing runs when there is
     * no connection.
     */
    public void createTable(final String s, final String s2) throws Exception {
        BaseStatement runQuery = null;
        ResultRowCursor resultCursor3 = null;
        try {
            if (this.connection != null) {
                final SqlNodeVisitor context = this.connection.getInfo();
                final ViewDefinition viewDefinition = new ViewDefinition(context);
                viewDefinition.setLocal(true);
                final TableSource name = TableSource.builder(s).build();
                viewDefinition.setTable(name);
                viewDefinition.setLabel(name.getName());
                // s2 must parse as a SELECT statement; asSelect is applied to the parsed result.
                viewDefinition.setQuery(SqlStatement.parse(s2).asSelect());
                final DatabaseDriver dialect = DatabaseDriver.create(context);
                dialect.generate(viewDefinition);
                final String generatedSql = dialect.getGeneratedSql();
                runQuery = runQuery(this.connection, generatedSql);
                // Executed with a null parameter list, because the generated SQL has no
                // placeholders.
                resultCursor3 = runQuery.execute((SqlParameterList)null);
            }
        }
        finally {
            if (resultCursor3 != null) {
                try {
                    resultCursor3.close();
                }
                catch (Exception ex) {}
            }
            if (runQuery != null) {
                try {
                    runQuery.close();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * For each name listed in the CreateSchemaProcedures property, its base name is looked up. An
     * entry is added only when exactly one procedure matches and it has at least one column, and
     * each entry holds one map per column. Any exception stops the loop; it is logged at level 3
     * and the list built so far is returned.
     */
    public List<HashMap<String, Object>[]> listProcedures() {
        final ArrayList<HashMap<String, Object>[]> list = new ArrayList<HashMap<String, Object>[]>();
        try {
            if (this.connection == null) {
                return list;
            }
            for (final String s : this.connection.getListProperty(DriverProperty.CreateSchemaProcedures)) {
                final RoutineMetadata[] procedures = this.connection.getProcedures(this.connection.getCatalog(), this.connection.getSchema(), StringUtil.getBaseName(s));
                if (procedures == null || procedures.length != 1) {
                    continue;
                }
                final ProcedureColumn[] columns = this.connection.getProcedureColumns(this.connection.getCatalog(), this.connection.getSchema(), StringUtil.getBaseName(s));
                if (columns == null || columns.length <= 0) {
                    continue;
                }
                final ArrayList<HashMap> list2 = new ArrayList<HashMap>();
                for (final ProcedureColumn requestSettings : columns) {
                    final HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("CatalogName", requestSettings.getPath());
                    hashMap.put("SchemaName", requestSettings.getUser());
                    hashMap.put("ProcedureName", requestSettings.getPassword());
                    hashMap.put("ColumnName", requestSettings.getNonce());
                    hashMap.put("Default", requestSettings.lookup("default"));
                    hashMap.put("Values", requestSettings.lookup("values"));
                    hashMap.put("IsRequired", requestSettings.isCompressed());
                    hashMap.put("Description", requestSettings.getProxyUser());
                    hashMap.put("DataTypeName", requestSettings.getProxyHost());
                    // StreamOutput is parsed with StringUtil.parseBooleanStrict and a default of
                    // false, so a missing value gives false.
                    hashMap.put("SupportsStreams", StringUtil.parseBooleanStrict(requestSettings.lookup("StreamOutput"), false));
                    hashMap.put("Direction", requestSettings.getTimeout());
                    // Every column map repeats the comment of the single matching procedure.
                    hashMap.put("ProcedureDescription", procedures[0].getComment());
                    list2.add(hashMap);
                }
                list.add(list2.toArray(new HashMap[0]));
            }
        }
        catch (Exception ex) {
            if (this.connection.getLogger() != null) {
                this.connection.getLogger().log(3, Messages.ERROR, ex);
            }
        }
        return list;
    }
    
    /**
     * Returns true as soon as any listed name matches at least one procedure. listProcedures is
     * stricter and needs exactly one match. Returns false when there is no connection or an error
     * occurs.
     */
    public boolean hasProcedures() {
        try {
            if (this.connection != null) {
                final Iterator<String> iterator = java.util.Arrays.asList(this.connection.getListProperty(DriverProperty.CreateSchemaProcedures)).iterator();
                while (iterator.hasNext()) {
                    final RoutineMetadata[] procedures = this.connection.getProcedures(this.connection.getCatalog(), this.connection.getSchema(), StringUtil.getBaseName(iterator.next()));
                    if (procedures != null && procedures.length > 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        catch (Exception ex) {
            if (this.connection.getLogger() != null) {
                this.connection.getLogger().log(3, Messages.ERROR, ex);
            }
        }
        return false;
    }
    
    /**
     * When the RealDB driver property parses as true, the answer is false no matter what the
     * location is.
     */
    public boolean hasLocation() {
        try {
            if (StringUtil.parseBooleanStrict(DriverInfo2.getProperty("RealDB"), false)) {
                return false;
            }
            // Location is read from the connection when one exists, and otherwise from
            // DefaultLocation. The result is true only when that value is non-empty.
            String location;
            if (this.connection != null) {
                location = this.connection.getProperty("Location");
            }
            else {
                location = DriverInfo2.getProperty("DefaultLocation");
            }
            return !StringUtil.isEmpty(location);
        }
        catch (Exception ex) {
            if (this.connection.getLogger() != null) {
                this.connection.getLogger().log(3, Messages.ERROR, ex);
            }
            return false;
        }
    }
    
    /**
     * Uses resolver kind 4 and passes the same parameter list both to setParams and to execute.
     * Returns true even when there is no connection and nothing ran. Exceptions propagate after
     * cleanup.
     */
    public boolean executeStatement(final String s, final SqlParameterList list) throws Exception {
        BaseStatement statement = null;
        ResultRowCursor resultCursor3 = null;
        try {
            if (this.connection != null) {
                statement = this.connection.createResolver().resolveColumn(this.connection, 4, s);
                statement.setParams(list);
                resultCursor3 = statement.execute(list);
            }
            return true;
        }
        finally {
            if (resultCursor3 != null) {
                try {
                    resultCursor3.close();
                }
                catch (Exception ex) {}
            }
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Runs "RESET SCHEMA CACHE" through a ResetOAuthAction at root level 1. Returns true on
     * success and false on any exception; the cursor and the action are closed in both cases.
     */
    public boolean resetSchemaCache() {
        ResultRowCursor cursor = null;
        ResetOAuthAction resetOAuthAction = null;
        try {
            resetOAuthAction = new ResetOAuthAction();
            resetOAuthAction.setConnBase(this.connection);
            resetOAuthAction.setQuery(SqlStatement.parse("RESET SCHEMA CACHE"));
            resetOAuthAction.setRootLevel(1);
            cursor = resetOAuthAction.execute(new SqlParameterList());
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            }
            catch (Exception ex) {}
            try {
                if (resetOAuthAction != null) {
                    resetOAuthAction.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Delegates with empty filter arrays, so the SQL is run unchanged and with no parameters.
     */
    private static BaseStatement runQuery(final CacheConnectionBase databaseMetaDataImpl, final String s) throws Exception {
        return runFilteredQuery(databaseMetaDataImpl, s, new String[0], new String[0]);
    }
    
    private static BaseStatement runFilteredQuery(final CacheConnectionBase databaseMetaDataImpl, final String str, final String[] array, final String[] array2) throws Exception {
        final StringBuilder sb = new StringBuilder();
        final SqlParameterList list = new SqlParameterList();
        for (int i = 0; i < array2.length; ++i) {
            if (!StringUtil.isEmpty(array2[i])) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                else {
                    sb.append(" WHERE ");
                }
                sb.append(" " + array[i] + " like @" + i);
                list.add(new SqlParameter("" + i, array2[i]));
            }
        }
        final String string = str + sb.toString();
        // The statement is built by a new StatementBuilder rather than by the connection's own
        // resolver, which executeQuery and executeStatement use.
        final BaseStatement statement = new StatementBuilder().resolveColumn(databaseMetaDataImpl, 1, string);
        statement.setParams(list);
        return statement;
    }
    
    /**
     * OEMKey takes precedence and PLI is the fallback. verifyLicense runs when there is no key or
     * when checkLicense rejects the key, and it receives the rtk value and whether a key was
     * present. loaded is set only if nothing threw.
     */
    private void loadDriver(final String s) throws Exception {
        final Hashtable properties = readConnectionProperties(s);
        String key = (String)properties.get("OEMKey");
        if (StringUtil.isEmpty(key)) {
            key = (String)properties.get("PLI");
        }
        final boolean hasKey = !StringUtil.isEmpty(key);
        if (!hasKey || !LicenseChecker.checkLicense(key)) {
            LicenseChecker.verifyLicense(15, this.getClass(), (String)properties.get("rtk"), hasKey, new int[1]);
        }
        this.loaded = true;
    }
    
    /**
     * The first occurrence of a key wins; for example "A=1;A=2" keeps A=1. Hashtable keys are
     * case-sensitive, so "a" and "A" are both kept.
     */
    private static Hashtable readConnectionProperties(final String s) throws Exception {
        final Hashtable hashtable = new Hashtable();
        final ConnectionStringTokenizer connectionStringParser2 = new ConnectionStringTokenizer(s);
        while (true) {
            final ConnectionPair nextPair = connectionStringParser2.nextPair();
            if (nextPair == null) {
                break;
            }
            // A non-empty "other" pair is expanded into its nested options, and each option is
            // added only if that name is not already present.
            if (StringUtil.equalsIgnoreCase2("other", nextPair.type) && !StringUtil.isEmpty(nextPair.defaultValue)) {
                final Hashtable options = ConnectionStringParser.parseOptions(nextPair.defaultValue);
                final Enumeration keys = options.keys();
                while (keys.hasMoreElements()) {
                    final String name = (String)keys.nextElement();
                    if (hashtable.containsKey(name)) {
                        continue;
                    }
                    hashtable.put(name, options.get(name));
                }
            }
            else {
                if (nextPair.type == null) {
                    continue;
                }
                if (hashtable.containsKey(nextPair.type)) {
                    continue;
                }
                // A null value is stored as "", because Hashtable rejects null values with a
                // NullPointerException.
                hashtable.put(nextPair.type, (nextPair.defaultValue == null) ? "" : nextPair.defaultValue);
            }
        }
        return hashtable;
    }
}
