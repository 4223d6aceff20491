/*
 * Serves database metadata (catalogs, schemas, tables, columns, indexes, procedures, functions and
 * their parameters) from an AbstractMetadataCache. It goes to the live ProviderConnection only on
 * a cache miss, or when a per-type flag built at construction turns caching off for that type.
 * Each cached getter reads the cache up to three times: an unlocked read when the cache reports
 * the EntityStaleness capability, a read under a per-entity lock, and a read under the shared ROOT
 * lock. After the third miss it fetches live data and stores it under a write lock. In the staged
 * reads, recoverable CacheExceptions are absorbed, either by a per-type fallback that may reload
 * from the live source or by a flag that makes the store roll the entity back first; other
 * CacheExceptions are rethrown. rollback() creates and initializes the cache and looks up the
 * NameListProvider used for table type codes, so it must run before any cached getter, and run()
 * commits pending cache changes.
 */
package SelveVik;

/**
 * Proxies a DataContext to implement a caching layer
 */
public class CachedMetadataProvider extends BaseMetadataStatement {

    /** The metadata flags */
    private CacheFlags cacheFlags;
    
    /** The meta data cache */
    private AbstractMetadataCache metaCache;
    /**
     * The connection options. They are read for QueryFullMetadata and PushAllTableTypesForSchema,
     * used by every log call, and passed to getService and MetadataFactory in rollback().
     */
    private DatabaseMetaDataImpl connProps;
    /**
     * The live connection that answers each cache miss and every request for a type whose cache
     * flag is off; rollback() refuses to run while it is null.
     */
    private ProviderConnection liveSource;
    /**
     * Set by rollback() from the NameListProvider service and possibly null. When present, its
     * names decide which table types getTableTypeCode treats as tables.
     */
    private NameListProvider cacheContext;

    /**
     * The flags are computed once here, and no shown code reassigns cacheFlags, so option changes
     * made later do not affect this instance. metaCache and cacheContext stay null until
     * rollback() is called.
     */
    public CachedMetadataProvider(DatabaseMetaDataImpl options, ProviderConnection source) {
        super(options, source);
        connProps = options;
        liveSource = source;
        cacheFlags = buildCacheFlags(options);
    }

    /**
     * Resolves whether the given metadata type is cached. An explicitly set
     * cachemetadata* option overrides the connection property, which defaults
     * to caching.
     * 
     * @param type the metadata type
     * @param options the connection options
     * @return true if the metadata type is cached
     */
    private static boolean isCacheEnabled(MetadataType type, ConnectionContext options) {
        // Each case resolves the setting in this order: the DriverProperty default, which is
        // true when unset, then a raw option string. Catalogs and Schemas share one setting.
        switch (type) {
        case Catalogs:
        case Schemas:
            // The singular key wins when both are set: cachemetadataschema=false with
            // cachemetadataschemas=true yields false. The plural key is consulted only when the
            // singular one is empty.
            String schema = options.getProperty("cachemetadataschema");
            String schemas = options.getProperty("cachemetadataschemas");
            // enabled is declared in this case group. A switch body is one scope in Java, so the
            // later cases reuse the variable, and each assigns it before reading it.
            boolean enabled = options.getBoolean(DriverProperty.CacheMetadataSchemas, true);
            // If parseBooleanStrict throws on a value it rejects, enabled keeps the DriverProperty
            // value, so a bad option string never raises an exception out of this method.
            try {
                if (!StringUtil.isEmpty(schema)) {
                    enabled = StringUtil.parseBooleanStrict(schema, enabled);
                } else if (!StringUtil.isEmpty(schemas)) {
                    enabled = StringUtil.parseBooleanStrict(schemas, enabled);
                }
            } catch (Exception e) {
                // keep the default
            }
            return enabled;
        // Tables uses the same singular-before-plural resolution, and buildCacheFlags copies this
        // answer to views as well.
        case Tables:
            String table = options.getProperty("cachemetadatatable");
            String tables = options.getProperty("cachemetadatatables");
            enabled = options.getBoolean(DriverProperty.CacheMetadataTables, true);
            try {
                if (!StringUtil.isEmpty(table)) {
                    enabled = StringUtil.parseBooleanStrict(table, enabled);
                } else if (!StringUtil.isEmpty(tables)) {
                    enabled = StringUtil.parseBooleanStrict(tables, enabled);
                }
            } catch (Exception e) {
                // keep the default
            }
            return enabled;
        case Columns:
            enabled = options.getBoolean(DriverProperty.CacheMetadataTableColumns, true);
            // Types with only one key delegate to getBooleanProperty, with the DriverProperty
            // value as the fallback.
            return options.getBooleanProperty("cachemetadatatablecolumns", enabled);
        // Procedures, procedure parameters, functions and function parameters each follow the
        // single-key pattern used for Columns, with their own DriverProperty as the fallback.
        case Procedures:
            enabled = options.getBoolean(DriverProperty.CacheMetadataProcedures, true);
            return options.getBooleanProperty("cachemetadataprocedures", enabled);
        case SpParameters:
            enabled = options.getBoolean(DriverProperty.CacheMetadataProcedureParameters, true);
            return options.getBooleanProperty("cachemetadataprocedureparameters", enabled);
        case Functions:
            enabled = options.getBoolean(DriverProperty.CacheMetadataFunctions, true);
            return options.getBooleanProperty("cachemetadatafunctions", enabled);
        case FunctionParameters:
            enabled = options.getBoolean(DriverProperty.CacheMetadataFunctionParameters, true);
            return options.getBooleanProperty("cachemetadatafunctionparameters", enabled);
        // Indexes again prefers cachemetadataindex over cachemetadataindexes, and a parse failure
        // leaves the CacheMetadataIndex value in place.
        case Indexes:
            String index = options.getProperty("cachemetadataindex");
            String indexes = options.getProperty("cachemetadataindexes");
            enabled = options.getBoolean(DriverProperty.CacheMetadataIndex, true);
            try {
                if (!StringUtil.isEmpty(index)) {
                    enabled = StringUtil.parseBooleanStrict(index, enabled);
                } else if (!StringUtil.isEmpty(indexes)) {
                    enabled = StringUtil.parseBooleanStrict(indexes, enabled);
                }
            } catch (Exception e) {
                // keep the default
            }
            return enabled;
        // Any other MetadataType reports not cached. buildCacheFlags never asks for Catalogs
        // directly and uses the Schemas answer instead, so the Catalogs label only matters to
        // other callers.
        default:
            return false;
        }
    }

