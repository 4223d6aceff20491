/*
 * Caches database catalog metadata in a static map of SharedMetadataCache objects keyed by the
 * upper-cased connection identifier, so every instance whose connection yields the same identifier
 * reads and writes one shared cache. Each getX method first asks the shared cache whether a scope
 * is marked through isCached and throws a metadata error when it is; otherwise it returns the
 * stored array, which may be null. The setX methods store arrays, and for catalogs, schemas,
 * tables, procedures and functions they also record whether the stored scope is Full or Partial.
 * invalidateObject drops entries by object type, start replaces the whole static map, and
 * getCachedObject and getCachedObjectData hand out exclusive and shared locks from the shared
 * cache. The members after the "AbstractMetadataCache's names" comment only delegate to these
 * methods.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Instances hold no entries themselves; all data lives in the static map, so connections whose
 * identifiers differ only in letter case resolve to the same SharedMetadataCache.
 */
public class ConnectionMetadataCache extends AbstractMetadataCache implements LifecycleListener, MetadataStore {
    /**
     * Static and shared by every instance. Code that checks an entry and then creates or replaces
     * it synchronizes on this map object, and start() swaps in a new map object.
     */
    private static Hashtable<String, SharedMetadataCache> caches = new Hashtable<String, SharedMetadataCache>();
    
    /**
     * Handed to each SharedMetadataCache this instance creates; read once in the constructor from
     * the schemacacheduration setting, with 3600 as the default.
     */
    private int cacheDuration;
    /**
     * Upper-cased connection identifier. getCacheKey computes it on first use and reuses it
     * afterwards, so changing it later points this instance at a different map entry.
     */
    protected String cacheKey;
    /**
     * Key of the table group last seen by groupColumnsByObject. It is kept between calls, so the
     * first column of a new call is compared with the last key of the previous call.
     */
    private String currentKey;
    
    /**
     * The constructor's definition object, cast; it supplies settings, driver properties, the
     * identifier and the log sink.
     */
    protected CacheConnectionBase connection;
    /**
     * log() only checks this for null; the messages themselves go through connection.log.
     */
    private ConnectionLogger logger;

    public ConnectionMetadataCache(DatabaseMetaDataImpl definition) throws CodedException2 {
        super(definition);
        // Must be assigned before the next two calls, because both read settings and the
        // identifier from the connection.
        this.connection = (CacheConnectionBase)definition;
        
        // 60 * 60 gives 3600, which is used when the setting is empty or not numeric.
        this.cacheDuration = getCacheDuration(60 * 60);
        this.cacheKey = getCacheKey();
        // While this stays null, log() drops every message.
        this.logger = definition.getLogger();
    }

    /**
     * Calls retain on the shared cache for this key if one exists. It never creates one, so it
     * does nothing before the first getCache call; initialize() routes here.
     */
    @Override
    public void close() throws Exception {
        synchronized (caches) {
            if (caches.containsKey(this.cacheKey)) {
                SharedMetadataCache cache = caches.get(this.cacheKey);
                cache.retain();
            }
        }
    }
    
    /**
     * Calls release on the shared cache for this key if one exists; shutdown() routes here,
     * pairing with the retain done by initialize().
     */
    @Override
    public void flush() throws Exception {
        synchronized (caches) {
            if (caches.containsKey(this.cacheKey)) {
                SharedMetadataCache cache = caches.get(this.cacheKey);
                cache.release();
            }
        }
    }
    
    /**
     * Returns the fixed MetadataCapabilities.EntityStaleness value whatever cacheDuration is;
     * getVersion returns the same value.
     */
    @Override
    public long getTimeout() {
        return MetadataCapabilities.EntityStaleness;
    }
    
