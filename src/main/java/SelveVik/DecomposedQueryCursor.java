/*
 * Cursor over the rows of a select statement, served in batches. buildRowSet walks the statement
 * tree twice: first with a QueryPlannerEvaluator, whose handler may receive the column set, then
 * with a row-set evaluator built from that handler, which yields the ReliableChannel. rowIndex
 * points into the current batch, and isAfterLast advances it, fetching the next batch once it
 * passes the end. Cell values are read by column and converted through convertCell.
 */
package SelveVik;

public class DecomposedQueryCursor implements ResultRowCursor, ThrowingIntSupplier {

    /**
     * Mutable and static: changing it affects every cursor and also the key moveToPosition reacts to.
     */
    public static int initialIndex = -1;
    private int rowIndex = 0; // position in the current rows
    private boolean isFirst = true; // the next fetch is the first one
    /**
     * Set by buildRowSet; isAfterLast and getValueAt read it, so they need open to have run first.
     */
    private QueryExecutionContext sessConn;
    /**
     * Null until open and again after close; getColumns, getColumnCount and setListener use it
     * without a check, so they need an open cursor.
     */
    private ReliableChannel rs = null;
    private DataAccessModel source;

    DecomposedQueryCursor(DataAccessModel source) {
        this.source = source;
    }

    private void prepare() throws Exception {}

    /**
     * Composite selects get a UnionQueryBuilder and all other selects a SelectBinder; both receive
     * null as their last argument.
     */
    private TreeNode<QueryExecutionContext> createRowFetcher(QueryExecutionContext ctx) {
        BoundedRowSet srcAST = ctx.getRequest().getStatement().getSelect();
        if (srcAST instanceof CompositeSelect) {
            return createBufferedCursor(ctx, srcAST);            
        }
        return createPlainCursor(ctx, srcAST);
    }

    private QueryPlannerEvaluator newSessionState() {
        return new QueryPlannerEvaluator(sessConn);
    }

    /**
     * The handler filled in by the planner pass is passed in as the SessionApi argument to either
     * evaluator.
     */
    private ResultEvaluator createRowSet(SessionApi packetSize, boolean isUnion) throws Exception {
        if (isUnion) {
            return new TreeLayoutNode(sessConn, source, packetSize);
        }
        return new ResultEvaluator(sessConn, source, packetSize);
    }

    private SelectBinder createPlainCursor(QueryExecutionContext ctx, ResultNode statement) {
        return new SelectBinder(ctx, source, statement, null);
    }

    private UnionQueryBuilder createBufferedCursor(QueryExecutionContext ctx, ResultNode statement) {
        return new UnionQueryBuilder(ctx, source, statement, null);
    }

    /**
     * rs is nulled after closing, so a second close does nothing.
     */
    private void closeRowSet() throws Exception {
        if (rs != null) {
            rs.close(true);
        }
        rs = null;
    }