    /**
     * Build the cache flags for the connection options
     * 
     * @param options the connection options
     * @return the cache flags
     */
    public static CacheFlags buildCacheFlags(DatabaseMetaDataImpl options) {
        // Each flag is resolved once. Catalogs and schemas share the Schemas answer and views
        // copies tables, so this method has no separate decision for either.
        CacheFlags flags = new CacheFlags();
        flags.catalogs = isCacheEnabled(MetadataType.Schemas, options);
        flags.schemas = flags.catalogs;
        flags.tables = isCacheEnabled(MetadataType.Tables, options);
        flags.views = flags.tables;
        flags.columns = isCacheEnabled(MetadataType.Columns, options);
        flags.procedures = isCacheEnabled(MetadataType.Procedures, options);
        flags.functions = isCacheEnabled(MetadataType.Functions, options);
        flags.procedureParameters = isCacheEnabled(MetadataType.SpParameters, options);
        flags.functionParameters = isCacheEnabled(MetadataType.FunctionParameters, options);
        flags.indexes = isCacheEnabled(MetadataType.Indexes, options);
        return flags;
    }

    /**
     * The meta data cache
     * 
     * @return the meta data cache
     */
    public AbstractMetadataCache getMetaCache() {
        // Null until rollback() has created the cache. After a failed rollback() it may hold an
        // instance whose initialize() threw.
        return metaCache;
    }

    
    /**
     * Returns true if full metadata has been requested for the given metadata type
     *
     * @param entity the metadata type name, e.g. "Tables"
     * @return true if the type is listed in the QueryFullMetadata property
     */
    protected boolean isMetadataTypeRequested(String entity) {
        // The cast requires the QueryFullMetadata value to be a String array, and any other type
        // raises ClassCastException. A null or empty array means no type was requested.
        String[] fullQuery = (String[]) connProps.getValue(DriverProperty.QueryFullMetadata);
        if (fullQuery != null && fullQuery.length > 0) {
            // Matching goes through StringUtil.indexOfIgnoreCase, and any index of zero or more
            // counts as requested.
            return StringUtil.indexOfIgnoreCase(fullQuery, entity) > -1;
        }
        return false;
    }

    /**
     * Returns the table type or view type abbreviated code for the given table type. Returns "T" for a table or
     * "V" for a view.
     *
     * @param tableType the table type
     * @return "T" or "V"
     */
    protected String getTableTypeCode(String tableType) {
        // With a NameListProvider, a type found among its names is a table and every other type is
        // a view. The literal TABLE test below applies only when rollback() found no such service.
        if (cacheContext != null) {
            return StringUtil.indexOfIgnoreCase(cacheContext.getNames(), tableType) > -1 ? "T" : "V";
        } else if (StringUtil.equalsIgnoreCase("TABLE", tableType)) {
            return "T";
        } else {
            return "V";
        }
    }

    
    /**
     * @param metaCache
     * @param capability
     * @return true if the cache has the requested capability
     */
    private static boolean hasCapability(AbstractMetadataCache metaCache, long capability) {
        // Capabilities form a bit mask, and the result is true when any bit of capability is also
        // set in the cache's mask. metaCache is dereferenced, so rollback() must already have
        // created the cache.
        return (metaCache.getCapabilities() & capability) != 0;
    }

    /**
     * Returns catalogs through the staged lookup: an optional unlocked read, a read under the
     * CATALOG lock, then under ROOT a final read and, on a miss, a live fetch that is stored. A
     * non-null cached array counts as a hit even when it is empty; only null sends the request on
     * to the next stage.
     */
    @Override
    public CatalogEntry[] getCatalogs() throws Exception {
        // if we are not caching just bounce to the live version
        if (!cacheFlags.catalogs) {
            return liveSource.getCatalogs();
        }

        // The field is copied into a final local, so every stage of this call uses the same cache
        // instance even if rollback() replaces the field in the meantime.
        final AbstractMetadataCache metaCache = this.metaCache;
        CatalogEntry[] meta = null;

        // The unlocked first read is tried only when the cache reports EntityStaleness; otherwise
        // the method goes straight to the locked read below.
        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {

            // first we attempt to read the cached catalogs
            try {
                meta = metaCache.getCatalogs();
            } catch (CacheException e) {
                // A non-recoverable error ends the call. A recoverable one hands over to
                // getCatalogsFallback, which re-reads under lock and may itself reload from the
                // live source.
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                meta = getCatalogsFallback();
            }
            // A null from the first read or the fallback means the cache had no entry, so the
            // locked stages still run.
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved catalog from MetaCache Success: {0} results", meta.length));
                return meta;
            }
        }

        // lock this particular resource and read the cache again
        synchronized (metaCache.getLock("CATALOG", null, null, null)) {
            // Re-reading under the entity lock lets a caller that waited on another thread's load
            // see that result. A recoverable error here is ignored and leaves meta null, which
            // moves the call on to the ROOT stage.
            try {
                meta = metaCache.getCatalogs();
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        // Logging happens after the synchronized block, so the entity lock is held only for the
        // read itself.
        if (meta != null) {
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved catalog from MetaCache Success: {0} results", meta.length));
            return meta;
        }

        // lock the root and read again; on a failed cache read the entity is rolled back before inserting
        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            // The flag belongs to this ROOT stage only; errors in the two earlier stages never set
            // it.
            boolean cacheReadFailed = false;
            try {
                // Third read: a thread that held ROOT first may have stored the catalogs while
                // this one waited.
                meta = metaCache.getCatalogs();
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // The flag records that the cache read failed rather than just finding
                // nothing. Only in that case is the entity rolled back before the new value is
                // put, so a plain empty cache is never rolled back.
                cacheReadFailed = true;
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved catalog from MetaCache Success: {0} results", meta.length));
                return meta;
            }
            // The live fetch happens while ROOT is held, so later callers that get the same lock
            // object wait for this load and then find it at the read above.
            meta = liveSource.getCatalogs();

            // A null live result is logged as 0 results rather than dereferenced.
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved catalog from LiveServer Success: {0} results", meta == null
                            ? 0
                            : meta.length));