    @Override
    public void invalidateObject(String catalog, String schema, String name, String objectType, String property) throws Exception {
        // The placeholders {0} to {3} are filled with name, property, catalog and schema, in that
        // order.
        log(2, "Clear cached object container: {0}, type: {1}, object: {2}.{3}.", name, property, catalog, schema);
        // Fetched, and created if absent, before branching. For ROOT this also ensures that the
        // key is present when the replacement below checks for it.
        SharedMetadataCache cache = getCache();
        
        // ROOT, CATALOG and SCHEMA are compared case-sensitively, while TABLE, PROCEDURE and
        // FUNCTION ignore case. A null objectType throws NullPointerException, and an unmatched
        // type clears nothing.
        if (objectType.equals("ROOT")) {
            synchronized (caches) {
                if (caches.containsKey(this.cacheKey)) {
                    SharedMetadataCache existing = caches.get(this.cacheKey);
                    // ROOT swaps the map entry for the cache that forConnection returns, so later
                    // getCache calls from any instance with this key get the new object; code
                    // still holding a reference to the old object keeps using it.
                    SharedMetadataCache clean = existing.forConnection(this.connection, this.cacheDuration);
                    caches.put(this.cacheKey, clean);
                }
            }
        } else if (objectType.equals("CATALOG") || objectType.equals("SCHEMA")) {
            // CATALOG and SCHEMA ignore the names given: they invalidate the catalog scope with
            // null arguments and then call clear on the whole shared cache.
            cache.invalidate(MetadataType.Catalogs, null, null, null);
            cache.clear();
        } else if (objectType.equalsIgnoreCase("TABLE")) {
            // property picks one table-level kind and is compared case-sensitively. An unknown
            // property does nothing, and a null property throws NullPointerException.
            if (property.equals("COLUMNS")) {
                cache.invalidate(MetadataType.Columns, catalog, schema, name);
            } else if (property.equals("INDEXES")) {
                cache.invalidate(MetadataType.Indexes, catalog, schema, name);
            } else if (property.equals("PRIMARYKEYS")) {
                cache.invalidate(MetadataType.PrimaryKeys, catalog, schema, name);
            } else if (property.equals("IMPORTED_FOREIGNKEYS")) {
                cache.invalidate(MetadataType.ImportedForeignKeys, catalog, schema, name);
            } else if (property.equals("EXPORTED_FOREIGNKEYS")) {
                cache.invalidate(MetadataType.ExportedForeignKeys, catalog, schema, name);
            } else if (property.equals("*")) {
                // "*" drops all five table-level kinds for the named table; the Tables scope
                // itself is not touched by any branch here.
                cache.invalidate(MetadataType.Columns, catalog, schema, name);
                cache.invalidate(MetadataType.Indexes, catalog, schema, name);
                cache.invalidate(MetadataType.PrimaryKeys, catalog, schema, name);
                cache.invalidate(MetadataType.ImportedForeignKeys, catalog, schema, name);
                cache.invalidate(MetadataType.ExportedForeignKeys, catalog, schema, name);
            }
        } else if (objectType.equalsIgnoreCase("PROCEDURE")) {
            // PROCEDURE and FUNCTION invalidate only the parameter lists of the named routine, not
            // the routine lists.
            cache.invalidate(MetadataType.SpParameters, catalog, schema, name);
        } else if (objectType.equalsIgnoreCase("FUNCTION")) {
            cache.invalidate(MetadataType.FunctionParameters, catalog, schema, name);
        }
    }

    // AbstractMetadataCache's names for the members above.
    @Override
    public void initialize() throws Exception { close(); }
    /**
     * shutdown goes to flush and so to release, just as initialize above goes to close and so to
     * retain.
     */
    @Override
    public void shutdown() throws Exception { flush(); }
    /**
     * Reorders the arguments: kind becomes objectType and detail becomes property.
     */
    @Override
    public void removeEntries(String catalog, String schema, String name, String kind, String detail) throws Exception { invalidateObject(catalog, schema, name, kind, detail); }
    /**
     * Delegates to start(), which empties the cache for every connection, not just this one.
     */
    @Override
    public void clearCache() throws Exception { start(); }
    /**
     * Moves kind to the front and returns the exclusive lock that getLock gives.
     */
    @Override
    public Object getCachedValue(String catalog, String schema, String name, String kind) throws Exception { return getCachedObject(kind, catalog, schema, name); }
    /**
     * Stores nothing; it returns the shared lock from getCachedObjectData.
     */
    @Override
    public Object setCachedValue(String catalog, String schema, String name, String kind) throws Exception { return getCachedObjectData(kind, catalog, schema, name); }
    @Override
    public long getVersion() { return getTimeout(); }

    /**
     * Replaces the static map with an empty one, so each instance's next getCache builds a fresh
     * SharedMetadataCache. The dropped caches get no release call from here.
     */
    @Override
    public void start() throws Exception {
        synchronized (caches) {
            // The lock held here is the old map object; code entering synchronized (caches) after
            // this assignment locks the new map instead.
            caches = new Hashtable<String, SharedMetadataCache>();
        }
        log(2, "Reset all cached objects");
    }

