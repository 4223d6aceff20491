/*
 * Runs a parsed query through a provider connection: the one given to setSource, or else one it
 * opens itself in onExecute and closes in close. Plain selects are prepared and fetched directly.
 * Queries whose select part is a SelectQuery go through a rewrite chain. Table columns are looked
 * up and cached, the statement is rewritten and normalized, and listed functions are replaced by
 * their arguments. Column names are then shortened and the default schema applied, and
 * ResultSetBuilder joins the fetched rows back to the rewritten select list. Each wrapped result
 * is recorded in the connection's query state.
 */
package SelveVik;

import java.util.Hashtable;

public class CacheQueryStatement extends BaseStatement
{
    protected static final ResultReader defaultFactory;
    /**
     * Function names that expandFunctions matches without regard to case; calls to them are
     * replaced by their column arguments before the query is sent.
     */
    public static final String[] JSON_FUNCTIONS;
    private CacheOptions session;
    private ProviderConnection ownSource;
    /**
     * When set, currentSource uses this instead of ownSource.
     */
    private ProviderConnection overrideSource;
    private SqlStatement formulaQuery;
    /**
     * Maps each lowercased table name to its columns; getColumnMap fills it once and it is then
     * reused for the life of the statement.
     */
    private Hashtable<String, ColumnList> schemaCache;
    /**
     * Set by the constructor; while true, executeFormula also reads column metadata for the
     * rewritten query.
     */
    private boolean fetchSchema;
    
    public CacheQueryStatement() {
        this.fetchSchema = true;
    }
    
    public void setSource(final ProviderConnection overrideSource) {
        this.overrideSource = overrideSource;
    }
    
    /**
     * Only a connection this statement opened itself is closed; one given through setSource is
     * left open.
     */
    @Override
    public void close() throws Exception {
        if (this.ownSource != null) {
            this.ownSource.closeConnection();
        }
        this.ownSource = null;
        super.close();
    }
    
    /**
     * Looks up columns for each table source in the statement tree. A source with no schema uses
     * the connection's default catalog, and one with no table value uses its default schema.
     * Sources with no columns are skipped. The map is cached even when empty, so a lookup that
     * found nothing is not retried and executeFormula then reports that the schema cannot be
     * obtained.
     */
    @Override
    public Hashtable<String, ColumnList> getColumnMap() throws Exception {
        if (this.schemaCache == null) {
            final Hashtable hashtable = new Hashtable();
            for (final TableSource queryNode2 : SqlTypes.collectStatements(this.statement.getTree())) {
                String schema = queryNode2.getSchema();
                final String table = queryNode2.getTable();
                final String name = queryNode2.getName();
                if (schema == null) {
                    schema = this.connection.getDefaultCatalog();
                }
                final String s = (table == null) ? this.connection.getDefaultSchema() : table;
                final ColumnDescriptor[] columns2 = this.currentSource().getColumns(schema, s, name, (String)null);
                if (columns2 != null) {
                    if (columns2.length > 0) {
                        hashtable.put(queryNode2.getName().toLowerCase(), new ColumnList(columns2));
                    }
                }
            }
            this.schemaCache = (Hashtable<String, ColumnList>)hashtable;
        }
        return this.schemaCache;
    }
    