            // The write lock is nested inside ROOT. Each fallback that locks takes them in the
            // same order, ROOT first.
            synchronized (metaCache.getWriteLock("CATALOG", null, null, null)) {
                if (cacheReadFailed) {
                    metaCache.rollbackEntity(null, null, null, "ROOT",
                        "CATALOG");
                }
                // The live result is stored as returned, null included, and the same reference
                // becomes the return value.
                metaCache.putCatalogs(meta);

                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted catalog into MetaCache Success: {0} results", meta == null
                                ? 0 : meta.length));
            }
        }
        return meta;
    }

    /**
     * Works like getCatalogs, with the catalog as the cache key, the SCHEMA entity lock and write
     * lock, and a rollback from the CATALOG level. A null catalog is passed through unchanged and
     * logged as <NULL>.
     */
    @Override
    public NameList[] getSchemas(String catalog) throws Exception {
        if (!cacheFlags.schemas) {
            return liveSource.getSchemas(catalog);
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        NameList[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {

            // first we attempt to read the cached schemas
            try {
                meta = metaCache.getSchemas(catalog);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // getSchemasFallback first re-reads under the SCHEMA lock and goes live only if
                // that read also fails recoverably.
                meta = getSchemasFallback(catalog);
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved schema from MetaCache: [{0}] Success: {1} results", catalog != null
                                ? catalog : "<NULL>", meta.length));
                return meta;
            }
        }

        // The entity lock is keyed by catalog, so schema loads for different catalogs do not wait
        // on each other at this stage unless the cache maps both keys to the same lock object.
        synchronized (metaCache.getLock("SCHEMA", catalog, null, null)) {
            try {
                meta = metaCache.getSchemas(catalog);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved schema from MetaCache: [{0}] Success: {1} results", catalog != null
                            ? catalog : "<NULL>", meta.length));
            return meta;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;
            try {
                meta = metaCache.getSchemas(catalog);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // Marks that the ROOT-stage read failed, so the store below rolls the catalog's
                // schema entry back first.
                cacheReadFailed = true;
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved schema from MetaCache: [{0}] Success: {1} results", catalog != null
                                ? catalog : "<NULL>", meta.length));
                return meta;
            }
            // Reached only after three misses; the live result is not checked for null before
            // being stored.
            meta = liveSource.getSchemas(catalog);

            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved schema from LiveServer: [{0}] Success: {1} results", catalog != null
                            ? catalog : "<NULL>", meta == null ? 0 : meta.length));

            synchronized (metaCache.getWriteLock("SCHEMA", catalog, null, null)) {
                if (cacheReadFailed) {
                    // The rollback is keyed by catalog only and spans the CATALOG and SCHEMA
                    // levels.
                    metaCache.rollbackEntity(catalog, null, null, "CATALOG",
                        "SCHEMA");
                }
                metaCache.putSchemas(catalog, meta);

                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted schema into MetaCache: [{0}] Success: {1} results",
                                catalog != null ? catalog : "<NULL>", meta == null ? 0 : meta.length));
            }
        }
        return meta;
    }

    /**
     * Returns tables through the staged lookup, but the type list, table name and catalog/schema
     * sent to the cache and the live source may differ from the caller's arguments. Results are
     * then narrowed back to the requested types before they are returned.
     */
    @Override
    public Table[] getTables(String catalog, String schema, String table, String[] tableTypes)
            throws Exception {
        if (!cacheFlags.tables) {
            return liveSource.getTables(catalog, schema, table, tableTypes);
        }
        // The types sent to the cache and the live source. The value stays null unless the block
        // below decides to push the caller's single type.
        String[] requestTableTypes = null;

        // Push a single requested table type unless all table types are requested for the schema,
        // else never push table types.
        if (tableTypes != null
                && !(isMetadataTypeRequested("Tables") && isMetadataTypeRequested("Views")
                        || connProps.getBoolean(DriverProperty.PushAllTableTypesForSchema, false))) {
            // Example: {"TABLE"} is pushed as given, while {"TABLE","VIEW"} leaves
            // requestTableTypes null, so all types are requested and the result is filtered
            // afterwards. When Tables and Views are both in QueryFullMetadata, or
            // PushAllTableTypesForSchema is true, this block is skipped and even a single type is
            // not pushed.
            if (tableTypes.length == 1) {
                requestTableTypes = tableTypes;// Single table type
            } else {
                // requestTableTypes is already null at this point; the assignment only makes that
                // choice explicit.
                requestTableTypes = null;// Push all table/view types
            }
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        Table[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {

            // first we attempt to read the cached tables
            try {
                meta = metaCache.getTables(catalog, schema, table, requestTableTypes);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // getTablesFallback receives the already-narrowed types, so its result is filtered
                // in the same way just below.
                meta = getTablesFallback(catalog, schema, table, requestTableTypes);
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
                                table != null ? table : "<NULL>", requestTableTypes != null ? requestTableTypes[0]
                                        : "<NULL>", meta.length));
                // The test compares references. It is false only when the caller's own array was
                // pushed, or when both are null. So a caller asking for {"TABLE","VIEW"} gets the
                // full cached list reduced to those two types.
                if (requestTableTypes != tableTypes) {
                    // the request was made with other table types than asked for, so filter by the asked ones
                    meta = filterTablesByType(meta, tableTypes);
                }
                return meta;
            }
        }

        // The TABLE entity lock is keyed by the caller's catalog, schema and table, even when the
        // live request below widens.
        synchronized (metaCache.getLock("TABLE", catalog, schema, table)) {
            try {
                meta = metaCache.getTables(catalog, schema, table, requestTableTypes);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
                            table != null ? table : "<NULL>", requestTableTypes != null ? requestTableTypes[0]
                                    : "<NULL>", meta.length));
            // Same reference test as in the first stage: a pushed single type or a null list needs
            // no filtering.
            if (requestTableTypes != tableTypes) {
                meta = filterTablesByType(meta, tableTypes);
            }
            return meta;
        }

        // In the ROOT stage, cacheReadFailed is set only by this read and later controls the
        // rollback before the store.
        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;
            try {
                meta = metaCache.getTables(catalog, schema, table, requestTableTypes);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                cacheReadFailed = true;
            }
            if (meta != null){
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
                                table != null ? table : "<NULL>", requestTableTypes != null ? requestTableTypes[0]
                                        : "<NULL>", meta.length));
                // Filtering here uses the caller's original tableTypes, never requestTableTypes.
                if (requestTableTypes != tableTypes) {
                    meta = filterTablesByType(meta, tableTypes);
                }
                return meta;
            }

            // The live request starts from the caller's catalog and schema but drops the table
            // name by default, so a whole schema is loaded and cached.
            String requestCatalog = catalog;
            String requestSchema = schema;
            String requestTable = null;

            // Push the actual table ONLY if exact filtering is supported
            // or a pseudo table provider is set.
            boolean requestByQualifier = QueryCapabilities.PROPERTIES.getBoolean(
                    DriverProperty.SupportsMetadataTableExactFilter, false);

            // Either setting lets the table name through: SupportsMetadataTableExactFilter set to
            // true, or any PseudoTableProvider object present in QueryCapabilities.PROPERTIES.
            Object pseudoProvider = QueryCapabilities.PROPERTIES.getObject(DriverProperty.PseudoTableProvider);
            if (requestByQualifier || pseudoProvider != null) {
                requestTable = table;
            }

            // request everything when all table types are included
            if (isIncludesAllTableTypes(tableTypes)) {
                // When isIncludesAllTableTypes says yes, catalog, schema and table are all dropped
                // and everything is loaded. For example, QueryFullMetadata {"Tables","Views"}
                // always takes this path.
                requestCatalog = null;
                requestSchema = null;
                requestTable = null;
            }

            // The live call receives the widened names and the pushed types, so it can return more
            // rows than the caller asked for.
            meta = liveSource.getTables(requestCatalog, requestSchema, requestTable, requestTableTypes);

            // The write lock uses the caller's names, while the rollback and put below use the
            // widened request names, so the entry is stored under what was actually fetched.
            synchronized (metaCache.getWriteLock("TABLE", catalog, schema, table)) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved table schema from LiveServer: Table: [{0}] TableType: [{1}] Success: {2} results",
                                table != null ? table : "<NULL>", requestTableTypes != null ? requestTableTypes[0]
                                        : "<NULL>", meta == null ? 0 : meta.length));
                if (cacheReadFailed) {
                    metaCache.rollbackEntity(requestCatalog, requestSchema, requestTable,
                        "SCHEMA", "TABLE");
                }
                // The stored entry carries requestTableTypes, the same value that later cache
                // reads pass as their type argument.
                metaCache.putTables(requestCatalog, requestSchema, requestTable,  requestTableTypes, meta);

                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted table schema into MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
                                table != null ? table : "<NULL>", requestTableTypes != null ? requestTableTypes[0]
                                        : "<NULL>", meta == null ? 0 : meta.length));
            }
        }
        // This filtering runs after both locks are released, and it applies only on the live path
        // that reaches the end of the method.
        if (requestTableTypes != tableTypes) {
            // the request was made with other table types than asked for, so filter by the asked ones
            meta = filterTablesByType(meta, tableTypes);
        }
        return meta;
    }

    /**
     * Columns are cached per table without a name pattern. The pattern is applied on the way out
     * with filterColumnsByName, so one cached entry can serve every pattern for that table.
     */
    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String columnNamePattern)
            throws Exception {
        if (!cacheFlags.columns) {
            return liveSource.getColumns(catalog, schema, table, columnNamePattern);
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        ColumnDescriptor[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {

            // first we attempt to read the cached columns
            try {
                meta = metaCache.getColumns(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // getColumnsFallback receives the pattern too; a result it returns has already
                // been filtered.
                meta = getColumnsFallback(catalog, schema, table, columnNamePattern);
            }

            if (meta != null) {

                // A null or empty pattern returns every cached column of the table.
                if (!StringUtil.isEmpty(columnNamePattern)) {
                    meta = filterColumnsByName(meta, columnNamePattern);
                }
                // tracelog
                if (this.connProps.getLogger() != null) {
                    this.connProps.log(2, LogCategory.METADATA,
                            MetadataCacheMessages.format("Retrieved column schema from MetaCache: [{0}] Success: {1} results", table != null
                                    ? table : "<NULL>", meta.length));
                }
                return meta;
            }
        }

        // lock the table resource caching
        Object columnsLock = metaCache.getLock("COLUMNS", catalog, schema, table);

        // Computed before locking. When Columns is listed in QueryFullMetadata, the live load
        // below is made for all tables instead of one.
        boolean useAllColumns = isMetadataTypeRequested("Columns");

        // The lock object was fetched before entering, keyed by the caller's catalog, schema and
        // table.
        synchronized (columnsLock) {
            try {
                meta = metaCache.getColumns(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            // Cached entries are never narrowed by pattern, so a hit must always be filtered here.
            if (!StringUtil.isEmpty(columnNamePattern)) {
                meta = filterColumnsByName(meta, columnNamePattern);
            }

            // tracelog
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved column schema from MetaCache: [{0}] Success: {1} results", table != null
                            ? table : "<NULL>", meta.length));
            return meta;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;

            try {
                meta = metaCache.getColumns(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // Marks the failed ROOT-stage read so that the rollback below runs before any
                // store.
                cacheReadFailed = true;
            }
            if (meta != null) {
                if (!StringUtil.isEmpty(columnNamePattern)) {
                    meta = filterColumnsByName(meta, columnNamePattern);
                }
                // tracelog
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved column schema from MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta.length));
                return meta;
            }

            // These start as the caller's names and are cleared only for a full load, and they are
            // also the keys used for rollback and put.
            String columnsCatalog = catalog;
            String columnsSchema = schema;
            String columnsTable = table;

            // A full load sends null catalog, schema, table and pattern, so no filter at all is
            // passed to the live source.
            if (useAllColumns) {
                columnsCatalog = null;
                columnsSchema = null;
                columnsTable = null;
            }

            meta = liveSource.getColumns(columnsCatalog, columnsSchema, columnsTable, useAllColumns ? null : columnNamePattern);

            // Only unfiltered results are cached. With a pattern and no full load, the live call
            // already applied the pattern, so the result is returned without being stored or
            // filtered again. For example, pattern "ID" on one table returns the live matches, and
            // the next call for that table still misses the cache.
            if (useAllColumns || StringUtil.isEmpty(columnNamePattern)) {

                // tracelog
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved column schema from LiveServer: [{0}] Success: {1} results",
                                table != null ? table : "<NULL>", meta == null ? 0 : meta.length));

                // The write lock uses the caller's names, while the rollback and put use the
                // possibly cleared ones, which are all null after a full load.
                synchronized (metaCache.getWriteLock("COLUMNS", catalog, schema, table)) {
                    if (cacheReadFailed) {
                        metaCache.rollbackEntity(columnsCatalog, columnsSchema, columnsTable,
                            "TABLE", "COLUMNS");
                    }
                    metaCache.putColumns(columnsCatalog, columnsSchema, columnsTable, meta);

                    // tracelog
                    this.connProps.log(2, LogCategory.METADATA,
                            MetadataCacheMessages.format("Inserted column schema into MetaCache: [{0}] Success: {1} results",
                                    columnsCatalog != null ? columnsCatalog : "<NULL>", meta == null ? 0 : meta.length));
                }
            }
        }

        // After a full load, meta spans all tables, so the caller's table is read back from the
        // cache under its own names and then filtered. This read sits outside any lock and outside
        // a try, so a CacheException here reaches the caller whether or not it is recoverable.
        if (useAllColumns) {

            meta = metaCache.getColumns(catalog, schema, table);

            if (!StringUtil.isEmpty(columnNamePattern)) {
                meta = filterColumnsByName(meta, columnNamePattern);
            }
        }

        return meta;
    }

    /**
     * Uses the same staged lookup as getCatalogs with the INDEXES lock, getIndexesFallback for a
     * recoverable first-read error, and a rollback from TABLE to INDEXES before storing.
     */
    @Override
    public ColumnInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        // The flag, cache entry, lock name and rollback level below all refer to indexes. Only the
        // live call uses getIndexes.
        if (!cacheFlags.indexes) {
            return liveSource.getIndexes(catalog, schema, table);
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        ColumnInfo[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {
            // first we attempt to get the cached index meta
            try {
                meta = metaCache.getIndexes(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // The fallback returns null on a clean miss; that null sends the call on to the
                // locked stages.
                meta = getIndexesFallback(catalog, schema, table);
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta.length));
                return meta;
            }
        }

        // lock the table resource
        synchronized (metaCache.getLock("INDEXES", catalog, schema, table)) {
            try {
                // A recoverable error at this stage is ignored; meta stays null and the ROOT stage
                // follows.
                meta = metaCache.getIndexes(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results", table != null
                            ? table : "<NULL>", meta.length));
            return meta;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;
            // try getting the index info again now that it may be present
            try {
                meta = metaCache.getIndexes(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                cacheReadFailed = true;
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta.length));
                return meta;
            }

            // Indexes are fetched and stored for exactly the caller's catalog, schema and table;
            // there is no widening as for tables or columns.
            meta = liveSource.getIndexes(catalog, schema, table);

            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved indexes schema from LiveServer: [{0}] Success: {1} results", table != null
                            ? table : "<NULL>", meta == null ? 0 : meta.length));

            synchronized (metaCache.getWriteLock("INDEXES", catalog, schema, table)) {
                if (cacheReadFailed) {
                    metaCache.rollbackEntity(catalog, schema, table, "TABLE",
                        "INDEXES");
                }
                // The store happens even when the live result is null, and the log below reports
                // that case as 0 results.
                metaCache.putIndexes(catalog, schema, table, meta);
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted indexes schema into MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta == null ? 0 : meta.length));
            }
        }
        return meta;
    }

    /**
     * Applies the same staged lookup to procedures, with the PROCEDURE lock,
     * getProceduresFallback, and a rollback from SCHEMA to PROCEDURE. The third argument is passed
     * through unchanged as table.
     */
    @Override
    public RoutineMetadata[] getProcedures(String catalog, String schema, String table) throws Exception {
        if (!cacheFlags.procedures) {
            return liveSource.getProcedures(catalog, schema, table);
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        RoutineMetadata[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {
            // attempt to read from the cache
            try {
                meta = metaCache.getProcedures(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // A recoverable error on the unlocked read moves to getProceduresFallback, whose
                // non-null result is returned just below.
                meta = getProceduresFallback(catalog, schema, table);
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta.length));
                return meta;
            }
        }

        // lock the procedure resource
        synchronized (metaCache.getLock("PROCEDURE", catalog, schema, table)) {
            try {
                meta = metaCache.getProcedures(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results", table != null
                            ? table : "<NULL>", meta.length));
            return meta;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;
            // try getting the meta info again now that it may be present
            try {
                meta = metaCache.getProcedures(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                cacheReadFailed = true;
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results",
                                table != null ? table : "<NULL>", meta.length));
                return meta;
            }

            // Only a third miss, under ROOT, reaches the live source.
            meta = liveSource.getProcedures(catalog, schema, table);

            connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved procedure schema from LiveServer: [{0}] Success: {1} results",
                            table != null ? table : "<NULL>", meta == null ? 0 : meta.length));

            synchronized (metaCache.getWriteLock("PROCEDURE", catalog, schema, table)) {
                if (cacheReadFailed) {
                    // Runs only when the ROOT-stage read itself failed; a plain miss stores
                    // without a rollback.
                    metaCache.rollbackEntity(catalog, schema, table, "SCHEMA",
                        "PROCEDURE");
                }
                metaCache.putProcedures(catalog, schema, table, meta);
                connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted procedure schema into MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta == null ? 0 : meta.length));
            }
        }
        return meta;
    }

    /**
     * Procedure parameters follow the same staged lookup, with the PARAMETERS lock, a rollback
     * from PROCEDURE to PARAMETERS, and getProcedureParametersFallback, which takes no lock of its
     * own.
     */
    @Override
    public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String table) throws Exception {
        if (!cacheFlags.procedureParameters) {
            return liveSource.getProcedureParameters(catalog, schema, table);
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        ProcedureColumn[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {
            // first we attempt to get the cached procedure parameters
            try {
                meta = metaCache.getProcedureParameters(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // Called with no lock held. A live reload inside it is therefore not serialized by
                // ROOT as in the other fallbacks.
                meta = getProcedureParametersFallback(catalog, schema, table);
            }
            if (meta != null) {
                connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results",
                                table != null ? table : "<NULL>", meta.length));
                return meta;
            }
        }

        // lock the parameters resource
        synchronized (metaCache.getLock("PARAMETERS", catalog, schema, table)) {
            try {
                meta = metaCache.getProcedureParameters(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results",
                            table != null ? table : "<NULL>", meta.length));
            return meta;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;
            // try getting the procedure parameters again now that they may be present
            try {
                meta = metaCache.getProcedureParameters(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                cacheReadFailed = true;
            }
            if (meta != null) {
                connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results",
                                table != null ? table : "<NULL>", meta.length));
                return meta;
            }

            // The live fetch is keyed by the same three names as every cache call in this method.
            meta = liveSource.getProcedureParameters(catalog, schema, table);

            connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved procedure parameters schema from LiveServer: [{0}] Success: {1} results",
                            table != null ? table : "<NULL>", meta == null ? 0 : meta.length));

            synchronized (metaCache.getWriteLock("PARAMETERS", catalog, schema, table)) {
                if (cacheReadFailed) {
                    metaCache.rollbackEntity(catalog, schema, table,
                        "PROCEDURE", "PARAMETERS");
                }
                metaCache.putProcedureParameters(catalog, schema, table, meta);
                // The insert is logged at level 1, unlike the level 2 used by the other log calls
                // in this method.
                this.connProps.log(1, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted procedure parameters schema into MetaCache: [{0}] Success: {1} results",
                                table != null ? table : "<NULL>", meta == null ? 0 : meta.length));
            }
        }

        return meta;
    }

    /**
     * Functions follow the same staged lookup, with the FUNCTION lock, getFunctionsFallback, and a
     * rollback from SCHEMA to FUNCTION.
     */
    @Override
    public RoutineMetadata[] getFunctions(String catalog, String schema, String table) throws Exception {
        if (!cacheFlags.functions) {
            return liveSource.getFunctions(catalog, schema, table);
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        RoutineMetadata[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {
            // first we attempt to read the function info from the cache
            try {
                meta = metaCache.getFunctions(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                meta = getFunctionsFallback(catalog, schema, table);
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved function schema from MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta.length));
                return meta;
            }
        }

        // lock this particular function resource
        synchronized (metaCache.getLock("FUNCTION", catalog, schema, table)) {
            // double check if the function has been inserted, read/fetched
            try {
                // This read checks whether another caller finished a load while this one waited
                // for the FUNCTION lock.
                meta = metaCache.getFunctions(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved function schema from MetaCache: [{0}] Success: {1} results", table != null
                            ? table : "<NULL>", meta.length));
            return meta;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;
            // double check if the function has been inserted, read/fetched
            try {
                meta = metaCache.getFunctions(catalog, schema, table);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                cacheReadFailed = true;
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved function schema from MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta.length));
                return meta;
            }

            // Reached only after the unlocked, FUNCTION-locked and ROOT-locked reads all missed.
            meta = liveSource.getFunctions(catalog, schema, table);

            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved function schema from LiveServer: [{0}] Success: {1} results", table != null
                            ? table : "<NULL>", meta == null ? 0 : meta.length));

            // Rollback and insert the missing functions
            synchronized (metaCache.getWriteLock("FUNCTION", catalog, schema, table)) {
                if (cacheReadFailed) {
                    metaCache.rollbackEntity(catalog, schema, table, "SCHEMA",
                        "FUNCTION");
                }
                metaCache.putFunctions(catalog, schema, table, meta);
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted function schema into MetaCache: [{0}] Success: {1} results", table != null
                                ? table : "<NULL>", meta == null ? 0 : meta.length));
            }
        }

        return meta;
    }

    /**
     * Function parameters follow the same staged lookup, keyed by the function name, with the
     * FUNC_PARAMETERS lock, getFunctionParametersFallback, and a rollback from FUNCTION to
     * FUNC_PARAMETERS.
     */
    @Override
    public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String function)
            throws Exception {
        if (!cacheFlags.functionParameters) {
            return liveSource.getFunctionParameters(catalog, schema, function);
        }

        final AbstractMetadataCache metaCache = this.metaCache;
        ProcedureColumn[] meta = null;

        if (hasCapability(metaCache, MetadataCapabilities.EntityStaleness)) {
            // first we attempt to get the cached function parameters
            try {
                meta = metaCache.getFunctionParameters(catalog, schema, function);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                // Like the procedure-parameter fallback, this one runs without any lock held.
                meta = getFunctionParametersFallback(catalog, schema, function);
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results",
                                function != null ? function : "<NULL>", meta.length));
                return meta;
            }
        }

        // lock the function parameters resource
        synchronized (metaCache.getLock("FUNC_PARAMETERS", catalog, schema, function)) {
            // double check if the function parameters have been inserted, read/fetched
            try {
                meta = metaCache.getFunctionParameters(catalog, schema, function);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
            }
        }
        if (meta != null) {
            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results",
                            function != null ? function : "<NULL>", meta.length));
            return meta;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            boolean cacheReadFailed = false;
            // double check if the function parameters have been inserted, read/fetched
            try {
                meta = metaCache.getFunctionParameters(catalog, schema, function);
            } catch (CacheException e) {
                if (!SqlErrorHelper.isRecoverable(e)) {
                    throw e;
                }
                cacheReadFailed = true;
            }
            if (meta != null) {
                this.connProps.log(2, LogCategory.METADATA,
                        MetadataCacheMessages.format("Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results",
                                function != null ? function : "<NULL>", meta.length));
                return meta;
            }

            meta = liveSource.getFunctionParameters(catalog, schema, function);

            this.connProps.log(2, LogCategory.METADATA,
                    MetadataCacheMessages.format("Retrieved function parameters schema from LiveServer: [{0}] Success: {1} results",
                            function != null ? function : "<NULL>", meta == null ? 0 : meta.length));

            // Rollback and insert the missing function parameters
            synchronized (metaCache.getWriteLock("FUNC_PARAMETERS", catalog, schema, function)) {
                if (cacheReadFailed) {
                    metaCache.rollbackEntity(catalog, schema, function,
                        "FUNCTION", "FUNC_PARAMETERS");
                }
                // Stored under the caller's own three names; nothing is widened for function
                // parameters.
                metaCache.putFunctionParameters(catalog, schema, function, meta);
                this.connProps.log(1, LogCategory.METADATA,
                        MetadataCacheMessages.format("Inserted function parameters schema into MetaCache: [{0}] Success: {1} results",
                                function != null ? function : "<NULL>", meta == null ? 0 : meta.length));
            }
        }

        return meta;
    }

    /**
     * Our fallback strategy when {@link #getCatalogs()}
     * is called and a recoverable error occurs.
     * 
     * @return the catalogs, or null if the cache has none
     * @throws Exception
     */
    private CatalogEntry[] getCatalogsFallback() throws Exception {
        // Runs only after a recoverable error on the unlocked read. It first re-reads under the
        // CATALOG lock, and either a hit or a clean null returns immediately; null tells
        // getCatalogs to continue with its own locked reads.
        final AbstractMetadataCache metaCache = this.metaCache;
        CatalogEntry[] meta = null;
        // now read again with a lock on the cached catalogs
        try {
            synchronized (metaCache.getLock("CATALOG", null, null, null)) {
                meta = metaCache.getCatalogs();
                if (meta != null) {
                    return meta;
                }
            }
            // A null here is a miss, not an error, so no live call is made from this method.
            return null;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }

        // Only a second recoverable error reaches this point. The rollback below is unconditional
        // because a failed read is already known.
        synchronized (metaCache.getLock("ROOT", null, null, null)) {

            // The live result is stored and returned, and a non-null one ends getCatalogs at its
            // first stage.
            meta = liveSource.getCatalogs();
            synchronized (metaCache.getWriteLock("CATALOG", null, null, null)) {

                metaCache.rollbackEntity(null, null, null, "ROOT",
                    "CATALOG");
                metaCache.putCatalogs(meta);
            }
        }
        return meta;
    }

    /**
     * Our fallback strategy when {@link #getSchemas(String)}
     * is called and a recoverable error occurs.
     * 
     * @param catalog
     * @return the schemas, or null if the cache has none
     * @throws Exception
     */
    private NameList[] getSchemasFallback(String catalog) throws Exception {
        // Same shape as getCatalogsFallback, keyed by catalog, with the SCHEMA lock for the
        // re-read.
        final AbstractMetadataCache metaCache = this.metaCache;
        NameList[] meta = null;

        try {
            synchronized (metaCache.getLock("SCHEMA", catalog, null, null)) {
                // double check if the schemas have been inserted, read/fetched
                meta = metaCache.getSchemas(catalog);
                if (meta != null) {
                    return meta;
                }
            }
            return null;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {

            meta = liveSource.getSchemas(catalog);

            synchronized (metaCache.getWriteLock("SCHEMA", null, null, null)) {

                // The rollback always runs here, between the CATALOG and SCHEMA levels for this
                // catalog, before the live result is stored.
                metaCache.rollbackEntity(catalog, null, null, "CATALOG",
                    "SCHEMA");
                metaCache.putSchemas(catalog, meta);
            }
        }
        return meta;
    }

    /**
     * Our fallback strategy when {@link #getColumns(String, String, String, String)}
     * is called and a recoverable error occurs.
     * 
     * @param catalog the catalog
     * @param schema the schema
     * @param table the table
     * @param columnName the column name pattern
     * @return the columns, or null if the cache has none
     * @throws Exception
     */
    private ColumnDescriptor[] getColumnsFallback(String catalog, String schema, String table, String columnName)
            throws Exception {

        // A hit under the COLUMNS lock is filtered here, so the caller receives a ready result.
        final AbstractMetadataCache metaCache = this.metaCache;
        ColumnDescriptor[] meta = null;

        try {
            synchronized (metaCache.getLock("COLUMNS", catalog, schema, table)) {
                meta = metaCache.getColumns(catalog, schema, table);
                if (meta != null) {

                    if (!StringUtil.isEmpty(columnName)) {
                        meta = filterColumnsByName(meta, columnName);
                    }
                    return meta;
                }
            }
            return null;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }
        // The caller's names are saved before the parameters are cleared for a full load, so the
        // table can be read back from the cache afterwards.
        boolean useAllColumns = isMetadataTypeRequested("Columns");
        String callerCatalog = catalog;
        String callerSchema = schema;
        String callerTable = table;
        if (useAllColumns) {
            catalog = null;
            schema = null;
            table = null;
        }
        synchronized (metaCache.getLock("ROOT", null, null, null)) {

            // A full load passes a null pattern, so the whole result can be cached.
            meta = liveSource.getColumns(catalog, schema, table, useAllColumns ? null : columnName);

            // With a pattern and no full load, the live result is filtered once more and returned
            // without being cached. This matches getColumns, which never stores pattern-narrowed
            // results.
            if (!useAllColumns && !StringUtil.isEmpty(columnName)) {
                return filterColumnsByName(meta, columnName);
            }

            synchronized (metaCache.getWriteLock("TABLE", null, null, null)) {

                // The rollback and put use the possibly cleared names, so a full load is stored
                // under a null catalog, schema and table.
                metaCache.rollbackEntity(catalog, schema, table, "TABLE",
                    "COLUMNS");
                metaCache.putColumns(catalog, schema, table, meta);
            }

            // After a full load, the live array covers all tables. The caller's table is read
            // back from the cache and then filtered by name.
            if (useAllColumns) {
                meta = metaCache.getColumns(callerCatalog, callerSchema, callerTable);
                if (!StringUtil.isEmpty(columnName)) {
                    meta = filterColumnsByName(meta, columnName);
                }
            }
        }
        return meta;
    }

    /**
     * Our fallback strategy when {@link #getIndexes(String, String, String)}
     * is called and a recoverable error occurs.
     * 
     * @param catalog the catalog
     * @param schema the schema
     * @param table the table
     * @return the indexes, or null if the cache has none
     * @throws Exception
     */
    private ColumnInfo[] getIndexesFallback(String catalog, String schema, String table) throws Exception {
        final AbstractMetadataCache metaCache = this.metaCache;
        ColumnInfo[] meta = null;

        try {
            // Re-reads under the INDEXES lock; a hit or a clean null returns straight away.
            synchronized (metaCache.getLock("INDEXES", catalog, schema, table)) {
                meta = metaCache.getIndexes(catalog, schema, table);
                if (meta != null) {
                    return meta;
                }
            }
            return null;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {

            // Reached only after a second recoverable error, and it reloads exactly the caller's
            // table under ROOT.
            meta = liveSource.getIndexes(catalog, schema, table);

            synchronized (metaCache.getWriteLock("TABLE", null, null, null)) {
                metaCache.rollbackEntity(catalog, schema, table, "TABLE",
                    "INDEXES");
                metaCache.putIndexes(catalog, schema, table, meta);
            }
        }
        return meta;
    }

    /**
     * Our fallback strategy when {@link #getTables(String, String, String, String[])}
     * is called and a recoverable error occurs.
     * 
     * @param catalog the catalog
     * @param schema the schema
     * @param table the table
     * @param tableTypes the table types
     * @return the tables, or null if the cache has none
     * @throws Exception
     */
    private Table[] getTablesFallback(String catalog, String schema, String table, String[] tableTypes)
            throws Exception {
        final AbstractMetadataCache metaCache = this.metaCache;

        Table[] meta = null;

        try {
            synchronized (metaCache.getLock("TABLE", catalog, schema, table)) {
                meta = metaCache.getTables(catalog, schema, table, tableTypes);
                if (meta != null) {
                    return meta;
                }
            }
            return null;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }

        // This narrows the live request the same way as getTables. The tableTypes received here
        // are already the pushed types chosen by the caller.
        String requestedCatalog = catalog;
        // The table name is dropped unless exact filtering or a pseudo table provider is
        // configured, the same rule getTables applies.
        String requestedSchema = schema;
        String requestedTable = null;

        boolean requestByQualifier = QueryCapabilities.PROPERTIES.getBoolean(
                DriverProperty.SupportsMetadataTableExactFilter, false);

        Object pseudoProvider = QueryCapabilities.PROPERTIES.getObject(DriverProperty.PseudoTableProvider);
        if (requestByQualifier || pseudoProvider != null) {
            requestedTable = table;
        }

        // request everything when all table types are included
        if (isIncludesAllTableTypes(tableTypes)) {
            // Everything is widened when isIncludesAllTableTypes agrees, so the reload covers all
            // tables.
            requestedCatalog = null;
            requestedSchema = null;
            requestedTable = null;
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            synchronized (metaCache.getWriteLock("TABLE", null, null, null)) {
                // Here the live fetch runs inside both ROOT and the TABLE write lock, whereas
                // getTables fetches before it takes the write lock.
                meta = liveSource.getTables(requestedCatalog, requestedSchema, requestedTable, tableTypes);

                metaCache.rollbackEntity(requestedCatalog, requestedSchema, requestedTable,
                    "SCHEMA", "TABLE");
                // Stored under the widened names with the pushed types. getTables then filters the
                // returned array by the caller's types.
                metaCache.putTables(requestedCatalog, requestedSchema, requestedTable, tableTypes, meta);

            }
        }
        return meta;
    }

    /**
     * Our fallback strategy when {@link #getProcedures(String, String, String)}
     * is called and a recoverable error occurs.
     * 
     * @param catalog the catalog
     * @param schema the schema
     * @param table the table
     * @return the procedures, or null if the cache has none
     * @throws Exception
     */
    private RoutineMetadata[] getProceduresFallback(String catalog, String schema, String table) throws Exception {
        final AbstractMetadataCache metaCache = this.metaCache;
        RoutineMetadata[] meta = null;

        try {
            // Re-reads under the PROCEDURE lock; a hit or a clean null returns immediately.
            synchronized (metaCache.getLock("PROCEDURE", catalog, schema, table)) {
                meta = metaCache.getProcedures(catalog, schema, table);
                if (meta != null) {
                    return meta;
                }
            }
            return null;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {

            // Only a second recoverable error leads here; the procedures are reloaded under ROOT
            // and always rolled back before storing.
            meta = liveSource.getProcedures(catalog, schema, table);

            synchronized (metaCache.getWriteLock("PROCEDURE", null, null, null)) {

                metaCache.rollbackEntity(catalog, schema, table, "SCHEMA",
                    "PROCEDURE");
                metaCache.putProcedures(catalog, schema, table, meta);
            }
        }
        return meta;
    }

    /**
     * Recovery path for getProcedureParameters. It reads the cache directly and returns what it
     * finds, null included. Only a recoverable CacheException leads to a live fetch, an
     * unconditional rollback from PROCEDURE to PARAMETERS, and a store, with no entity lock or
     * ROOT lock taken.
     */
    private ProcedureColumn[] getProcedureParametersFallback(String catalog, String schema, String table)
            throws Exception {
        final AbstractMetadataCache metaCache = this.metaCache;
        ProcedureColumn[] meta = null;

        try {
            meta = metaCache.getProcedureParameters(catalog, schema, table);
            // A null result sends getProcedureParameters on to its locked stages.
            if (meta == null) {
                return null;
            }
            return meta;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }
        meta = liveSource.getProcedureParameters(catalog, schema, table);

        metaCache.rollbackEntity(catalog, schema, table,
            "PROCEDURE", "PARAMETERS");
        metaCache.putProcedureParameters(catalog, schema, table, meta);

        return meta;
    }

    /**
     * Same shape as getProceduresFallback, with the FUNCTION lock for the re-read and a rollback
     * from SCHEMA to FUNCTION.
     */
    private RoutineMetadata[] getFunctionsFallback(String catalog, String schema, String table) throws Exception {
        final AbstractMetadataCache metaCache = this.metaCache;
        RoutineMetadata[] meta = null;

        try {
            synchronized (metaCache.getLock("FUNCTION", catalog, schema, table)) {
                meta = metaCache.getFunctions(catalog, schema, table);
                if (meta != null) {
                    return meta;
                }
            }
            return null;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }

        synchronized (metaCache.getLock("ROOT", null, null, null)) {
            // Reached only after the locked re-read also failed recoverably; the load runs under
            // ROOT.
            meta = liveSource.getFunctions(catalog, schema, table);

            // Rollback and insert the missing functions
            synchronized (metaCache.getWriteLock("FUNCTION", null, null, null)) {

                metaCache.rollbackEntity(catalog, schema, table, "SCHEMA",
                    "FUNCTION");
                metaCache.putFunctions(catalog, schema, table, meta);

            }
        }
        return meta;
    }

    /**
     * Mirrors getProcedureParametersFallback for function parameters, also without locks, rolling
     * back from FUNCTION to FUNC_PARAMETERS. The third argument is the function name.
     */
    private ProcedureColumn[] getFunctionParametersFallback(String catalog, String schema, String table)
            throws Exception {
        final AbstractMetadataCache metaCache = this.metaCache;
        ProcedureColumn[] meta = null;

        try {
            meta = metaCache.getFunctionParameters(catalog, schema, table);
            if (meta == null) {
                return null;
            }
            return meta;
        } catch (CacheException t) {
            if (!SqlErrorHelper.isRecoverable(t)) {
                throw t;
            }
            // recoverable error, reload from the live source
        }
        // Reached only after a recoverable error; the rollback below then always runs before the
        // store.
        meta = liveSource.getFunctionParameters(catalog, schema, table);

        metaCache.rollbackEntity(catalog, schema, table,
            "FUNCTION", "FUNC_PARAMETERS");
        metaCache.putFunctionParameters(catalog, schema, table, meta);

        return meta;
    }

    /**
     * Clients of this meta data provider are responsible for initializing the
     * meta data cache, calling this method before any of the getXXX methods 
     * are called to ensure the underlying meta data cache resources are 
     * accessible to the meta data provider 
     * 
     * @throws Exception if the meta cache is not available
     */
    @Override
    public void rollback() throws Exception {
        // Checked first, so no cache is built for a provider that could not answer a miss.
        if (this.liveSource == null) {
            throw ErrorFactory.create(ErrorCategory.METADATA, "There is no source DataContext!");
        }
        try {
            // If getService yields null, getTableTypeCode uses its literal TABLE test instead.
            cacheContext = (NameListProvider) connProps.getService(NameListProvider.class);
            // The field is assigned before initialize() runs, so if initialize() throws, the field
            // still holds the uninitialized instance.
            metaCache = new MetadataFactory().create(connProps);
            metaCache.initialize();
            return;
        } catch (Exception e) {
            // A failure is logged under the MetadataCacheContext component when a logger exists,
            // then rethrown unchanged.
            ConnectionLogger logger = connProps.getLogger();
            if (logger != null) {
                logger.logMessage(1, LogCategory.CONTEXT.forComponent("MetadataCacheContext"), StringUtil
                        .getMessage(e));
            }
            throw e;
        }
    }

    /**
     * Commit pending changes to the cache
     * 
     * @throws Exception if committing fails
     */
    @Override
    public void run() throws Exception {
        // Before rollback() has created a cache this does nothing; afterwards it delegates to the
        // cache's commit().
        if (metaCache != null) {
            metaCache.commit();
        }
    }

    /**
     * Keeps each table whose getType() StringUtil.containsLike accepts against tableTypes, adding
     * matches in input order, and returns the array built by TableMetaDataList.buildIndex(). The
     * callers pass the caller's original type list, never the pushed one.
     */
    private Table[] filterTablesByType(Table[] tables, String[] tableTypes) {
        // When tables are collected the # of records is unknown so a growable list is used
        TableMetaDataList filterBy = new TableMetaDataList();

        // An empty input array leaves the list empty, and buildIndex then builds from no entries.
        for (int i = 0; i < tables.length; i++) {
            Table t = tables[i];

            if (StringUtil.containsLike(tableTypes, t.getType())) {
                filterBy.add(t);
            }
        }

        // Convert to [] and build index.
        return filterBy.buildIndex();
    }

    /**
     * Filter column metaData by column name.
     * 
     * @param column the columns
     * @param columnNamePattern the column name to keep
     * @return the matching columns
     */
    private ColumnDescriptor[] filterColumnsByName(ColumnDescriptor[] column,
            String columnNamePattern) {
        // When columns are collected the # of records is unknown so a growable list is used
        ColumnList columnList = new ColumnList();

        for (int i = 0; i < column.length; i++) {
            ColumnDescriptor colInfo = column[i];

            // The whole name is compared through StringUtil.equalsIgnoreCase. This method does no
            // wildcard matching of its own, so the pattern acts as a single column name.
            if (StringUtil.equalsIgnoreCase(columnNamePattern, colInfo.getColumnName())) {
                columnList.add(colInfo);
            }
        }
        // Convert to [] and build index.
        return columnList.buildIndex();
    }

    /**
     * @param tableTypes
     * @return true if the table request is for table or view meta data. 
     */
    private boolean isIncludesAllTableTypes(String[] tableTypes) {

        // Both flags come from QueryFullMetadata. When neither is listed, the answer is false
        // whatever tableTypes holds.
        boolean isSchemaTables = isMetadataTypeRequested("Tables");
        boolean isSchemaViews = isMetadataTypeRequested("Views");

        // Both requested via query context, include all table types
        if (isSchemaTables && isSchemaViews) {
            return true;
        }

        // With only Tables listed, a null tableTypes, or one whose every entry maps to "T", means
        // all types. For example {"TABLE"} without a NameListProvider gives true, while
        // {"TABLE","VIEW"} gives false at "VIEW".
        if (isSchemaTables) {// pseudo table request
            if (tableTypes == null) {
                return true;
            }

            // An empty array passes this loop untouched and yields true.
            for (int i = 0; i < tableTypes.length; i++) {
                if (!StringUtil.equalsIgnoreCase("T", getTableTypeCode(tableTypes[i]))) {
                    return false;
                }
            }
            return true;
        } else if (isSchemaViews) { // pseudo view provider request
            // The view branch mirrors it: every entry must map to "V". So {"VIEW","SYNONYM"} gives
            // true without a provider, because any type other than TABLE maps to "V".
            if (tableTypes == null) {
                return true;
            }
            for (int i = 0; i < tableTypes.length; i++) {
                if (!StringUtil.equalsIgnoreCase("V", getTableTypeCode(tableTypes[i]))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

}
