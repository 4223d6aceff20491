/*
 * Runs one parsed SQL statement through a fixed order of steps. execute opens a telemetry span
 * and, at verbosity 2 or more, logs the query and masked parameter values. It then calls
 * onExecute, validateStatement, beforeBind and prepareRootNode, which binds values and then
 * rewrites, followed by preExecute, the subclass's executeQuery and wrapResult, which adds
 * telemetry wrappers. On failure it logs the masked query and error text and rethrows. openSession
 * runs the same preparation with inPrepare set, which stops values from being bound. setConnBase
 * must come before either call, because connection and connSettings both come from it.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base for statement execution. It holds the parsed statement, the bound parameters and an
 * optional prepared session, and subclasses supply executeQuery. Once openSession has set prepared,
 * execute skips validation, binding and rewriting.
 */
public abstract class BaseStatement {
    /**
     * Parsed statement being run; its kind and text feed the span and the logs, and rewriteQuery
     * may replace it through setQueryAndBind.
     */
    protected SqlStatement statement;
    protected SqlParameterList params = new SqlParameterList();
    /**
     * Read by resolveRootNode: level 1, like an EXEC statement, takes the root of the tree's root
     * as the table source.
     */
    protected int rootLevel;
    /**
     * Provider handle made by openSession; null before that and again after close, and
     * setFetchSize and setSessionVars push their values into it when it is present.
     */
    protected StatementHandle prepared;
    // The connection under the name most subclasses use; set with connBase.
    protected CacheConnectionBase session;
    /**
     * Parameter set the provider reports for prepared, filled only by openSession.
     */
    protected ColumnAndParameterSet colParams;
    protected CacheConnectionBase connBase;
    /**
     * Table source from resolveRootNode, set by init and refreshed by prepareRootNode when a
     * rewrite changed the statement; fetchColumns reads its schema, table and name.
     */
    protected TableSource rootNode;
    protected ConnectionLogger logger;
    /**
     * Built once by getColumnMap from the statement tree, and only after rootNode is set.
     */
    protected Hashtable<String, ColumnList> columnMap;
    protected boolean pending;
    /**
     * Command flags: binding is skipped for schema query types, and only flags 0 lets rewriteQuery
     * apply MaxRows.
     */
    protected int flags;
    protected int executionMode;
    protected int retryLimit = 6;
    // Whether validateStatement checks the connection's permission for the statement kind (CACHE, DROP, INSERT...).
    protected boolean cacheEnabled = true;
    protected boolean trackParams = true;
    protected boolean normalizeEnabled = true;
    protected ConnectionContext connection;
    /**
     * True from the constructor; while passthrough is enabled on the connection, validateStatement
     * then requires permission mask 767.
     */
    protected boolean passthroughAllowed;
    /**
     * True only while openSession runs, which makes bindIfNeeded skip binding so the handle is
     * prepared without parameter values.
     */
    protected boolean inPrepare;
    protected CachedConnectionSettings connSettings;
    protected SchemaLookup metadataSource;
    /**
     * Parent resolver made on the first getNameScope call; each call returns a fresh child of it.
     */
    private QueryResolver nameScope;
    private Hashtable<String, Object> extraCache;
    private String cursorName;
    private Hashtable<String, String> sessionVars;
    protected int fetchSize;
    protected int queryTimeout;
    /**
     * Set by cancel and cleared at the start of execute; volatile so a cancel from another thread
     * is seen by isCancelled.
     */
    volatile boolean cancelled;
    /**
     * Masks parameter values in log text; built lazily by initTokenFilter and kept for the
     * statement's life.
     */
    private TokenFilter tokenFilter;
    /**
     * Milliseconds since the epoch, set by preExecute just before the subclass runs the query.
     */
    public long lastExecutionTime;

    protected BaseStatement() {
        flags = 0;
        passthroughAllowed = true;
        fetchSize = 0;
    }