    /**
     * On success the index is reset, so the first isAfterLast call moves onto the first row.
     */
    void open(SchemaSource ctx, int sesf, ClausePlacer colf) throws Exception {
        try {
            rs = buildRowSet(new QueryContext(ctx, sesf, colf));
            resetRowIndex();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the row set for the statement of the given connection context.
     */
    protected ReliableChannel buildRowSet(QueryExecutionContext connCtx) throws Exception {
        // Must be stored before newSessionState, which builds the planner from this field.
        sessConn = connCtx;
        prepare();

        QueryPlannerEvaluator sessSt = newSessionState();
        
        TreeNode<QueryExecutionContext> cursor = createRowFetcher(connCtx);
        // The planner pass runs first so that its handler is ready before the row-set pass.
        cursor.accept(sessSt);

        BoundedRowSet bqs = connCtx.getRequest().getStatement().getSelect();
        // Only NameFilterScope selects hand their column set to the handler before the row set is
        // created.
        if (bqs instanceof NameFilterScope) {
            CloneableList<NamedTypeBase> setlistStmt = ((NameFilterScope)bqs).getColumnSet();
            sessSt.getHandler().setExpressions(setlistStmt);
        }

        ResultEvaluator rowSet = createRowSet(sessSt.getHandler(), bqs instanceof CompositeSelect);
        cursor.accept(rowSet);

        return rowSet.getResult();
    }

    /**
     * Returns false when no row set is open; otherwise the next isAfterLast increment lands on
     * initialIndex + 1, which is 0 with the default -1, and the next fetch is marked as the first.
     */
    private boolean resetRowIndex() {
        if (rs == null) return false;
        rowIndex = initialIndex;
        isFirst = true;
        return true;
    }

    @Override
    public boolean moveToPrevious() throws Exception {
        return false;
    }

    // Converts a cell value to the requested type unless it already has it.
    static Object convertCell(Object currentColumn, int cidx, int coeff, ColumnDescriptor[] colTypes, ValueAccessor cnv) throws Exception {
        // A null cell returns before any type check, so colTypes is not indexed for it; -99 and a
        // target equal to the column's own type also return the value unchanged.
        if (currentColumn == null) return null;
        if (coeff == -99) return currentColumn; // -99 keeps the value as it is
        if (coeff == colTypes[cidx].getDataType()) {
            return currentColumn;
        }
        // The column's scale is what is passed as the signed argument.
        int isSigned = colTypes[cidx].getScale();
        return cnv.readIndexed(currentColumn, coeff, isSigned, null);
    }

    /**
     * Reads column cidx of row rowIndex in the current batch, or null when no row set is open.
     */
    private Object currentRowValue(int cidx)
            throws Exception {
        if (rs == null) return null;
        RowCollection cols = rs.getBatchRows();
        return cols.get(rowIndex).elementAt(cidx).getValue();
    }

    @Override
    public int getAsInt() {
        // Size of the current batch, or 0 when there is no row set or no batch.
        RowCollection cols = rs == null ? null : rs.getBatchRows();
        return cols == null ? 0 : cols.count();
    }

    /**
     * Points at the first row of the batch about to be fetched; fetchNext gets true only on the
     * first fetch after a reset, and its result becomes the answer of isAfterLast.
     */
    private boolean advanceRowSet()
            throws Exception {
        rowIndex = initialIndex + 1;
        boolean moveFirst = isFirst;
        isFirst = false;
        return rs.fetchNext(moveFirst);
    }

    @Override
    public boolean isAfterLast() throws Exception {
        ConnectionLogger wng = sessConn.getSettings().getLogger();
        if (wng != null) {
            int total = getAsInt();
            // rowIndex + 1 is the position before this call's increment, and total is the size of
            // the current batch.
            QueryContext.writeDefaultError("ExecRS.Cursor: " + (rowIndex + 1) + " of " + total, wng);
        }

        if (rs == null) return false;
        int total = rs.getBatchRows().count();
        rowIndex++;
        if (rowIndex >= total) return advanceRowSet();
        return true;
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        return rs.getColumns();
    }

    @Override
    public void close() throws Exception {
        closeRowSet();
    }

    @Override
    public int getRowCount() throws Exception {
        // Always -1; rows are counted only per batch through getAsInt.
        return -1;
    }

    @Override
    public boolean moveToPosition(int keyIndex) throws Exception {
        // Only the key equal to initialIndex is handled, which rewinds through resetRowIndex; any
        // other position returns false without moving.
        if (keyIndex == initialIndex) {
            return resetRowIndex();
        }
        return false;
    }

    @Override
    public int getColumnCount() {
        return rs.getColumnCount();
    }

    @Override
    public Object getObject(int iOidx) throws Exception {
        // Requests the column's own data type, so convertCell returns the stored value as it is.
        return getValueAt(iOidx, getColumns()[iOidx].getDataType());
    }

    @Override
    public void setListener(RowCursorListener provider) {
        rs.setListener(provider);
    }

    @Override
    public Object getValueAt(int iOidx, int coeff) throws Exception {
        // The converter comes from sessConn.getResultSet(true).
        return convertCell(currentRowValue(iOidx), iOidx, coeff, getColumns(), sessConn.getResultSet(true));
    }

}