    @Override
    public void validateStatement() throws Exception {
        super.validateStatement();
        // Permission 128 is checked only when caching is enabled.
        if (this.cacheEnabled) {
            this.checkPermission(128, "CACHE QUERY");
        }
        if (this.statement == null) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "Invalid query [{0}].", new Object[] { "<NULL>" });
        }
        // A SELECT must have a parsed tree, while other kinds pass with a null tree.
        if (this.statement.getKind() == OpType.SELECT && this.statement.getTree() == null) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "Invalid query [{0}].", new Object[] { this.statement.getText() });
        }
    }
    
    @Override
    protected void onExecute() throws Exception {
        // Connection info is read again on every execute, so executeFormula uses the current
        // name-length settings.
        this.session = this.connBase.getConnectionInfo();
        // A statement opens at most one session of its own and reuses it on later executes.
        if (this.overrideSource == null && this.ownSource == null) {
            // A new session is opened by the one that asks for it (as CacheStatement does), so
            // the cache's identifier rules hold before the first metadata lookup.
            SessionOptions source = this.connBase.openSession(true);
            // The source is stored in ownSource before rollback runs, so close can still release
            // it if rollback throws.
            source.open();
            (this.ownSource = source).rollback();
        }
    }
    
    @Override
    public ResultRowCursor executeQuery() throws Exception {
        // A SelectQuery select part needs the schema-driven rewrite; anything else is sent as it
        // is.
        if (this.statement.asSelect() instanceof SelectQuery) {
            return this.executeFormula();
        }
        return this.executeSelect();
    }
    
    @Override
    protected ResultRowCursor wrapResult(final ResultRowCursor resultSet2) throws Exception {
        // The query state keeps the wrapped result rather than the raw cursor.
        final ResultRowCursor result = super.wrapResult(resultSet2);
        this.connection.getQueryState().setContext(this.rootNode, this.statement, result);
        return result;
    }
    
    private ResultRowCursor executeSelect() throws Exception {
        // The statement is prepared at its own rootLevel, while the formula path prepares at level
        // 1.
        this.prepared = this.currentSource().prepareStatement(new NamedHandle(this.statement, this.rootLevel, null, null));
        return this.currentSource().fetchRows(this.prepared, this.params, this.flags);
    }
    
    private ResultRowCursor executeFormula() throws Exception {
        // Called to fill schemaCache; its return value is read through the field below.
        this.getColumnMap();
        if (this.schemaCache == null || this.schemaCache.size() == 0) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "Unable to get schema.");
        }
        // formulaQuery keeps the schema-rewritten statement; the expanded and renamed copies are
        // only sent to the source.
        this.formulaQuery = ColumnRewriter.rewriteWithSchema(this.statement, this.schemaCache, null);
        SqlStatement.normalize(this.formulaQuery, this.connection, NormalizeOptions.of(new String[] { "FormulaAlias" }));
        final SqlStatement expandFunctions = expandFunctions(this.formulaQuery);
        // Example: with columnNameMaxSize 0 and vowels included, applyLimit returns its input and
        // only the default schema is applied.
        final SqlStatement applyAlias = applyAlias(applyLimit((SqlStatement)expandFunctions.clone(), this.session.columnNameMaxSize, this.session.columnNameIncludeVowels), this.connection.getDefaultSchema());
        this.prepared = this.currentSource().prepareStatement(new NamedHandle(applyAlias, 1, null, null));
        final ResultRowCursor result = this.currentSource().fetchRows(this.prepared, this.params, this.flags);
        ColumnDescriptor[] array = null;
        // A failed metadata read is ignored and leaves the array null, and the resolver then
        // receives null for it.
        if (this.fetchSchema) {
            try {
                array = new MetadataReader(this.connection, this.formulaQuery.getTree()).readAll().toArray(new ColumnDescriptor[0]);
            }
            catch (Exception ex) {}
        }
        final FunctionBuilder functionBuilder = new FunctionBuilder();
        final ExpressionColumnResolver resolver = new ExpressionColumnResolver(this.formulaQuery.getTree().createEntries(), expandFunctions.getTree().createEntries(), array, result.getColumns());
        return new ResultSetBuilder(this.connBase, result).applyJoin(functionBuilder, resolver, this.formulaQuery.getTree(), true).getResultSet();
    }
    
    private ProviderConnection currentSource() {
        return (this.overrideSource != null) ? this.overrideSource : this.ownSource;
    }
    
    // Replaces each listed function in the select list by its column arguments.
    private static SqlStatement expandFunctions(final SqlStatement sqlStatement) throws Exception {
        // Example: a select list JSON_SUM(a, b), c becomes a, b, c. Arguments that are not
        // NamedTypeBase are dropped, and calls to other functions are kept whole.
        final CloneableList<NamedTypeBase> expanded = new CloneableList<NamedTypeBase>();
        for (final NamedTypeBase namedTypeBase : sqlStatement.getTree().createEntries()) {
            if (namedTypeBase instanceof FunctionCallExpr) {
                final FunctionCallExpr call = (FunctionCallExpr)namedTypeBase;
                final String functionName = call.getLocalName();
                final CloneableList<AbstractNode> arguments = call.getArguments();
                boolean keep = true;
                for (int i = 0; i < CacheQueryStatement.JSON_FUNCTIONS.length; ++i) {
                    if (StringUtil.equalsIgnoreCase(CacheQueryStatement.JSON_FUNCTIONS[i], functionName)) {
                        for (final AbstractNode argument : arguments) {
                            if (argument instanceof NamedTypeBase) {
                                expanded.add((NamedTypeBase)argument);
                            }
                        }
                        keep = false;
                    }
                }
                if (!keep) {
                    continue;
                }
                expanded.add(namedTypeBase);
            }
            else {
                expanded.add(namedTypeBase);
            }
        }
        // The new list is attached to a clone's tree, not to the tree of the statement passed in.
        final SqlStatement copy = (SqlStatement)sqlStatement.clone();
        copy.getTree().attachEntries(expanded);
        return copy;
    }
    
    private static SqlStatement applyLimit(SqlStatement statement, final int n, final boolean b) throws Exception {
        // Rewrites when a positive ColumnNameMaxSize is given or vowels are removed; otherwise the
        // statement is returned as it is.
        final boolean needsLimit = n > 0 || !b;
        // Example: n = 30 with b true clones the statement and sets a maximum length of 30 with
        // vowels kept; n = 0 with b false still rewrites, with vowel removal on and a maximum
        // length of 0.
        if (needsLimit) {
            statement = (SqlStatement)statement.clone();
            final ColumnAliasRewriter rewriter = new ColumnAliasRewriter();
            rewriter.setMaxLength(n);
            rewriter.setRemoveVowels(!b);
            rewriter.rewrite(statement);
        }
        return statement;
    }
    
    /**
     * With a non-empty schema, it rewrites names on a clone through a NameFilter with flags 7, no
     * catalog and that schema; an empty one leaves the statement unchanged.
     */
    private static SqlStatement applyAlias(SqlStatement statement, final String s) throws Exception {
        if (!StringUtil.isEmpty(s)) {
            statement = (SqlStatement)statement.clone();
            final NameFilter filter = new NameFilter();
            filter.setFlags(7);
            filter.setCatalog((String)null);
            filter.setSchema(s);
            filter.rewrite(statement);
        }
        return statement;
    }
    
    static {
        defaultFactory = new TableFilter();
        JSON_FUNCTIONS = new String[] { "JSON_EXTRACT", "JSON_AVG", "JSON_COUNT", "JSON_MAX", "JSON_MIN", "JSON_SUM", "XML_EXTRACT", "EXPR" };
    }
}