    public ResultRowCursor execute(SqlParameterList params) throws Exception {
        // One span per call; the outer finally closes it, and if execution already failed, an
        // error from close is attached as suppressed so the first failure is the one thrown.
        TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".statement");
        Throwable primary = null;
        ResultRowCursor r = null;
        try {
            // The raw text goes on the span first; at verbosity 2 or more it is overwritten with
            // the formatted text.
            span.setAttribute("db.operation.name", this.statement.getKind().toString());
            span.setAttribute("db.query.text", this.statement.getText());
            logger = this.connection.getLogger();
            this.params = params;
            // Cleared so a cancel from an earlier run does not mark this one.
            cancelled = false;
            long elapsed;
            String query;
            ResultRowCursor cursor;
            // Despite its name this holds the start time; logCompletion subtracts it from the
            // current time to get the duration.
            elapsed = System.currentTimeMillis();

            if (connSettings.getVerbosity() >= 2) {
                initTokenFilter();

                // formatQuery is used only when the connection has a logger; it falls back to the
                // tree's SQL when the statement has no text.
                String queryText = logger != null ? formatQuery(statement) : statement.getText();
                span.setAttribute("db.query.text", queryText);
                logQuery(connection, tokenFilter.filter(queryText, "parameter"), flags);
                if (params != null && params.size() > 0) {
                    StringBuffer paramList = new StringBuffer();
                    for (int j = 0; j < params.size(); j++) {
                        SqlParameter parameter = params.get(j);
                        if (parameter != null) {
                            if (j != 0) {
                                paramList.append(", ");
                            }

                            // An unnamed parameter is labeled with its index as formatted by
                            // StringUtil.formatInt.
                            String shortName = parameter.getName() == null ? StringUtil.formatInt(j) : parameter.getName();
                            paramList.append(shortName);
                            paramList.append(" = ");
                            Object value = parameter.getValue();
                            String fullName = shortName;
                            // For SP and CALL a numeric label becomes the procedure's declared
                            // parameter name at that position, and for EXEC it becomes the
                            // argument's local name when the index falls within the argument list,
                            // so masking rules written against the real names apply.
                            if (statement.getKind() == OpType.SP || statement.getKind() == OpType.CALL) {
                                if (StringUtil.isInteger(shortName)) {
                                    fullName = ((StoredProcedureCommand) this).getAllParams().columnAt(j);
                                }
                            } else if (statement.getKind() == OpType.EXEC) {
                                if (j < statement.asExec().getArguments().size()) {
                                    fullName = this.statement.asExec().getArguments().get(j).getLocalName();
                                }
                            }
                            // The leading @ is dropped so a rule for pwd also masks @pwd.
                            if (fullName.startsWith("@")) {
                                fullName = fullName.substring(1);
                            }

                            // 命中脱敏规则的参数值以掩码输出
                            if (tokenFilter.hasRule("parameter", fullName)) {
                                value = "******";
                            }
                            // A null value is written as the word null, and no other formatting is
                            // tried.
                            if (value == null) {
                                paramList.append("null");
                                continue;
                            }
                            if (value instanceof DateTime) {
                                DateTime v = (DateTime) value;
                                // A DateTime tagged 1 is written with the yyyy-MM-dd pattern only;
                                // any other tag gets the full timestamp pattern with milliseconds
                                // and zone offset.
                                value = v.format((v.getTag() == 1) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                                paramList.append(value);
                            } else {
                                paramList.append(value);
                            }
                        }
                    }
                    this.connection.log(2, Messages.EXEC, MessageBundle.format("Parameter: {0}", new Object[]{paramList.toString()}));
                }
            }
            try {
                span.start();
                // onExecute runs before any checks, so the hook fires even when prepared makes
                // execute skip validation.
                onExecute();
                if (this.prepared == null) {
                    validateStatement();
                    beforeBind();
                    prepareRootNode();
                }
                preExecute();
                cursor = executeQuery();
                // A null cursor means the subclass has no handling for this statement kind, which
                // is reported as a STMT error naming the kind.
                if (cursor == null) {
                    throw ErrorBuilder.create(ErrorCategory.STMT, "The query cannot be executed: {0} is not supported.", new Object[]{
                            formatKind(this.statement.getKind())});
                }
                try {
                    r = wrapResult(cursor);
                } catch (Exception ex) {

                    // If wrapping fails, the cursor is closed so it is not left open, errors from
                    // close are ignored and the wrapping error is rethrown.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception exception1) {
                        }
                    }
                    throw ex;
                }
                if (this.connSettings.getVerbosity() >= 2) {
                    // Rows are passed as -1, so the message shows only the elapsed milliseconds.
                    logCompletion(this.connection, this.statement, this.flags, -1L, elapsed, this.tokenFilter);
                }
                return r;
            } catch (Exception ex) {
                span.recordException(ex);
                // The filter may not exist yet when verbosity was below 2, so it is built here
                // before the failed query and error text are masked.
                initTokenFilter();
                query = (this.statement == null) ? "<NULL>" : this.tokenFilter.filter(this.statement.getText(), "parameter");
                String errorText = CodedException.messageOf(ex);

                String filteredError = this.tokenFilter.filter(errorText, "parameter");
                this.connection.log(1, Messages.EXEC, "Query Failed: [{0}]. Error: {1}", query, filteredError);
                // JVM information lines go to log level 5 with every failure.
                String[] jvmInfo = StringUtil.getJvmInfo(6);
                for (String line : jvmInfo) {
                    this.connection.log(5, Messages.EXEC, line);
                }
                this.connBase.getLogger().logThrowable(2, Messages.ERROR, ex);
                // CodedException2 passes through unchanged; any other exception is wrapped as a
                // STMT error carrying its message text.
                if (ex instanceof CodedException2) throw ex;
                throw ErrorBuilder.createFromException(ErrorCategory.STMT, ex, errorText, new Object[0]);
            }
        } catch (Throwable throwable) {
            primary = throwable;
            throw throwable;
        } finally {
            if (span != null)
                if (primary != null) {
                    try {
                        span.close();
                    } catch (Throwable throwable) {
                        primary.addSuppressed(throwable);
                    }
                } else {
                    span.close();
                }
        }
    }

    /**
     * Runs the same validation, binding and rewriting steps as execute, but only when the
     * AllowPreparedStatement property parses as true (default false); otherwise prepared is
     * returned as it stands, null if no handle exists yet. inPrepare is cleared in finally even on
     * failure, and while it is set bindIfNeeded leaves values unbound.
     */
    public StatementHandle openSession() throws Exception {
        inPrepare = true;
        try {
            ProviderConnection metaConn = getMetaConnection();
            if (StringUtil.parseBooleanStrict(this.connection.getProperty("AllowPreparedStatement"), false)) {
                validateStatement();
                beforeBind();
                prepareRootNode();
                prepared = metaConn.prepareStatement(new NamedHandle(statement, rootLevel, null, null));
                // The handle gets the current parameter list as its tracker, and the provider then
                // reports the statement's parameter set for it.
                prepared.setTracker(getParams());
                colParams = metaConn.getParameterSet(prepared);
            }
        } finally {
            inPrepare = false;
        }
        return this.prepared;
    }

    public StatementHandle getSession() {
        return this.prepared;
    }

    public ColumnAndParameterSet getColumnParams() {
        return this.colParams;
    }

    // Only a stored procedure call has call settings (StoredProcedureCommand).
    public CallSettings getCallSettings() {
        return null;
    }

    public CacheConnectionBase getConnBaseLogger() {
        return this.connBase;
    }

    /**
     * All three connection fields point at the same object, and connSettings is read from it here;
     * execute reads connection and connSettings, so this must be called first.
     */
    public void setConnBase(CacheConnectionBase connBase) {
        this.connBase = connBase;
        this.connection = connBase;
        this.session = connBase;
        this.connSettings = connBase.getConnectionSettings();
    }

    public SqlStatement getQuery() {
        return this.statement;
    }

    public void setQuery(SqlStatement query) {
        this.statement = query;
    }

    public int getRootLevel() {
        return this.rootLevel;
    }

    public void setRootLevel(int rootLevel) {
        this.rootLevel = rootLevel;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
        // An existing handle receives the fetch size as its id, the same value createSession gives
        // new handles.
        if (prepared != null) {
            prepared.setId(fetchSize);
        }
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getQueryTimeout() {
        return this.queryTimeout;
    }

    /**
     * Seconds (0 means no limit), as the JDBC statement's setQueryTimeout gives it.
     */
    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public int getExecutionMode() {
        return this.executionMode;
    }

    public void setExecutionMode(int executionMode) {
        this.executionMode = executionMode;
    }

    public SqlParameterList getParams() {
        return this.params;
    }

    public SqlParameterList getParameters() {
        return getParams();
    }

    public void setParams(SqlParameterList params) {
        this.params = params;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setTrackParams(boolean trackParams) {
        this.trackParams = trackParams;
    }

    public void setNormalizeEnabled(boolean normalizeEnabled) {
        this.normalizeEnabled = normalizeEnabled;
    }

    public void cancel() throws Exception {
        // The flag is set before the handle is released, so isCancelled already reports true while
        // the release runs.
        this.cancelled = true;
        ProviderConnection conn = getMetaConnection();
        conn.releaseStatement(this.prepared);
    }

    public void close() throws Exception {
        // Once the handle is reset and dropped, the next execute goes through validation, binding
        // and rewriting again.
        if (prepared != null) {
            prepared.reset();
            prepared = null;
        }
        if (extraCache != null) {
            extraCache = null;
        }
    }

    public void init() {
        // Computes the root table source for the current statement and rootLevel; fetchColumns
        // needs it.
        rootNode = getRootNode();
    }

    public int getRetryLimit() {
        return this.retryLimit;
    }

    public boolean isSupported() {
        return true;
    }

    public NamedHandle getSessionContext() {
        return this.prepared != null ? this.prepared.getStatistics() : null;
    }

    public void setCursorName(String cursorName) {
        this.cursorName = cursorName;
    }

    public String getCursorName() {
        return this.cursorName;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public ProviderConnection getMetaConnection() throws Exception {
        return this.connection.getMetadataContext();
    }

    public void setSessionVars(Hashtable<String, String> sessionVars) {
        this.sessionVars = sessionVars;
        // Values are kept for later createSession calls and copied into an existing handle at
        // once; a null map is only stored.
        if (prepared != null && sessionVars != null) {
            Enumeration keys = sessionVars.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String value = sessionVars.get(name);
                prepared.putSetting(name, value);
            }
        }
    }

    public SchemaLookup getMetadataSource() {
        if (this.metadataSource == null) {
            this.metadataSource = new CachingMetadataConnection(this.connBase);
        }

        return this.metadataSource;
    }

    public TokenFilter getTokenFilter() {
        if (this.tokenFilter == null) {
            initTokenFilter();
        }
        return this.tokenFilter;
    }

    /**
     * Chooses the table source: without a tree, an empty-named source; with passthrough, the
     * tree's root; with rootLevel 1 or an EXEC statement, the root of the tree's root, which may
     * be null; for a CALL, the tree's root; otherwise an empty-named source. A plain SELECT at
     * rootLevel 0 without passthrough therefore gets the empty-named source.
     */
    public static TableSource resolveRootNode(ConnectionContext connection, SqlStatement statement, int rootLevel) {
        if (statement.getTree() == null) {
            return TableSource.builder("").build();
        }
        if (connection.getConnectionSettings().isQueryPassthrough()) {
            if (statement.getTree() != null) {
                return statement.getTree().getRoot();
            }
            return TableSource.builder("").build();
        }
        if (rootLevel == 1 || statement.asExec() != null) {
            TableSource tree = statement.getTree().getRoot();
            if (tree != null) {
                tree = tree.getRoot();
            }
            return tree;
        }
        if (statement.asCall() != null) {
            return statement.getTree().getRoot();
        }
        return TableSource.builder("").build();
    }

    /**
     * Driver from the Dialect property: an absent value gives Sqlite, a SqlNodeVisitor builds a
     * driver from itself, and anything else is cast to a driver name String; any failure, a value
     * of another type included, is wrapped as a STMT error.
     */
    protected static DatabaseDriver resolveDialect() throws CodedException2 {
        try {
            Object providerClass = Settings.PROPERTIES.getObject(DriverProperty.Dialect);
            if (null == providerClass) {
                return DatabaseDriver.createByName("Sqlite");
            }
            if (providerClass instanceof SqlNodeVisitor) {
                return DatabaseDriver.create((SqlNodeVisitor) providerClass);
            }
            String name = (String) providerClass;
            return DatabaseDriver.createByName(name);
        } catch (Exception ex) {
            throw ErrorBuilder.wrap(ex, ErrorCategory.STMT);
        }
    }

    protected void preExecute() throws Exception {
        try {
            if (connBase.getApiLimit() != null) {
                connBase.getApiLimit().update();
            }
        } catch (CodedException2 ipe) {
            // Error code 262148 from the API limit update stops execution; any other
            // CodedException2 is only logged at level 2 and the query goes ahead.
            if (ipe.getErrorCode().equals("262148")) {
                throw ipe;
            }
            logger.logMessage(2, Messages.INFO.threadId(connBase.getUserConnectionId()), "Update API Limit file failed. Message: {0}.", StringUtil.getMessage(ipe));
        }

        lastExecutionTime = System.currentTimeMillis();
        // With telemetry off the reporter gets nothing; otherwise a SELECT is recorded under
        // category 1 and INSERT, UPDATE or DELETE under category 2, each with count 1, and other
        // kinds are not recorded.
        if (connSettings.isTelemetryDisabled()) return;
        RemoteCheckReporter reporter = DriverInfo2.getConnectionInfo();
        if (reporter == null || this.statement == null) {
            return;
        }
        OpType type = this.statement.getKind();
        if (OpType.SELECT == type) {
            reporter.record(this.connection, 1, 1);
        } else if (OpType.INSERT == type || OpType.UPDATE == type || OpType.DELETE == type) {
            reporter.record(this.connection, 2, 1);
        }
    }

    /**
     * Repeats the API limit update after the query under the same error rule. Then, when telemetry
     * is on and a reporter exists, it records a positive row count under category 4 and wraps the
     * cursor so the reporter can follow it.
     */
    protected ResultRowCursor wrapResult(ResultRowCursor answer) throws Exception {
        try {
            if (this.connBase.getApiLimit() != null) {
                this.connBase.getApiLimit().update();
            }
        } catch (CodedException2 ipe) {
            if (ipe.getErrorCode().equals("262148")) throw ipe;
            this.logger.logMessage(2, Messages.INFO.threadId(this.connBase.getUserConnectionId()), "Update API Limit file failed. Message: {0}.", StringUtil.getMessage(ipe));
        }
        if (this.connSettings.isTelemetryDisabled()) {
            return answer;
        }
        RemoteCheckReporter reporter = DriverInfo2.getConnectionInfo();
        if (reporter == null) {
            return answer;
        }
        int ar = 0;
        if (answer != null) {
            try {
                // A failing row count is treated as 0, so nothing is recorded.
                ar = answer.getRowCount();
            } catch (Exception ex) {
            }
        }

        if (ar > 0) {
            reporter.record(this.connection, 4, ar);
        }

        // The combined check must come first, or a later branch would catch a cursor that is both
        // Pollable and ObjectSource.
        if ((answer instanceof Pollable) && (answer instanceof ObjectSource)) {
            return new TracedCursor(this.connection, answer, reporter);
        }
        if (answer instanceof Pollable) {
            return new DelegatingQuery(this.connection, answer, reporter);
        }
        if (answer instanceof ObjectSource) {
            return new TrackedCursor(this.connection, answer, reporter);
        }
        if (answer != null) {
            return new TelemetryStatement(this.connection, answer, reporter);
        }

        return answer;
    }

    /**
     * Binds parameter values first, then rewrites; the root table source is recomputed only when
     * rewriteQuery reports that the statement changed.
     */
    public void prepareRootNode() throws Exception {
        bindIfNeeded();
        if (rewriteQuery()) {
            rootNode = getRootNode();
        }
    }

    protected void beforeBind() throws Exception {
    }

    public void validateStatement() throws Exception {
        // Mask 767 is required only when the connection has passthrough enabled and this statement
        // allows it; syntax is checked in both cases.
        if (this.connBase.isPassthroughEnabled() && this.passthroughAllowed) {
            checkPermission(767, "PASSTHROUGH");
        }
        validateSyntax();
    }

    protected void onExecute() throws Exception {
    }

    public boolean rewriteQuery() throws Exception {
        boolean shouldRebuild = false;
        // Rewrites run only without query passthrough and with a parse tree; normalizing alone
        // already marks the statement for a root rebuild.
        if (!connSettings.isQueryPassthrough() && statement.getTree() != null) {
            // The statement's normalization rules (SchemaOnlyQuery turns them off by overriding normalizeQuery).
            normalizeQuery(statement);
            shouldRebuild = true;
            // The connection may supply a customized date function filter; its copy gets this
            // connection's settings, and a default filter is used when none is configured.
            DateFunctionRewriter filter = DateFunctionRewriter.copy((DateFunctionRewriter) connection.getPropertyValue(DriverProperty.CustomizedProviderFunctionFilter));
            if (filter == null) {
                filter = new DateFunctionRewriter();
            }
            filter.setSettings(connection);
            shouldRebuild |= filter.rewrite(statement);
            if (connection.getBooleanProperty(DriverProperty.CriteriaDateFilter, false)) {
                DateComparisonRewriter rewriter = new DateComparisonRewriter(connection);
                shouldRebuild |= rewriter.rewrite(statement);
            }
            // With AllowNormalizeSQL the dialect renders the tree back to SQL, and the statement
            // is replaced by one with that text and a clone of the tree, which setQueryAndBind
            // binds again.
            if (connection.getBooleanProperty(DriverProperty.AllowNormalizeSQL, false)) {
                DatabaseDriver provider = resolveDialect();
                String normalizedText = provider.getSqlFromOtb(statement.getTree());
                setQueryAndBind(new SqlStatement(normalizedText, (ResultNode) statement.getTree().clone(), statement.getKind()));
                shouldRebuild = true;
            }
            if (statement.getTree() != null) {
                shouldRebuild |= applyExtraFilters();
            }
        }
        // MaxRows defaults to -1, which turns the row limit off.
        int maxRows = StringUtil.parseInt(connection.getProperty("MaxRows"), -1);
        if (flags == 0 && !statement.isProcedure() && !connSettings.isQueryPassthrough() &&
                statement.getKind() == OpType.SELECT && maxRows >= 0) {
            // A SELECT whose upper index is already above 0 is left as it is. Otherwise, with
            // MaxRows 100 and a statement RowLimitChecker accepts, the statement gets a NUMBER
            // limit of 100; MaxRows 0 sets a limit of 0.
            if (statement.asSelect().getUpperIndex() > 0) {
                return shouldRebuild;
            }
            RowLimitChecker limiter = new RowLimitChecker();
            limiter.analyze(statement);
            if (limiter.canApplyLimit()) {
                statement.asSelect().setLimit(new NamedValueRef(ValueType.NUMBER, maxRows + ""));
                shouldRebuild = true;
            }
        }
        return shouldRebuild;
    }

    public void normalizeQuery(SqlStatement query) throws Exception {
        // Options come from the NormalizationOptions property while isSupported is true, and from
        // NormalizeOptions.DEFAULTS when an override returns false.
        NormalizeOptions options = NormalizeOptions.of(isSupported() ?
                (String[]) connection.getPropertyValue(DriverProperty.NormalizationOptions) : NormalizeOptions.DEFAULTS);
        SqlStatement.normalize(query, connection, options);
    }

    protected void normalizeWith(SqlStatement query, NormalizeOptions options) throws Exception {
        SqlStatement.normalize(query, connection, options);
    }

    public abstract ResultRowCursor executeQuery() throws Exception;

    public void bindIfNeeded() throws Exception {
        // Binding is skipped during openSession and for schema query flag values, so only a real
        // execution binds.
        boolean bindRequired = (!inPrepare && !CommandTypes.isSchemaQueryType(flags));
        if (bindRequired) {
            bindVariables(statement, params, connection.getDateFormat());
        }
    }

    public TableSource getRootNode() {
        return resolveRootNode(connection, statement, rootLevel);
    }

    public Hashtable<String, ColumnList> getColumnMap() throws Exception {
        // While rootNode is null the map stays null and is tried again on the next call; once
        // built it is kept.
        if (columnMap == null) {
            if (rootNode != null) {
                columnMap = connection.indexColumns(statement.getTree());
            }
        }

        return columnMap;
    }

    protected void setQueryAndBind(SqlStatement query) throws Exception {
        // The new statement is bound under the same rules as bindIfNeeded, so nothing is bound
        // during openSession.
        this.statement = query;
        bindIfNeeded();
    }

    protected boolean applyExtraFilters() throws CodedException2 {
        FilterRewriter reducer = new FilterRewriter(getConnBaseLogger());
        try {
            return reducer.rewrite(statement);
        } catch (Exception e) {
            throw ErrorBuilder.wrap(e, ErrorCategory.STMT);
        }
    }

    protected void verifyQualifiers() throws Exception {
        // The qualifiers to check default to catalog and schema; a real database or an empty list
        // skips the check.
        String[] qualifiers = this.connection.getStringArrayProperty(DriverProperty.VerifyQueryTableQualifier, new String[]{"catalog", "schema"});
        if (this.connSettings.isRealDb() || qualifiers.length <= 0)
            return;
        boolean multipleCatalogs = this.connection.getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
        boolean multipleSchemas = this.connection.getBooleanProperty(DriverProperty.SupportsMultipleSchemas, false);
        // Runs only when the statement has a tree and the connection lacks support for multiple
        // catalogs or for multiple schemas. A qualifier is not checked when the connection
        // supports several of it or the list does not name it; for example, a list of just schema,
        // with a single catalog and a single schema, checks only the schema.
        if (this.statement != null && this.statement.getTree() != null && (!multipleCatalogs || !multipleSchemas)) {
            NameChecker checker = new NameChecker(this.connection);
            if (multipleCatalogs || !StringUtil.containsLike(qualifiers, "catalog"))
                checker.setCheckCatalog(false);
            if (multipleSchemas || !StringUtil.containsLike(qualifiers, "schema"))
                checker.setCheckSchema(false);
            (new QueryResolver(this.connection, null)).visitQuery(this.statement.getTree(), checker);
        }
    }

    protected void bindVariables(SqlStatement query, SqlParameterList parameters, DateFormatSpec dateFormat) throws Exception {
        // Each labeled value reference in the tree's filters gets the matching parameter's SQL
        // type and value, along with the connection's date format.
        if (query != null && query.getTree() != null) {
            CloneableList<?> filters = query.getTree().getFilters();
            if (filters != null) {
                for (NamedValueRef vref : (CloneableList<NamedValueRef>) filters) {
                    if (!vref.hasLabel()) continue;
                    SqlParameter param = findParameter(parameters, vref.getLabel());
                    // An unmatched label stays unbound when AllowUserVariables is true and fails
                    // the statement otherwise.
                    if (param == null) {
                        if (this.connection.getBoolean("AllowUserVariables", false))
                            continue;
                        throw ErrorBuilder.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", new Object[]{vref.getLabel()});
                    }
                    vref.setValue(new TypedValue(param.getSqlType(), param.getValue(), dateFormat));
                }
            }
        }
    }

    protected StatementHandle createSession(ProviderConnection metaConn, NamedHandle info) throws Exception {
        // The provider's handle gets the fetch size as its id and each session variable, and its
        // name becomes the connection's id header.
        StatementHandle session = metaConn.prepareStatement(info);
        if (session != null) {
            session.setId(fetchSize);
            if (sessionVars != null) {
                Enumeration keys = sessionVars.keys();
                while (keys.hasMoreElements()) {
                    String name = (String) keys.nextElement();
                    session.putSetting(name, sessionVars.get(name));
                }
            }
        }
        this.connBase.setIdHeader(session.getName());
        return session;
    }

    protected void resetSchemaCache() throws Exception {
        // Runs RESET SCHEMA CACHE as a nested statement on the same connection at rootLevel 1 with
        // no parameters, and closes the cursor it returns in finally.
        ResultRowCursor answer = null;
        try {
            ResetOAuthAction command = new ResetOAuthAction();
            command.setConnBase(this.connBase);
            command.setQuery(SqlStatement.parse("RESET SCHEMA CACHE"));
            command.setRootLevel(1);
            answer = command.execute(new SqlParameterList());
        } finally {
            if (answer != null) {
                answer.close();
            }
        }
    }

    protected QueryResolver getNameScope(ConnectionContext connection, ResultNode node) {
        // The parent resolver is built from the first connection passed and gets flags 4 when
        // SupportMetaQueryFilter is on; later connection arguments are ignored, and each call
        // returns a new child bound to node.
        if (nameScope == null) {
            nameScope = new QueryResolver(connection, null);
            if (this.connBase.getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false)) {
                nameScope.setFlags(4);
            }
        }
        QueryResolver resolver = nameScope.createChild();
        resolver.setQuery(node);
        return resolver;
    }

    protected ColumnDescriptor[] fetchColumns(SchemaLookup connection) throws Exception {
        return connection.getColumns(rootNode.getSchema(), rootNode.getTable(), rootNode
                .getName());
    }

    protected void validateSyntax() throws Exception {
        try {
            SqlTypes.prepareTree(statement.getTree());
        } catch (Exception ex) {
            // A tree that fails preparation is rethrown unless passthrough is enabled; in that
            // case it is only logged at level 2 and the query runs as written.
            if (!this.connBase.isPassthroughEnabled()) {
                throw ex;
            }

            if (logger != null) {
                logger.logMessage(2, Messages.INFO.threadId(this.connBase.getUserConnectionId()), "The query's syntax is invalid, Query: {0}.", statement.getText());
            }
        }
    }

    public void checkPermission(int mask, String operation) throws ErrorChainException {
        // A granted mask returns at once; a readonly connection fails with the SELECT-only
        // message, and otherwise requirePermission decides.
        if (connBase.hasPermission(mask))
            return;
        if (connBase.getBoolean("readonly", false)) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "The read-only data source supports only SELECT queries.");
        } else {
            connBase.requirePermission(mask, operation);
            return;
        }
    }

    /**
     * The text of the query for the log: the statement text, or the SQL of its tree when it was
     * built without text.
     */
    private static String formatQuery(SqlStatement statement) {
        if (statement.getText() == null && statement.getTree() != null) {
            return statement.getTree().toString();
        }
        return statement.getText();
    }

    private static String formatKind(OpType kind) {
        return String.valueOf(kind);
    }

    private static void logQuery(ConnectionContext connection, String queryText, int flags) {
        connection.log(2, Messages.EXEC, MessageBundle.format("Executing query: [{0}]", queryText));
    }

    /**
     * Logs the executed query (parameters masked by the filter) with the time since startTime and,
     * when rows is not negative, the number of results.
     */
    private static void logCompletion(ConnectionContext connection, SqlStatement statement, int flags, long rows,
            long startTime, TokenFilter filter) {
        long elapsed = System.currentTimeMillis() - startTime;
        String executed = MessageBundle.format("Executed query: [{0}]", filter.filter(formatQuery(statement), "parameter"));
        String success = rows < 0 ? MessageBundle.format("Success: ({0} ms)", elapsed)
                : MessageBundle.format("Success: {0} results ({1} ms)", rows, elapsed);
        connection.log(2, Messages.EXEC, executed + " " + success);
    }

    private SqlParameter findParameter(SqlParameterList parameters, String name) {
        // The first non-null parameter whose name matches wins. Names are compared by
        // StringUtil.regionMatches after a leading @ is skipped on each side, so the label @id
        // reaches a parameter named id.
        for (int ord = 0; ord < parameters.size(); ord++) {
            SqlParameter param = parameters.get(ord);
            if (param != null) {
                int offset = name.startsWith("@") ? 1 : 0;
                String parameterName = param.getName();
                int parameterOffset = parameterName.startsWith("@") ? 1 : 0;
                if (StringUtil.regionMatches(name, offset, parameterName, parameterOffset)) {
                    return param;
                }
            }
        }
        return null;
    }

    private void initTokenFilter() {
        // Built once. Every name in TOKEN_NAMES is ignored, and for a stored procedure each
        // verbose parameter's nonce is added as well; errors while reading the procedure
        // parameters are dropped, so building the filter never fails the statement.
        if (this.tokenFilter != null) {
            return;
        }
        this.tokenFilter = new TokenFilter();
        this.tokenFilter.addAllIgnored(StringUtil.toList(TokenFilter.TOKEN_NAMES));
        if (this instanceof StoredProcedureCommand) {
            try {
                for (ProcedureColumn col : ((StoredProcedureCommand) this).getAllParams().getColumns()) {
                    if (col.isVerbose()) {
                        this.tokenFilter.addIgnored(col.getNonce());
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Checks each simple table source in a query: its getSchema part must match the connection
     * catalog, and its getTable part the connection schema or the user views schema, or a STMT
     * error is thrown.
     */
    class NameChecker implements ProcedureInvoker {
        private ConnectionContext connection;
        private boolean checkCatalog;
        private boolean checkSchema;
        private boolean caseSensitive;
        private String cachedCatalog;
        private String cachedSchema;
        private String cachedViewSchema;

        public NameChecker(ConnectionContext connection) {
            this.connection = connection;
            this.checkCatalog = true;
            this.checkSchema = true;
        }

        public void setCheckCatalog(boolean value) {
            this.checkCatalog = value;
        }

        public void setCheckSchema(boolean value) {
            this.checkSchema = value;
        }

        @Override
        public void invoke(MetadataReader conn, TableSource tree) throws Exception {
            if (!tree.isSimple()) {
                return;
            }
            // Only simple sources are checked, and a part that is null is not checked, so an
            // unqualified table always passes.
            if (this.checkCatalog && tree.getSchema() != null &&
                    !matches(getCatalog(), tree.getSchema())) {
                throw ErrorBuilder.create(ErrorCategory.STMT, "The catalog name '{0}' is invalid.", new Object[]{
                        tree.getSchema()});
            }
            if (this.checkSchema && tree.getTable() != null &&
                    !matches(getSchema(), tree.getTable()) &&
                    !matches(getViewSchema(), tree.getTable())) {
                throw ErrorBuilder.create(ErrorCategory.STMT, "The schema name '{0}' is invalid.", new Object[]{
                        tree.getTable()});
            }
        }

        private boolean matches(String s1, String s2) throws Exception {
            // Two nulls match, but one null alone does not; caseSensitive is false unless set, so
            // names compare ignoring case.
            if (s1 == null || s2 == null)
                return (s1 == null && s2 == null);
            if (this.caseSensitive)
                return (s1 != null && s1.equals(s2));
            return StringUtil.equalsIgnoreCase(s1, s2);
        }

        private String getCatalog() {
            // Cached on first read; a null catalog is fetched again on every call.
            if (this.cachedCatalog == null) {
                this.cachedCatalog = this.connection.getCatalog();
            }
            return this.cachedCatalog;
        }

        private String getSchema() {
            if (this.cachedSchema == null) {
                this.cachedSchema = this.connection.getSchema();
            }
            return this.cachedSchema;
        }

        private String getViewSchema() {
            if (this.cachedViewSchema == null) {
                this.cachedViewSchema = this.connection.getProperty("UserViewsSchemaName");
                if (StringUtil.isEmpty(this.cachedViewSchema))
                    this.cachedViewSchema = "UserViews";
            }
            return this.cachedViewSchema;
        }
    }
}
