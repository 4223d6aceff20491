package SelveVik;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class CacheConnectionBase implements DataConnection, Marker5 {

    public static final Object LOCK = new Object();
    private static HashMap<String, Boolean> booleanCache;

    public int connectionNumber = -1;
    protected SessionContext session;
    protected Hashtable<String, Object> props = new Hashtable<>();

    protected ConnectionSettings configLoader;
    private MetadataConnection2 activeConnection;
    private EventBridge eventBridge;
    private boolean initialized = false;
    private static final Object cacheLock = new Object();
    private static final Object LOG_LOCK = new Object();
    private static boolean globalInitialized = false;
    protected ConversionSettings metaCache = new ConversionSettings();
    private String clientId = UuidHex.randomHex();
    private String idHeader = "Q-Id";
    private Logger3 logSink;
    private String catalogName = null;
    private String catalogName2;
    private String catalogName3;
    private SessionData sessionData;
    private SessionTracker sessionTracker;
    private DriverConfig driverConfig = null;
    ModeOption currentMode = ModeOption.SECONDARY;
    ModeOption defaultMode = ModeOption.PRIMARY;
    private String statusText;

    class Components {
        public TaskRunner taskRunner;
        public NameResolver nameResolver;
        public ActionBroker actionBroker;
        public CommandBuilder commandBuilder;
        public OutputChannel outputChannel;
        public AccessFilter accessFilter;
        public NameListProvider nameProvider;
        public ValueGenerator valueGenerator;
        public InputFormatter inputFormatter;
    }

    // Forwards every callback to each hook of the list.
    class CompositeHook implements LifecycleHook {
        private final List<LifecycleHook> hooks;

        public CompositeHook(List<LifecycleHook> hooks) {
            this.hooks = hooks;
        }

        @Override
        public void begin() throws Exception {
            // A null hook list makes every callback do nothing; a hook that throws stops the rest.
            if (hooks != null) {
                for (LifecycleHook hook : hooks) {
                    hook.begin();
                }
            }
        }

        @Override
        public void end() throws Exception {
            if (hooks != null) {
                for (LifecycleHook hook : hooks) {
                    hook.end();
                }
            }
        }

        @Override
        public void visit(QueryNode2 table) throws Exception {
            if (hooks != null) {
                for (LifecycleHook hook : hooks) {
                    hook.visit(table);
                }
            }
        }
    }

    // Builds the result columns of a query from the columns already collected for its sources.
    private ColumnList collectColumns(ResultNode source, Hashtable<String, ColumnList> columnCache) throws Exception {
        ColumnList columns = new ColumnList();

        for (NamedTypeBase entry : source.createEntries()) {
            if (entry instanceof NotNullCriteria) {
                QueryNode2 schema = entry.getSourceNode();
                if (schema == null) {
                    // A wildcard with no source expands the root table's columns if cached. If the
                    // root is not cached, it merges everything collected so far. Either way the
                    // result replaces, not extends, the columns gathered before.
                    String schemaName = source.getRoot().getDisplayName().toLowerCase();
                    if (!columnCache.containsKey(schemaName)) {
                        columns = mergeColumns(columnCache);
                    } else {
                        columns = columnCache.get(schemaName);
                    }
                } else {
                    // A qualified wildcard whose table is not cached leaves the columns unchanged.
                    if (columnCache.containsKey(schema.getDisplayName().toLowerCase())) {
                        columns = columnCache.get(schema.getDisplayName().toLowerCase());
                    }
                }
            } else if (entry instanceof NamedColumn) {
                QueryNode2 column = entry.getSourceNode();
                ColumnInfo2 found = null;
                String columnName = entry.getLocalName();
                if (column == null) {
                    String schemaName = (source.getRoot() == null) ? null : source.getRoot().getDisplayName().toLowerCase();
                    if (schemaName != null && columnCache.containsKey(schemaName)) {
                        ColumnList remaining = columnCache.get(schemaName);
                        if (remaining.containsColumn(columnName)) {
                            found = remaining.getColumn(columnName);
                        }
                    }
                } else {
                    QueryNode2 resolved = source.findTable(column.getDisplayName());
                    if (resolved != null) {
                        String schemaName = resolved.getDisplayName().toLowerCase();
                        if (columnCache.containsKey(schemaName)) {
                            ColumnList remaining = columnCache.get(schemaName);
                            // A qualified column is looked up through findEntry, so an alias maps
                            // to the source column's local name. The found column keeps its
                            // metadata but takes this entry's namespace.
                            if (remaining.containsColumn(source.findEntry(column.getName(), columnName).getLocalName())) {
                                found = remaining.getColumn(source.findEntry(column.getName(), columnName).getLocalName());
                            }
                        }
                    }
                }
                if (found != null) {
                    columns.add(new ColumnInfo2(found.getOrdinal(), found.getCatalog(), found.getSchema(), found.getTable(), entry.getNamespace(), found.getDataType(), found.getSize(), found.getDecimalDigits(), found.getRadix(), found.getNullable(), found.isSigned(), found.isCaseSensitive(), found.isSearchable(), found.isReadOnly(), found.isWritable(), found.isDefinitelyWritable(), found.isAutoIncrement(), found.getRemarks(), found.getDefaultValue(), NameValueUtil.toPairs((StringLookup) found)));
                }
            } else {
                // Computed expressions are typed by resolving them against the columns they read.
                // They carry no catalog, schema, table or ordinal, and their vendor type code is
                // mapped from the result.
                ExpressionResolver resolver = getResolver().resolveExpression(entry);
                ColumnInfoResolver scanner = new ColumnInfoResolver(columnCache);
                ColumnList inputs = scanner.collect(entry);
                SqlContext context = new SqlContext(this, source, inputs.buildIndex());
                Location result = resolver.resolve(context);
                int typeCode = ErrorCodeMapper.toVendor(result.typeCode);
                columns.add(new ColumnInfo2(0, null, null, null, entry.getNamespace(), typeCode, 0, result.decimalDigits, result.radix, result.nullable, false, false, false, false, false, false, false, null, null, null));
            }
        }
        return columns;
    }

    // Collects the columns of every table and subquery the node reads from, keyed by lower-case name.
    private void collectTableColumns(ResultNode node, Hashtable<String, ColumnList> columnCache, String parentAlias, PseudoColumnFilter omitColumns) throws Exception {
        // Join sides are collected first, so derived columns and sources can resolve names from
        // either side.
        if (node instanceof CompositeSelect) {
            CompositeSelect join = (CompositeSelect) node;
            collectTableColumns(join.getLeftSource(), columnCache, parentAlias, omitColumns);
            collectTableColumns(join.getRightSource(), columnCache, parentAlias, omitColumns);
        }

        if (node.getChildren() != null) {
            for (FunctionDescriptor function : node.getChildren()) {
                if (function.getOptions() != null) {
                    // Each child is collected with its own name as parentAlias, so a
                    // self-reference inside it is not fetched as a table. The child is then stored
                    // under its lower-case name, renamed by its column list.
                    collectTableColumns(function.getOptions(), columnCache, function.getName(), omitColumns);
                    ColumnList derived = collectColumns(function.getOptions(), columnCache);
                    ArrayList list = function.getArgs();
                    if (list != null) {
                        // Rename the derived columns to the names given in the column list.
                        for (int i = 0; i < derived.size(); i++) {
                            ColumnInfo2 column = derived.getColumn(i);
                            // Extra derived columns beyond the column list keep their own names;
                            // extra names are ignored.
                            if (i < list.size()) {
                                String namespace = (String) list.get(i);
                                derived.set(i, ColumnInfo2.withOverrides(column, column.getOrdinal(), column.getCatalog(), column.getSchema(), column.getTable(), column.getColumnAlias(), namespace, namespace, column.getDataType(), column.getSize(), column.getDecimalDigits(), column.getRadix(), column.getNullable(), column.isSigned(), column.isCaseSensitive(), column.isSearchable(), column.isReadOnly(), column.isWritable(), column.isDefinitelyWritable(), column.isAutoIncrement(), column.getRemarks(), column.getDefaultValue()));

                            } else {
                                break;
                            }
                        }
                    }
                    columnCache.put(function.getName().toLowerCase(), derived);
                }
            }
        }

        boolean hasMultipleSources = false;

        CloneableList parameters = null;
        CloneableList sourceTables = null;

        if (node instanceof BoundedRowSet) {
            parameters = ((BoundedRowSet) node).newParameters();
            if (node instanceof SelectQuery) {
                sourceTables = ((SelectQuery) node).getFromItems();
            }
        }

        // More than one FROM item, or any parameter, marks the sources as shared, and each fetched
        // table's columns are then copied.
        if ((sourceTables != null && sourceTables.size() > 1) || (parameters != null && parameters.size() > 0)) {
            hasMultipleSources = true;
        }
        if (parameters != null) {
            for (Argument argument : (CloneableList<Argument>) parameters) {
                QueryNode2 tableRef = argument.getDomain();
                if (tableRef != null) {
                    collectColumnEntry(tableRef, columnCache, hasMultipleSources, parentAlias, omitColumns);
                }
            }
        }

        if (sourceTables != null) {
            for (QueryNode2 tableRef : (CloneableList<QueryNode2>) sourceTables) {
                collectColumnEntry(tableRef, columnCache, hasMultipleSources, parentAlias, omitColumns);
            }
        }
        if (node.getRoot() != null) {
            collectColumnEntry(node.getRoot(), columnCache, hasMultipleSources, parentAlias, omitColumns);
        }
        if (node instanceof MergeStatement && ((MergeStatement) node).getSourceTable() != null) {
            // The merge source table is always collected without copying.
            collectColumnEntry(((MergeStatement) node).getSourceTable(), columnCache, false, parentAlias, omitColumns);
        }

    }

    private void collectColumnEntry(QueryNode2 tableRef, Hashtable<String, ColumnList> columnCache, boolean includeMultiple, String parentAlias, PseudoColumnFilter omitColumns) throws Exception {
        if (tableRef.getNestedQuery() != null) {
            collectTableColumns(tableRef.getNestedQuery(), columnCache, parentAlias, omitColumns);
            // The nested query is collected before its own columns, so its inner sources are in
            // the cache; its result is stored under the outer display name.
            columnCache.put(tableRef.getDisplayName().toLowerCase(), collectColumns(tableRef.getNestedQuery(), columnCache));
        }
        // A reference with a parent is resolved through the parent alone. Its filter and name are
        // not looked at.
        if (tableRef.getParent() != null) {
            QueryNode2 item = tableRef.getParent();
            if (item != null) {
                collectColumnEntry(item, columnCache, includeMultiple, parentAlias, omitColumns);
            }
            return;
        }

        if (tableRef.getFilter() != null) {
            QueryNode2 item = tableRef.getFilter().getSource();
            if (item != null) {
                collectColumnEntry(item, columnCache, includeMultiple, parentAlias, omitColumns);
            }
        }

        if (tableRef.getValue() == null && !StringUtil.isEmpty(tableRef.getName())) {
            // An unqualified name equal to parentAlias refers to the enclosing derived table, so
            // it is not fetched as a table.
            boolean formulaRef = (StringUtil.isEmpty(tableRef.getSchema()) && StringUtil.isEmpty(tableRef.getTable()) && StringUtil.equalsIgnoreCase2(parentAlias, tableRef.getName()));
            String helper = tableRef.getDisplayName().toLowerCase();
            // The cache is keyed by lower-case display name, and a name already present is never
            // fetched again.
            if (!formulaRef && !columnCache.containsKey(helper)) {
                FlagSet settings = new FlagSet();
                settings.allowNull = true;
                settings.allowEmpty = false;
                settings.ordered = true;
                settings.ignoreCase = true;
                if (getBooleanSetting("ShowAPICallColumn", false)) {
                    settings.distinct = true;
                }

                ColumnList resolved = new ColumnList(getColumnMetadata(tableRef.getSchema(), tableRef.getTable(), tableRef.getName(), settings));
                resolved = resolved.filterColumns(tableRef.getName(), false, omitColumns);
                if (includeMultiple) {
                    resolved = copyColumns(resolved);
                }
                columnCache.put(helper, resolved);
            }
        }
    }

    private void attach(Object value) {
        if (value instanceof Handler) {
            ((Handler) value).handle(this);
        }
    }

    public Table[] getTableMetadata(String cat, String schem, String table, TableQueryOptions wanted) throws Exception {
        return this.getTableMetadataFiltered(cat, schem, table, getNameProvider().getNames(), wanted);
    }

    public Table[] getTableMetadataFiltered(String cat, String schem, String table, String[] tableTypes, TableQueryOptions flags) throws Exception {
        // Scope is checked only when checkCatalog is set; otherwise the metadata connection is
        // always asked with enforcement on.
        boolean enforceScope = flags.checkCatalog ? isSchemaIncluded(cat, schem) : true;

        MetadataConnection2 metadata = getMetadata(enforceScope);

        TableMetaDataList tables = new TableMetaDataList();
        List newColumns = new ArrayList();
        ParsedName parsedCatalogName = ParsedName.parse(cat, "CatalogName", flags.ignoreCase);
        ParsedName parsedSchemaName = ParsedName.parse(schem, "SchemaName", flags.ignoreCase);
        ParsedName parsedTableName = ParsedName.parse(table, "TableName", flags.ignoreCase);
        if (getBooleanProperty(ProviderFeature.SupportMetaQueryFilter, false)) {
            if (flags.useCatalogs && !StringUtil.isEmpty(configLoader.browsableCatalogs)) {
                Catalog2[] catalogs = resolveCatalogs(cat, flags.ignoreErrors);
                for (Catalog2 current : catalogs) {
                    try {
                        NameList[] aliases = getPrivileges(current.getName(), schem, enforceScope, flags.ignoreErrors);

                        for (NameList alias : aliases) {
                            tables.addAll(metadata.getTables2(alias.getName(), alias.getLabel(), table, tableTypes));
                        }
                    } catch (Exception e) {
                        // Rethrows a transient failure only when ignoreErrors is set, or when
                        // shouldRethrow says so; any other failure for one catalog is dropped and
                        // the loop goes on to the next catalog.
                        if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                            throw e;
                        }
                    }
                }
            } else {
                if (flags.useSchemas && !StringUtil.isEmpty(configLoader.browsableSchemas)) {
                    NameList[] aliases = getPrivileges(cat, schem, enforceScope, flags.ignoreErrors);
                    for (NameList alias : aliases) {
                        try {
                            tables.addAll(metadata.getTables2(alias.getName(), alias.getLabel(), table, tableTypes));
                        } catch (Exception e) {
                            // Same rule as for catalogs: a failure on one schema skips that schema
                            // unless it must be rethrown.
                            if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }
                    }
                } else {
                    tables.addAll(metadata.getTables2(cat, schem, table, tableTypes));
                }
            }
        } else {
            boolean queryTables;
            boolean queryViews;
            String[] flagTypes = (String[]) getProperty(ProviderFeature.QueryFullMetadata);
            queryTables = (indexOfIgnoreCase(flagTypes, "Tables") > -1);

            queryViews = (indexOfIgnoreCase(flagTypes, "Views") > -1);

            List realTypes = new ArrayList();
            List nativeTypes = new ArrayList();
            // With no requested types, every table name from the provider goes to one list and
            // every alias to the other, depending on whether full metadata is queried for tables
            // or views.
            if (tableTypes == null) {
                NameListProvider provider = getNameProvider();
                if (queryTables) {
                    StringUtil.addAll(realTypes, provider.getNames());
                } else {
                    StringUtil.addAll(nativeTypes, provider.getNames());
                }
                if (queryViews) {
                    StringUtil.addAll(realTypes, provider.getAliases());
                } else {
                    StringUtil.addAll(nativeTypes, provider.getAliases());
                }
            } else {
                for (int i = 0; i < tableTypes.length; i++) {
                    String type = tableTypes[i];
                    // A classification of 0 is treated as a table and 1 as a view. Any other value
                    // is dropped from both lists.
                    int qry = classifyTableType(type);

                    if (qry == 0) {
                        if (queryTables) {
                            realTypes.add(type);
                        } else {
                            nativeTypes.add(type);
                        }
                    } else if (qry == 1) {
                        if (queryViews) {
                            realTypes.add(type);
                        } else {
                            nativeTypes.add(type);
                        }
                    }
                }
            }
            // Only a name parsed with status 1 is passed to the driver as a filter; any other
            // status passes null and leaves the ParsedName to be appended after the results.
            String qCat = (parsedCatalogName.status == 1) ? parsedCatalogName.value : null;
            String qSchem = (parsedSchemaName.status == 1) ? parsedSchemaName.value : null;
            String qTable = (parsedTableName.status == 1) ? parsedTableName.value : null;
            if (realTypes.size() > 0) {
                tables.addAll(metadata.getTables2(qCat, qSchem, qTable, (String[]) realTypes.toArray(new String[realTypes.size()])));
                // Each non-zero status adds the parsed name after the tables, so later processing
                // can filter or flag on it; status 0 adds nothing.
                if (parsedCatalogName.status != 0) {
                    newColumns.add(parsedCatalogName);
                }
                if (parsedSchemaName.status != 0) {
                    newColumns.add(parsedSchemaName);
                }
                if (parsedTableName.status != 0) {
                    newColumns.add(parsedTableName);
                }
                if (newColumns.size() > 0) {
                    tables.addAll(newColumns);
                }
            }

            if (nativeTypes.size() > 0) {
                newColumns.clear();
                CacheFlags cacheFlags = CachedMetadataProvider.buildCacheFlags(this);
                // && binds tighter than ||, so the table filter is cleared when the source is a
                // real database and the cache is not forced, or when neither tables nor columns
                // are cached.
                if (metaCache.isRealDb() && !getBooleanSetting("ForceMetadataCache", false) || !cacheFlags.tablesCached && !cacheFlags.columnsCached) {
                    qTable = null;
                }
                boolean supportsExact = Settings.instance.getBooleanProperty(ProviderFeature.SupportsMetadataTableExactFilter, false);
                boolean customProvider = (Settings.instance.getProperty(ProviderFeature.PseudoTableProvider) != null);
                // This overrides the null set just above, so either feature restores the exact
                // table name even with no cache.
                if (supportsExact || customProvider) {
                    qTable = (parsedTableName.status == 1) ? parsedTableName.value : null;
                }

                String[] nativeMetaTypes = (String[]) nativeTypes.toArray(new String[nativeTypes.size()]);

                if (flags.useCatalogs && !StringUtil.isEmpty(configLoader.browsableCatalogs)) {
                    Catalog2[] cats = resolveCatalogs(cat, flags.ignoreErrors);

                    for (Catalog2 cat2 : cats) {
                        try {

                            NameList[] aliases = getPrivileges(cat2.getName(), schem, enforceScope, flags.ignoreErrors);

                            for (NameList alias : aliases) {
                                tables.addAll(metadata.getTables2(alias.getName(), alias.getLabel(), qTable, nativeMetaTypes));
                            }
                        } catch (Exception e) {
                            if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }
                    }
                } else {
                    if (flags.useSchemas && !StringUtil.isEmpty(configLoader.browsableSchemas)) {
                        NameList[] aliases = getPrivileges(cat, schem, enforceScope, flags.ignoreErrors);
                        for (NameList alias : aliases) {
                            try {
                                tables.addAll(metadata.getTables2(alias.getName(), alias.getLabel(), qTable, nativeMetaTypes));
                            } catch (Exception e) {
                                if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                    throw e;
                                }
                            }
                        }
                    } else if (flags.queryTables) {
                        NameList[] aliases = getPrivileges(cat, schem, enforceScope, flags.ignoreErrors);
                        for (NameList alias : aliases) {
                            try {
                                tables.addAll(metadata.getTables2(alias.getName(), alias.getLabel(), qTable, nativeMetaTypes));
                            } catch (Exception e) {
                                if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                    throw e;
                                }
                            }
                        }
                    } else {
                        tables.addAll(metadata.getTables2(qCat, qSchem, qTable, nativeMetaTypes));
                    }
                }

                if (isFailureStatus(parsedCatalogName)) {
                    newColumns.add(parsedCatalogName);
                }
                if (isFailureStatus(parsedSchemaName)) {
                    newColumns.add(parsedSchemaName);
                }
                // The table name is appended whenever the driver did not filter on it exactly, so
                // patterns like "ord%" are still applied to the native results.
                if (!supportsExact || qTable == null) {
                    newColumns.add(parsedTableName);
                }
                if (newColumns.size() > 0) {
                    tables.addAll(newColumns);
                }
            }
        }

        // Marker 1001 is appended whenever a table name is not required. getColumnMetadataFiltered
        // appends the same marker when allowEmpty is false.
        if (!flags.tableNameRequired) {
            newColumns.clear();
            newColumns.add(new ParsedName(1001, null, null, "TableName"));
            tables.addAll(newColumns);
        }
        if (flags.sorted) {
            tables.sort();
        }
        return tables.buildIndex();
    }

    public Table[] getTableMetadataByType(String cat, String schem, String table, TableQueryOptions flags2) throws Exception {
        return this.getTableMetadataFiltered(cat, schem, table, getNameProvider().getAliases(), flags2);
    }

    public ColumnInfo2[] getColumnMetadata(String cat, String schem, String table, FlagSet filter) throws Exception {
        return getColumnMetadataFiltered(cat, schem, table, null, filter);
    }

    public ColumnInfo2[] getColumnMetadataFiltered(String cat, String schem, String table, String columnName, FlagSet flgs) throws Exception {
        MetadataConnection2 metadata;

        // XBase tables always use a fresh MetadataConnection, and temporary names use the catalog
        // lookup. Both bypass the scope check.
        if (SchemaTypeUtils.isXBaseTable(cat, schem, table)) {
            metadata = new MetadataConnection(this);
        } else if (!StringUtil.isEmpty(table) && SqlTypes.isTempName(table)) {
            metadata = getCatalogMetadata().lookup(table);
        } else {
            metadata = getMetadata(flgs.ignoreCase ? isSchemaIncluded(cat, schem) : true);
        }
        ColumnList columns = new ColumnList();
        // Here the ignore-case flag of the name parse comes from flgs.descending, not from an
        // ignore-case flag.
        ParsedName parsedCatalogName = ParsedName.parse(cat, "CatalogName", flgs.descending);
        ParsedName parsedSchemaName = ParsedName.parse(schem, "SchemaName", flgs.descending);
        ParsedName parsedTableName = ParsedName.parse(table, "TableName", flgs.descending);
        ParsedName parsedColName = ParsedName.parse(columnName, "ColumnName", flgs.descending);
        List newColumns = new ArrayList();
        if (getBooleanProperty(ProviderFeature.SupportMetaQueryFilter, false)) {
            columns.addAll(metadata.getColumns2(cat, schem, table, columnName));
        } else {
            if (metadata instanceof MetadataConnection) {
                columns.addAll(metadata.getColumns2(parsedCatalogName.value, parsedSchemaName.value, parsedTableName.value, parsedColName.value));
            } else if (metadata instanceof CachingConnection) {
                // Caching connections get the table name with its suffix stripped.
                columns.addAll(metadata.getColumns2(parsedCatalogName.value, parsedSchemaName.value, SchemaTypeUtils.stripTableSuffix(parsedTableName.value), parsedColName.value));
            } else {
                String[] flagTypes = (String[]) getProperty(ProviderFeature.QueryFullMetadata);
                if (indexOfIgnoreCase(flagTypes, "Columns") > -1) {
                    PropertyEntry reader = null;
                    if (!StringUtil.isEmpty(table)) {
                        // When a table has a stored entry with the "rsd" extension, its columns
                        // come from the default metadata with the raw, unparsed names instead.
                        reader = getMetadataStore().lookup(table + "." + "rsd");
                        if (reader != null) {
                            columns.addAll(getDefaultMetadata().getColumns2(cat, schem, table, columnName));
                        }
                    }
                    if (reader == null) {
                        columns.addAll(metadata.getColumns2((parsedCatalogName.status == 1) ? parsedCatalogName.value : null, (parsedSchemaName.status == 1) ? parsedSchemaName.value : null, (parsedTableName.status == 1) ? parsedTableName.value : null, (parsedColName.status == 1) ? parsedColName.value : null));

                        if (parsedCatalogName.status != 0) {
                            newColumns.add(parsedCatalogName);
                        }
                        if (parsedSchemaName.status != 0) {
                            newColumns.add(parsedSchemaName);
                        }
                        if (parsedTableName.status != 0) {
                            newColumns.add(parsedTableName);
                        }
                        if (parsedColName.status != 0) {
                            newColumns.add(parsedColName);
                        }
                    }
                } else {
                    String qCat = (parsedCatalogName.status == 1) ? parsedCatalogName.value : null;
                    String qSchem = (parsedSchemaName.status == 1) ? parsedSchemaName.value : null;
                    String qTable = (parsedTableName.status == 1) ? parsedTableName.value : null;
                    String qCol = (parsedColName.status == 1) ? parsedColName.value : null;
                    boolean realDb = metaCache.isRealDb();
                    boolean multiCats = getBooleanProperty(ProviderFeature.SupportsMultipleCatalogs, false);
                    // Default catalog and schema are filled in only for non-real databases that
                    // support several of them, and only when no exact name was parsed.
                    if (qCat == null && multiCats && !realDb) {
                        String defCat = getDefaultCatalog();
                        if (!(StringUtil.isEmpty(defCat))) {
                            qCat = defCat;
                        }
                    }
                    boolean multiSchems = getBooleanProperty(ProviderFeature.SupportsMultipleSchemas, false);
                    if (qSchem == null && multiSchems && !realDb) {
                        String defSchem = getDefaultSchema();
                        if (!(StringUtil.isEmpty(defSchem))) {
                            qSchem = defSchem;
                        }
                    }
                    boolean expandCatsAndSchems = getBooleanProperty(ProviderFeature.ExpandCatalogSchemas, true);
                    // Expansion needs ExpandCatalogSchemas, which defaults to true. A missing
                    // catalog or schema counts only when the source supports several.
                    boolean expandCats = (qCat == null && expandCatsAndSchems && multiCats);
                    boolean expandSchems = (qSchem == null && expandCatsAndSchems && multiSchems);
                    boolean expandTables = (qTable == null && expandCatsAndSchems);
                    // Reads columns directly when nulls are not allowed, nothing needs expanding,
                    // the source is a real database, or a catalog entry with the "rsd" extension
                    // exists. Otherwise it lists the tables first and reads the columns of each.
                    if (!flgs.allowNull || (!expandTables && !expandCats && !expandSchems) || realDb || findCatalogEntry(qCat, qSchem, qTable, "rsd") != null) {
                        columns.addAll(metadata.getColumns2(qCat, qSchem, qTable, qCol));
                        if (isFailureStatus(parsedCatalogName)) {
                            newColumns.add(parsedCatalogName);
                        }
                        if (isFailureStatus(parsedSchemaName)) {
                            newColumns.add(parsedSchemaName);
                        }
                        if (isFailureStatus(parsedTableName)) {
                            newColumns.add(parsedTableName);
                        }
                        if (parsedColName.status != 0) {
                            newColumns.add(parsedColName);
                        }
                    } else {
                        // List the matching tables and views first, then read the columns of each.
                        TableQueryOptions flags2 = new TableQueryOptions();

                        flags2.queryTables = true;
                        // The table listing inherits allowEmpty as tableNameRequired, and uses the
                        // cached flag as ignoreErrors, so both listings below swallow failures the
                        // same way.
                        flags2.tableNameRequired = flgs.allowEmpty;
                        flags2.sorted = false;
                        flags2.ignoreCase = true;
                        flags2.ignoreErrors = flgs.cached;

                        Table[] tableList = null;
                        try {
                            tableList = getTableMetadata(cat, schem, table, flags2);
                        } catch (Exception e) {

                            if ((SqlExceptions.isTransientFailure(e) && flgs.cached) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }
                        Table[] tableList2 = null;
                        try {
                            tableList2 = getTableMetadataByType(cat, schem, table, flags2);
                        } catch (Exception e) {
                            if ((SqlExceptions.isTransientFailure(e) && flgs.cached) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }

                        int len1 = (tableList == null) ? 0 : tableList.length;
                        int len2 = (tableList2 == null) ? 0 : tableList2.length;
                        int len3 = len1 + len2;
                        for (int i = 0; i < len3; i++) {
                            try {
                                // Walks both arrays as one sequence. For example, with len1 = 3
                                // and len2 = 2, indices 3 and 4 read tableList2[0] and
                                // tableList2[1].
                                Table table2 = (i < len1) ? tableList[i] : tableList2[i - len1];
                                columns.addAll(metadata.getColumns2(table2.getCatalog(), table2.getSchema(), table2.getTableName(), qCol));
                            } catch (Exception e) {

                                if ((SqlExceptions.isTransientFailure(e) && flgs.cached) || shouldRethrow(this, e)) {
                                    throw e;
                                }
                            }
                        }
                        // Falls back to a direct column query only when neither listing returned a
                        // table, for example when both failed and their errors were swallowed.
                        if (len1 + len2 == 0) {
                            columns.addAll(metadata.getColumns2(qCat, qSchem, qTable, qCol));
                            if (isFailureStatus(parsedCatalogName)) {
                                newColumns.add(parsedCatalogName);
                            }
                            if (isFailureStatus(parsedSchemaName)) {
                                newColumns.add(parsedSchemaName);
                            }
                            if (isFailureStatus(parsedTableName)) {
                                newColumns.add(parsedTableName);
                            }
                        }
                        if (parsedColName.status != 0) {
                            newColumns.add(parsedColName);
                        }
                    }
                }
            }
        }
        // Markers 1001 and 1002 are appended when empty results or unordered output are allowed,
        // both tagged "TableName".
        if (!flgs.allowEmpty) {
            newColumns.add(new ParsedName(1001, null, null, "TableName"));
        }
        if (!flgs.ordered) {
            newColumns.add(new ParsedName(1002, null, null, "TableName"));
        }
        columns.addAll(newColumns);

        // Append the cached pseudo columns that apply to every table or to this one.
        if (!(metadata instanceof MetadataConnection) && flgs.distinct && columns.size() > 0) {
            ColumnList cachedColumns = getCachedColumns();
            if (cachedColumns != null) {
                ColumnInfo2 info = columns.getColumn(columns.size() - 1);
                int ordinal = info.getOrdinal();
                for (int i = 0; i < cachedColumns.size(); i++) {
                    ColumnInfo2 info2 = cachedColumns.getColumn(i);
                    // A cached column with no table applies to every table. Otherwise its column
                    // name is compared to the requested table name, ignoring case.
                    if (StringUtil.isEmpty(info2.getTable()) || (!StringUtil.isEmpty(table) && StringUtil.equalsIgnoreCase2(table, info2.getColumnName()))) {

                        ColumnInfo2 copy2 = ColumnInfo2.withOverrides(info2, ordinal++, info.getCatalog(), info.getSchema(), info.getTable(), info.getColumnAlias(), info2.getColumnName(), info2.getColumnLabel(), info2.getDataType(), info2.getSize(), info2.getDecimalDigits(), info2.getRadix(), info2.getNullable(), info2.isSigned(), info2.isCaseSensitive(), info2.isSearchable(), info2.isReadOnly(), info2.isWritable(), info2.isDefinitelyWritable(), info2.isAutoIncrement(), info2.getRemarks(), info2.getDefaultValue());

                        columns.add(copy2);
                    }
                }
            }
        }
        // Throws only when a table was named and nothing came back. A null table returning nothing
        // yields an empty array, so the "<NULL>" branch is never reached.
        if (table != null && columns.size() <= 0) {
            throw ErrorBuilder.create(ErrorCategory.METADATA, "Unable to retrieve columns for table [{0}].", new Object[]{(table == null) ? "<NULL>" : table}).build(false);
        }
        return columns.buildIndex();

    }
}