    @Override
    public CatalogEntry[] getCatalogs() throws Exception {
        SharedMetadataCache cache = getCache();
        
        // isCached with null names refers to the catalog scope. When it reports true, this method
        // throws the wrapped METADATA error instead of reading, and the same catalog-scope check
        // guards schemas, tables, procedures and functions below.
        if (cache.isCached(MetadataType.Catalogs, null, null, null)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Catalogs"));
        }
        
        // May be null; a null result is logged as a failure and returned as is.
        CatalogEntry[] catalogs = cache.getCatalogs();
        
        if (catalogs != null) {
            log(3, "Retrieved cached catalogs, count: {0}.", StringUtil.formatInt(catalogs.length));
        } else {
            log(3, "Retrieved cached catalogs failed.");                
        }
        
        return catalogs;
    }

    @Override
    public void setCatalogs(CatalogEntry[] catalogs) throws Exception {
        SharedMetadataCache cache = getCache();
        cache.putCatalogs(catalogs);
        // Marks the catalog scope Full without any condition, so later lookups take the array as
        // the complete list.
        cache.setScopeLevel(MetadataType.Catalogs, null, null, null, FillState.Full);
        
        // catalogs.length is read only after storing, so a null array reaches putCatalogs and, if
        // that returns, throws NullPointerException here.
        log(3, "Cached catalogs, count: {0}.", StringUtil.formatInt(catalogs.length));
    }

    @Override
    public NameList[] getSchemas(String catalog) throws Exception {
        SharedMetadataCache cache = getCache();
        
        // The guard checks the catalog scope, not the schema scope of the requested catalog.
        if (cache.isCached(MetadataType.Catalogs, null, null, null)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Schemas"));
        }
        
        NameList[] schemas = cache.getSchemas(catalog);
        
        if (schemas != null) {
            log(3, "Retrieved cached schemas for '{0}', cached count: {1}.", catalog, StringUtil.formatInt(schemas.length));
        } else {
            log(3, "Retrieved cached schemas for '{0}' failed.", catalog);                
        }
        
        return schemas;
    }

    @Override
    public void setSchemas(String catalog, NameList[] schemas) throws Exception {
        SharedMetadataCache cache = getCache();
        
        // An empty list stores nothing and leaves the catalog scope as it was. The schema scope
        // below is still marked Full, so an empty answer for this catalog is recorded as complete.
        if (schemas.length > 0) {
            boolean multipleCatalogs = this.connection.getBoolean(DriverProperty.SupportsMultipleCatalogs, false);
            cache.putSchemas(catalog, schemas);
            // Example: catalog "SALES" with SupportsMultipleCatalogs true marks the catalog scope
            // Partial; a null catalog, or a server without multiple catalogs, marks it Full.
            cache.setScopeLevel(MetadataType.Catalogs, null, null, null, catalog == null || !multipleCatalogs ? FillState.Full : FillState.Partial);
        }

        cache.setScopeLevel(MetadataType.Schemas, catalog, null, null, FillState.Full);
        
        log(3, "Cached schemas for '{0}', count: {1}.", catalog, StringUtil.formatInt(schemas.length));

    }

    @Override
    public Table[] getTableEntries(String catalog, String schema,
            String table, String[] columns) throws Exception {
        SharedMetadataCache cache = getCache();
        
        if (cache.isCached(MetadataType.Catalogs, null, null, null)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Tables"));
        }
        
        Table[] tables = cache.getTables(catalog, schema, table, columns);
        
        if (tables != null) {
            log(3, "Retrieved cached tables for '{0}.{1}.{2}', results count: {3}.", catalog, schema, table, StringUtil.formatInt(tables.length));
        } else {
            log(3, "Retrieved cached tables for '{0}.{1}.{2}' failed.", catalog, schema, table);                
        }
        
        return tables;
    }

    @Override
    public void setTableEntries(String catalog, String schema, String table,
            String[] columns, Table[] tables) throws Exception {
        SharedMetadataCache cache = getCache();
        
        // An empty result stores nothing and changes no catalog or schema scope; only the Tables
        // scope below is marked.
        if (tables.length > 0) {
            cache.putTables(catalog, schema, tables);
            // When the QueryFullMetadata list names Tables, in any case, a non-empty result marks
            // the catalog and schema scopes Full with null names.
            if (StringUtil.indexOfIgnoreCase((String[])this.connection.getValue(DriverProperty.QueryFullMetadata), "Tables") > -1) {
                cache.setScopeLevel(MetadataType.Catalogs, null, null, null, FillState.Full);
                cache.setScopeLevel(MetadataType.Schemas, null, null, null, FillState.Full);
            } else {
                boolean multipleCatalogs = this.connection.getBoolean(DriverProperty.SupportsMultipleCatalogs, false);
                boolean multipleSchemas = this.connection.getBoolean(DriverProperty.SupportsMultipleSchemas, false);
                // Otherwise each scope is Full only when the server does not support several
                // catalogs or several schemas, respectively, and Partial when it does.
                cache.setScopeLevel(MetadataType.Catalogs, null, null, null, !multipleCatalogs ? FillState.Full : FillState.Partial);
                cache.setScopeLevel(MetadataType.Schemas, catalog, null, null, !multipleSchemas ? FillState.Full : FillState.Partial);
                // Every table is marked Full only for an unfiltered query. Example: a
                // single-catalog server with catalog "A", schema null, table null and columns null
                // qualifies, while table "ORDERS" does not.
                if ((catalog == null || !multipleCatalogs) && (schema == null || !multipleSchemas) && table == null && columns == null) {
                    cache.setTableLevelAll(MetadataType.Tables, FillState.Full);
                }
            }
        }
        
        // Runs even for an empty result: a null table name makes this scope Full, and any table
        // name makes it Partial.
        cache.setScopeLevel(MetadataType.Tables, catalog, schema, columns, table == null ? FillState.Full : FillState.Partial);
        
        log(3, "Cached tables for '{0}.{1}.{2}', count: {3}.", catalog, schema, table, StringUtil.formatInt(tables.length));
    }

