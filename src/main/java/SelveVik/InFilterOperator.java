/*
 * Evaluates a single-column subquery once and turns its distinct values into an IN or IS [NOT]
 * DISTINCT FROM clause, or into pushdown predicate lists, for an enclosing condition. buildResult
 * reads the cursor from runSubQuery into a DistinctValueMap, skipping null values unless the
 * operator is a DISTINCT FROM form, and records the cursor state through setCursor. buildInClause
 * and getPushdownPredicates then render the evaluated map. When a session setting names the
 * scanned table, keys are also kept in first-seen order in matchedKeys, which
 * getPushdownPredicates clears after each use. The nested LimitRewriter copies an outer query's
 * limit plus offset into the subquery when both read the same single table.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class InFilterOperator extends SubQueryNode {

    /**
     * Cap on rows read in buildResult, applied only while unbounded is false; zero or less means
     * no cap. The value -2 makes updateRowLimit replace it with the cursor's row estimate, and
     * advanceCursor passes it through the context's resolveType after every call.
     */
    private int        rowLimit;
    private boolean    unbounded;            // allow the inner query to fetch more rows
    /**
     * While set, runSubQuery returns this cursor instead of running the subquery again, and
     * resolve does nothing. setCursor keeps it only when buildResult left its loop with oo still
     * true, that is, when the row cap stopped the read.
     */
    private ResultRowCursor     cursor;               // hole for the scan cursor
    /**
     * Set by setCursor and cleared by reset; while true, needsRecompute reports false.
     */
    private boolean    rowsFetched;
    /**
     * True after a read that ended with no cursor held before it and none kept after it.
     */
    private boolean    cursorReset;
    /**
     * Each distinct key in the order first read, filled only when nativeOrdering is true, so
     * toPredicates can emit them in scan order instead of the map's key order.
     */
    private List<TreeNode2> matchedKeys = new ArrayList<TreeNode2>();
    private boolean    nativeOrdering;
    private boolean    distinctFrom;
    /**
     * Lower bound for the row estimate in updateRowLimit; -1 unless the session stores a
     * restricted-IN SlicingMode under the condition's name.
     */
    private int        minRows = -1;
    private final LimitRewriter helper;

    InFilterOperator(SourceWrapper ro, String s, ConditionFilter crIn, boolean related, DataAccessModel context,
                     QueryExecutionContext exec, LimitRewriter helper) {
        super(ro, s, crIn, related, true, context, exec);
        this.helper = helper;
        // When every non-aggregate column of the condition comes from one record, this operator is
        // registered under that record's name.
        String cc = getSingleValue(crIn);
        if (cc != null) {
            exec.registerTable(cc, ro, this);
        }
        rowLimit = context.getConfig().getMaxRows();
        minRows = getCachedLimit(crIn);
        // unbounded starts true, so rowLimit has no effect until disableFetch is called.
        unbounded = true;
        CompareOp kind = crIn.getOperator();
        // Both DISTINCT forms set this flag; it decides whether null values are kept in the map
        // and written as NULL.
        distinctFrom = kind.equals(CompareOp.DISTINCT_FROM) || kind.equals(CompareOp.NOT_DISTINCT_FROM);
    }

    /**
     * Returns the name of the only record referenced by the non-aggregate
     * columns of this expression, or null if there is none or more than one
     * 
     * @param rcb AST node
     */
    private String getSingleValue(SqlExpression rcb) {
        if (rcb == null) {
            return null;
        }
        List<SelectItem> colList = QueryPlanner.collectColumns(rcb);
        if (colList.size() == 0) {
            return null;
        }
        String uk = null;
        for (SelectItem elem : colList) {
            // Aggregate columns are skipped, so an expression whose columns are all aggregates
            // returns null.
            if (elem.isAggregate()) {
                continue;
            }
            if (uk == null) {
                uk = elem.getRecord().getName();
            } else if (!StringUtil.equalsIgnoreCase(uk, elem.getRecord().getName())) {
                return null;
            }
        }
        return uk;
    }

    private int getCachedLimit(SqlExpression hcb) {
        // The setting is looked up by the condition's name; any other expression type, or a stored
        // value that is not a restricted-IN SlicingMode, yields -1.
        Object cached = hcb instanceof ConditionFilter ? getContext().getSession().getSetting(((ConditionFilter) hcb).getName()) : null;
        int limit = -1;
        if (cached instanceof SlicingMode && ((SlicingMode) cached).isRestrictedIn()) {
            limit = ((SlicingMode) cached).getLimit();
        }
        return limit;
    }

    private boolean updateRowLimit(ResultRowCursor ss) throws Exception {
        // Only the value -2 triggers estimation. Example: estimate 5 with minRows 10 gives 10;
        // estimate 0 or less gives -1, which shouldFetch treats as no cap. The method returns
        // true, so advanceCursor's result rests on isAfterLast alone.
        if (rowLimit == -2) {
            int estimated = countRows(ss);
            if (estimated <= 0) {
                rowLimit = -1;
            } else {
                rowLimit = estimated < minRows ? minRows : estimated;
            }
        }
        return true;
    }

    protected boolean isDistinctFrom() {
        return distinctFrom;
    }

    protected LimitRewriter getHelper() {
        return helper;
    }

    @Override
    public void accept(QueryExecutionContext exec) throws Exception {
        super.accept(exec);
    }

    @Override
    protected AbstractSelectItem createExecutor(SourceWrapper ro, String s, SqlExpression crIn, boolean related,
            DataAccessModel context, QueryExecutionContext exec) {
        // Copies share this operator's helper, so every copy rewrites limits against the same
        // outer statement.
        return new InFilterOperator(ro, s, (ConditionFilter) crIn, related, context, exec, helper);
    }

    /**
     * The result should be a single column
     */
    @Override
    protected boolean validateResult(ResultRowCursor sc) throws Exception {
        return sc.getColumnCount() == 1;
    }

    /**
     * Recompute only when reuse is requested and no rows were fetched and
     * the cursor was not reset
     */
    @Override
    protected boolean needsRecompute(boolean reuseResult) {
        return reuseResult && !rowsFetched && !cursorReset;
    }

    @Override
    protected SchemaSource createSubQueryCursor(BoundedRowSet q, TreeWalker rowSet) throws Exception {
        SchemaSource root = super.createSubQueryCursor(q, rowSet);
        // The limit rewrite runs on every subquery cursor, even when the session flag below is
        // empty.
        helper.rewriteLimit(root);
        String flag = getContext().getSession().getSetting("TableWithNativeOrderForSlicingKeys");
        if (StringUtil.isEmpty(flag)) {
            return root;
        }
        TableSource dm = root.getStatistics().getSource().getTree().getRoot();
        if (dm == null) {
            return root;
        }
        // Returning early on an empty flag or a null root leaves nativeOrdering at its previous
        // value; otherwise it becomes true only when the flag equals the root source's plain name,
        // ignoring case.
        nativeOrdering = StringUtil.equalsIgnoreCase(flag, dm.toPlainName());
        return root;
    }

    @Override
    protected ResultRowCursor runSubQuery(boolean related, int iteration) throws Exception {
        // A held cursor is reused so a capped read continues where it stopped.
        return cursor != null ? cursor : super.runSubQuery(related, iteration);
    }

    protected boolean advanceCursor(ResultRowCursor ss) throws Exception {
        try {
            // True when a cursor is already held; otherwise true only when ss.isAfterLast() holds,
            // and in that case updateRowLimit runs as well. The finally block normalises rowLimit
            // whether this returns or throws.
            return cursor != null || ss.isAfterLast() && updateRowLimit(ss);
        } finally {
            rowLimit = getContext().resolveType(rowLimit);
        }
    }

    protected boolean shouldFetch(int stepNumber) {
        // Example: with unbounded false and rowLimit 3, steps 0, 1 and 2 pass and no fourth row is
        // read; rowLimit 0 or -1 reads until the cursor stops it.
        return unbounded || rowLimit <= 0 || stepNumber < rowLimit;
    }

    protected void setCursor(boolean oo, ResultRowCursor ss) {
        // Computed before cursor is overwritten, because it tests whether a cursor was held before
        // this read.
        cursorReset = cursor == null && !oo;
        cursor = oo ? ss : null;
        rowsFetched = true;
    }

    /**
     * The cursor must be a single column row set that contains the row values
     * enclosed in the IN clause
     */
    @Override
    protected TreeNode2 buildResult(ResultRowCursor ss) throws Exception {
        if (ss == null) {
            return null;
        }
        // The first column's data type types both the map and every node built from the rows.
        int archive = ss.getColumns()[0].getDataType();
        DistinctValueMap target = new DistinctValueMap(archive, getContext());
        boolean oo;
        int stepNumber = 0;
        // The first step goes through advanceCursor and later ones through ss.isAfterLast().
        // stepNumber also counts skipped nulls, so nulls use up the cap.
        for (oo = advanceCursor(ss); oo && shouldFetch(stepNumber); oo = ss.isAfterLast()) {
            stepNumber++;
            Object usl = ss.getObject(0);
            if (usl == null && !isDistinctFrom()) {
                continue;
            }
            BaseNode2 bn = new BaseNode2(usl, archive, getContext().isCaseSensitive());
            // addIfAbsent is true only for a new key, so matchedKeys receives each distinct value
            // once, in read order.
            if (target.addIfAbsent(bn) && nativeOrdering) {
                matchedKeys.add(bn);
            }
        }
        setCursor(oo, ss);
        return target;
    }

    @Override
    public boolean keepsResult() {
        return cursor != null;
    }

    public boolean reset(boolean resultsOnly) {
        rowsFetched = false;
        // With resultsOnly the held cursor is dropped and true is returned; otherwise the cursor
        // stays and the result reports whether one is still held.
        if (resultsOnly) {
            cursor = null;
            return true;
        }
        return keepsResult();
    }

    /**
     * @param initForRow passed on to the evaluation of the sub query
     * @return the IN / IS [NOT] DISTINCT FROM clause built from the values
     *         (e.g. IN ('x-', NULL)), or null when there are none
     */
    public String buildSql(boolean initForRow) throws Exception {
        return buildInClause(initForRow);
    }

    public List<List<AbstractNode>> getPushdownPredicates(boolean related) throws Exception {
        try {
            // matchedKeys is cleared in finally, so the next call starts a fresh ordered list even
            // when conversion throws. An empty or null map gives null rather than an empty list.
            DistinctValueMap res = (DistinctValueMap) evaluate(related);
            return res == null || res.size() == 0 ? null : toPredicates(res);
        } finally {
            matchedKeys.clear();
        }
    }

    protected List<List<AbstractNode>> toPredicates(TreeNode2 res) throws Exception {
        List<List<AbstractNode>> where = new ArrayList<List<AbstractNode>>();
        DistinctValueMap target = (DistinctValueMap) res;
        // First-seen order is used when nativeOrdering is set, else the map's own key order. Leaf
        // nodes are skipped for IN but kept for DISTINCT forms; each kept value becomes a
        // one-element list holding its text as a STRING literal.
        for (TreeNode2 bn : nativeOrdering ? matchedKeys : target.keySet()) {
            if (!bn.isLeaf() || isDistinctFrom()) {
                String cnd = getContext().openCursor(false).toText(bn.getData());
                List<AbstractNode> op = new ArrayList<AbstractNode>();
                op.add(new NamedValueRef(new TypedValue(ValueType.STRING, cnd)));
                where.add(op);
            }
        }
        return where;
    }

    protected String buildInClause(boolean initForRow) throws Exception {
        DistinctValueMap target = (DistinctValueMap) evaluate(initForRow);
        if (target == null || target.size() == 0) {
            return null;
        }
        CompareOp kind = ((ConditionFilter) getParent()).getOperator();
        // IN and IS NOT DISTINCT FROM are matched explicitly; any other operator gets IS DISTINCT
        // FROM.
        String sql = kind.equals(CompareOp.IN) ? "IN (" : kind.equals(CompareOp.NOT_DISTINCT_FROM) ? "IS NOT DISTINCT FROM (" : "IS DISTINCT FROM (";
        StringBuilder op = new StringBuilder();
        op.append(sql);
        // Becomes true once any entry is written; if nothing is written the method returns null,
        // so IN over only a null key yields null instead of "IN (".
        boolean hasNull = false;
        for (TreeNode2 bn : target.keySet()) {
            if (hasNull) {
                op.append(", ");
            }
            // A leaf key stands for a null value, written as NULL only under DISTINCT forms and
            // otherwise left out.
            if (bn.isLeaf()) {
                if (isDistinctFrom()) {
                    op.append("NULL");
                    hasNull = true;
                }
                continue;
            }
            String cnd = getContext().openCursor(false).toText(bn.getData());
            if (cnd != null) {
                // Single quotes are doubled for SQL, so it's becomes 'it''s'.
                op.append("'").append(cnd.replace("'", "''")).append("'");
            }
            hasNull = true;
        }
        if (!hasNull) {
            return null;
        }
        op.append(")");
        return op.toString();
    }

    @Override
    public boolean standsFor(Object comp) {
        // Matches the source itself or, when the source is a SourceWrapper, the object it wraps.
        return getSource() == comp || (getSource() instanceof SourceWrapper && getSource().getSource() == comp);
    }

    public void enableFetch() {
        unbounded = true;
    }

    public void disableFetch() {
        unbounded = false;
    }

    /**
     * Skipped while a scan cursor is held
     */
    @Override
    public void resolve() throws Exception {
        if (cursor != null) {
            return;
        }
        super.resolve();
    }

    /**
     * Close the held scan cursor, if any, and resolve again
     */
    public void resetCursor() throws Exception {
        if (cursor != null) {
            try {
                // Close failures are ignored so the cursor is still dropped and resolve still
                // runs.
                cursor.close();
            } catch (Exception ign) {
            }
            cursor = null;
        }
        resolve();
    }

    /**
     * Estimate the number of rows in a scan cursor
     */
    public static int countRows(ResultRowCursor ss) throws Exception {
        // Checked in order: a cursor that estimates itself, then a Cursor3 wrapping an estimating
        // result set, then any other Cursor3's rowCount. Anything else gives 0, which
        // updateRowLimit turns into -1.
        if (ss instanceof ThrowingIntSupplier) {
            return ((ThrowingIntSupplier) ss).getAsInt();
        }
        if (ss instanceof Cursor3) {
            // A wrapper around an estimating result set delegates to it rather than using the
            // wrapper's rowCount().
            if (ss instanceof ResultSetWrapper && ((ResultSetWrapper) ss).getResultSet() instanceof ThrowingIntSupplier) {
                return ((ThrowingIntSupplier) ((ResultSetWrapper) ss).getResultSet()).getAsInt();
            }
            return ((Cursor3) ss).rowCount();
        }
        return 0;
    }

    /**
     * Built from the outer statement: its select, its variable catalog and the key table sources.
     * indexes caches the columns found by the first strict column check and is not looked up
     * again.
     */
    public static class LimitRewriter {

        private BoundedRowSet            table;
        private ConnectionView   catalog;
        private List<TableSource>             keyColumns;
        private ColumnDescriptor[]            indexes;

        public LimitRewriter(StatementHandle bulk, List<TableSource> keys) {
            table = bulk.getStatistics().getSource().asSelect();
            catalog = bulk.getVariables();
            keyColumns = keys;
        }

        /**
         * True when the expression blocks the limit rewrite. Under strict, a column must be a
         * primary key of its table; an unqualified column resolves to the single key table, and
         * with zero or several key tables it blocks. Aggregate calls always block; node kinds not
         * listed return false.
         */
        private boolean hasUnindexedRef(AbstractNode n, boolean strict) throws Exception {
            if (n instanceof NamedColumn && strict) {
                TableSource rel = ((NamedColumn) n).getTable();
                if (rel == null) {
                    if (keyColumns.size() != 1) {
                        return true;
                    }
                    rel = keyColumns.get(0);
                }
                if (indexes == null) {
                    indexes = catalog.findColumns(rel.getSchema(), rel.getTable(), rel.getName());
                    if (indexes == null) {
                        // A table whose columns cannot be found blocks the rewrite.
                        return true;
                    }
                }
                for (ColumnDescriptor col : indexes) {
                    // Table and column names are matched case-insensitively against primary-key
                    // columns only.
                    if (col.isPrimaryKey() && StringUtil.equalsIgnoreCase(col.getTable(), rel.getName())
                            && StringUtil.equalsIgnoreCase(col.getColumnName(), ((NamedColumn) n).getLabel())) {
                        return false;
                    }
                }
                return true;
            } else if (n instanceof NodeSequence) {
                AbstractNode[] items = ((NodeSequence) n).getNodes();
                for (AbstractNode nl : items) {
                    if (hasUnindexedRef(nl, strict)) {
                        return true;
                    }
                }
            } else if (n instanceof ArithmeticExpr) {
                return hasUnindexedRef(((ArithmeticExpr) n).getLeft(), strict) || hasUnindexedRef(((ArithmeticExpr) n).getRight(), strict);
            } else if (n instanceof FunctionCallExpr) {
                if (SqlTypes.isAggregateName(((FunctionCallExpr) n).getName())) {
                    return true;
                }
                for (AbstractNode nx : ((FunctionCallExpr) n).getArguments()) {
                    if (hasUnindexedRef(nx, strict)) {
                        return true;
                    }
                }
            } else if (n instanceof AndCondition) {
                return hasUnindexedRef(((AndCondition) n).getLeft(), strict) || hasUnindexedRef(((AndCondition) n).getRight(), strict);
            } else if (n instanceof ComparisonCondition) {
                return hasUnindexedRef(((ComparisonCondition) n).getLeft(), strict) || hasUnindexedRef(((ComparisonCondition) n).getRight(), strict);
            }
            return false;
        }

        /**
         * Requires a writable, visible SelectQuery with no new columns and no start condition, no
         * blocking entries, no aggregates in the select list, and exactly one FROM item.
         */
        private boolean isEligibleTable(BoundedRowSet query, boolean strict) throws Exception {
            if (query == null || !(query instanceof SelectQuery)) {
                return false;
            }
            if (query.isReadOnly() || query.isHidden()) {
                return false;
            }
            if (query.newColumns() != null && !query.newColumns().isEmpty()) {
                return false;
            }
            if (((SelectQuery) query).getStartCondition() != null) {
                return false;
            }
            for (NamedTypeBase tn : query.createEntries()) {
                if (hasUnindexedRef(tn, strict)) {
                    return false;
                }
            }
            for (ResultColumn cl : query.getRows()) {
                // Select-list expressions are always checked non-strict, so only aggregate calls
                // there block.
                if (hasUnindexedRef(cl.getExpression(), false)) {
                    return false;
                }
            }
            CloneableList<TableSource> vals = ((SelectQuery) query).getFromItems();
            return vals != null && vals.size() == 1;
        }

        public void rewriteLimit(SchemaSource root) throws Exception {
            BoundedRowSet q = root.getStatistics().getSource().asSelect();
            // Each guard returns without change. The rewrite needs no bounds on the subquery, an
            // upper bound and empty row list on the outer select, both eligible (the subquery
            // strictly), the same root name and table, and a fallback that is a
            // CriticalExtensionNode over this exact subquery with an operand that passes the
            // strict check.
            if (q == null || q.getUpperBound() != null) {
                return;
            }
            if (q.getLowerBound() != null) {
                return;
            }
            if (table.getUpperBound() == null) {
                return;
            }
            if (!table.getRows().isEmpty()) {
                return;
            }
            if (!isEligibleTable(table, false)) {
                return;
            }
            if (!isEligibleTable(q, true)) {
                return;
            }
            if (!StringUtil.equalsIgnoreCase(table.getRoot().getName(), q.getRoot().getName())) {
                return;
            }
            if (!StringUtil.equalsIgnoreCase(table.getRoot().getTable(), q.getRoot().getTable())) {
                return;
            }
            AbstractUpdateCommand fallback = table.getFallback();
            if (fallback == null) {
                return;
            }
            if (!(fallback instanceof CriticalExtensionNode) || ((CriticalExtensionNode) fallback).getParameters() != q) {
                return;
            }
            if (hasUnindexedRef(((CriticalExtensionNode) fallback).getOperand(), true)) {
                return;
            }
            int limit = table.getUpperIndex();
            if (limit < 0) {
                return;
            }
            int offs = table.getLowerIndex();
            if (offs > 0) {
                // The offset is added to the limit: limit 10 with offset 5 sets the subquery bound
                // to 15, covering rows up to the end of the outer window.
                limit += offs;
            }
            // The bound is stored as NUMBER literal text built from the integer.
            q.setUpperBound(new NamedValueRef(new TypedValue(ValueType.NUMBER, String.valueOf(limit))));
        }
    }


}
