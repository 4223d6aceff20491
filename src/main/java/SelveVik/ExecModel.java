/*
 * Executes SQL statements on top of a wrapped provider connection, deciding for each statement
 * whether the wrapped source can run it whole, should receive part of it as a pushdown, or needs
 * it decomposed and evaluated locally. The main fetchRows(StatementHandle, ...) first handles
 * passthrough. It then sends SELECTs through executeWithAliasHandling and
 * executeWithDecomposition, where the evaluation state from prepareStatement chooses between
 * bypass, ClausePlacer pushdown and runDecomposed. UPDATEs the source cannot finish are rewritten
 * by executeUpdate into a driving SELECT plus one pushed UPDATE per returned row. Execution paths
 * report to a PacketVisitor found through a thread-name key stored on the top-level handle, and
 * the executors built here share one QueryCancelFlag. Metadata and transaction calls reach the
 * wrapped source through overridable on* hooks.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ExecModel implements DataAccessModel {

    /**
     * Used as the tracer id: fetchRows stores it on top-level handles under the key getTracer
     * reads, so a tracer registered under a thread's name serves queries started on that thread.
     */
    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Passes the result of QueryOptions.DEFAULT.copy() rather than DEFAULT itself, because
     * initPageSize calls setTimeout on whatever object becomes pageConfig.
     */
    public ExecModel(ConnectionView connectionInfo, ProviderConnection dataModel) {
        this(connectionInfo, dataModel, QueryOptions.DEFAULT.copy());
    }

    /**
     * A non-null connectionInfo that is not a ProviderContext fails the cast. The steps run in a
     * fixed order: the source is checked and put behind a TopOfChainOperator, then SQL functions
     * are registered on the connection. pageConfig is assigned before initPageSize, which writes
     * into it and would hit a null field if it ran earlier.
     */
    public ExecModel(ConnectionView connectionInfo, ProviderConnection dataModel, QueryOptions queryConfig) {
        this.connection = (ProviderContext) connectionInfo;

        // Rejecting this keeps the operator's input from being the model that wraps it;
        // isDelegated, reconnect and the on* hooks all forward to that input.
        Assertions.check(dataModel != null, "You should pass data source instance to ExecModel c-tor");
        Assertions.check(dataModel != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
        this.dataModel = new TopOfChainOperator(connection, dataModel);
        registerHandlers();
        pageConfig = queryConfig;
        initPageSize();
    }

    /**
     * This constructor registers no handlers and does not read the page size, so pageConfig stays
     * at QueryOptions.DEFAULT unchanged.
     */
    protected ExecModel(ConnectionView connectionInfo) {
        connection = (ProviderContext) connectionInfo;
        dataModel = new TopOfChainOperator(connection, null);
        pageConfig = QueryOptions.DEFAULT;
    }


    @Override
    public ProviderContext getMetaData() {
        return connection;
    }

    /**
     * Evaluates how much of the statement the source can handle. The wrapped input serves as the
     * evaluator when it implements QueryVisitor2; otherwise the connection creates one. UPDATE
     * sources go through visitQueryRef with the handle's NamedHandle, and everything else through
     * visitTableRef with the handle itself. The context's getServiceClient() state drives the
     * branching in readResult, requiresUpdateExecution and executeWithDecomposition.
     */
    @Override
    public RequestContext prepareStatement(StatementHandle handle) throws Exception {
        QueryVisitor2 visitor = dataModel.getInput() instanceof QueryVisitor2 ?
                (QueryVisitor2) dataModel.getInput() :
                getMetaData().createQueryEvaluator();

        long startTime = System.currentTimeMillis();
        RequestContext context;
        if (handle.getStatistics().getSource().asUpdate() != null) {
            context = visitor.visitQueryRef(handle.getStatistics());
        } else {
            context = visitor.visitTableRef(handle);
        }

        // Elapsed wall-clock milliseconds cover the visit only and are reported at INFO level to
        // the statement's tracer.
        getTracer(handle).visitTextNode(
                String.format("Query has been evaluated in %d msec", Long.valueOf(System.currentTimeMillis() - startTime)),
                OutputCategory.INFO
        );
        return context;
    }

    /**
     * Exposes the same options object used throughout this class; executeWithAliasHandling reads
     * isCompressed() from it through this method.
     */
    @Override
    public QueryOptions getConfig() {
        return pageConfig;
    }

    /**
     * Builds a new TopLevelExecutor on every call. pushUpdate, resolveSetClause, executeUpdate and
     * the nested fetchRows use it to send work back to the top of the provider chain. hasUccSource
     * and isOutermostModel walk down from it through reconnect().
     */
    @Override
    public TopLevelExecutor getStatistics() {
        return new TopLevelExecutor(getMetaData(), getMetaData().getContext());
    }

    /**
     * Wraps a handle and a query into an ExecutionContext that carries the options. Merge-join
     * preparation is attempted only when the handle is not already a SchemaSource, the options are
     * not validated, and the connection setting DisableMergeOptimization is absent or false.
     */
    @Override
    public SchemaSource createRequest(StatementHandle stmtHandle, SqlStatement queryObj, SqlParameterList params, TreeWalker origTree) {
        ExecutionContext execHandle = new ExecutionContext (stmtHandle, new NamedHandle (queryObj, stmtHandle.getStatistics().getKind()), params, origTree, pageConfig);

        if (!(stmtHandle instanceof SchemaSource) && !pageConfig.isValidated() && !connection.getBooleanSetting("DisableMergeOptimization", false)) {
            execHandle.prepareMergeJoin(queryObj.asSelect(), this);
        }
        return execHandle;
    }

    /**
     * Chooses between the wrapped DataAccessModel and a locally built executor using isDelegated,
     * so composite selects are never handed to the wrapped model here.
     */
    @Override
    public ReliableChannel openReader(ResultNode query, QueryExecutionContext source, TableSource table, JoinType joinType) throws Exception {
        return isDelegated(query) ?
                // delegate to the wrapped data access
                ((DataAccessModel) dataModel.getInput()).openReader(query, source, table, joinType) :

                // build the executor here
                createExecutorFor(query, source, table, joinType);
    }

    /**
     * A handle that is a SchemaSource, the type createRequest returns, counts as nested; any other
     * handle is treated as the user's top-level statement. createRequest applies the same
     * instanceof test.
     */
    public boolean isTopLevel(StatementHandle stmtHandle) { return !(stmtHandle instanceof SchemaSource); }

    public String instanceLabel(int instanceId) { return "instance #" + String.valueOf(instanceId); }

    /**
     * Only writes the statement's query to the connection log at level 3, tagged with the
     * '_userconnection' property and the handle name. It logs the query text, or the tree's string
     * form when the text is null, and does nothing without a logger. Nothing is released, so
     * pushUpdate and fetchRows call it just before pushing work.
     */
    @Override
    public void closeStatement(StatementHandle stmtHandle) {
        ProviderContext dbConnection = getMetaData();
        ConnectionLogger transcript = dbConnection.getLogger();

        if (transcript != null) {
            String queryText = stmtHandle.getStatistics().getSource().getText();
            String queryTree = queryText == null ? stmtHandle.getStatistics().getSource().getTree().toString() : queryText;
            String connName = dbConnection.getProperty("_userconnection");
            String logMessage = MessageBundle.format("Executing query: [{0}]", new Object[]{queryTree});
            transcript.logMessage(3, LogCategory.DEFAULT.forConnection(connName).withTag(stmtHandle.getName()), logMessage);
        }
    }

    /**
     * Looks for a result set shared under the name of the statement's root table. It returns null
     * when any link from statistics down to the select root is missing, or when the root is not a
     * simple table. Otherwise it walks up through getParent() while the handle is a SchemaSource
     * and stops at the first level whose lookup holds a cursor for that name. For a nested SELECT
     * ... FROM T AS a whose parent holds a cursor for T, the result is a DeferredValue over that
     * parent with key T and alias a.
     */
    static DeferredValue findSharedResultSet(StatementHandle stmtHandle, PacketVisitor packetVisitor) throws Exception {
        DeferredValue res = null;
        if (stmtHandle.getStatistics()==null || stmtHandle.getStatistics().getSource()==null ||
                stmtHandle.getStatistics().getSource().asSelect()==null || stmtHandle.getStatistics().getSource().asSelect().getRoot()==null) {
            return res;
        }
        TableSource dsKeyTable = stmtHandle.getStatistics().getSource().asSelect().getRoot();
        if (!dsKeyTable.isSimple()) {
            return res; // the key table should be simple
        }

        String dsKey = dsKeyTable.getName();
        String dsAlias = dsKeyTable.getAlias();

        StatementHandle curSession = stmtHandle;

        while (curSession instanceof SchemaSource) {
            SchemaSource dabs = (SchemaSource) curSession;
            SharedResultCursor cursor = dabs.getLookup(dsKey);
            if (cursor != null) {
                res = new DeferredValue(dabs, dsKey, dsAlias, cursor);
                // The trace states whether this alias reads a set that is already resolved or is
                // the alias the shared set is being created for.
                packetVisitor.visitTextNode("Shared result set for data source name: " + dsKey + "; " +
                        (res.isResolved() ? "consumed by alias: " : "instantiated for alias: ") + dsAlias, OutputCategory.COMMENTS);
                break;
            }
            curSession = dabs.getParent();
        }
        return res;
    }


    /**
     * The connection this model serves; it supplies the paging, passthrough and merge settings and
     * receives the SQL function registrations.
     */
    private ProviderContext connection;
    /**
     * Head of the provider chain; forwarded calls and the hasInput and isDelegated checks go
     * through it rather than through the raw source.
     */
    private TopOfChainOperator dataModel;
    /**
     * Handed to every executor built in createExecutorFor; reset at the start of each
     * executeWithDecomposition run and cancelled by releaseStatement.
     */
    private QueryCancelFlag stateTracker = new QueryCancelFlag();
    /**
     * Options handed to every ClausePlacer and ExecutionContext built here; initPageSize stores
     * its derived value in it through setTimeout.
     */
    private QueryOptions pageConfig;


    /**
     * Numbering for trace labels: each new instance takes the current value and increments it, so
     * the first ExecModel is 'instance #0' and the next 'instance #1'.
     */
    private static int instanceCounter = 0;
    private int instanceId = instanceCounter++;


    public static boolean verboseLogging = false;
    public static int sessionCount = 0;

    /**
     * Tracers keyed by id; getTracer returns the entry matching the id stored in a handle's root
     * scope.
     */
    private static Hashtable<String, PacketVisitor> tracerRegistry = new Hashtable<>();

    public static boolean strictMode = false;
    public static boolean debugMode = false;

    /**
     * Derives the value passed to pageConfig.setTimeout from the PageSizeValueSource property,
     * compared ignoring case, with 'Other' as the default. 'Fixed' reads FixedPageSize and
     * 'ConnectionString' parses the PageSize property; both are multiplied by five and must end up
     * positive. Any other mode parses SQLEngineCacheSize as it is and accepts any result. For
     * example, FixedPageSize 100 stores 500.
     */
    private void initPageSize() throws RuntimeException {
        String valueSource = connection.getStringProperty(DriverProperty.PageSizeValueSource, "Other");
        int pageSize = -1;
        boolean mustBePositiveValue;

        if (StringUtils.equalsIgnoreCase(valueSource, "Fixed")) {
            mustBePositiveValue = true;
            pageSize = connection.getIntProperty(DriverProperty.FixedPageSize, -1);
            // The multiplication happens before the positivity check, so an unset -1 becomes -5
            // and still fails it. Values above Integer.MAX_VALUE / 5 wrap around: 500000000 gives
            // -1794967296 and also fails.
            pageSize *= 5;

        } else if (StringUtils.equalsIgnoreCase(valueSource, "ConnectionString")) {
            mustBePositiveValue = true;
            pageSize = -1;
            String pageSizeStr = connection.getProperty("PageSize");

            if (pageSizeStr != null) {
                try {
                    // A parse failure is only logged at level 2; pageSize keeps -1, which becomes
                    // -5 and throws at the check below.
                    pageSize = new Integer(pageSizeStr);
                } catch (Exception x) {
                    ConnectionLogger logger = connection.getLogger();
                    if (logger != null) {
                        LogUtil.write(2,
                                "Wrong connection property 'PageSize' value: " + pageSizeStr + "[" + x.getMessage() + "]", logger);
                    }
                }
            } else {
                ConnectionLogger logger = connection.getLogger();
                if (logger != null) {
                    LogUtil.write(2,
                            "Connection property 'PageSize' is not initialized", logger);
                }
            }
            pageSize *= 5;

        } else { // external
            // No multiplier and no positivity rule here: SQLEngineCacheSize '20' stores 20, and a
            // missing or unparseable value stores -1.
            mustBePositiveValue = false;
            pageSize = -1;
            String pageSizeString = connection.getProperty("SQLEngineCacheSize");
            if (pageSizeString != null) {
                try {
                    pageSize = new Integer(pageSizeString);
                } catch (Exception x) {
                    ConnectionLogger logger = connection.getLogger();
                    if (logger != null) {
                        LogUtil.write(2,
                                "Wrong connection property 'SQLEngineCacheSize' (default value will be used): "
                                        + pageSizeString + "[" + x.getMessage() + "]", logger);
                    }
                }
            }
        }

        // Only the Fixed and ConnectionString modes can throw; in the other mode a zero or
        // negative value reaches setTimeout unchanged.
        if (pageSize <= 0 && mustBePositiveValue) {
            throw new RuntimeException("Page size is either wrong or not assigned.");
        } else {
            pageConfig.setTimeout(pageSize);
        }
    }

    /**
     * Builds a local executor for queries that are not delegated. The disableCache flag is true
     * only for a non-join BoundedRowSet whose isEnabled() is true. Composite selects pick their
     * executor by filter kind, and every kind other than EXCEPT and INTERSECT goes to UnionQuery.
     * Other queries read the given table through PushdownRelation. Each executor receives the
     * chain head, this model and the shared cancel flag.
     */
    private ReliableChannel createExecutorFor(ResultNode query,
                                              QueryExecutionContext source,
                                              TableSource table,
                                              JoinType joinType) throws Exception {

        boolean disableCache = (joinType == JoinType.NONE && query instanceof BoundedRowSet) && ((BoundedRowSet) query).isEnabled();

        // select statement
        if (query instanceof CompositeSelect) {
            CompositeSelect csc = (CompositeSelect) query;
            switch (csc.getFilter()) {
                case EXCEPT:
                    return new InvertedFilter(this.dataModel, this, csc, joinType, stateTracker, disableCache, source);
                case INTERSECT:
                    return new DedupingFilter(this.dataModel, this, csc, joinType, stateTracker, disableCache, source);
                default:
                    return new UnionQuery(this.dataModel, this, csc, joinType, stateTracker, disableCache, source);
            }
        }

        return new PushdownRelation(this.dataModel, this, table, joinType, stateTracker, disableCache, source);
    }

    /**
     * Finds the tracer through the 'TracerIdStatementStateStoreKey' entry in the handle's root
     * scope. A null handle, a missing id, or an id with no registered tracer all yield the no-op
     * listener, so callers trace without checking the result.
     */
    public static PacketVisitor getTracer(StatementHandle stmtHandle) {
        if (stmtHandle == null) {
            return NoOpListener.getInstance();
        }
        String id = (String) stmtHandle.getHandle().getRoot().get("TracerIdStatementStateStoreKey");
        return (id != null && tracerRegistry.containsKey(id)) ?
                tracerRegistry.get(id) :
                NoOpListener.getInstance();
    }

    /**
     * Runs the statement locally through a DecomposedQueryCursor, using the placer's push-down
     * plan. The header message gets a distinct-projection prefix when the select's isEnabled() is
     * true. The catch records the exception and rethrows it unchanged, so the finally block
     * reports either the failure or the opened cursor to the tracer. Most execution methods here
     * share this record, rethrow and report shape.
     */
    private ResultRowCursor runDecomposed(SchemaSource clientHandle,
                                        int pageSize,
                                        ClausePlacer vplacer,
                                        String message) throws Exception {
        DecomposedQueryCursor result = new DecomposedQueryCursor(this);
        Exception error = null;
        PacketVisitor packetVisitor = getTracer(clientHandle);

        try {
            boolean isDistinct = (clientHandle.getStatistics() != null) && (clientHandle.getStatistics().getSource() != null)
                    && (clientHandle.getStatistics().getSource().asSelect() != null) && clientHandle.getStatistics().getSource().asSelect().isEnabled();
            packetVisitor.visitNamed(clientHandle, isDistinct ? " ++ distinct projection ++ " + message : message);
            result.open(clientHandle, pageSize, vplacer);
        } catch (Exception x) {
            error = x;
            throw x;
        } finally {
            packetVisitor.visitError(error, result);
        }

        return result;
    }

    /**
     * Sends a statement back to the top of the provider chain through a fresh TopLevelExecutor.
     * closeStatement runs first only to log the query; the tracer gets the cursor or the exception
     * in the finally block.
     */
    public ResultRowCursor pushUpdate(StatementHandle spHandle,
                                     SqlParameterList params,
                                     int fetchSize) throws Exception {

        ResultRowCursor res = null;
        Exception error = null;
        PacketVisitor packetVisitor = getTracer(spHandle);
        try {
            closeStatement(spHandle);
            packetVisitor.visitNamed(spHandle, "UPDATE pushed to the top data access.");
            res = getStatistics().fetchRows(spHandle, params, fetchSize);
        } catch (Exception x) {
            error = x;
            throw x;
        } finally {
            packetVisitor.visitError(error, res);
        }

        return res;
    }

    /**
     * Runs an UPDATE the source cannot handle whole. Each SET entry's value is classified: a
     * NamedTypeBase parent is kept, and a NamedValueRef constant is wrapped. A sub-select other
     * than a NameFilterScope is recorded in setSelect with a null placeholder, and anything else
     * fails with error 393220. resolveSetClause then turns each sub-select into a constant,
     * keeping rbsSet index-aligned with ueSet.
     */
    private ResultRowCursor executeUpdate(StatementHandle handle, // user handle
                                        UpdateStatement ueSource,
                                        SqlParameterList params,
                                        int pageSize) throws Exception {

        TableSource targetTable = ueSource.getRoot();
        CloneableList<TableSource> fromTables = ueSource.getFromTables();
        CloneableList<NamedTypeBase> ueSet = ueSource.getEntries();
        CloneableList<NamedTypeBase> rbsSet = new CloneableList<NamedTypeBase>();
        // Slots for entries that are not sub-selects stay null, either by array default or
        // explicitly, and resolveSetClause skips them.
        SelectQuery[] setSelect = new SelectQuery[ueSet.size()];
        for (int i = 0; i < ueSet.size(); i++) {
            NamedTypeBase ue = ueSet.get(i);
            AbstractNode rb = ue.getParentType();
            if (rb instanceof NamedTypeBase) {
                setSelect[i] = null;
                rbsSet.add(((NamedTypeBase) (ue.getParentType())));
            } else if (rb instanceof NamedValueRef) {
                rbsSet.add(new ExpressionWrapper((NamedValueRef) rb));
            } else if (rb instanceof SourceWrapper && ((SourceWrapper) rb).getSource() instanceof SelectQuery && !(((SourceWrapper) rb).getSource() instanceof NameFilterScope)) {
                setSelect[i] = (SelectQuery) ((SourceWrapper) rb).getSource();
                rbsSet.add(null);
            } else {
                throw SqlExceptions.create(new ErrorDetails(393220, "Expression cannot be assigned in UPDATE statement"));
            }
        }

        rbsSet = resolveSetClause(rbsSet, setSelect, params);
        // Without FROM tables the UPDATE is pushed whole. Any SET entry replaced by a resolved
        // value is rebuilt as a NamedColumn over that value's owner type.
        if (fromTables == null || fromTables.size() == 0) {
            UpdateStatement ue = (UpdateStatement) ueSource.clone();
            CloneableList<NamedTypeBase> cSet = ue.getEntries();
            for (int i = 0; i < ueSet.size(); i++) {
                NamedTypeBase ue0 = ueSet.get(i);
                // Compares by reference the SET entry with the value chosen for it; for a kept
                // NamedTypeBase that value is the entry's parent, not the entry itself.
                if (ueSet.get(i) != rbsSet.get(i))
                    cSet.set(i, new NamedColumn(ue0.getSourceNode(), ue0.getLocalName(), ue0.getNamespace(), rbsSet.get(i).getOwnerType()));
            }
            ue.attachEntries(cSet);
            return pushUpdate(createRequest(handle, new SqlStatement(ue), params, null), params, pageSize);
        }
        // With FROM tables the work becomes a SELECT over the same FROM list and WHERE clause. Its
        // columns are the resolved SET values followed by NotNullCriteria on the target table.
        // Result columns past the SET values later select the rows to update.
        rbsSet.add(new NotNullCriteria(targetTable));
        SelectQuery query = new SelectQuery(ueSource.getOwner());
        query.attachEntries(rbsSet);
        query.attachFallback(ueSource.getFallback());
        query.setFromItems(fromTables);
        query.setWhere(ueSource.getWhereClause());

        SqlStatement queryObj = new SqlStatement(query);
        SqlStatement.normalize(queryObj, connection, connection.getTransport());
        SchemaSource cursor = createRequest(handle, queryObj, params, null);
        // The driving SELECT is fetched with page size 0, independent of the caller's pageSize.
        ResultRowCursor rSet = getStatistics().fetchRows(cursor, params, 0);
        try {
        // The SET part is built once. Parameters are named by 1-based column position, and only
        // the first ueSet.size() columns appear as [name]=@n. For SET entries a and b this gives
        // UPDATE <target> SET [a]=@1, [b]=@2.
        StringBuilder buff = new StringBuilder("UPDATE ");
        buff.append(DatabaseDriver.createDefault().getSqlFromRtb(targetTable)).append(" SET ");
        SqlParameterList execParams = new SqlParameterList();
        ColumnDescriptor[] m = rSet.getColumns();
        for (int i = 0; i < m.length; i++) {
            String name = Integer.valueOf(i + 1).toString();
            // Every result column gets a parameter, including those used only in WHERE, so
            // positions in execParams match column indexes.
            execParams.add(new SqlParameter(name, m[i].getDataType(), null));
            if (i < ueSet.size()) {
                if (i > 0) {
                    buff.append(", ");
                }
                buff.append("[").append(ueSet.get(i).getLocalName()).append("]");
                buff.append("=@").append(name);
            }
        }
        int res = 0;
        while (rSet.isAfterLast()) {
            // For each row, the WHERE clause matches the remaining columns. A null value is
            // written as IS NULL and its parameter goes unused; others are written as =@n, joined
            // by AND from the second key column on. With four columns and a null fourth value this
            // gives ... WHERE [x]=@3 AND [y] IS NULL.
            StringBuilder buff0 = new StringBuilder().append(buff).append(" WHERE ");
            for (int i = 0; i < m.length; i++) {
                SqlParameter parameter = execParams.get(i);
                Object val = rSet.getObject(i);
                // execParams is reused for every row; each row overwrites all parameter values
                // before its UPDATE is pushed.
                parameter.setValue(val);
                if (i >= ueSet.size()) {
                    if (i > ueSet.size()) {
                        buff0.append(" AND ");
                    }
                    buff0.append("[").append(m[i].getColumnName()).append("]");
                    if (val == null) {
                        buff0.append(" IS NULL");
                    } else {
                        buff0.append("=@").append(parameter.getName());
                    }
                }
            }
            // Each row's UPDATE is parsed from text and pushed on its own, and the returned row
            // counts are summed into the final UpdateCount.
            res += pushUpdate(createRequest(handle, SqlStatement.parse(buff0.toString()), params, null), execParams, pageSize).getRowCount();
        }

        return new UpdateCount(res);
        } finally {
            // The driving cursor is closed on every exit, including failures inside the per-row
            // pushes.
            rSet.close();
        }
    }

    /**
     * Replaces each recorded SET sub-select with a typed constant read from its first result
     * column, mutating and returning the same rbsSet. A sub-select with other than one select
     * entry fails with 393217, and an empty or non-scalar result also fails. Slots whose setSelect
     * entry is null are left as they are.
     */
    private CloneableList<NamedTypeBase> resolveSetClause(CloneableList<NamedTypeBase> rbsSet,
                                               SelectQuery[] setSelect,
                                               SqlParameterList params) throws Exception {

        for (int i = 0; i < setSelect.length; i++) {
            if (setSelect[i] == null) {
                continue;
            }
            CloneableList<NamedTypeBase> selSrcEntries = setSelect[i].createEntries();
            if (selSrcEntries.size() != 1) {
                throw SqlExceptions.create(new ErrorDetails(393217, "Multiple values cannot be assigned in the SET clause"));
            }
            // Goes through the NamedHandle overload of prepareStatement, so the wrapped source
            // prepares the sub-select when it can and a QueryStatement is used otherwise.
            StatementHandle cursor = prepareStatement(new NamedHandle(new SqlStatement(setSelect[i]), 1));
            ResultRowCursor rSet = getStatistics().fetchRows(cursor, params, 0);
            rSet.moveToPosition(-1);
            if (!rSet.isAfterLast()) {
                throw SqlExceptions.create(new ErrorDetails("Result of the SELECT query in the SET clause is empty."));
            }
            ColumnDescriptor[] m = rSet.getColumns();
            ExpressionWrapper ue = new ExpressionWrapper(new NamedValueRef(new TypedValue(m[0].getDataType(), rSet.getObject(0), null)));
            if (rSet.isAfterLast()) {
                throw SqlExceptions.create(new ErrorDetails("Result of the SELECT query is not scalar value in the SET clause."));
            }
            rbsSet.set(i, ue);
        }
        return rbsSet;
    }

    /**
     * Handles a nested request. With recursium set, the statement runs locally through
     * runDecomposed. It is first re-evaluated and the placer initialized, except for a
     * NameFilterScope select whose isIncludeAll() is false. Without recursium, only SELECTs are
     * accepted; they go to a fresh TopLevelExecutor with the handle's own tracker, and anything
     * else fails with 393220 naming the SQL.
     */
    @Override
    public ResultRowCursor fetchRows(SchemaSource clientHandle,
                                   int pageSize,
                                   boolean recursium) throws Exception {

        ResultRowCursor res = null;
        PacketVisitor packetVisitor = getTracer(clientHandle);
        if (recursium) {
            NamedHandle qSp = clientHandle.getStatistics();
            ClausePlacer vplacer = new ClausePlacer(qSp.getSource().getTree(), getMetaData(), pageConfig, packetVisitor);
            boolean makeReevaluate = true;
            if (qSp.getSource().asSelect() instanceof NameFilterScope) {
                makeReevaluate = ((NameFilterScope) qSp.getSource().asSelect()).isIncludeAll();
            }

            if (makeReevaluate) {
                RequestContext context = prepareStatement(clientHandle);
                // The true flag matches the default branch of executeWithDecomposition; the
                // Partial branches there and in readResult pass false.
                vplacer.initialize(context, true);
                packetVisitor.visitPair(context, vplacer.getPushLevel());
            }
            return runDecomposed(clientHandle, pageSize, vplacer, "Direct recursion" + (makeReevaluate ? "" : " (re-evaluation bypassed)"));
        } else if (SelectTypeCheck.isSelectQuery(clientHandle.getStatistics())) {
            packetVisitor.visitTextNode("Pushing query to the top IDataAccess recursively", OutputCategory.ACTION);
            closeStatement(clientHandle);
            ProviderConnection main = getStatistics();
            packetVisitor.visitNode(clientHandle);
            res = main.fetchRows(clientHandle, clientHandle.getTracker(), pageSize);
        } else {
            throw SqlExceptions.create(new ErrorDetails(393220, "Provider doesn't support query: "
                    + DatabaseDriver.createDefault().getSqlFromOtb(clientHandle.getStatistics().getSource().getTree())));
        }

        return res;
    }

    @Override
    public void rollback() throws Exception {
        dataModel.rollback();
    }

    @Override
    public void closeConnection() throws Exception {
        dataModel.closeConnection();
    }

    /**
     * Exposes the wrapped source as the next link; hasUccSource and isOutermostModel follow these
     * links down until one returns null.
     */
    @Override
    public ProviderConnection reconnect() throws Exception {
        return dataModel.getInput();
    }

    /**
     * Runs a fully resolvable meta-query through the given reader; returns null when the root table does not qualify.
     */
    private ResultRowCursor executeMetaQuery(StatementHandle stmtHandle,
                                           SqlParameterList params,
                                           int pageSize,
                                           EncodedObjectReader rdq) throws Exception {

        SqlStatement queryObject = stmtHandle.getStatistics().getSource();
        TableSource main = queryObject.getTree().getRoot();
        // The query is rewritten with the connection's proxy as session, which must be a
        // CacheConnectionBase for the cast to succeed. The rewritten statement runs through the
        // same reader that evaluated it.
        return (main == null || !SchemaTypeUtils.isXBaseTable(main.getSchema(), main.getTable(), main.getName())) ? null :
                rdq.fetchRows(createRequest(stmtHandle,
                        ColumnRewriter.rewriteWithSession(
                                queryObject,
                                (CacheConnectionBase) connection.getProxy()),
                        params,
                        null),
                        params,
                        pageSize);
    }

    /**
     * Tries to answer the statement as a meta-query. It returns null, sending callers back to the
     * normal source, when the input is a MetadataConnection, when the handle is closed, or when
     * evaluation is neither Complete nor Partial. A Complete result also yields null when
     * SchemaTypeUtils.isXBaseTable rejects the root. Complete runs through the reader; Partial
     * decomposes the statement using the reader's context.
     */
    @Override
    public ResultRowCursor readResult(StatementHandle stmtHandle,
                                                    SqlParameterList params,
                                                    int pageSize) throws Exception {

        if (dataModel.getInput() instanceof MetadataConnection) {
            return null;
        }

        if (stmtHandle.isClosed()) {
            return null;
        }

        ResultRowCursor res = null;
        Exception error = null;
        PacketVisitor tracer = getTracer(stmtHandle);

        try {
            tracer.visitNamed(stmtHandle, "Ensure meta query context.");

            ConnectionView sessionEnvironment = stmtHandle.getVariables();
            // For a ProviderContext the proxy is used as the meta-query environment instead of
            // the connection itself.
            ConnectionView connectionInfo = (sessionEnvironment instanceof ProviderContext) ?
                    ((ProviderContext)sessionEnvironment).getProxy() :
                    sessionEnvironment;

            // The reader evaluates the statement to decide the state, and the same instance
            // executes a Complete query afterwards.
            EncodedObjectReader rdq = new EncodedObjectReader(connectionInfo);
            RequestContext context = rdq.evaluate(stmtHandle);

            CompletionState metaQueryState = context.getServiceClient();
            tracer.visitTextNode("Look for meta-query context with meta-query evaluation", OutputCategory.INFO);

            switch (metaQueryState) {
                case Complete:
                    res = executeMetaQuery(stmtHandle, params, pageSize, rdq);
                    break;

                case Partial:
                    ClausePlacer vplacer = new ClausePlacer(
                            stmtHandle.getStatistics().getSource().getTree(),
                            getMetaData(),
                            pageConfig,
                            tracer);

                    vplacer.initialize(context, false);
                    tracer.visitPair(context, vplacer.getPushLevel());
                    // createRequest wraps the handle so runDecomposed receives a SchemaSource;
                    // merge-join preparation applies when the handle is top-level.
                    res = runDecomposed(
                            createRequest(stmtHandle, stmtHandle.getStatistics().getSource(), params, null),
                            pageSize,
                            vplacer,
                            "Execution of complex meta-data or mixed meta-data/data query.");
                    break;

                default:
                    res = null;
                    break;
            }

        } catch (Exception x) {
            error = x;
            throw x;
        } finally {
            tracer.visitError(error, res);
        }

        return res;
    }

    /**
     * Runs a statement through the chain head, first trying readResult when asked. Only that mode,
     * used from the Complete branch of executeWithDecomposition, applies the select's row limit,
     * and the tracer receives the unwrapped cursor. The passthrough, closed-handle and pushed-down
     * paths of fetchRows call it with the flag off.
     */
    private ResultRowCursor executeWithOptionalMeta(StatementHandle stmtHandle,
                                                  SqlParameterList params, int pageSize,
                                                  String message,
                                                  boolean tryReadResult) throws Exception {
        ResultRowCursor res = null;
        Exception error = null;
        PacketVisitor tracer = getTracer(stmtHandle);

        try {
            tracer.visitNamed(stmtHandle, message);
            if (tryReadResult) {
                res = readResult(stmtHandle, params, pageSize);
                if (res != null) {
                    return res;
                }
            }

            res = dataModel.fetchRows(stmtHandle, params, pageSize);
            return tryReadResult ? wrapWithLimit(stmtHandle, res) : res;

        } catch (Exception x) {
            error = x;
            throw x;
        } finally {
            tracer.visitError(error, res);
        }
    }

    /**
     * Runs a SELECT through executeWithDecomposition and, for top-level results, maps the result
     * back onto the user's select. A non-select throws the statement's stored error, or a generic
     * one when none is stored.
     */
    private ResultRowCursor executeWithAliasHandling(StatementHandle stmtHandle,
                                                   SqlParameterList params,
                                                   int pageSize,
                                                   String message) throws Exception {
        SqlStatement queryObj = stmtHandle.getStatistics().getSource();
        if (queryObj.asSelect() == null) {
            Exception err = queryObj.error;
            if (err == null) {
                err = new Exception("Wrong query object");
            }
            throw err;
        }

        // Cloned before execution because normalizeAliases may replace the handle's source with an
        // alias-free rewrite, while the reverse transform below needs the select as written.
        SqlStatement ueSret = (SqlStatement) queryObj.clone();
        boolean topOfChainIsExecuted;
        ScopeTable iEntry = stmtHandle.getHandle();
        // A value stored in the handle's scope takes precedence over the SchemaSource test, so a
        // nested handle can count as top-level and the reverse.
        if (iEntry.containsKey("ExecutedFromTopOfChain")) {
            topOfChainIsExecuted = (Boolean) iEntry.get("ExecutedFromTopOfChain");
        } else {
            topOfChainIsExecuted = this.isTopLevel(stmtHandle);
        }

        boolean srcPreservesAliases = connection.
                getBooleanOption(DriverProperty.SourceResolvesAliases, false);
        // data source is SQL provider
        boolean dbSourceExists = hasUccSource(getStatistics());
        // Alias normalization runs only when the source does not resolve aliases itself, no
        // DelegatingStore is in the chain, the statement counts as top-level, and this is the
        // first ExecModel below the top executor.
        boolean tryCacheQueryResult = !srcPreservesAliases && !dbSourceExists && topOfChainIsExecuted && isOutermostModel();
        ResultRowCursor resSet = executeWithDecomposition(stmtHandle, params, pageSize, message, tryCacheQueryResult);
        if (dbSourceExists) {
            // data source supporting SQL detected
            return resSet;
        }
        if (!topOfChainIsExecuted) {
            return resSet;
        }

        // The reverse transform applies only to a select with a root table or a composite select,
        // and only when the options report compressed.
        if (ueSret.getTree().getRoot() != null || (ueSret.asSelect() instanceof CompositeSelect)) {
            if (getConfig().isCompressed()) {
                BoundedRowSet srcSelect = ueSret.asSelect();
                if (srcSelect != null) {
                    boolean removeAliasesOnly = srcPreservesAliases;
                    ResultNode targetSelect;
                    // Composite results have no single select list, so one is built from the
                    // result's columns. Columns that report a table are qualified by catalog,
                    // schema and table; others get name and label only, and each carries its
                    // ColumnDescriptor as scope. Only aliases are removed for composites.
                    if (srcSelect instanceof CompositeSelect) {
                        removeAliasesOnly = true;
                        CloneableList<NamedTypeBase> selectEntries = new CloneableList<NamedTypeBase>();
                        for (ColumnDescriptor column : resSet.getColumns()) {
                            NamedTypeBase selItem;
                            if (StringUtil.isEmpty(column.getTable())) {
                                selItem = new NamedColumn(column.getColumnName(), column.getColumnLabel());
                            } else {
                                selItem = new NamedColumn(
                                        TableSource.builderOf(
                                                column.getCatalog(),
                                                column.getSchema(),
                                                column.getTable()
                                        ).build(),
                                        column.getColumnName(),
                                        column.getColumnLabel()
                                );
                            }
                            selItem.setScope(new ExpressionHolder(column));
                            selectEntries.add(selItem);
                        }

                        targetSelect = new SelectQuery(null);
                        targetSelect.attachEntries(selectEntries);
                        SelectQuery originalSelect = null;
                        TableSource selectRoot;
                        TableSource srcRoot = srcSelect.getRoot();
                        if (srcRoot == null) {
                            // A select without a root gets a root table named DUMMY so the built
                            // select has one.
                            selectRoot = TableSource.builder("DUMMY").build();
                        } else {
                            selectRoot = (TableSource) srcRoot.clone();
                        }
                        targetSelect.setRoot(selectRoot);
                    } else {
                        // replace star (if needed)
                        if (srcSelect.isEmpty()) {
                            ueSret = ColumnRewriter.rewriteWithProjection(ueSret, resSet);
                        }
                        targetSelect = ueSret.getTree();
                    }

                    // The result is rebuilt over the connection's proxy. removeAliasesOnly is
                    // forced on for composites and otherwise follows SourceResolvesAliases.
                    resSet = new ResultSetBuilder(connection.getProxy(), resSet)
                            .applyReverseTransform(new ExpressionConverter(), targetSelect, removeAliasesOnly)
                            .getResultSet();
                }
            }
        }
        return resSet;
    }

    /**
     * Applies the select's upper index as a row limit; a non-select or a negative index returns
     * the cursor unwrapped. Cursor3 cursors get a DelegatingStream, and others a CountingLimiter,
     * with the same limit.
     */
    private ResultRowCursor wrapWithLimit(StatementHandle stmtHandle, ResultRowCursor rSet) {
        BoundedRowSet sel = stmtHandle.getStatistics().getSource().asSelect();
        if (sel == null) {
            return rSet;
        }
        int limit = sel.getUpperIndex();
        if (limit < 0) {
            return rSet;
        }

        return (rSet instanceof Cursor3) ?
                new DelegatingStream((Cursor3) rSet, limit) :
                new CountingLimiter(rSet, limit);
    }

    /**
     * Decides whether executeUpdate runs an UPDATE locally. It returns false for non-UPDATE trees
     * and for the states Complete and None, and true for any other state such as Partial.
     */
    private boolean requiresUpdateExecution(StatementHandle stmtHandle) throws Exception {
        if (!(stmtHandle.getStatistics().getSource().getTree() instanceof UpdateStatement)) {
            return false;
        }
        RequestContext context = prepareStatement(stmtHandle);
        CompletionState serviceClient = context.getServiceClient();
        switch (serviceClient) {
            case Complete:
                return false;
            case None:
                return false;
        }
        return true;
    }

    /**
     * True only when the chain head's input is another DataAccessModel and the query is not
     * composite, so composite selects always take the local executor and local SELECT path.
     */
    private boolean isDelegated(ResultNode query) {
        return dataModel.getInput() instanceof DataAccessModel && !(query instanceof CompositeSelect);
    }

    /**
     * Registers the SQL aggregate and window function handlers on the connection; only the public
     * constructors call this.
     */
    private void registerHandlers() {
        if(connection == null) {
            return;
        }

        connection.register(new CountSqlFunction());
        connection.register(new RankFunction());
        connection.register(new AvgSqlFunction());

        connection.register(new StdevSqlFunction());
        connection.register(new StdevpSqlFunction());
        connection.register(new VarSqlFunction());
        connection.register(new VarpSqlFunction());
        connection.register(new MedianSqlFunction());
        connection.register(new SumSqlFunction());
        connection.register(new DefaultHandler());
        connection.register(new MaxSqlFunction());
        connection.register(new StringAggSqlFunction());
        connection.register(new CountBigSqlFunction());
        connection.register(new DenseRankFunction());
        connection.register(new RowNumberWindowFunction());
        connection.register(new NtileWindowFunction());
        connection.register(new PercentRankFunction());
        connection.register(new LagFunction());
    }

    /**
     * Turns an IN (SELECT ...) filter into a literal list. The sub-query runs through
     * executeWithAliasHandling with page size 0, and each first-column value is converted to text
     * by the lookup and added as a STRING constant. Rows 7 and 9 give leftOperand IN with two
     * string constants holding the lookup's text, and an empty sub-query gives an empty list. The
     * cursor is closed even when reading fails.
     */
    private ComparisonCondition evaluateInFilter(StatementHandle outerHandle,
                                                 CriticalExtensionNode extFilter,
                                                 SqlParameterList params,
                                                 DatabaseValueConverter lookup) throws Exception {
        SchemaSource innerHandle = createRequest(outerHandle, new SqlStatement(extFilter.getParameters()), params, null);
        List<AbstractNode> nodes = new ArrayList<>();
        ResultRowCursor rs = null;
        try {
            rs = executeWithAliasHandling(innerHandle, params, 0, "Executing sub-query IN (SELECT ...) filter");

            while (rs.isAfterLast()) {
                Object rbValue = rs.getObject(0);
                String val = lookup.toText(rbValue);
                nodes.add(new NamedValueRef(
                        new TypedValue(ValueType.STRING, val)
                ));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        NodeSequence expr = new NodeSequence(nodes.toArray(new AbstractNode[nodes.size()]));

        return new ComparisonCondition(
                extFilter.getLeftOperand(),
                CompareOp.IN,
                expr
        );
    }

   /**
    * Prepares through the chain head when it has an input. A null result or a missing input falls
    * back to a new QueryStatement over this connection, so the result is never null.
    */
   @Override
    public StatementHandle prepareStatement(NamedHandle queryObj) throws Exception {
        StatementHandle res = dataModel.hasInput() ? dataModel.prepareStatement(queryObj) : null;
        return (res != null) ? res : new QueryStatement(getMetaData(), queryObj);
    }

    @Override
    public ColumnAndParameterSet getParameterSet(StatementHandle handle) throws Exception {
        return dataModel.hasInput() ? dataModel.getParameterSet(handle) : null;
    }

    @Override
    public CatalogEntry[] getCatalogs() throws Exception {
        return getTableTypesList();
    }

    @Override
    public NameList[] getSchemas(String catalog) throws Exception {
        return getSchemaList(catalog);
    }

    /**
     * With an input and grouped options, the release is forwarded; otherwise the shared cancel
     * flag that every createExecutorFor executor holds is cancelled.
     */
    @Override
    public void releaseStatement(StatementHandle handle) throws Exception {
        if (dataModel.hasInput() && pageConfig.isGrouped()) {
            dataModel.releaseStatement(handle);
        } else {
            getStateTracker().cancel();
        }
    }

    protected QueryCancelFlag getStateTracker() {return this.stateTracker;}

    /**
     * The on* hooks forward to the chain head after asserting it has an input. A subclass without
     * a wrapped source must override each hook it reaches, because the public methods below call
     * these hooks rather than the chain.
     */
    protected boolean onGetAutoCommit() throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetAutoCommit");
        return dataModel.isAutoCommit();
    }

    protected void onSetAutoCommit(boolean autoCommit) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onSetAutoCommit");
        dataModel.setAutoCommit(autoCommit);
    }

    protected void onBeginTransaction() throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onBeginTransaction");
        dataModel.beginTransaction();
    }

    protected void onCommitTransaction() throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onCommitTransaction");
        dataModel.commitTransaction();
    }

    protected void onRollbackTransaction() throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onRollbackTransaction");
        dataModel.rollbackTransaction();
    }

    protected void onSetIsolationLevel(int isolationLevel) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onSetIsolationLevel");
        dataModel.setIsolationLevel(isolationLevel);
    }

    protected Table[] onGetTables(String catalogName, String schemaName, String tableName, String[] tableTypes) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetTables");
        return dataModel.getTables(catalogName, schemaName, tableName, tableTypes);
    }

    protected ColumnDescriptor[] onGetColumns(String catalogName, String schemaName, String tableName, String columnName) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetColumns");
        return dataModel.getColumns(catalogName, schemaName, tableName, columnName);
    }

    protected PrimaryKeyInfo[] onGetPrimaryKeys(String catalog, String schema, String tableName) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: getPrimaryKeys");
        return dataModel.getPrimaryKeys(catalog, schema, tableName);
    }

    protected ForeignKeyInfo[] onGetForeignKeys(String catalog, String schema, String table, int depth) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: getForeignKeys");
        return dataModel.getForeignKeys(catalog, schema, table, depth);
    }

    protected ColumnInfo[] onGetIndexes(String catalog, String schema, String table) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetIndexes");
        return dataModel.getIndexes(catalog, schema, table);
    }

    protected RoutineMetadata[] onGetProcedures(String catalog, String schema, String procedureName) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetProcedures");
        return dataModel.getProcedures(catalog, schema, procedureName);
    }

    protected ProcedureColumn[] onGetProcedureParameters(String catalog, String schema, String procedureName) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetProcedureParameters");
        return dataModel.getProcedureParameters(catalog, schema, procedureName);
    }

    protected RoutineMetadata[] onGetFunctions(String catalog, String schema, String functionName) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetFunctions");
        return dataModel.getFunctions(catalog, schema, functionName);
    }

    protected ProcedureColumn[] onGetFunctionParameters(String catalog, String schema, String procedureName) throws Exception {
        Assertions.check(dataModel.hasInput(), "You should override the method: onGetFunctionParameters");
        return dataModel.getFunctionParameters(catalog, schema, procedureName);
    }

    @Override
    public void commit() throws Exception {
        closeModel();
    }

    @Override
    public boolean isConnected() throws Exception {
        return onGetAutoCommit();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        onSetAutoCommit(autoCommit);
    }

    @Override
    public void flushBatch() throws Exception {
        onBeginTransaction();
    }

    @Override
    public void resetSession() throws Exception {
        onCommitTransaction();
    }

    @Override
    public void abort() throws Exception {
        onRollbackTransaction();
    }

    @Override
    public void setFetchSize(int fetchSize) throws Exception {
        onSetIsolationLevel(fetchSize);
    }

    @Override
    public void clearWarnings() throws Exception {
    }

    @Override
    public Table[] getTables(String catalogName, String schemaName, String tableName, String[] tableTypes) throws Exception {
        return onGetTables(catalogName, schemaName, tableName, tableTypes);
    }

    @Override
    public ColumnDescriptor[] getColumns(String catalogName, String schemaName, String tableName, String colName) throws Exception {
        ColumnDescriptor[] res;

        // An empty table name is answered with the columns of the default DummyReader instead of
        // querying the source.
        if (DummyReader.isEmpty(tableName)) {
            res = DummyReader.createDefault().getColumns();

        } else {
            res = onGetColumns(catalogName, schemaName, tableName, colName);
        }
        return res;
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return onGetPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int depth) throws Exception {
        return onGetForeignKeys(catalog, schema, table, depth);
    }

    @Override
    public ColumnInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        return onGetIndexes(catalog, schema, table);
    }

    @Override
    public RoutineMetadata[] getProcedures(String catalog, String schema, String procNamePattern) throws Exception {
        return onGetProcedures(catalog, schema, procNamePattern);
    }

    @Override
    public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String procNamePattern) throws Exception {
        return onGetProcedureParameters(catalog, schema, procNamePattern);
    }

    @Override
    public RoutineMetadata[] getFunctions(String catalog, String schema, String functionNamePattern) throws Exception {
        return onGetFunctions(catalog, schema, functionNamePattern);
    }

    @Override
    public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String functionName) throws Exception {
        return onGetFunctionParameters(catalog, schema, functionName);
    }

    public CatalogEntry[] getTableTypesList() throws Exception {
        return this.dataModel.getCatalogs();
    }

    public NameList[] getSchemaList(String catalog) throws Exception {
        return this.dataModel.getSchemas(catalog);
    }

    public void closeModel() throws Exception {
        dataModel.close();
    }

    /**
     * Follows reconnect() from the given connection until a link returns null, returning true at
     * the first DelegatingStore. When it returns true, executeWithAliasHandling returns results
     * unmapped and fetchRows skips parameter binding.
     */
    public static boolean hasUccSource(ProviderConnection dsource) throws Exception {
        ProviderConnection nextLevel = dsource;
        while (nextLevel != null) {
            if (nextLevel instanceof DelegatingStore) {
                return true;
            }
            nextLevel = nextLevel.reconnect();
        }
        return false;
    }

    /**
     * Walks down from the top executor and checks that the first ExecModel met is this one; with
     * no ExecModel found the answer is true. With two stacked models only the one met first
     * qualifies, so only it normalizes aliases.
     */
    private boolean isOutermostModel() throws Exception {
        ProviderConnection nextLevel = getStatistics();
        while (nextLevel != null) {
            if (nextLevel instanceof ExecModel) {
                return nextLevel == this;
            }
            nextLevel = nextLevel.reconnect();
        }
        return true;
    }

    /**
     * Main SELECT path. After optional alias normalization (composites excluded) and a cancel-flag
     * reset, it evaluates the statement, unless the handle is a SchemaSource that already has a
     * cursor or there is no input. Complete statements bypass local work, reusing a shared result
     * set when one is found. Partial and other states initialize the placer (false for Partial,
     * true otherwise) and try buildPushdown. Anything not returned early goes through
     * runDecomposed.
     */
    private ResultRowCursor executeWithDecomposition(StatementHandle stmtHandle,
                                                   SqlParameterList params,
                                                   int pageSize,
                                                   String message,
                                                   boolean tryResolveConstants)
            throws Exception {

        ResultRowCursor res = null;
        Exception error = null;
        PacketVisitor tracer = getTracer(stmtHandle);

        try {
            tracer.visitNamed(stmtHandle, message);

            if (tryResolveConstants && !(stmtHandle.getStatistics().getSource().asSelect() instanceof CompositeSelect)) {
                normalizeAliases(stmtHandle, tracer);
            }

            SqlStatement queryObj = stmtHandle.getStatistics().getSource();
            BoundedRowSet select = queryObj.asSelect();
            getStateTracker().reset();
            ClausePlacer vplacer = new ClausePlacer(select, getMetaData(), pageConfig, tracer);
            boolean isNestedRequest = stmtHandle instanceof SchemaSource && ((SchemaSource) stmtHandle).hasCursor();
            SchemaSource clientHandle = null;

            if (!isNestedRequest && dataModel.hasInput()) {
                RequestContext cursor = prepareStatement(stmtHandle);
                CompletionState serviceClient = cursor.getServiceClient();
                switch (serviceClient) {
                    case Complete:
                        DeferredValue dsrValue = findSharedResultSet(stmtHandle, tracer);
                        // A resolved shared value is read through fetchResult without running the
                        // statement.
                        if (dsrValue != null && dsrValue.isResolved()) {
                            return dsrValue.fetchResult();
                        }

                        res = executeWithOptionalMeta(stmtHandle, params, pageSize,
                                "ExecModel is bypassed because the source is able to process the query entirely.", true);
                        if (dsrValue == null) {
                            return res;
                        }
                        // Otherwise this run produced the rows; resolve hands them to the shared
                        // value, and its command, when not null, is returned in place of the raw
                        // cursor.
                        ParameterizedCommand shared = dsrValue.resolve(res);
                        return shared == null ? res : shared;

                    case Partial:
                        vplacer.initialize(cursor, false);
                        break;

                    default:
                        vplacer.initialize(cursor, true);
                        break;
                }
                tracer.visitPair(cursor, vplacer.getPushLevel());
                clientHandle = stmtHandle instanceof SchemaSource ?
                        (SchemaSource) stmtHandle :
                        createRequest(stmtHandle, queryObj, params, null);
                // A null pushdown result falls through to local decomposition below.
                res = vplacer.buildPushdown(clientHandle, pageSize, this, connection);
                if (res != null) {
                    return res;
                }
            } else {
                clientHandle = stmtHandle instanceof SchemaSource ?
                        (SchemaSource) stmtHandle :
                        createRequest(stmtHandle, queryObj, params, null);
            }
            res = runDecomposed(clientHandle, pageSize, vplacer, "Decompose and execute evaluated query");

        } catch (Exception x) {
            error = x;
            throw x;
        } finally {
            tracer.visitError(error, res);
        }

        return res;
    }

    /**
     * Works on a clone. Only when AliasRewriter reports removed aliases does it apply
     * FixUniqueAlias normalization and install the clone as the handle's source, so later reads of
     * the source see the rewritten query.
     */
    private void normalizeAliases(StatementHandle stmtHandle, PacketVisitor tracer) throws Exception {
        NamedHandle q0 = stmtHandle.getStatistics();
        SqlStatement queryObj = (SqlStatement) q0.getSource().clone();
        AliasRewriter cleaner = new AliasRewriter(queryObj, false);
        if (cleaner.removeAliases(queryObj)) {
            tracer.visitTextNode("Aliases were removed from the original query.", OutputCategory.COMMENTS);
            OptionMap norms = new OptionMap();
            norms.withOption(OptionKey.FixUniqueAlias, Boolean.valueOf(true));
            queryObj.applyNormalization(norms.toSnapshot(), connection);
            tracer.visitTextNode("FixUniqueAlias normalization was applied to the query.", OutputCategory.COMMENTS);
            q0.setSource(queryObj);
        }
    }

    /**
     * Main entry for statements. Top-level handles get the thread name as tracer id, and finish()
     * is called on their tracer before work starts. Passthrough connections and closed handles go
     * straight to the chain head, and non-delegated SELECTs run locally with one
     * rewrite-and-retry. A detached chain rejects everything else; otherwise UPDATEs needing local
     * help go to executeUpdate and the rest are pushed down.
     */
    @Override
    public ResultRowCursor fetchRows(StatementHandle stmtHandle,
                                                   SqlParameterList params,
                                                   int pageSize) throws Exception {
        boolean topOfChainOperator = isTopLevel(stmtHandle);
        if (topOfChainOperator) {
            // Stored before getTracer so the lookup just below can already find a tracer
            // registered for this thread.
            stmtHandle.getHandle().put("TracerIdStatementStateStoreKey", currentThreadName());
        }
        PacketVisitor visitor = getTracer(stmtHandle);
        if (topOfChainOperator) {
            visitor.finish();
        }
        ResultRowCursor res = null;
        Exception error = null;
        NamedHandle queryContext = stmtHandle.getStatistics();

        boolean qPassthrough;
        // Passthrough comes from the cache connection's own flag when available, otherwise from
        // the QueryPassthrough property parsed strictly with false as default.
        if (connection instanceof CacheConnectionBase) {
            qPassthrough = ((CacheConnectionBase) connection).isQueryPassthrough();
        } else {
            qPassthrough = StringUtil.parseBooleanStrict(connection.getProperty("QueryPassthrough"), false);
        }

        if (qPassthrough || stmtHandle.isClosed()) {
            return executeWithOptionalMeta(stmtHandle, params, pageSize, "Pass through statement. Bypassing ExecModel.", false);
        }

        SqlStatement queryObj = queryContext.getSource();

        if (SelectTypeCheck.isSelectQuery(queryContext) && !isDelegated(queryObj.getTree())) {
            try {
                if (topOfChainOperator) {
                    visitor.visitNamedFlagged(stmtHandle, "Entering ExecModel (" + instanceLabel(instanceId) + "). New Query.", true, instanceId);
                    visitor.visitTextNode("ExecModel is going to execute new query", OutputCategory.COMMENTS);
                } else {
                    visitor.visitNamedFlagged(stmtHandle, "Entering ExecModel (" + instanceLabel(instanceId) + ").", false, instanceId);
                }

                // Parameters are resolved into the query text only when no DelegatingStore is in
                // the chain and the flags in pageSize do not ask for the schema only.
                if (!hasUccSource(getStatistics()) && !CommandTypes.isSchemaQueryType(pageSize)
                        && ParameterBinder.bind(queryObj, params, connection.getDateFormats())) {
                    visitor.visitTextNode("ExecModel resolved query parameters.", OutputCategory.COMMENTS);
                }

                QueryModificationException qx = null;
                String message;
                // Allows one rewrite. The first QueryModificationException drops the count from 1
                // to 0 and the loop retries with a rewrite for that exception; a second one finds
                // 0 and fails with the internal modification error.
                int retryCount = 1; // maximum retries

                while (true) {
                    try {
                        StatementRewriter rewriteVisitor = null;
                        message = null;

                        // On a retry the current source is rewritten in place according to the
                        // exception type before running again. An unmatched type leaves
                        // rewriteVisitor null and, like a rewrite that walkStatement rejects, ends
                        // in the internal error.
                        if (qx != null) {
                            SqlStatement q1 = stmtHandle.getStatistics().getSource();
                            switch (qx.getType()) {
                                case JOIN_INVERSION:
                                    rewriteVisitor = new JoinInversionRule(q1.getTree(), qx, visitor);
                                    message = "Re-execution with inverted join";
                                    break;
                                case JOIN_SUBQUERY_FILTER_EXECUTION:
                                    ProcedureBinding extFm = (ProcedureBinding) qx.getDetail();
                                    CriticalExtensionNode extNode = extFm.getParams();
                                    // The sub-query is executed now so its IN (SELECT ...) node
                                    // can be replaced by its values as a literal list.
                                    ComparisonCondition expr = evaluateInFilter(stmtHandle, extNode, params, extFm.getProcedure());
                                    rewriteVisitor = new InSubqueryRewriter(extNode, expr);
                                    message = "Re-execution with sub-query node converted to expression list";
                                    break;

                                case MERGE_JOIN_IMPOSSIBLE:
                                    // The disable_merge_join setting on the handle is what carries
                                    // the change into the retry.
                                    rewriteVisitor = new AcceptAllFilter();
                                    stmtHandle.putSetting("disable_merge_join", "Yes");
                                    break;
                            }

                            if (rewriteVisitor == null || !rewriteVisitor.walkStatement(q1)) {
                                throw SqlExceptions.create(new ErrorDetails("Internal query modification error."));
                            }
                        }

                        res = executeWithAliasHandling(stmtHandle, params, pageSize, (message == null ? "Executing input query" : message));
                        return res;

                    } catch (QueryModificationException x) {
                        qx = x;
                        message = null;
                        if (retryCount-- <= 0) {
                            throw SqlExceptions.create(new ErrorDetails("Internal query modification error."));
                        }
                    }
                }
            } catch (Exception x) {
                error = x;
                throw x;
            } finally {
                visitor.visitError(error, res);
            }
        }

        // Reached by non-SELECTs and delegated SELECTs; a detached chain head rejects them with
        // 393220 and the query text.
        if (dataModel.isDetached()) {
            throw SqlExceptions.create(new ErrorDetails(393220, "Provider doesn't support query: " + queryObj.getText()));
        }

        // Only UPDATEs whose evaluation is neither Complete nor None run locally through
        // executeUpdate; the check calls prepareStatement again.
        if (requiresUpdateExecution(stmtHandle)) {
            try {
                UpdateStatement ue = queryObj.asUpdate();
                visitor.visitTokenNamed(ue, "Joined UPDATE or UPDATE with SELECT queries in the SET is being executed.");
                res = executeUpdate(stmtHandle, ue, params, pageSize);
            } catch (Exception x) {
                error = x;
                throw x;
            } finally {
                visitor.visitError(error, res);
            }
            return res;
        }

        return executeWithOptionalMeta(stmtHandle, params, pageSize, "Query is not executed by ExecModel; pushing it down.", false);
    }


    /**
     * Compares the statement kind with OpType.SELECT; both fetchRows overloads use it to admit
     * only SELECTs to their SELECT handling.
     */
    static class SelectTypeCheck {
        public static boolean isSelectQuery(NamedHandle qdata) throws Exception {
            return qdata.getSource().getKind().compareTo(OpType.SELECT) == 0;
        }
    }
}