    @Override
    public RoutineMetadata[] getProcedureEntries(String catalog, String schema,
            String procedure) throws Exception {
        SharedMetadataCache cache = getCache();
        
        if (cache.isCached(MetadataType.Catalogs, null, null, null)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Procedures"));
        }
        
        RoutineMetadata[] procedures = cache.getProcedures(catalog, schema, procedure);
        
        if (procedures != null) {
            log(3, "Retrieved cached procedures for '{0}.{1}.{2}, result count: {3}.'", catalog, schema, procedure, StringUtil.formatInt(procedures.length));
        } else {
            log(3, "Retrieved cached procedures for '{0}.{1}.{2}' failed.", catalog, schema, procedure);
        }
        
        return procedures;
    }


    @Override
    public void setProcedureEntries(String catalog, String schema, String procedure,
            RoutineMetadata[] procedures) throws Exception {
        SharedMetadataCache cache = getCache();
        // Stores without an empty check, unlike schemas and tables. The scope is then Full for a
        // null procedure name and Partial for a named one.
        cache.putProcedures(catalog, schema, procedures);
        cache.setScopeLevel(MetadataType.Procedures, catalog, schema, null, procedure == null ? FillState.Full : FillState.Partial);
        
        log(3, "Cached procedures for '{0}.{1}.{2}', count: {3}.", catalog, schema, procedure, StringUtil.formatInt(procedures.length));
    }

    @Override
    public RoutineMetadata[] getFunctionEntries(String catalog, String schema,
            String procedure) throws Exception {
        SharedMetadataCache cache = getCache();
        
        if (cache.isCached(MetadataType.Catalogs, null, null, null)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Functions"));
        }
        
        RoutineMetadata[] functions = cache.getFunctions(catalog, schema, procedure);
        
        if (functions != null) {
            log(3, "Retrieved cached functions for '{0}.{1}.{2}, result count: {3}.'", catalog, schema, procedure, StringUtil.formatInt(functions.length));
        } else {
            log(3, "Retrieved cached functions for '{0}.{1}.{2}' failed.", catalog, schema, procedure);
        }
        
        return functions;
    }

