package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for query providers. Handles schema-only queries, ExecSp table
 * functions and the AutoCache execution path; subclasses supply the default
 * result through {@link #createResult()}.
 */
public abstract class ViewQueryBase extends BaseStatement {

    /**
     * Holds the current request's cache mode: 0 while unresolved, 1 by default,
     * 2 when the query is executed through AutoCache.
     */
    protected int cacheMode = 0;

    /**
     * The procedure named by the first argument of an ExecSp table function, set by resolveExecSp.
     */
    protected TableSource procedureCall;

    /**
     * Specifies the cache mode to use when executing the query.
     */
    public void setCacheMode(int modeFromRequest) {
        // Stores the value as given; 0 makes resolveCacheMode pick the mode again from the
        // autocache session flag.
        cacheMode = modeFromRequest;
    }

    @Override
    protected void onExecute() throws Exception {
        // Bit 2 of the flags marks a request that needs a live connection; with the bit clear, a
        // missing or closed connection is accepted here.
        if ((getFlags() & 2) > 0) {
            if (connection == null) {
                throw ErrorMessages.createException(240);
            } else if (!connBase.isOpen()) {
                throw ErrorMessages.createException(201);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateStatement() throws Exception {
        super.validateStatement();
        // Parameters are bound now only when the statement is not being prepared.
        if (!inPrepare) {
            bindIfNeeded();
        }
        //  SELECT ... INTO statements get the SELECTINTO flag
        if (cacheEnabled && statement.getKind() == OpType.SELECTINTO) {
            checkPermission(512, "SELECTINTO");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareRootNode() throws Exception {
        //  resolve cacheMode from the "autocache" option
        if (cacheMode == 0) {
            // An explicit cache clause always wins over the session option, so autocache (mode 2)
            // is chosen only when the query names no cache clause.
            if (statement.asCache() == null && session.getBoolean("autocache", false)) {
                cacheMode = 2;
            } else {
                cacheMode = 1;
            }
        }

        //  rewrite list of columns
        if (statement.getSelect() != null && statement.getSelect().getColumns() != null) {
            // The column list is rewritten on every call, including when cacheMode was already set
            // by the caller.
            ColumnSorter sorter = new ColumnSorter();
            sorter.rewrite(statement);
        }

        // The base binding and rewriting run only while no prepared session exists.
        if (this.prepared == null) {
            super.prepareRootNode();
        }
    }

    /**
     * Executes the select query and returns the result.
     */
    @Override
    public ResultRowCursor executeQuery()
            throws Exception {
        // check for query only
        boolean queryOnly = CommandTypes.isSchemaQueryType(flags);
        if (queryOnly) {
            // A query-only request on a table-valued source takes its schema from the procedure;
            // if resolveExecSp returns null, control falls through to the execution paths below.
            if (isExecSpQuery(this.statement.getSelect())) {
                // select * from ExecSp(...) resolves its schema through the procedure
                if (this.statement.getSelect() != null
                        && this.statement.getSelect().getTable() != null) {
                    if (StringUtil.equalsIgnoreCase("ExecSp",
                            this.statement.getSelect().getTable().getName())) {
                        ResultRowCursor pt = resolveExecSp();
                        if (pt != null) {
                            return pt;
                        }
                    }
                }
            } else if (!session.getBoolean(DriverProperty.SupportSchemaOnlyQuery, false)) {
                // An empty table name means a table-less SELECT; it is evaluated against a
                // zero-column, zero-row result so that constant expressions produce one row.
                if (this.statement.getSelect() != null
                        && this.statement.getSelect().getTableName().equals("")) {
                    // select without table name: only constant expressions are allowed
                    for (NamedTypeBase col : this
                            .statement.getSelect().getColumns()) {
                        // Any non-constant column fails the whole statement, because there is no
                        // table to resolve it against.
                        if (!SqlTypes.isConstantExpr(col)) {
                            throw ErrorBuilder.create(
                                    ErrorCategory.STMT,
                                    "The table name is not specified.");
                        }
                    }
                    ResultRowCursor actual = new ResultSetBuilder(session, null).fetchRows(new ColumnDescriptor[0], new Vector()).getResultSet();
                    SqlContext ctx = new SqlContext(session, null, new ColumnDescriptor[0]);
                    // Function pushdown to the source is disabled because this evaluation has no
                    // source table.
                    ctx.setProperty(DriverProperty.SourceResolvesFunctions, "Disable");
                    CachingEvaluator server = new CachingEvaluator(session, this.statement.getBody(), actual);
                    server.setFieldFactory(new TableSchemaResolver(actual.getColumns()));
                    server.setRowAccessor(ctx);
                    // Labels are not used for a one-off evaluation of constants.
                    server.setUseLabel(false);
                    server.initialize();
                    return server;
                } else {
                    SqlStatement pe = statement;
                    ColumnMetadataCollector collector = new ColumnMetadataCollector(
                            session.getBoolean(DriverProperty.FlexibleSchema, false));
                    collector.setDetailed(pe.getBody().isReadOnly());
                    collector.setColumnFilter(session.getPseudoColumnFilter());

                    // get the columns in the select statement
                    CloneableList<NamedTypeBase> list = pe
                            .getBody().createEntries();
                    QueryResolver ver = getNameScope(session, pe.getBody());

                    // resolve each column and stop on the first error
                    for (int i = 0; i < list.size(); i++) {
                        // Resolution stops at the first column whose resolution leaves an error in
                        // the collector, so later columns are not examined.
                        ver.resolveColumn(list.get(i), collector);
                        if (collector.getLastError() != null) {
                            throw collector.getLastError();
                        }
                    }
                    // Without a parsed procedure call the result is an empty row set that only
                    // carries column metadata; with one, the result is linked to that call.
                    if (procedureCall == null) {
                        return new ResultSetBuilder(connBase, null).fetchRows(collector.getRows().getColumns(), new Vector()).getResultSet();
                    } else {
                        return new ResultSetBuilder(session, null).createLinkedResult(this.statement, collector.getRows(), null, procedureCall);
                    }
                }
            }
        }
        // A table-valued source without a prepared session is sent straight to the native
        // dispatcher, skipping the view matching and AutoCache steps below.
        if (this.prepared == null && hasExecSp(statement)) {
            NativeQueryDispatcher dispatcher = new NativeQueryDispatcher(connection, getMetaConnection());
            NamedHandle handle = new NamedHandle(statement, rootLevel,
                    null, null);
            prepared = dispatcher.prepareStatement(handle);
            //set the parameters
            return dispatcher.fetchRows(prepared, params,
                    flags);
        } else if (queryOnly) {
            // Schema-only requests return metadata built from the view-resolved statement with an
            // empty row list.
            SqlStatement resolved = getResolvedHandle();
            MemoryRowSet metaImpl =
                    new MemoryRowSet(session, resolved.getBody(),
                            new ArrayList<>());

            // set provider-specific column information
            metaImpl.initialize(getColumnMap());

            return new ResultSetBuilder(session, metaImpl).applyTransform(new ExpressionConverter(),
                    resolved.getBody(), true).getResultSet();
        }

        // check view name for matched, if matched it should not use cache
        String vName = this.connection
                .getProperty("UserViewsSchemaName");
        // An empty or missing UserViewsSchemaName property falls back to "UserViews".
        if (StringUtil.isEmpty(vName)) {
            vName = "UserViews";
        }
        ViewNameMatcher matcher = new ViewNameMatcher(vName);
        matcher.walkStatement(this.statement);

        // AutoCache is used only for real executions in mode 2 that touch no table owned by the
        // user-views schema; every other case uses createResult.
        if (!queryOnly && !matcher.isMatched()
                && cacheMode == 2) {
            //
            // execute query with cache
            //

            SqlStatement oh;
            CloneableList<TableSource> items =
                    SqlTypes.collectStatements(this.statement.getBody());
            // Every referenced table is synchronised into the cache before the rewritten query
            // runs; any failure is rethrown as one statement error that wraps the cause.
            try {
                for (int i = 0, len = items.size(); i < len; i++) {
                    TableSource triggerNode =
                            items.get(i);
                    cacheTable(triggerNode);
                }
            } catch (Exception error) {
                throw ErrorBuilder.create(ErrorCategory.STMT,
                        "AutoCache execution failed. "
                                + "Please delete the cache data or disable AutoCache "
                                + "and try again. Error:{0}",
                        error,
                        StringUtil.getMessage(error));
            }

            // query execute with auto flatten cache
            CacheQueryStatement cq = new CacheQueryStatement();
            // The query is cloned so that the cache-name rewrites below leave this.query unchanged
            // for the column mapping later in this method.
            oh = (SqlStatement) this.statement.clone();
            CacheOptions config = CacheOptions.parseOptions(
                    session.getConnectionString(), null, null);

            int itemsCount = items.size();
            Hashtable columnaliases = new Hashtable();
            Hashtable fieldsMap = new Hashtable();
            CriteriaRewriter cxFilter = new CriteriaRewriter();
            for (int i = 0; i < itemsCount; i++) {
                TableSource triggerNode =
                        items.get(i);

                ColumnList columns = session.getColumnList(
                        triggerNode.getSchema(), triggerNode.getTable(), triggerNode.getName());
                int columncount = columns.getCount();

                //
                //  build mapping between source
                //  columns and cache columns
                //
                // generate a new column name based on built-in rules
                for (int j = 0; j < columncount; j++) {
                    ColumnDescriptor column =
                            columns
                                    .getItem(j);

                    String cacheColumn = ColumnAliasRewriter
                            .buildColumnName(columnaliases, triggerNode,
                                    column.getColumnName(),
                                    config.columnNameMaxSize,
                                    !config.columnNameIncludeVowels);
                    // The alias key is the lower-cased plain table name followed by the column in
                    // brackets, for example "orders[id]", so lookups ignore case.
                    columnaliases.put(StringUtil.toLowerCaseInvariant(triggerNode.toPlainName()
                            + "[" + column.getColumnName() + "]"),
                            cacheColumn);

                    // Maps each generated cache column name back to its source column so result
                    // columns can be traced to their table.
                    fieldsMap.put(cacheColumn, column);

                    cxFilter.addColumnRule(triggerNode.getSchema(),
                            triggerNode.getTable(), triggerNode.getName(),
                            column.getColumnName());
                    cxFilter.addTableRule(triggerNode.getSchema(),
                            triggerNode.getTable(), triggerNode.getName(),
                            column.getColumnName(), cacheColumn);
                }
            }
            // The table and column rules are applied to the cloned statement only after every
            // table has been registered.
            cxFilter.rewrite(oh);

            NameFilter cxRemoved = new NameFilter();
            cxRemoved.setFlags(1);
            cxRemoved.rewrite(oh);

            cq.setConnBase(this.connBase);
            cq.setQuery(oh);
            cq.setRootLevel(1);
            cq.init();
            // The flattened query runs on the cache database.
            cq.setSource(session.openSession(false));

            ResultRowCursor rset = cq.execute(params);

            // regroup the columns to match the resultset
            ColumnDescriptor[] fields = rset.getColumns();
            ColumnDescriptor[] columnSpecs = new ColumnDescriptor[fields.length];

            // rewrite view resolving
            SqlStatement cs = statement;
            if (statement.getSelect() != null && ColumnRewriter.hasWildcardItems(statement.getSelect())) {
                cs = ColumnRewriter.rewriteWithContext(statement, this);
            }

            CloneableList<NamedTypeBase> list = cs
                    .getBody().createEntries();
            // Assumes the result has no more columns than the select list, because result column i
            // is paired with select item i.
            for (int i = 0; i < fields.length; i++) {
                NamedTypeBase column =
                        list.get(i);
                ColumnDescriptor columnResult = fields[i];
                ColumnDescriptor column1 = (ColumnDescriptor) fieldsMap
                        .get(columnResult.getColumnName());

                // a field without a source column keeps the result column
                if (column1 == null) {
                    String fieldname = (column.isRequired() ? column.getNamespace() : column.getLocalName());
                    columnSpecs[i] = ResultColumnInfo.fromBase(i, null, null,
                            column.getLocalName(), fieldname, columnResult);
                } else {
                    String fieldname = (column.isRequired() ? column.getNamespace() : column.getLocalName());
                    // The select item's source alias is preferred over the source table name when
                    // one is present.
                    String tableName = (column.getSourceNode() == null ? column1.getTable() : column.getSourceNode().getAlias());
                    columnSpecs[i] = ResultColumnInfo.fromBase(i, column1.getTable(), tableName,
                            column.getLocalName(), fieldname, column1);
                }
            }

            HandlerChain datablock = new HandlerChain(session, rset, columnSpecs);
            return datablock;
        } else {
            return createResult();
        }
    }

    @Override
    public void normalizeQuery(SqlStatement select) throws Exception {
        super.normalizeQuery(select);
    }

    /**
     * Copies the rows of a table into the cache.
     *
     * @param table The table to cache
     */
    private void cacheTable(TableSource table) throws Exception {
        DatabaseDriver rwq = DatabaseDriver.createDefault();

        SyncCriteria context = new SyncCriteria(null);
        context.setTable(table);
        rwq.addCriteria(context);

        ReplicateCommand syncCore =
                new ReplicateCommand(false);
        syncCore.setConnBase(connBase);
        syncCore.setQuery(SqlStatement.parse(rwq
                .getGeneratedSql()));
        syncCore.setRootLevel(1);

        syncCore.init();
        // when using autocache,
        // need check if cache schema exists
        int count = connection.getTables(table.getSchema(),
                table.getTable(), table.getName()).length;
        //  use REPLACE if the cache table does not exist yet
        if (count == 0 && syncCore.options != null) {
            syncCore.options.dropExisting = true;
        }
        // set auto cache option from global setting
        syncCore.cacheTolerance = session.getIntSetting(
                "CacheTolerance", 600);

        // fill a missing cache driver and cache connection from the session's cache manager
        if (syncCore.options != null
                && StringUtil.isEmpty(syncCore.options.cacheProvider)) {
            syncCore.options.cacheProvider = session.getCacheManager().getDriverName();
        }
        if (syncCore.options != null
                && StringUtil.isEmpty(syncCore.options.cacheConnection)) {
            syncCore.options.cacheConnection = session.getCacheManager()
                    .getConnectionString();
        }

        // sync the table
        syncCore.execute(new SqlParameterList());
    }


    /**
     * Gets the current query object, with views resolved if needed.
     */
    protected SqlStatement getResolvedHandle()
            throws Exception {
        return resolveHandle((String) null);
    }

    /**
     * Returns the query, rewritten for view resolving if needed.
     */
    protected SqlStatement resolveHandle(String ruleSet)
            throws Exception {
        // Fails before any rewrite if the statement has not been prepared.
        checkPrepared();
        SqlStatement pe = statement;

        // rewrite view resolving
        if (statement.getSelect() != null && ColumnRewriter.hasWildcardItems(statement.getSelect())) {
            pe = ColumnRewriter.rewriteWithContext(statement, this);
        }

        return pe;
    }

    /**
     * A statement that was never set cannot be resolved.
     */
    private void checkPrepared() throws Exception {
        if (statement == null) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "Invalid query [{0}].", new Object[]{"<NULL>"});
        }
    }

    /**
     * Creates the query result; implemented by subclasses.
     *
     * @return the multi-row query result
     */
    protected abstract ResultRowCursor createResult() throws Exception;

    /**
     * Resolve the exec sp query and returns the result.
     *
     * @return the query result
     */
    private ResultRowCursor resolveExecSp()
            throws Exception {
        if (statement.getSelect() != null) {
            TableSource table =
                    statement.getSelect().getTable();
            // if it's a execsp()
            if (table != null && table.hasValue()
                    && StringUtil.equalsIgnoreCase("ExecSp",
                    table.getName())) {
                // the first argument holds the procedure call
                CloneableList arguments =
                        table.getValue().getSecondary();
                // An ExecSp call with no arguments is rejected because the first argument must
                // hold the procedure call.
                if (arguments == null || arguments.size() <= 0) {
                    throw ErrorBuilder.create(
                            ErrorCategory.STMT,
                            "There are no parameters specified in the ExecSP TableValueFunction.");
                } else {
                    AbstractNode firstArgument = (AbstractNode) arguments.get(0);
                    procedureCall = ExecSpTableFunction.parseProcedureName(firstArgument);
                }
            }
        }

        // Runs even when no ExecSp table was found, using whatever procedureCall is currently set,
        // which may be null.
        return ExecSpTableFunction.createSchemaOnlyResult(connBase,
                statement, procedureCall);
    }

    /**
     * Follows nested queries down to the innermost base table and reports whether that table is a
     * function value.
     */
    private static boolean isExecSpQuery(BoundedRowSet query) {
        boolean result = false;

        if (query != null) {
            TableSource baseTable =
                    query.getTable();
            if (baseTable != null) {
                if (baseTable.hasNestedQuery()) {
                    result = isExecSpQuery(baseTable.getNestedQuery());
                } else {
                    result = baseTable.hasValue();
                }
            }
        }

        return result;
    }

    private static boolean hasExecSp(SqlStatement request) {
        boolean result = false;

        if (request.getSelect() != null) {
            TableSource table =
                    request.getSelect().getTable();
            // Unlike isExecSpQuery, only the outermost table is checked; nested queries are not
            // searched.
            if (table != null && table.hasValue()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Walks the query and records whether any table belongs to the given
     * view schema name.
     */
    class ViewNameMatcher extends StatementRewriter {
        private boolean matched;
        private String viewName;

        public ViewNameMatcher(String name) {
            viewName = name;
            matched = false;
        }

        public boolean isMatched() {
            return matched;
        }

        @Override
        protected TableSource rewriteSelect(TableSource table) throws Exception {
            // The owner is compared with the view schema name, ignoring case.
            if (StringUtil.equalsIgnoreCase(table.getTable(), viewName)) {
                matched = true;
            }
            return super.rewriteSelect(table);
        }
    }
}
