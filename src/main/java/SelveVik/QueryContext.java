/*
 * Carries per-query state over a SchemaSource. Parameters, cursor, current node, settings-derived
 * flags and converters are taken once in the constructor. Attribute storage, per-table listener
 * buckets and the parallelism model are kept here. Every bucket lookup first lower-cases the table
 * name and maps null to an empty key. In explain mode, resolveType adjusts a requested connection
 * count with a GradientOptimizer, fed by the per-row time that setTimeout smooths from the
 * interval since the previous flush or setTimeout call.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class QueryContext implements QueryExecutionContext {
    
    private final Hashtable<String, Object> attributes = new Hashtable<>();
    private final TableSource dialect;
    private final ClausePlacer sessionState;
    private final LifecycleComparator columnResolver;
    private final int options;
    private final TreeWalker cursorMode;
    private final SqlParameterList parameters;
    private final boolean useRsbTime;
    private boolean cancelled;
    private final SchemaSource connectionSource;
    private final ConnectionContext settings;
    private final ValueAccessor upperNameTable;
    private final ValueAccessor lowerNameTable;
    /**
     * True only when the QueryEngineMode setting equals CaseSensitive ignoring case;
     * isCaseInsensitive reports the inverse.
     */
    private final boolean caseSensitive;
    /**
     * Created on the first registerTable call; until then every lookup method returns early.
     */
    private Hashtable<String, ListenerBucket> listeners;
    private DatabaseValueConverter upperPool;
    private DatabaseValueConverter lowerPool;
    
    private GradientOptimizer smoothingModel;
    /**
     * Stays -1 until setTimeout first runs, and resolveType passes it to the model unchanged in
     * that case.
     */
    private double smoothedDuration = -1;
    /**
     * Stays 0 until the first elapsedSinceLast call.
     */
    private long lastTimestamp;
    
    public QueryContext(final SchemaSource connectionSource, final int options,
            final ClausePlacer sessionState)
    {
        this.connectionSource = connectionSource;
        this.sessionState = sessionState;
        this.parameters = connectionSource.getParameters();
        this.options = options;
        this.cursorMode = connectionSource.getCursor();
        this.dialect = connectionSource.getCurrentNode();
        this.settings = (ConnectionContext) connectionSource.getVariables();
        // The row comparator is given this object while later fields such as useRsbTime and
        // caseSensitive are still unset.
        this.columnResolver = new RowKey.RowComparator(this);
        this.useRsbTime = this.settings.getBooleanSetting(DriverProperty.UseRSBTime, false);
        this.caseSensitive = StringUtils.equalsIgnoreCase(
                this.settings.getSetting("QueryEngineMode"), "CaseSensitive");
        
        this.upperNameTable = new ConvertingValueAccessor(this.settings.getTextConverter());
        this.lowerNameTable = new ConvertingValueAccessor(this.settings.getValueConverter());
    }
    
    public static void writeError(final int elevel, final String msgId, final ConnectionLogger p) {
        p.logMessage(elevel, Messages.ERROR, msgId);
    }
    
    public static void writeDefaultError(final String msgId, final ConnectionLogger p) {
        // The default error is logged at level 6.
        writeError(6, msgId, p);
    }
    
    private long elapsedSinceLast() {
        final long now = System.currentTimeMillis();
        // The return value is computed before the finally block records now. The first call
        // returns 1000; after that, calls at 5000 and 5400 ms return 400.
        try {
            return this.lastTimestamp == 0 ? 1000 : now - this.lastTimestamp;
        } finally {
            this.lastTimestamp = now;
        }
    }
    
    private int predictRows(final double timeScale, final double score) throws Exception {
        final double[] x = { score };
        // The model's first output is rounded up, so 2.1 becomes 3.
        return (int) Math.ceil(this.smoothingModel.step(timeScale, x)[0]);
    }
    
    private int chooseParallelism(final int var, final int baseline, final boolean jitter) {
        // Example: var 0, baseline 8 and 4 processors with jitter give 9 to 12, while var 5 gives
        // 5 with no jitter. A var equal to baseline is also jittered. The result is never below 1.
        int result = var > 0 ? var : baseline;
        
        if ((result == baseline) && jitter) {
            // Add a random jitter of 1..nProcs
            final int nProcs = Runtime.getRuntime().availableProcessors();
            result += new Random(System.currentTimeMillis()).nextInt(nProcs) + 1;
        }
        return Math.max(result, 1);
    }
    
    @Override
    public ConnectionContext getSettings() {
        return this.settings;
    }
    
    @Override
    public DatabaseValueConverter openCursor(final boolean clientSide) {
        // Each converter is fetched from the settings on first use and then reused for later calls
        // with the same flag.
        if (clientSide) {
            if (this.upperPool == null) {
                this.upperPool = this.settings.getTextConverter();
            }
            return this.upperPool;
        }
        if (this.lowerPool == null) {
            this.lowerPool = this.settings.getValueConverter();
        }
        return this.lowerPool;
    }
    
    @Override
    public ValueAccessor getResultSet(final boolean clientSide) {
        return clientSide ? this.upperNameTable : this.lowerNameTable;
    }
    
    @Override
    public boolean isClosed() {
        // Reports the UseRSBTime setting read at construction.
        return this.useRsbTime;
    }
    
    @Override
    public boolean isReadOnly() {
        // Reports the flag last passed to setAutoCommit, which is false until then.
        return this.cancelled;
    }
    
    @Override
    public void setAutoCommit(final boolean flag) {
        this.cancelled = flag;
    }
    
    @Override
    public Hashtable<String, Object> getProperties() {
        return this.attributes;
    }
    
    @Override
    public void registerTable(final String tableName, final SourceWrapper listener,
            final InFilterOperator trigger)
    {
        if (this.listeners == null) {
            this.listeners = new Hashtable<>();
        }
        
        final String tbl = tableName == null ? "" : tableName.toLowerCase();
        
        ListenerBucket penList;
        if (this.listeners.containsKey(tbl)) {
            penList = this.listeners.get(tbl);
        } else {
            penList = new ListenerBucket();
            this.listeners.put(tbl, penList);
        }
        
        // Registering the same listener again replaces its operator but keeps its first position
        // in the bucket.
        penList.add(listener, trigger);
    }
    
    @Override
    public boolean hasTable(final String tableName) throws Exception {
        if (this.listeners == null) {
            return false;
        }
        
        final String tbl = tableName == null ? "" : tableName.toLowerCase();
        
        if (!this.listeners.containsKey(tbl)) {
            return false;
        }
        
        final ListenerBucket penList = this.listeners.get(tbl);
        if (penList != null) {
            // If no operator in the bucket resets, every cursor in it is reset and false is
            // returned; the bucket itself stays registered.
            if (penList.fireFrom(0)) {
                return true;
            }
            // Otherwise release all of them.
            penList.runAll();
        }
        
        return false;
    }
    
    @Override
    public boolean isReservedName(final String tableName) {
        if (this.listeners == null) {
            return false;
        }
        
        final String tbl = tableName == null ? "" : tableName.toLowerCase();
        
        // True when the bucket has any entry whose operator is active.
        return this.listeners.containsKey(tbl) && this.listeners.get(tbl).hasActive();
    }
    
    @Override
    public void dropTable(final String tableName) throws Exception {
        if (this.listeners == null) {
            return;
        }
        
        final String tbl = tableName == null ? "" : tableName.toLowerCase();
        
        if (!this.listeners.containsKey(tbl)) {
            return;
        }
        
        final ListenerBucket penList = this.listeners.get(tbl);
        
        // Cursors are reset but the bucket is kept, so later hasTable and isReservedName calls
        // still see its entries.
        penList.runAll();
    }
    
    @Override
    public LifecycleComparator getRowComparator() {
        return this.columnResolver;
    }
    
    @Override
    public boolean isCaseInsensitive() {
        return !this.caseSensitive;
    }
    
    @Override
    public ClausePlacer getStatementCache() {
        return this.sessionState;
    }
    
    @Override
    public SqlParameterList getCatalog() {
        return this.parameters;
    }
    
    @Override
    public int getIsolationLevel() {
        // Zero and schema-query options pass through unchanged; otherwise only manual paging can
        // lower the result to 0.
        if ((this.options == 0) || CommandTypes.isSchemaQueryType(this.options)) {
            return this.options;
        }
        
        if (RowModes.isManualPaging(this.options)) {
            final BoundedRowSet pt = this.connectionSource.getStatistics().getSource().asSelect();
            
            // Any grouping, DISTINCT, ordering, child nodes or parameters on the select make the
            // method return 0.
            if (((pt.getGroupBy() != null) && (pt.getGroupBy().size() > 0)) || pt.isDistinct()
                    || ((pt.getOrderBy() != null) && (pt.getOrderBy().size() > 0))
                    || ((pt.getChildren() != null) && (pt.getChildren().size() > 0)) || (pt.newParameters().size() > 0)) {
                return 0;
            }
            
            // If there is an aggregate function, do not prefetch...
            for (final NamedTypeBase crf : pt.getColumns()) {
                if ((crf instanceof FunctionCallExpr)
                        && SqlTypes.isAggregateName(crf.getLocalName()))
                {
                    return 0;
                }
            }
        }
        
        return this.options;
    }
    
    @Override
    public TreeWalker getSchema() {
        return this.cursorMode;
    }
    
    @Override
    public TableSource getMetaData() {
        return this.dialect;
    }
    
    @Override
    public TableMetaCache getTableMetaCache() {
        return this.sessionState.getRewriter();
    }
    
    @Override
    public QueryOptions getQueryOptions() {
        return this.sessionState.getSettings();
    }
    
    @Override
    public SchemaSource getSession() {
        return this.connectionSource;
    }
    
    @Override
    public SqlParameter prepareStatement(final String name) throws Exception {
        // Are there even any parameters?
        final SqlParameterList pl = getCatalog();
        if ((pl != null) && !pl.isEmpty()) {
            String lcName = name;
            // Because && binds tighter than ||, a leading '@' is always dropped, while '?' is
            // dropped only when more characters follow: "?" stays "?" and "@" becomes "". An empty
            // name throws StringIndexOutOfBoundsException.
            if ((lcName.charAt(0) == '@') || (lcName.charAt(0) == '?') && (lcName.length() > 1)) {
                // trim this...
                lcName = lcName.substring(1);
            }
            // Loop through looking for a match...
            for (final SqlParameter pi : pl) {
                String pName = pi.getName();
                if ((pName.charAt(0) == '@') || (pName.charAt(0) == '?') && (pName.length() > 1)) {
                    // Trim this for comparison purposes...
                    pName = pName.substring(1);
                }
                // The first parameter whose trimmed name matches ignoring case is returned.
                if (StringUtils.equalsIgnoreCase(lcName, pName)) {
                    return pi;
                }
            }
            
            // Otherwise, return an error...
            final ErrorDetails err = new ErrorDetails(ErrorCategory.STMT, "Parameter '" + lcName + "' not found");
            throw SqlExceptions.toSqlException(err);
        }
        
        // No parameters defined; add a default if we're at the default isolation level...
        if (!CommandTypes.isSchemaQueryType(this.options)) {
            final ErrorDetails err = new ErrorDetails(ErrorCategory.STMT, "Parameters not assigned");
            throw SqlExceptions.toSqlException(err);
        }
        
        // Create a default parameter...
        return new SqlParameter(name, java.sql.Types.VARCHAR, "0");
    }
    
    @Override
    public boolean isCompatible(final SelectItem first, final SelectItem second) {
        // Both records must exist and share an alias ignoring case; computed columns (functions) never match.
        if ((first.getRecord() != null) && (second.getRecord() != null)
                && StringUtils.equalsIgnoreCase(first.getRecord().getAlias(), second.getRecord().getAlias()))
        {
            return !first.isClosed() && !second.isClosed()
                    && this.sessionState.areEquivalent(first.getRecord(), first.getText(), second.getText());
        }
        return false;
    }
    
    @Override
    public int resolveType(final int requestedConnections) throws Exception {
        final QueryOptions options = getQueryOptions();
        
        // Outside explain mode the request passes through unchanged and the model is never built.
        if (!options.isExplain()) {
            return requestedConnections;
        }
        
        if (this.smoothingModel == null) {
            // If at least 2x the number of processors were requested,
            // use a delta of up to +25%
            final int nProcs = Runtime.getRuntime().availableProcessors();
            int basePoint, modelPoint;
            // Example with 4 processors: a request of 10 reaches 8, so the model point is 10 +
            // max(1, 10/4) = 12; a request of 5 gives 10.
            if (requestedConnections >= (nProcs * 2)) {
                basePoint = requestedConnections;
                modelPoint = requestedConnections + Math.max(1, requestedConnections / 4); // +25%
            } else {
                // Only increase up by only 2x the number requested...
                basePoint = requestedConnections;
                modelPoint = 2 * requestedConnections;
            }
            
            this.smoothingModel = new GradientOptimizer(1, 2);
            
            final double[][] points = { { basePoint, modelPoint } };
            this.smoothingModel.init(points);
            
            // The first explain call only builds the model and returns the request itself, or 1
            // when the request is below 1.
            return chooseParallelism(basePoint, requestedConnections, false);
        }
        // Later calls predict from the smoothed per-row time; a prediction of 0 or less falls back
        // to the request plus a random 1 to nProcs.
        return chooseParallelism(predictRows(this.smoothedDuration, requestedConnections),
                requestedConnections,
                true);
    }
    
    @Override
    public void flush() {
        // Only resets the timestamp; the elapsed time is ignored.
        elapsedSinceLast();
    }
    
    @Override
    public void setTimeout(final int totalRows) {
        // Compute the time per row since the last call
        final double accRowTime = (double) elapsedSinceLast() / Math.max(1, totalRows);
        
        // smoothedDuration will be < 0 IFF this is the first set call
        this.smoothedDuration = this.smoothedDuration < 0
                ? accRowTime : 0.8 * accRowTime + 0.2 * this.smoothedDuration;
    }
    
    //
    // Internal Classes
    //
    class ListenerBucket {
        /**
         * Maps each listener to its operator, while order keeps first-insertion order, which
         * fireFrom walks.
         */
        private Hashtable<SourceWrapper, InFilterOperator> entries;
        private List<SourceWrapper> order;
        
        private ListenerBucket() {
            this.entries = new Hashtable<>();
            this.order = new ArrayList<>();
        }
        
        public void add(final SourceWrapper na, final InFilterOperator pen) {
            if (!this.entries.containsKey(na)) {
                this.order.add(na);
            }
            this.entries.put(na, pen);
        }
        
        /**
         * Tries each operator from position i in order. The first one whose reset(false) succeeds
         * stops the walk, and each earlier operator on the path then gets reset(true) as the
         * recursion unwinds. Recursion depth grows with the bucket size.
         */
        public boolean fireFrom(final int i) {
            if (i >= this.order.size()) {
                return false;
            }
            final SourceWrapper na = this.order.get(i);
            final InFilterOperator pen = this.entries.get(na);
            if (pen.reset(false)) {
                return true;
            }
            
            if (fireFrom(i + 1)) {
                pen.reset(true);
                return true;
            }
            
            return false;
        }
        
        public boolean hasActive() {
            for (final SourceWrapper na : this.order) {
                if (this.entries.get(na).isActive()) {
                    return true;
                }
            }
            return false;
        }
        
        public void runAll() throws Exception {
            for (final SourceWrapper na : this.order) {
                this.entries.get(na).resetCursor();
            }
        }
    }
    // End Internal Class
}