    @Override
    public void setFunctionEntries(String catalog, String schema,
            String procedure, RoutineMetadata[] functions) throws Exception {
        SharedMetadataCache cache = getCache();
        cache.putFunctions(catalog, schema, functions);
        // Follows the same rule as procedures: Full when procedure is null, Partial otherwise.
        cache.setScopeLevel(MetadataType.Functions, catalog, schema, null, procedure == null ? FillState.Full : FillState.Partial);
        
        log(3, "Cached functions for '{0}.{1}.{2}', count: {3}.", catalog, schema, procedure, StringUtil.formatInt(functions.length));
    }

    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema,
            String table) throws Exception {
        SharedMetadataCache cache = getCache();
        
        // Guards on the columns scope of this exact table, unlike the catalog-scope guard used by
        // the list lookups above.
        if (cache.isCached(MetadataType.Columns, catalog, schema, table)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Columns"));
        }
        
        ColumnDescriptor[] columns = cache.getColumns(catalog, schema, table);
        
        if (columns != null) {
            log(3, "Retrieved cached columns for '{0}.{1}.{2}', result count: {3}.", catalog, schema, table, StringUtil.formatInt(columns.length));
        } else {
            log(3, "Retrieved cached columns for '{0}.{1}.{2}' failed.", catalog, schema, table);                
        }

        return columns;
    }

    @Override
    public void setColumns(String catalog, String schema, String table,
            ColumnDescriptor[] columns) throws Exception {
        SharedMetadataCache cache = getCache();
        
        boolean columnsAsList = false;

        // Grouped storage is chosen when QueryFullMetadata names Columns; otherwise the
        // AllowListExtraColumns property decides, defaulting to false.
        if (StringUtil.indexOfIgnoreCase((String[])this.connection.getValue(DriverProperty.QueryFullMetadata), "Columns") > -1) {
            columnsAsList = true;
        } else {
            columnsAsList = this.connection.getBoolean(DriverProperty.AllowListExtraColumns, false);
        }
        
        if (columnsAsList) {
            // Splits the array by the table of each column and stores each group under that
            // table's own names; the filtered array it returns is discarded here.
            filterColumns(columns, cache, catalog, schema, table);
        } else {
            // Stores the whole array under the requested names as given.
            cache.putColumns(catalog, schema, table, columns);
        }
        
        // The count logged is that of the input array, not of any stored group.
        log(3, "Cached columns for '{0}.{1}.{2}', count: {3}.", catalog, schema, table, StringUtil.formatInt(columns.length));
    }

    @Override
    public ProcedureColumn[] getProcedureParameterEntries(String catalog,
            String schema, String procedure) throws Exception {
        SharedMetadataCache cache = getCache();
        
        if (cache.isCached(MetadataType.SpParameters, catalog, schema, procedure)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Procedures"));
        }

        ProcedureColumn[] parameters = cache.getSpParameters(catalog, schema, procedure);
        
        if (parameters != null) {
            log(3, "Retrieved cached ProcedureColumn for '{0}.{1}.{2}', count: {3}.", catalog, schema, procedure, StringUtil.formatInt(parameters.length));
        } else {
            log(3, "Retrieved cached ProcedureColumn for '{0}.{1}.{2}' failed.", catalog, schema, procedure);                
        }
        
        return parameters;
    }

    @Override
    public void setProcedureParameterEntries(String catalog,
            String schema, String procedure, ProcedureColumn[] parameters) throws Exception {
        SharedMetadataCache cache = getCache();
        
        // Parameters and indexes are stored without recording any scope level, unlike the list
        // setters above.
        cache.putSpParameters(catalog, schema, procedure, parameters);
        
        log(3, "Cached ProcedureColumn for '{0}.{1}.{2}', count: {3}.", catalog, schema, procedure, StringUtil.formatInt(parameters.length));

    }

    @Override
    public ProcedureColumn[] getFunctionParameterEntries(String catalog,
            String schema, String function) throws Exception {
        SharedMetadataCache cache = getCache();
        
        if (cache.isCached(MetadataType.FunctionParameters, catalog, schema, function)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Functions"));
        }
        
        ProcedureColumn[] parameters = cache.getFunctionParameters(catalog, schema, function);
        
        if (parameters != null) {
            log(3, "Retrieved cached ProcedureColumn for '{0}.{1}.{2}', count: {3}.", catalog, schema, function, StringUtil.formatInt(parameters.length));
        } else {
            log(3, "Retrieved cached ProcedureColumn for '{0}.{1}.{2}' failed.", catalog, schema, function);                
        }
        
        return parameters;
    }

    @Override
    public void setFunctionParameterEntries(String catalog,
            String schema, String function, ProcedureColumn[] parameters) throws Exception {
        SharedMetadataCache cache = getCache();
        
        cache.putFunctionParameters(catalog, schema, function, parameters);
        
        log(3, "Cached ProcedureColumn for '{0}.{1}.{2}', count: {3}.", catalog, schema, function, StringUtil.formatInt(parameters.length));

    }

    @Override
    public ColumnInfo[] getIndexEntries(String catalog, String schema,
            String table) throws Exception {
        SharedMetadataCache cache = getCache();
        
        if (cache.isCached(MetadataType.Indexes, catalog, schema, table)) {
            throw SqlErrorHelper.wrapError(new ErrorDetails(ErrorCategory.METADATA, "Indexes"));
        }
        
        ColumnInfo[] indexes = cache.getIndexes(catalog, schema, table);
        
        if (indexes != null) {
            log(3, "Retrieved cached indexes for '{0}.{1}.{2}', count: {3}.", catalog, schema, table, StringUtil.formatInt(indexes.length));
        } else {
            log(3, "Retrieved cached indexes for '{0}.{1}.{2}' failed.", catalog, schema, table);                
        }
        
        return indexes;
    }

    @Override
    public void setIndexEntries(String catalog, String schema, String table,
            ColumnInfo[] indexes) throws Exception {
        SharedMetadataCache cache = getCache();
        
        cache.putIndexes(catalog, schema, table, indexes);
        
        log(3, "Cached indexes for '{0}.{1}.{2}', count: {3}.", catalog, schema, table, StringUtil.formatInt(indexes.length));

    }

    @Override
    public Object getCachedObject(String objectType, String catalog,
            String schema, String name) throws Exception {
        // get cache
        SharedMetadataCache cache = getCache();
        // get the lock
        // by object type
        if ("ROOT".equals(objectType)) {
            // Object types match case-sensitively. PARAMETERS maps to SpParameters and
            // FUNC_PARAMETERS to FunctionParameters, and ROOT is accepted only in this method.
            return cache.getLock(MetadataType.Root, catalog, schema, name);
        } else if ("CATALOG".equals(objectType)) {
            return cache.getLock(MetadataType.Catalogs, catalog, schema, name);
        } else if ("SCHEMA".equals(objectType)) {
            return cache.getLock(MetadataType.Schemas, catalog, schema, name);
        } else if ("TABLE".equals(objectType)) {
            return cache.getLock(MetadataType.Tables, catalog, schema, name);
        } else if ("VIEW".equals(objectType)) {
            return cache.getLock(MetadataType.Views, catalog, schema, name);
        } else if ("PROCEDURE".equals(objectType)) {
            return cache.getLock(MetadataType.Procedures, catalog, schema, name);
        } else if ("FUNCTION".equals(objectType)) {
            return cache.getLock(MetadataType.Functions, catalog, schema, name);
        } else if ("COLUMNS".equals(objectType)) {
            return cache.getLock(MetadataType.Columns, catalog, schema, name);
        } else if ("INDEXES".equals(objectType)) {
            return cache.getLock(MetadataType.Indexes, catalog, schema, name);
        } else if ("PARAMETERS".equals(objectType)) {
            return cache.getLock(MetadataType.SpParameters, catalog, schema, name);        
        } else if ("FUNC_PARAMETERS".equals(objectType)) {
            return cache.getLock(MetadataType.FunctionParameters, catalog, schema, name);
        } else if ("PRIMARYKEYS".equals(objectType)) {
            return cache.getLock(MetadataType.PrimaryKeys, catalog, schema, name);
        } else if ("IMPORTED_FOREIGNKEYS".equals(objectType)) {
            return cache.getLock(MetadataType.ImportedForeignKeys, catalog, schema, name);
        } else if ("EXPORTED_FOREIGNKEYS".equals(objectType)) {
            return cache.getLock(MetadataType.ExportedForeignKeys, catalog, schema, name);
        }
        // An unknown or null type returns null instead of throwing, so callers must handle a null
        // lock.
        return null;
    }
    
    @Override
    public Object getCachedObjectData(String objectType, String catalog,
            String schema, String name) throws Exception {
        
        // get cache
        SharedMetadataCache cache = getCache();
        // get the lock
        // by object type
        if ("CATALOG".equals(objectType)) {
            // Uses the same mapping as getCachedObject but goes through getSharedLock, and it has
            // no ROOT case, so ROOT falls through to null.
            return cache.getSharedLock(MetadataType.Catalogs, catalog, schema, name);
        } else if ("SCHEMA".equals(objectType)) {
            return cache.getSharedLock(MetadataType.Schemas, catalog, schema, name);
        } else if ("TABLE".equals(objectType)) {
            return cache.getSharedLock(MetadataType.Tables, catalog, schema, name);
        } else if ("VIEW".equals(objectType)) {
            return cache.getSharedLock(MetadataType.Views, catalog, schema, name);
        } else if ("PROCEDURE".equals(objectType)) {
            return cache.getSharedLock(MetadataType.Procedures, catalog, schema, name);
        } else if ("FUNCTION".equals(objectType)) {
            return cache.getSharedLock(MetadataType.Functions, catalog, schema, name);
        } else if ("COLUMNS".equals(objectType)) {
            return cache.getSharedLock(MetadataType.Columns, catalog, schema, name);
        } else if ("INDEXES".equals(objectType)) {
            return cache.getSharedLock(MetadataType.Indexes, catalog, schema, name);
        } else if ("PARAMETERS".equals(objectType)) {
            return cache.getSharedLock(MetadataType.SpParameters, catalog, schema, name);        
        } else if ("FUNC_PARAMETERS".equals(objectType)) {
            return cache.getSharedLock(MetadataType.FunctionParameters, catalog, schema, name);
        } else if ("PRIMARYKEYS".equals(objectType)) {
            return cache.getSharedLock(MetadataType.PrimaryKeys, catalog, schema, name);
        } else if ("IMPORTED_FOREIGNKEYS".equals(objectType)) {
            return cache.getSharedLock(MetadataType.ImportedForeignKeys, catalog, schema, name);
        } else if ("EXPORTED_FOREIGNKEYS".equals(objectType)) {
            return cache.getSharedLock(MetadataType.ExportedForeignKeys, catalog, schema, name);
        }
        return null;
    }
    
    /**
     *  Get the cache duration from connection properties or
     *  use the default
     *  @param defaultDuration
     *  @return duration
     */
    private int getCacheDuration(int defaultDuration) {
        // get the setting
        String stringDuration = this.connection.getSetting("schemacacheduration");
        // parse
        if (!StringUtil.isEmpty(stringDuration)) {
            // parseInt also receives the default. The catch handles the CodedException2 it may
            // throw, logs at level 3 under SETTINGS, and then falls back to the default.
            try {
                return StringUtil.parseInt(stringDuration, defaultDuration);
            } catch (CodedException2 e) {
                this.connection.log(3, LogCategory.SETTINGS, "The QueryCache property requires a numeric value.");
            }
        }
        // return default
        return defaultDuration;
    }
    
    /**
     * Gets the cache key.
     * 
     * @return the cache key
     */
    private String getCacheKey() throws CodedException2 {
        // Computed on the first call and reused afterwards; an empty string counts as unset and is
        // recomputed.
        if (StringUtil.isEmpty(this.cacheKey)) {
            this.cacheKey = computeCacheKey();
        }
        return this.cacheKey;
    }

    /**
     * Computes the cache key.
     * 
     * @return the computed cache key
     */
    private String computeCacheKey() throws CodedException2 {
        // The key is just the identifier upper-cased, so "Db1" and "DB1" share one cache; a null
        // identifier throws NullPointerException.
        StringBuilder key = new StringBuilder();
        key.append(this.connection.getIdentifier().toUpperCase());
        return key.toString();
    }
    
    /**
     * Returns the metadata cache to be used.
     * 
     * @return the metadata cache
     */
    protected SharedMetadataCache getCache() throws CodedException2 {
        // get the key
        String cKey = getCacheKey();
        // check cache
        SharedMetadataCache metacache = caches.get(cKey);
        // The fast path reads without the map lock and relies on Hashtable's synchronized get. The
        // check is repeated inside the lock, so two threads that miss at the same time still
        // create only one cache per key.
        if (metacache != null) return metacache; 
        // create new cache
        synchronized (caches) {
            // check again
            if (caches.containsKey(cKey)) return caches.get(cKey);
            // create new
            metacache = new SharedMetadataCache(this.connection, this.cacheDuration);
            // store
            caches.put(cKey, metacache);
        }
        // return
        return metacache;
    }
    
    /**
     * Caches the columns grouped by their object and returns those matching
     * the given catalog, schema and table.
     */
    private ColumnDescriptor[] filterColumns(ColumnDescriptor[] columns, 
            SharedMetadataCache cache, String catalog, 
            String schema, String tableName) {
        // Every group is stored whatever the filters are; only the returned array is filtered. An
        // empty filter matches all, names compare ignoring case, and each group is judged by its
        // first column.
        List<ColumnDescriptor> filtered = new ArrayList<ColumnDescriptor>();
        TreeMap<String, List<ColumnDescriptor>> map = groupColumnsByObject(columns);
        for (String tblName: map.keySet()) {
            List<ColumnDescriptor> cols = map.get(tblName);
            if (cache != null) {
                // The first column of each group supplies the catalog, schema and table names the
                // whole group is stored under.
                cache.putColumns(cols.get(0).getCatalog(), cols.get(0).getSchema(),
                                 cols.get(0).getTableName(), cols.toArray(new ColumnDescriptor[0]));
            }
            // Example: filters null, "dbo" and "Orders" keep a group whose first column is
            // X.DBO.ORDERS and drop one whose first column is X.DBO.ITEMS.
            if ((StringUtil.isEmpty(catalog) || StringUtil.equalsIgnoreCase(cols.get(0).getCatalog(), catalog)) && 
                (StringUtil.isEmpty(schema) || StringUtil.equalsIgnoreCase(cols.get(0).getSchema(), schema)) &&
                (StringUtil.isEmpty(tableName) || StringUtil.equalsIgnoreCase(cols.get(0).getTableName(), tableName))) {
                filtered.addAll(cols);
            }
        }
        return filtered.toArray(new ColumnDescriptor[0]);
    }
    
    /**
     * Groups consecutive columns by the key of their catalog, schema and table.
     */
    private TreeMap<String, List<ColumnDescriptor>> groupColumnsByObject(ColumnDescriptor[] columns) {
        // Case-insensitive ordering puts keys that differ only in case into one group, and
        // iteration follows sorted key order, not input order.
        TreeMap<String, List<ColumnDescriptor>> map = new TreeMap<String, List<ColumnDescriptor>>(String.CASE_INSENSITIVE_ORDER);
        for (ColumnDescriptor column: columns) {
            // currentKey is rebuilt only when it is null or when isKeyChanged reports a different
            // table, so consecutive columns of one table reuse the same key.
            if (currentKey == null) {
                currentKey = SharedMetadataCache.makeKey(column.getCatalog(), column.getSchema(), column.getTableName());
            } else if (isKeyChanged(column.getCatalog(), column.getSchema(), column.getTableName())) {
                currentKey = SharedMetadataCache.makeKey(column.getCatalog(), column.getSchema(), column.getTableName());
            }
            // Lists are keyed, so columns of one table that arrive apart still join the same list.
            if (map.containsKey(currentKey)) {
                map.get(currentKey).add(column);
            } else {
                List<ColumnDescriptor> cols = new ArrayList<ColumnDescriptor>();
                cols.add(column);
                map.put(currentKey, cols);
            }
        }
        return map;
    }

    /**
     * Compares the names from the end against the current key, skipping
     * '\0' separators, and tells whether they differ.
     */
    private boolean isKeyChanged(String catalog, String schema, String tableName) {
        // Walks the key backwards through the table name, then the schema, then the catalog,
        // upper-casing each name character before comparing it and skipping '\0' characters in the
        // key wherever they appear. A match therefore requires the key to hold the names
        // upper-cased. An empty schema or catalog ends the walk early, and a null table name
        // throws NullPointerException.
        boolean changed = false;
        // table name
        int namePos = tableName.length() - 1;
        int keyPos = currentKey.length() - 1;
        while (namePos >= 0) {
            char charAt = currentKey.charAt(keyPos);
            if (charAt == '\000') {
                keyPos--;
                continue;
            }
            // Example: with a key made of DBO, a '\0' and ORDERS, table "orders" matches the last
            // six characters and leaves keyPos on the '\0'. Schema "dbo" then skips that separator
            // and matches, ending at -1, so an empty catalog returns false, while schema "sales"
            // fails at once with 'S' against 'O'.
            if (charAt != Character.toUpperCase(tableName.charAt(namePos))) {
                changed = true;
                break;
            }
            namePos--;
            keyPos--;
        }
        if (changed) return changed;
        if (StringUtil.isEmpty(schema)) {
            // keyPos now points just before the matched name; a remaining non-separator character
            // above index 0 means the key holds more parts than the column supplies.
            if (keyPos > 0 && currentKey.charAt(keyPos) != '\000') {
                return true;
            } else {
                return false;
            }
        }
        // schema name
        namePos = schema.length() - 1;
        while (namePos >= 0) {
            char charAt = currentKey.charAt(keyPos);
            if (charAt == '\000') {
                keyPos--;
                continue;
            }
            if (charAt != Character.toUpperCase(schema.charAt(namePos))) {
                changed = true;
                break;
            }
            namePos--;
            keyPos--;
        }
        if (changed) return changed;
        if (StringUtil.isEmpty(catalog)) {
            // Same leftover test as for the schema, applied after the schema has matched and the
            // catalog is empty.
            if (keyPos > 0 && currentKey.charAt(keyPos) != '\000') {
                return true;
            } else {
                return false;
            }
        }
        // catalog name
        namePos = catalog.length() - 1;
        while (namePos >= 0) {
            char charAt = currentKey.charAt(keyPos);
            if (charAt == '\000') {
                keyPos--;
                continue;
            }
            if (charAt != Character.toUpperCase(catalog.charAt(namePos))) {
                changed = true;
                break;
            }
            namePos--;
            keyPos--;
        }
        if (changed) return changed;
        // at this point it either is not changed(false)
        // or it can be true if keyPos > 0  
        return (keyPos > 0 && currentKey.charAt(keyPos) != '\000'); 
    }
    
    /**
     * Logs metadata cache operations.
     * 
     * @param level the level
     * @param message the message
     * @param params the param
     */
    private void log(int level, String message, Object... params) {
        // Messages go to connection.log under the METADATA_CACHE category; the logger field only
        // decides whether anything is logged.
        if (this.logger != null) 
            this.connection.log(level, LogCategory.METADATA_CACHE, message, params);
    }
}
