/*
 * Builds the SQL sent for one SELECT. It gathers the select-list expressions reachable from the
 * supplied table sources, sorts them by end position and sorts them into plain root nodes, one
 * nested "leading" node, one ORDER BY "trailing" node and window-function groups. It binds column
 * references to column descriptors, expanding "*" into one item per descriptor, and writes a
 * SELECT ... FROM prefix per table. A JoinPushdownPlanner completes each prefix into parsed
 * statements. PIVOT/UNPIVOT sources are rewritten into nested selects, and `handle` picks a row
 * reader. `setItems` must come before `getSelectList`, and `setNodes(0, …)` and `setRange` must
 * run before any method that uses the planner.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps per-query planning state. Most lists are filled lazily by the first `getSelectList` call
 * and are then reused until the object is discarded.
 */
public class QueryPlanner implements SessionApi {
    private boolean closed = false;
    private int offset;
    private int rowCount;
    /**
     * Table sources given by `setItems`. The items of each value are the starting points that
     * `getSelectList` climbs from to reach top-level nodes.
     */
    private TreeMap<String, SelectItemList> tableSources;
    /**
     * Null until `getSelectList` first runs. After that it is the cached, end-position-ordered
     * select list, and later calls return it unchanged.
     */
    private List<SqlExpression> rootNodes;
    /**
     * A fresh empty list is created each time the select list is computed. It is handed to the
     * planner, and `resolveAll` reads its first two entries as WindowOrderBy nodes when it is not
     * empty.
     */
    private List<SqlExpression> outputNodes;
    /**
     * Counts the root nodes that have no partition, no order by and are not constant. `resolveAll`
     * adjusts it when a "*" expands into several columns.
     */
    private int plainCount;
    /**
     * Head is the nested top-level node found last in `getSelectList`, followed by its flattened
     * descendants. Only the head is used for column collection and resolution.
     */
    private List<SqlExpression> leadingNodes;
    /**
     * Built the same way as the leading list, from an ORDER BY node without partition, but only
     * when merging is enabled.
     */
    private List<SqlExpression> trailingNodes;
    /**
     * One list per outermost window-function node, in end-position order, each holding that node's
     * transformed flattened children.
     */
    private List<List<SqlExpression>> groupedNodes;
    private boolean mergeEnabled;
    private QueryExecutionContext context;
    /**
     * Table lists keyed by ordinal. Entry 0 drives criteria planning in `setRange` and sort
     * binding in `bindSortItems`, so it must be set before those run.
     */
    private HashMap<Integer, List<TableSource>> tableGroups;
    /**
     * Created once by the first `setRange`. Every method that delegates to it fails with a null
     * reference if called before then.
     */
    private JoinPushdownPlanner planner;
    /**
     * Every SelectItem leaf of the root nodes plus those of the leading and trailing heads. It is
     * replaced on each `buildColumnList` call.
     */
    private List<SelectItem> allColumns;
    /**
     * Column items whose name changed during normalization, mapped to the new name.
     * `bindColumnAliases` fills it and `resolveNode` uses it when building lookup keys.
     */
    private Hashtable<SelectItem, String> aliasOverrides;
    /**
     * Tree walkers registered per row set through `setWalker`. `resolveAll` resolves the cursors
     * of every registered walker against each table.
     */
    private Hashtable<BoundedRowSet, TreeWalker> handlersByPlan;
    /**
     * Display names matched against this list, case-insensitively on the namespace, are left out
     * of "*" expansion.
     */
    private CloneableList<NamedTypeBase> filterColumns;
    /**
     * Extra condition nodes that `setRange` plans together with the select list.
     */
    private List<ConditionNode> extraNodes;
    /**
     * ORDER BY items that `getSelectList` turns into one WindowOrderBy root node when the list is
     * not empty.
     */
    private CloneableList<ResultColumn> sortItems;
    /**
     * Output column list used to resolve positional ORDER BY items such as "ORDER BY 2".
     */
    private CloneableList<NamedTypeBase> outputColumns;

    /**
     * Holds the planned statements, whether more work remains and a count. The getters return the
     * stored array itself.
     */
    class ExecutionResult implements PlannedStatements {
        private SqlStatement[] statements;
        private boolean more;
        private int count;

        public ExecutionResult(final SqlStatement[] statements, final boolean more, final int count) {
            this.statements = statements;
            this.more = more;
            this.count = count;
        }

        @Override
        public SqlStatement[] getStatements() {
            return this.statements;
        }

        @Override
        public boolean hasMore() {
            return this.more;
        }

        @Override
        public int getCount() {
            return this.count;
        }
    }
    /**
     * Orders expressions by ascending end position. For example, nodes ending at 12 and 30 compare
     * as 12 - 30 = -18, so the first node sorts before the second.
     */
    public class ColumnOrderComparator implements Comparator {

        public int compareNodes(final SqlExpression oa, final SqlExpression ob) {
            return oa.getEnd() - ob.getEnd();
        }

        @Override
        public int compare(final Object oa, final Object ob) {
            return this.compareNodes((SqlExpression)oa, (SqlExpression)ob);
        }
    }
    /**
     * `rootNodes` stays null here, which makes the first `getSelectList` call build the select
     * list.
     */
    public QueryPlanner(final QueryExecutionContext context) {
        this.plainCount = 0;
        this.leadingNodes = new ArrayList<SqlExpression>();
        this.trailingNodes = new ArrayList<SqlExpression>();
        this.groupedNodes = new ArrayList<List<SqlExpression>>();
        this.mergeEnabled = false;
        this.tableGroups = new HashMap<Integer, List<TableSource>>();
        this.aliasOverrides = new Hashtable<SelectItem, String>();
        this.handlersByPlan = new Hashtable<BoundedRowSet, TreeWalker>();
        this.offset = 0;
        this.rowCount = 0;
        this.context = context;
    }

    /**
     * A node is plain when it has no partition, no ORDER BY and is not a constant. Window and sort
     * nodes therefore do not count.
     */
    private static boolean isPlainNode(final SqlExpression n) {
        return !n.hasPartition() && !n.hasOrderBy() && !n.isConstant();
    }

    /**
     * Rebuilds `allColumns` from the root nodes and the heads of the leading and trailing lists.
     * With `bMark`, it also enables an analytic-dimension column of a non-plain node when no plain
     * node uses the same table and column. Keys are record name plus column text, lowercased:
     * record "Orders" with text "Id" gives "ordersid".
     */
    private void buildColumnList(final boolean bMark) throws Exception {
        final List<SelectItem> columns = new ArrayList<SelectItem>();
        int i = 0;
        // The first pass records every plain column before any non-plain one is checked. Without
        // it, a plain use appearing later in the list would not stop an earlier analytic use from
        // being enabled.
        final HashSet<String> hsPlainColumns = bMark ? new HashSet<String>() : null;
        if (hsPlainColumns != null) {
            for (final SqlExpression expr : this.rootNodes) {
                if (isPlainNode(expr)) {
                    for (final SelectItem col : collectColumns(expr)) {
                        if (col.getSecondaryBuffer() instanceof NamedTypeBase) {
                            hsPlainColumns.add((col.getRecord().getName() + col.getText()).toLowerCase());
                        }
                    }
                }
            }
        }
        for (final SqlExpression expr : this.rootNodes) {
            final List<SelectItem> cols = collectColumns(expr);
            columns.addAll(cols);
            if (hsPlainColumns != null) {
                for (final SelectItem col : cols) {
                    final AbstractNode orb = col.getSecondaryBuffer();
                    if (orb instanceof NamedTypeBase) {
                        String sKey = col.getRecord().getName() + col.getText();
                        sKey = sKey.toLowerCase();
                        // Only root nodes without partition, order by or constant count as plain;
                        // their columns are collected before the others are checked.
                        if (isPlainNode(expr)) {
                            hsPlainColumns.add(sKey);
                        }
                        else if (this.context.getStatementCache().getAnalyticDimension(orb) == AnalyticDimensionType.analyticDimension && !hsPlainColumns.contains(sKey)) {
                            col.setEnabled(true);
                        }
                    }
                }
            }
            ++i;
        }
        // The head's columns go after all root-node columns, so their positions follow the select
        // list.
        final List<SelectItem> tail = new ArrayList<SelectItem>();
        // only the head node of the leading and trailing lists contributes columns
        for (final SqlExpression expr2 : this.leadingNodes) {
            tail.addAll(collectColumns(expr2));
            break;
        }
        for (final SqlExpression expr2 : this.trailingNodes) {
            tail.addAll(collectColumns(expr2));
            break;
        }
        for (final SelectItem col2 : tail) {
            columns.add(col2);
        }
        // Each aggregate item that is not a subquery is visited by the execution context once the
        // full list is known.
        for (final SelectItem col2 : columns) {
            if (col2.isAggregate() && !(col2 instanceof SubQueryNode)) {
                col2.accept(this.context);
            }
        }
        this.allColumns = columns;
    }

    /**
     * Walks the children depth-first. FlagHolder children are kept as they are without descending.
     * Other children are replaced by their own flattened descendants, or kept when they have none.
     * The result lists leaves in tree order.
     */
    private List<SqlExpression> flattenNodes(final List<FlagHolder> children) {
        final List<SqlExpression> items = new ArrayList<SqlExpression>();
        for (final SqlExpression child : children) {
            if (child instanceof FlagHolder) {
                items.add(child);
            }
            else {
                final List<FlagHolder> exprChildren = child.getChildren();
                if (exprChildren != null && exprChildren.size() != 0) {
                    items.addAll(this.flattenNodes(exprChildren));
                }
                else {
                    items.add(child);
                }
            }
        }
        return items;
    }

    /**
     * Climbs to the topmost ancestor and reports whether it is a SubqueryCursor. `resolveNode`
     * uses this to compare table names instead of aliases.
     */
    private boolean isRootedAt(SqlExpression orb) {
        while (orb.getParent() != null) {
            orb = orb.getParent();
        }
        return orb instanceof SubqueryCursor;
    }

    /**
     * Returns false when no filter list has been set. Otherwise it does a case-insensitive match
     * of the name against each entry's namespace.
     */
    private boolean containsFilterColumn(final String name) {
        if (this.filterColumns != null) {
            for (final NamedTypeBase nt : this.filterColumns) {
                if (StringUtils.equalsIgnoreCase(name, nt.getNamespace())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves children first, splicing each child's "*" expansion into this node through
     * `replaceChild`. A SelectItem of a different table returns null. A "*" item returns its
     * expansion list, and a single column is bound in place and returns null. Bound columns get
     * position ordinal + descriptor ordinal: ordinal 3 and descriptor ordinal 2 give 5.
     */
    private List<SelectItem> resolveNode(final boolean complexQuery, final boolean useParent, final Hashtable<String, List<ColumnDescriptor>> columnInfoEx, final ColumnDescriptor[] colInfos, final SqlExpression orb, final TableSource table, final int ordinal) throws Exception {
        final List<FlagHolder> children = orb.getChildren();
        List<SelectItem> newCols = null;
        if (children != null) {
            for (final FlagHolder child : children) {
                newCols = this.resolveNode(complexQuery, useParent, columnInfoEx, colInfos, child, table, ordinal);
                if (newCols == null) {
                    continue;
                }
                for (final SelectItem newCol : newCols) {
                    orb.replaceChild(child, newCol);
                }
                newCols = null;
            }
        }
        if (orb instanceof SelectItem) {
            final SelectItem col = (SelectItem)orb;
            final boolean usePrm = this.isRootedAt(orb);
            // Items under a SubqueryCursor root match on the table name, and all others on the
            // table alias, both case-insensitively.
            final String recname = usePrm ? col.getRecord().getName() : col.getRecord().getAlias();
            final String tabname = usePrm ? table.getName() : table.getAlias();
            if (!StringUtils.equalsIgnoreCase(recname, tabname)) {
                return null;
            }
            boolean found = false;
            // The list is returned even when every descriptor was filtered out, so the caller sees
            // an empty expansion rather than null.
            if (StringUtils.equalsIgnoreCase(col.getText(), "*")) {
                newCols = new ArrayList<SelectItem>();
                found = true;
                final boolean checkDups = this.getContext().getQueryOptions().isDedupeColumns();
                final HashSet<String> hsColNames = checkDups ? new HashSet<String>() : null;
                for (final ColumnDescriptor cinfo : colInfos) {
                    // With `useParent`, only descriptors whose source name equals this table's
                    // alias are expanded. This keeps columns of the other joined tables out.
                    if (!useParent || StringUtils.equalsIgnoreCase(cinfo.getSourceName(), table.getAlias())) {
                        if (!this.containsFilterColumn(cinfo.getDisplayName())) {
                            // With deduplication on, the key is display name plus source name,
                            // lowercased. A second descriptor "ID"/"o" after "id"/"O" is skipped.
                            if (checkDups) {
                                final String sKey = cinfo.getDisplayName() + cinfo.getSourceName();
                                if (hsColNames.contains(sKey.toLowerCase())) {
                                    continue;
                                }
                                hsColNames.add(sKey.toLowerCase());
                            }
                            // Each expanded column is a duplicate of the "*" item, rebound to one
                            // descriptor. The original "*" item itself is left unbound.
                            final SelectItem st = col.duplicate();
                            newCols.add(st);
                            st.applyUpdate(ordinal + cinfo.getOrdinal(), this.rebindColumnMeta(complexQuery, cinfo, table.getAlias()));
                        }
                    }
                }
            }
            else {
                ColumnDescriptor matched = null;
                // An aliased column first looks for a descriptor whose display name equals the
                // alias, before trying the column text.
                if (col.hasAlias()) {
                    for (final ColumnDescriptor candidate : colInfos) {
                        if (StringUtils.equalsIgnoreCase(candidate.getDisplayName(), col.getAlias())) {
                            matched = candidate;
                            break;
                        }
                    }
                }
                if (matched == null) {
                    // A name recorded by `bindColumnAliases` for this exact item replaces the
                    // item's text in the lookup key.
                    String cname = this.aliasOverrides.containsKey(col) ? this.aliasOverrides.get(col) : col.getText();
                    if (useParent) {
                        // Joined lookups append the record alias: text "ID" with alias "o" gives
                        // the key "id::o" after lowercasing.
                        cname = cname + "::" + col.getRecord().getAlias();
                    }
                    cname = cname.toLowerCase();
                    if (columnInfoEx.containsKey(cname)) {
                        final List<ColumnDescriptor> infos = columnInfoEx.get(cname);
                        // Two or more descriptors under one key mean the reference is ambiguous,
                        // and `throwAmbiguousColumn` is called before any of them is used.
                        if (infos.size() > 1) {
                            SelectBinder.throwAmbiguousColumn(infos.get(0).getDisplayName(), null);
                        }
                        matched = infos.get(0);
                    }
                }
                if (matched != null) {
                    found = true;
                    col.applyUpdate(ordinal + matched.getOrdinal(), this.rebindColumnMeta(complexQuery, matched, table.getAlias()));
                }
            }
            // Functions (items that report closed, as ProjectedRelation) that cannot be bound are
            // left alone; an unbound plain column is an error.
            if (!found && !col.isClosed()) {
                final String sqlColumn = orb.getName();
                final String scName = StringUtils.isEmpty(sqlColumn) ? orb.toSql() : (sqlColumn + "." + orb.toSql());
                throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Column or function '" + scName + "' is not recognized"));
            }
        }
        return newCols;
    }

    /**
     * Returns the descriptor unchanged for simple queries or for aliases with the given prefix.
     * Otherwise it builds a new ResultColumnInfo with the same fields, passing `tableAlias` where
     * the code places it. When "InternalTableName" is set, all extra key/value pairs are copied
     * and followed by "InternalTableName" with an empty value. Otherwise the extras argument is
     * null.
     */
    private ColumnDescriptor rebindColumnMeta(final boolean complexQuery, final ColumnDescriptor cinfo, final String tableAlias) {
        if (!complexQuery) {
            return cinfo;
        }
        if (tableAlias != null && tableAlias.startsWith("NESTED_QUERY_mq1234567890")) {
            return cinfo;
        }
        final String sInternalName = cinfo.getExtra("InternalTableName");
        List<String> args = null;
        if (sInternalName != null && sInternalName.length() > 0) {
            args = new ArrayList<String>();
            final String[] sExtraKeys = cinfo.listKeys();
            for (final String sKey : sExtraKeys) {
                args.add(sKey);
                args.add(cinfo.getExtra(sKey));
            }
            args.add("InternalTableName");
            args.add("");
        }
        // The table name is replaced by tableAlias, so the column appears under the alias of the enclosing
        // table.
        return new ResultColumnInfo(cinfo.getOrdinal(), cinfo.getCatalog(), cinfo.getSchema(), cinfo.getTable(), tableAlias, cinfo.getColumnName(), cinfo.getDisplayName(), cinfo.getDataType(), cinfo.getSize(), cinfo.getColumnSize(), cinfo.getPrecision(), cinfo.getScale(), cinfo.isDbGenerated(), cinfo.isOwnedByDb(), cinfo.isHidden(), cinfo.isNullable(), cinfo.isReadonly(), cinfo.isPrimaryKey(), cinfo.isAutoIncrement(), cinfo.getRemarks(), cinfo.getDefaultValue(), args);
    }

    /**
     * Groups select columns per table and appends each table to `top` in visiting order. A table
     * without a parent gets the columns of its alias. A table with a parent gets all columns
     * spread over its flattened tables.
     */
    private Hashtable<TableSource, List<SelectItem>> mapTableColumns(final TableSource table, final List<TableSource> top) throws Exception {
        final Hashtable<TableSource, List<SelectItem>> columnMap = new Hashtable<TableSource, List<SelectItem>>();
        List<SelectItem> columns;
        if (!table.hasParent()) {
            columns = this.findSessions(table.getAlias());
            columnMap.put(table, columns);
            top.add(table);
        }
        else {
            // distribute the columns over the flattened tables by table alias
            columns = this.findSessions(null);
            final List<TableSource> flat = SelectBinder.flattenTables(table);
            for (final TableSource tab : flat) {
                final String tabName = tab.getAlias();
                final List<SelectItem> ncol = new ArrayList<SelectItem>();
                columnMap.put(tab, ncol);
                top.add(tab);
                int j = 0;
                // `j` advances only when nothing was removed, because removal shifts the next
                // column into index `j`. A column whose name matches no flattened table's alias
                // stays in `columns` and goes into no group.
                while (j < columns.size()) {
                    final SelectItem st = columns.get(j);
                    if (tabName.equalsIgnoreCase(st.getName())) {
                        columns.remove(j);
                        ncol.add(st);
                    }
                    else {
                        ++j;
                    }
                }
            }
        }
        return columnMap;
    }

    @Override
    public void setEnabled(final boolean cl) {
        this.closed = cl;
    }

    @Override
    public void setItems(final TreeMap<String, SelectItemList> tableSources, final boolean mergeEnabled) {
        this.tableSources = tableSources;
        this.mergeEnabled = mergeEnabled;
    }

    /**
     * Binds the select list, then the leading and trailing heads, the registered walkers' cursors
     * and any window ORDER BY nodes, against every table in `top`. It finishes by rebuilding the
     * column list without analytic marking.
     */
    private void resolveAll(final List<SqlExpression> parts, final List<SqlExpression> everything, final TableSource table, final List<TableSource> top, final Hashtable<String, List<ColumnDescriptor>> columnInfoEx, final ColumnDescriptor[] colInfos, final int ordinal) throws Exception {
        final boolean complexQuery = table.hasNestedQuery();
        final boolean usePrm = table.hasParent();
        for (int i = 0; i < parts.size(); ++i) {
            final SqlExpression orb = parts.get(i);
            for (final TableSource table2 : top) {
                final List<SelectItem> newCols = this.resolveNode(complexQuery, usePrm, columnInfoEx, colInfos, orb, table2, ordinal);
                if (newCols == null || newCols.size() < 0) {
                    continue;
                }
                // replace the node by the columns it expanded to
                parts.remove(i);
                int insPos = i;
                for (final SelectItem st : newCols) {
                    parts.add(insPos++, st);
                }
                final int added = newCols.size() - 1;
                i += added;
                this.plainCount += added;
            }
        }
        for (final TableSource table3 : top) {
            for (final SqlExpression leading : this.leadingNodes) {
                this.resolveNode(complexQuery, usePrm, columnInfoEx, colInfos, leading, table3, ordinal);
                break;
            }
            for (final SqlExpression trailing : this.trailingNodes) {
                this.resolveNode(complexQuery, usePrm, columnInfoEx, colInfos, trailing, table3, ordinal);
                break;
            }
            final Iterator<TreeWalker> ite = this.handlersByPlan.values().iterator();
            while (ite.hasNext()) {
                final TreeWalker handler = ite.next();
                for (final SqlExpression node : handler.getCursors()) {
                    this.resolveNode(complexQuery, usePrm, columnInfoEx, colInfos, node, table3, ordinal);
                }
            }
            // When `everything` is not empty, its first two entries are cast to WindowOrderBy and
            // their children are resolved. At least two entries are therefore required.
            final WindowOrderBy wob = (everything.size() > 0) ? ((WindowOrderBy)everything.get(0)) : null;
            if (wob != null) {
                for (final SqlExpression child : wob.getChildList()) {
                    this.resolveNode(complexQuery, usePrm, columnInfoEx, colInfos, child, table3, ordinal);
                }
                final WindowOrderBy wob2 = (WindowOrderBy)everything.get(1);
                for (final SqlExpression child2 : wob2.getChildList()) {
                    this.resolveNode(complexQuery, usePrm, columnInfoEx, colInfos, child2, table3, ordinal);
                }
            }
        }
        this.buildColumnList(false);
    }

    @Override
    public void reset() throws Exception {
        if (this.rootNodes != null) {
            for (final SqlExpression oe : this.rootNodes) {
                oe.resolve();
            }
        }
        if (this.leadingNodes != null) {
            for (final SqlExpression n : this.leadingNodes) {
                n.resolve();
            }
        }
        if (this.trailingNodes != null) {
            for (final SqlExpression n : this.trailingNodes) {
                n.resolve();
            }
        }
    }

    /**
     * Hands the sorted root nodes to the context's schema walker, and does nothing when the
     * context has none.
     */
    private void publishNodes(final List<SqlExpression> cursors) throws Exception {
        final TreeWalker handler = this.context.getSchema();
        if (handler != null) {
            handler.walk(cursors);
        }
    }

    /**
     * Asks the planner for a join limit over table group 0 and the select list. Any result aborts
     * planning by throwing a JOIN_INVERSION modification exception that carries the pair.
     */
    private void checkJoinInversion() throws Exception {
        final SlotPair pair = this.planner.computeJoinLimit(this.getNodesAt(0), this.getSelectList());
        if (pair != null) {
            throw new QueryModificationException(QueryModificationException.ModificationType.JOIN_INVERSION, pair);
        }
    }

    @Override
    public void prepare(final TableSource table, final List<TableSource> top, final Hashtable<String, List<ColumnDescriptor>> columnInfoEx, final ColumnDescriptor[] colInfos, final int ordinal) throws Exception {
        this.resolveAll(this.getSelectList(), this.outputNodes, table, top, columnInfoEx, colInfos, ordinal);
    }

    @Override
    public QueryExecutionContext getContext() {
        return this.context;
    }

    private boolean requiresSort;

    /**
     * Captures the sort option. `buildStatements` reports more work whenever it is set, even if
     * the planner has no partial criteria.
     */
    @Override
    public void flush() {
        this.requiresSort = this.getContext().getQueryOptions().isSortRequired();
    }

    /**
     * Post-order collection: the SelectItem leaves of all children come before the node itself,
     * when the node is a SelectItem too.
     */
    public static List<SelectItem> collectColumns(final SqlExpression n) {
        final List<SelectItem> columns = new ArrayList<SelectItem>();
        final List<FlagHolder> children = n.getChildren();
        if (children != null) {
            for (final SqlExpression child : children) {
                columns.addAll(collectColumns(child));
            }
        }
        if (n instanceof SelectItem) {
            columns.add((SelectItem)n);
        }
        return columns;
    }

    /**
     * Writes schema, table and name joined by dots. Each present part goes through
     * `appendBracketed`, and the dot is added only after an earlier part was written. A non-empty
     * alias adds " AS alias", and an applied function's SQL is appended directly after.
     */
    private StringBuilder appendTableRef(StringBuilder query, final TableSource table) throws Exception {
        boolean flag = false;
        if (table.getSchema() != null) {
            query = ColumnReference.appendBracketed(query, table.getSchema());
            flag = true;
        }
        if (table.getTable() != null) {
            if (flag) {
                query.append(".");
            }
            query = ColumnReference.appendBracketed(query, table.getTable());
            flag = true;
        }
        if (table.getName() != null) {
            if (flag) {
                query.append(".");
            }
            query = ColumnReference.appendBracketed(query, table.getName());
        }
        final String sAlias = table.getAlias();
        if (!StringUtils.isEmpty(sAlias)) {
            query.append(" AS ");
            query = ColumnReference.appendBracketed(query, sAlias);
        }
        final ColumnScope ordObj = table.getAppliedFunction();
        if (ordObj != null) {
            query.append(DatabaseDriver.createDefault().getSqlFromOrb(ordObj));
        }
        return query;
    }

    /**
     * The planner splits the query into one or more tails. Each tail is appended after a space to
     * the same SELECT prefix, then parsed and bound. The result's "more" flag is set by partial
     * criteria or the sort option, and its count is the planner's offset.
     */
    private ExecutionResult buildStatements(final StringBuilder query, final List<TableSource> referencedTables, final TableSource mainTable, final String orderClause, final boolean flag, final ConnectionContext cs) throws Exception {
        final JoinPushdownPlanner.PushdownResult pr = this.planner.buildQueries(this.getSelectList(), referencedTables, mainTable, this.outputNodes, orderClause, flag);
        final String[] queries = pr.getQueries();
        final SqlStatement[] statements = new SqlStatement[queries.length];
        int pos = 0;
        for (final String qry : queries) {
            final StringBuilder sb = new StringBuilder(query);
            sb.append(" ").append(qry);
            SqlStatement dq = SqlStatement.parse(sb.toString());
            final SqlParameterList options = this.context.getCatalog();
            // Parameters are bound only when the context holds a non-empty parameter list, using
            // the connection's date format.
            if (options != null && options.size() > 0) {
                ParameterBinder.bind(dq, this.context.getCatalog(), cs.getDateFormat());
            }
            // Alias binding and the session rewrite need a parse tree root. Statements that parse
            // without one are stored as parsed.
            if (dq.getTree().getRoot() != null) {
                this.bindColumnAliases(cs, dq);
                dq = ColumnRewriter.rewriteWithSession(dq, (CacheConnectionBase)this.context.getSettings().getProxy());
            }
            statements[pos] = dq;
            ++pos;
        }
        return new ExecutionResult(statements, pr.getPartialCriteria() || this.requiresSort, pr.getOffset());
    }

    /**
     * Snapshots the select entries before and after normalization and pairs them by position. When
     * a renamed entry's original namespace equals a column item's text and its source namespace
     * equals that item's record alias, the new name is recorded for the item. Overrides from
     * earlier statements are cleared first.
     */
    private void bindColumnAliases(final ConnectionContext cs, final SqlStatement dq) throws Exception {
        this.aliasOverrides.clear();
        final CloneableList<NamedTypeBase> lst_orig = (CloneableList<NamedTypeBase>)dq.asSelect().createEntries().clone();
        SqlStatement.normalize(dq, cs, cs.getTransport());
        final CloneableList<NamedTypeBase> lst_repl = (CloneableList<NamedTypeBase>)dq.asSelect().createEntries().clone();
        for (int i = 0; i < lst_orig.size(); ++i) {
            final NamedTypeBase nt1 = lst_orig.get(i);
            final NamedTypeBase nt2 = lst_repl.get(i);
            if (!StringUtils.equalsIgnoreCase(nt1.getNamespace(), nt2.getNamespace())) {
                for (final SelectItem st : this.allColumns) {
                    if (StringUtils.equalsIgnoreCase(st.getText(), nt1.getNamespace())) {
                        final String str = (st.getRecord() == null) ? "" : st.getRecord().getAlias();
                        if (nt1.getSourceNode() != null && StringUtils.equalsIgnoreCase(str, nt1.getSourceNode().getNamespace())) {
                            this.aliasOverrides.put(st, nt2.getNamespace());
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes "SELECT [DISTINCT]" and the per-table column lists, then any PIVOT/UNPIVOT call per
     * table and the FROM clause. Tables with no columns or with a "*" column are written as one
     * whole-table entry. Only the first such table, when every table is empty, may instead get an
     * expanded column list.
     */
    private StringBuilder buildSelectSql(final TableSource mainTable, final List<TableSource> referencedTables, final Hashtable<TableSource, List<SelectItem>> groups, final boolean isDistinct, final ConnectionContext cs) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        if (isDistinct) {
            query.append("DISTINCT ");
        }
        // `checkAll` stays true only when every referenced table has an empty column list. It is
        // cleared after the first whole-table entry, so later tables do not repeat the expansion.
        boolean checkAll = true;
        for (final TableSource table : referencedTables) {
            final List<SelectItem> lst = groups.get(table);
            if (lst.size() > 0) {
                checkAll = false;
                break;
            }
        }
        boolean hasVal = false;
        for (final TableSource table : referencedTables) {
            final List<SelectItem> columnList = groups.get(table);
            final boolean isEmpty = columnList.size() == 0;
            boolean hasAst = false;
            boolean hasFunc = false;
            for (final SelectItem col : columnList) {
                hasAst = (hasAst || StringUtils.equalsIgnoreCase(col.getAlias(), "*"));
                hasFunc = (hasFunc || col.isClosed() || col.hasAlias());
            }
            // With deduplication on, "*" has already been expanded into separate columns, so a
            // non-empty list is never written as a whole-table entry.
            if (this.getContext().getQueryOptions().isDedupeColumns() && columnList.size() > 0) {
                hasAst = false;
            }
            if (isEmpty || hasAst) {
                final DatabaseDriver dd = DatabaseDriver.createDefault();
                final CloneableList<NamedTypeBase> lst = new CloneableList<NamedTypeBase>();
                if (columnList.size() > 0 || checkAll) {
                    lst.add(new NotNullCriteria((groups.size() > 0) ? table : null));
                }
                // The column list is expanded only for a table that is not pushed down by the
                // planner. If `expandTableColumns` returns null, the whole-table entry stays.
                if (checkAll && columnList.size() == 0 && !this.contains(mainTable)) {
                    final CloneableList<NamedTypeBase> rt = expandTableColumns(cs, table);
                    if (rt != null) {
                        lst.clear();
                        lst.addAll(rt);
                    }
                }
                if (lst.size() > 0) {
                    if (hasVal) {
                        query.append(", ");
                    }
                    query.append(dd.getSqlFromXqbs(lst));
                    hasVal = true;
                }
                checkAll = false;
            }
            // Explicit columns are written unless the list has a "*" without any function or
            // aliased column. When "*" is present, only closed or aliased columns are added next
            // to the whole-table entry.
            if (!hasAst || hasFunc) {
                for (final SelectItem col : columnList) {
                    if (hasAst && !col.isClosed() && !col.hasAlias()) {
                        continue;
                    }
                    query = col.describe(hasVal ? query.append(", ") : query);
                    hasVal = true;
                }
            }
            if (table.getCondition() == null) {
                continue;
            }
            // A table carrying a pivot condition gets an extra call whose arguments are the
            // parameters, the return type for UNPIVOT only, and each named condition column
            // rebound to this table.
            final RoutineInfo rinfo = table.getCondition();
            final CloneableList<AbstractNode> args = new CloneableList<AbstractNode>();
            args.add(rinfo.getParameters());
            if (rinfo.getSchema() == PivotType.UNPIVOT) {
                args.add(rinfo.getReturnType());
            }
            for (final AbstractNode col2 : rinfo.getColumns()) {
                if (col2 instanceof NamedTypeBase) {
                    args.add(this.rebaseColumn((NamedTypeBase)col2, table));
                }
            }
            final String sFuncName = (rinfo.getSchema() == PivotType.PIVOT) ? "_@@@PIVOT@@@_" : "_@@@UNPIVOT@@@_";
            final FunctionCallExpr ef = StringUtils.isEmpty(table.getAlias()) ? new FunctionCallExpr(sFuncName, args) : new FunctionCallExpr(sFuncName, table.getAlias(), args);
            final CloneableList<NamedTypeBase> lst = new CloneableList<NamedTypeBase>();
            lst.add(ef);
            query.append(", ").append(DatabaseDriver.createDefault().getSqlFromXqbs(lst));
        }
        final String inName = mainTable.getName();
        // Dummy table names get no FROM clause. Otherwise the source comes from the parent, the
        // value, or the table reference, checked in that order.
        if (!SqlTypes.isDummyName(inName)) {
            query.append(" FROM ");
            if (mainTable.hasParent()) {
                query.append(DatabaseDriver.createDefault().getSqlFromRtb(mainTable.getParent()));
            }
            else if (mainTable.hasValue()) {
                query.append(DatabaseDriver.createDefault().getSqlFromUtb(mainTable.getValue()));
            }
            else {
                query = this.appendTableRef(query, mainTable);
            }
        }
        return query;
    }

    /**
     * Picks the columns that stand in for "*". When the table name is a dummy name or asterisk
     * projection is not preserved, it uses every pseudo-column, or else the first column not
     * flagged "IsPseudoColumn", or else the first column. It returns null when there are no
     * descriptors. Otherwise it either expands "*" by parsing and rewriting "SELECT * FROM name",
     * or returns a single whole-table entry.
     */
    public static CloneableList<NamedTypeBase> expandTableColumns(final ConnectionContext cs, final TableSource mainTable) throws Exception {
        final boolean dummy = SqlTypes.isDummyName(mainTable.getName());
        final boolean keepProjection = cs.getBooleanProperty(DriverProperty.PreserveAsteriskProjection, false);
        if (dummy || !keepProjection) {
            final ColumnDescriptor[] cols = dummy ? DummyReader.createDefault().getColumns() : cs.getColumns(mainTable.getSchema(), mainTable.getTable(), mainTable.getName());
            if (cols.length == 0) {
                return null;
            }
            CloneableList<NamedTypeBase> lst = null;
            for (final ColumnDescriptor col : cols) {
                if (col.isPseudoColumn()) {
                    if (lst == null) {
                        lst = new CloneableList<NamedTypeBase>();
                    }
                    lst.add(markImplicit(new NamedColumn(mainTable, col.getColumnName()), col));
                }
            }
            if (lst != null) {
                return lst;
            }
            for (final ColumnDescriptor col : cols) {
                if (!StringUtils.equalsIgnoreCase(col.getExtra("IsPseudoColumn"), "true")) {
                    lst = new CloneableList<NamedTypeBase>();
                    lst.add(markImplicit(new NamedColumn(mainTable, col.getColumnName()), col));
                    break;
                }
            }
            if (lst != null) {
                return lst;
            }
            lst = new CloneableList<NamedTypeBase>();
            lst.add(markImplicit(new NamedColumn(mainTable, cols[0].getColumnName()), cols[0]));
            return lst;
        }
        if (cs.getBooleanProperty(DriverProperty.ExpandAsteriskColumn, false)) {
            final SqlStatement dq = SqlStatement.parse("SELECT * FROM " + mainTable.toPlainName());
            return ColumnRewriter.rewriteWithSession(dq, (CacheConnectionBase)cs.getProxy()).asSelect().createEntries();
        }
        final CloneableList<NamedTypeBase> lst = new CloneableList<NamedTypeBase>();
        lst.add(new NotNullCriteria(mainTable));
        return lst;
    }

    /**
     * Marks a generated column as implicit by attaching its descriptor extended with
     * "implicit_item" set to "yes".
     */
    private static NamedTypeBase markImplicit(final NamedColumn nc, final ColumnDescriptor y) {
        final Hashtable<String, String> hs = new Hashtable<String, String>();
        hs.put("implicit_item", "yes");
        nc.setHolder(new ExpressionHolder(ColumnDescriptor.withExtensions(y, hs)));
        return nc;
    }

    @Override
    public void add(final TableSource table) throws Exception {
        final List<TableSource> uniqueTables = new ArrayList<TableSource>();
        uniqueTables.add(table);
        this.planner.getPushdownMap(this.getSelectList(), uniqueTables, table, this.outputNodes, false);
    }

    @Override
    public List<SqlExpression> getSelectList() throws Exception {
        if (this.rootNodes != null) {
            return this.rootNodes;
        }
        SqlExpression leading = null;
        SqlExpression trailing = null;
        HashSet<SqlExpression> subqueries = null;
        final HashSet<SqlExpression> uniqueNodes = new HashSet<SqlExpression>();
        for (final SelectItemList li : this.tableSources.values()) {
            for (SqlExpression n : li.getItems()) {
                // climb to the top node, remembering the outermost window functions on the way
                while (true) {
                    if (n.getParent() == null) {
                        break;
                    }
                    // Only the outermost window function of each nested chain is recorded.
                    if (n.isInWindowFunction() && !n.getParent().isInWindowFunction()) {
                        if (subqueries == null) {
                            subqueries = new HashSet<SqlExpression>();
                        }
                        subqueries.add(n);
                    }
                    n = n.getParent();
                }
                // A nested top becomes the leading node. If several items lead to nested tops, the
                // last one visited wins.
                if (n.isNested()) {
                    leading = n;
                }
                else {
                    // With merging on, an ORDER BY top without partition becomes the trailing node
                    // and is kept out of the root list.
                    if (this.mergeEnabled && n.hasOrderBy() && !n.hasPartition()) {
                        trailing = n;
                        continue;
                    }
                    if (n.isInWindowFunction()) {
                        if (subqueries == null) {
                            subqueries = new HashSet<SqlExpression>();
                        }
                        subqueries.add(n);
                    }
                    // Several table items often climb to the same top node. The set keeps one
                    // entry per node, compared by the node's equals and hashCode.
                    if (uniqueNodes.contains(n)) {
                        continue;
                    }
                    uniqueNodes.add(n);
                }
            }
        }
        if (leading != null) {
            this.leadingNodes = this.flattenNodes(leading.getChildren());
            this.leadingNodes.add(0, leading);
        }
        if (trailing != null) {
            this.trailingNodes = this.flattenNodes(trailing.getChildren());
            this.trailingNodes.add(0, trailing);
        }
        if (subqueries != null) {
            final List<SqlExpression> lst = new ArrayList<SqlExpression>();
            for (final SqlExpression n2 : subqueries) {
                lst.add(n2);
            }
            // Window nodes are sorted by end position first, so `groupedNodes` follows their order
            // in the statement and not the hash order of the set.
            Collections.sort(lst, new ColumnOrderComparator());
            for (final SqlExpression n2 : lst) {
                final List<FlagHolder> children = n2.getChildren();
                final List<SqlExpression> flatChilds = this.flattenNodes(children);
                final List<SqlExpression> targets = ((WindowExpression)n2).transform(flatChilds);
                this.groupedNodes.add(targets);
            }
        }
        // Sort binding reads table group 0, so `setNodes(0, …)` must have supplied at least one
        // table before the first call when sort items are set.
        if (this.sortItems != null && this.sortItems.size() > 0) {
            uniqueNodes.add(this.bindSortItems());
        }
        final List<SqlExpression> coll = new ArrayList<SqlExpression>();
        for (final SqlExpression n3 : uniqueNodes) {
            coll.add(n3);
        }
        Collections.sort(coll, new ColumnOrderComparator());
        // Example: roots [a, OVER(PARTITION BY …), 'x'] give a plain count of 1, since only `a`
        // has no partition, no order by and is not constant.
        int i = 0;
        this.plainCount = i;
        for (final SqlExpression n3 : coll) {
            if (!n3.hasPartition() && !n3.hasOrderBy() && !n3.isConstant()) {
                ++i;
            }
        }
        this.plainCount = i;
        this.rootNodes = coll;
        this.outputNodes = new ArrayList<SqlExpression>();
        // Column marking runs here with `bMark` true, once the roots are final. Later rebuilds in
        // `resolveAll` pass false.
        this.buildColumnList(true);
        this.publishNodes(coll);
        return coll;
    }

    @Override
    public List<SqlExpression> getGroupBy() {
        return this.outputNodes;
    }

    @Override
    public int getDepth() {
        return this.plainCount;
    }

    @Override
    public void setLimit(final int offset) {
        this.offset = offset;
    }

    @Override
    public void setMode(final int rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public List<SqlExpression> getOrderBy() {
        return this.trailingNodes;
    }

    @Override
    public List<SqlExpression> getHaving() {
        return this.leadingNodes;
    }

    @Override
    public List<List<SqlExpression>> getGroupingSets() {
        return this.groupedNodes;
    }

    @Override
    public List<TableSource> getNodesAt(final int ordinal) {
        return this.tableGroups.get(ordinal);
    }

    @Override
    public void setNodes(final int ordinal, final List<TableSource> tables) {
        if (this.tableGroups == null) {
            this.tableGroups = new HashMap<Integer, List<TableSource>>();
        }
        this.tableGroups.put(ordinal, tables);
    }

    @Override
    public void setRange(final int offset, final int rowCount) throws Exception {
        if (this.planner == null) {
            this.planner = new JoinPushdownPlanner(offset, rowCount, this.context);
            List<SqlExpression> uniqueNodes = null;
            if (this.extraNodes != null) {
                uniqueNodes = new ArrayList<SqlExpression>();
                for (final SqlExpression n : this.getSelectList()) {
                    uniqueNodes.add(n);
                }
                for (final SqlExpression n : this.extraNodes) {
                    uniqueNodes.add(n);
                }
            }
            else {
                uniqueNodes = this.getSelectList();
            }
            this.planner.planCriteria(uniqueNodes, this.tableGroups.get(0), null);
            this.planner.checkSubqueryFilter(this.getNodesAt(0), this.getSelectList());
            this.checkJoinInversion();
        }
    }

    @Override
    public boolean contains(final TableSource table) {
        return this.planner.isPushedDown(table);
    }

    @Override
    public void setAlias(final TableSource table, final String oValue) {
        this.planner.putOrderByClause(table, oValue);
    }

    @Override
    public boolean isSchemaOnly(final TableSource table) {
        return this.planner.isNeverTrue(table);
    }

    @Override
    public boolean isRoot(final TableSource table) {
        return this.planner.removeOrderByClause(table);
    }

    @Override
    public ExpressionValueMap resolve(final TableSource table, final int flags) throws Exception {
        return this.planner.getCriteria(table, flags, null);
    }

    @Override
    public PlannedStatements openCursor(final boolean isDistinct, final boolean cacheEnabled, final TableSource mainTable) throws Exception {
        if (NativeQueryDispatcher.isNativeQuery(mainTable) && this.getContext().getQueryOptions().isNativeQueryEnabled()) {
            final CloneableList<AbstractNode> args = mainTable.getValue().getSecondary();
            // The function must have exactly one argument, and it must be a string value. Other
            // shapes raise an error.
            if (args != null && args.size() == 1) {
                final StringBuilder query = new StringBuilder();
                final TypedValue tv = args.get(0).getTypedValue();
                if (tv == null || tv.getValueType() != ValueType.STRING) {
                    throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Cannot extract the native query"));
                }
                query.append(tv.asString("Unknown native query"));
                final String queryText = query.toString();
                final RawTextStatement stmt = new RawTextStatement(new SqlTokenReader(queryText), null);
                final SqlStatement[] statements = { new SqlStatement(queryText, stmt, OpType.UNPARSED) };
                return new ExecutionResult(statements, false, -1);
            }
            throw SqlExceptions.toSqlException(new ErrorDetails(393217, "The native query cannot be spotted from the SELECT statement with table-valued function"));
        }
        else {
            final List<TableSource> referencedTables = new ArrayList<TableSource>();
            final Hashtable<TableSource, List<SelectItem>> groups = this.mapTableColumns(mainTable, referencedTables);
            final ConnectionContext cs = this.getContext().getSettings();
            final StringBuilder query2 = this.buildSelectSql(mainTable, referencedTables, groups, isDistinct, cs);
            return this.buildStatements(query2, referencedTables, mainTable, this.planner.getOrderByClause(mainTable), cacheEnabled, cs);
        }
    }

    /**
     * Rebinds a named column to the given table, keeping its local name, namespace, parent type
     * and required flag. Whole-table entries are recreated for the table. Nodes of other kinds are
     * returned unchanged.
     */
    private AbstractNode rebaseColumn(NamedTypeBase nt, final TableSource mainTable) {
        if (nt instanceof NamedColumn) {
            if (nt instanceof NotNullCriteria) {
                nt = new NotNullCriteria(mainTable);
            }
            else {
                nt = new NamedColumn(mainTable, nt.getLocalName(), nt.getNamespace(), nt.getParentType(), nt.isRequired());
            }
        }
        return nt;
    }

    @Override
    public List<SelectItem> findSessions(final String tableName) throws Exception {
        this.getSelectList();
        final HashSet<String> hs = new HashSet<String>();
        final List<SelectItem> results = new ArrayList<SelectItem>();
        for (final SelectItem st : this.allColumns) {
            Assertions.check(st.getRecord() != null);
            // An AliasedTable item is filtered by alias even when `tableName` is null, so it
            // matches only a record whose alias compares equal to null.
            if (tableName != null || st instanceof AliasedTable) {
                if (!StringUtils.equalsIgnoreCase(st.getRecord().getAlias(), tableName)) {
                    continue;
                }
            }
            if (st.isClosed()) {
                if (st.isConstant() && !st.isNested()) {
                    continue;
                }
                if (st.isDistinct() || st.isWindowed() || st.hasOrderBy() || st.hasPartition() || st.isNested()) {
                    throw SqlExceptions.toSqlException(new ErrorDetails("Query cannot be executed since there are no results for server function or pseudo-column value: " + st.toSql()));
                }
            }
            // Dedup key example: text "id", record alias "o", alias "x" and a null `tableName`
            // give "ID->O->X". With `tableName` set, the record part is left out, giving "ID->X".
            String sName = st.getText();
            if (sName != null) {
                final String recName = st.getRecord().getAlias();
                if (tableName == null && recName != null) {
                    sName = sName + "->" + recName;
                }
                sName = sName.toUpperCase();
            }
            if (st.hasAlias()) {
                String isAlias = st.getAlias();
                if (isAlias != null) {
                    isAlias = isAlias.toUpperCase();
                    sName = ((sName != null) ? (sName + "->" + isAlias) : isAlias);
                }
            }
            if (!hs.contains(sName)) {
                hs.add(sName);
                results.add(st);
            }
        }
        return results;
    }

    @Override
    public BoundedRowSet bind(final BoundedRowSet dml, final TableSource table, final String[] strings) throws Exception {
        if (table.getCondition() == null || dml == null) {
            return null;
        }
        if (!(dml instanceof SelectQuery)) {
            return null;
        }
        final RoutineInfo rinfo = table.getCondition();
        final String sQueryAlias = StringUtils.isEmpty(table.getAlias()) ? "" : table.getAlias();
        // PIVOT needs an aggregate function call as its parameter. Any other expression is
        // rejected before columns are built.
        if (rinfo.getSchema() == PivotType.PIVOT && (!(rinfo.getParameters() instanceof FunctionCallExpr) || !SqlTypes.isAggregateName(rinfo.getParameters().getLocalName()))) {
            throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Wrong pivot column specified."));
        }
        final CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();
        if (strings != null) {
            // UNPIVOT checks names against its named condition columns. PIVOT checks them against
            // the columns inside the aggregate, and `collectAggregates` throws if the aggregate is
            // not a valid one.
            final CloneableList<NamedTypeBase> avail = (rinfo.getSchema() == PivotType.UNPIVOT) ? filterColumnRefs(rinfo.getColumns()) : collectAggregates(rinfo.getParameters(), null);
            for (final String sName : strings) {
                // For PIVOT, the pivot column's own name is never added as an extra column.
                if (rinfo.getSchema() == PivotType.PIVOT && StringUtils.equalsIgnoreCase(sName, rinfo.getReturnType().getLocalName())) {
                    continue;
                }
                boolean found = false;
                for (final NamedTypeBase nt : avail) {
                    if (StringUtils.equalsIgnoreCase(sName, nt.getLocalName())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
                // Each missing name becomes a column qualified by the query alias, which is empty
                // when the table has none.
                final TableSource aliasHolder = TableSource.builder(sQueryAlias).build();
                columns.add(new NamedColumn(aliasHolder, sName, sName));
            }
        }
        CloneableList<NamedTypeBase> plist = null;
        if (rinfo.getSchema() == PivotType.PIVOT) {
            plist = filterColumnRefs(rinfo.getColumns());
        }
        final CloneableList<NamedTypeBase> first = new CloneableList<NamedTypeBase>();
        for (final NamedTypeBase sns : dml.createEntries()) {
            if (sns instanceof NotNullCriteria || StringUtils.equalsIgnoreCase(sns.getLocalName(), "*")) {
                continue;
            }
            if (plist != null) {
                boolean found = false;
                for (final NamedTypeBase ic : plist) {
                    if (this.sameColumnName(sns, ic)) {
                        found = true;
                        break;
                    }
                }
                for (final NamedTypeBase ic : columns) {
                    if (this.sameColumnName(sns, ic)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    first.add(sns);
                }
            }
            else {
                // For UNPIVOT, entries named like the return type or the parameter are dropped.
                if (this.sameColumnName(sns, rinfo.getReturnType()) || this.sameColumnName(sns, rinfo.getParameters())) {
                    continue;
                }
                first.add(sns);
            }
        }
        // Iterating backwards while inserting at 0 keeps the extra columns in their requested
        // order ahead of the rest.
        for (int i = columns.size() - 1; i >= 0; --i) {
            first.add(0, columns.get(i));
        }
        dml.setColumns(first);
        // A copy of the table with the condition cleared, so the rewritten source does not trigger
        // the pivot rewrite again.
        TableSource pivotSource = TableSource.builderOf(table.getSchema(), table.getTable(), table.getName()).setAlias(sQueryAlias).setFilter(table.getFilter()).setParent(table.getParent()).setNestedQuery(table.getNestedQuery()).setValue(table.getValue()).setAppliedFunction(table.getAppliedFunction()).setCondition((RoutineInfo)null).build();
        if (rinfo.getSchema() == PivotType.PIVOT) {
            // inner query selects the grouping columns, the pivot column and the aggregate
            plist = new CloneableList<NamedTypeBase>();
            final CloneableList<AbstractNode> first2 = new CloneableList<AbstractNode>();
            // For `first` = [a, b, f], `plist` becomes [a, b] while `first2` becomes [b, a]. The
            // last entry is excluded from both, and the return type and aggregate are then
            // appended.
            for (int j = first.size() - 2; j >= 0; --j) {
                final NamedTypeBase nt2 = first.get(j);
                plist.add(0, nt2);
                first2.add(nt2);
            }
            first2.add(rinfo.getReturnType());
            plist.add(rinfo.getReturnType());
            plist.add(rinfo.getParameters());
            final SelectQuery sl = new SelectQuery(dml.getOwner());
            sl.setColumns(plist);
            sl.setRoot(pivotSource);
            sl.setTableSourcesFlag(first2, false);
            pivotSource = TableSource.nestedQueryBuilder(sl).setAlias(sQueryAlias).build();
            // outer query wraps the aggregate into the pivot aggregation function
            final CloneableList<NamedTypeBase> current = new CloneableList<NamedTypeBase>();
            plist = new CloneableList<NamedTypeBase>();
            // The outer query selects clones of every entry but the last, followed by the pivot
            // aggregation call. COUNT aggregates use the count variant of that call.
            for (int j = 0; j < first.size() - 1; ++j) {
                final NamedTypeBase ic2 = (NamedTypeBase)(first.get(j)).clone();
                current.add(ic2);
                plist.add(ic2);
            }
            final boolean isCount = StringUtils.equalsIgnoreCase(rinfo.getParameters().getLocalName(), AggregateFunctionBase.AGG_COUNT_FUNCTION);
            final String aggName = "_@@@PIVOT_AGGREGATION@@@_";
            final String aggFunc = isCount ? "_@@@PIVOT_COUNT_AGGREGATION@@@_" : "_@@@PIVOT_AGGREGATION@@@_";
            final CloneableList<AbstractNode> args = new CloneableList<AbstractNode>();
            final String aggCol = rinfo.getParameters().getNamespace();
            args.add(rinfo.getReturnType());
            args.add(new NamedColumn(aggCol));
            final FunctionCallExpr aggExp = new FunctionCallExpr(RowValueExpression.ROW_VALUE_NAME, args);
            final CloneableList<AbstractNode> wrap = new CloneableList<AbstractNode>();
            wrap.add(aggExp);
            current.add(new FunctionCallExpr(aggName, aggFunc, wrap));
            final SelectQuery outer = new SelectQuery(dml.getOwner());
            outer.setColumns(current);
            outer.setRoot(pivotSource);
            outer.setTableSourcesFlag(new CloneableList<AbstractNode>(plist), false);
            pivotSource = TableSource.nestedQueryBuilder(new NameFilterScope(outer, false, NameFilterScope.ScopeMode.Immediate)).setAlias(sQueryAlias).build();
            // The last select entry must be a FunctionCallExpr, because of the cast. Its first
            // argument is replaced by a column named after the chosen aggregation function.
            final FunctionCallExpr target = (FunctionCallExpr)first.get(first.size() - 1);
            final CloneableList<AbstractNode> items = target.getArguments();
            items.set(0, new NamedColumn(aggFunc));
        }
        // The original statement now reads from the pivot source and is returned wrapped in an
        // immediate-mode NameFilterScope.
        dml.setRoot(pivotSource);
        return new NameFilterScope((SelectQuery)dml, false, NameFilterScope.ScopeMode.Immediate);
    }

    /**
     * Keeps the named entries of the array in order and drops other node kinds.
     */
    private CloneableList<NamedTypeBase> filterColumnRefs(final AbstractNode[] columns) {
        final CloneableList<NamedTypeBase> lst = new CloneableList<NamedTypeBase>();
        for (final AbstractNode column : columns) {
            if (column instanceof NamedTypeBase) {
                lst.add((NamedTypeBase)column);
            }
        }
        return lst;
    }

    /**
     * Collects the named-column arguments of an aggregate call, recursing into nested calls. Each
     * nested call must also be an aggregate, or an error is raised: SUM(x) gives [x], while a
     * non-aggregate inner call throws. Arguments of other kinds are skipped.
     */
    private CloneableList<NamedTypeBase> collectAggregates(final NamedTypeBase nt, final CloneableList<NamedTypeBase> lst) throws Exception {
        final String sName = nt.getLocalName();
        if (!(nt instanceof FunctionCallExpr) || !SqlTypes.isAggregateName(sName)) {
            throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Incorrect column " + sName + ". Aggregate function expected."));
        }
        CloneableList<NamedTypeBase> ret = lst;
        if (ret == null) {
            ret = new CloneableList<NamedTypeBase>();
        }
        final CloneableList<AbstractNode> args = ((FunctionCallExpr)nt).getArguments();
        for (final AbstractNode arg : args) {
            if (arg instanceof NamedColumn) {
                ret.add((NamedColumn)arg);
            }
            else {
                if (!(arg instanceof FunctionCallExpr)) {
                    continue;
                }
                ret = this.collectAggregates((FunctionCallExpr)arg, ret);
            }
        }
        return ret;
    }

    /**
     * Case-insensitive comparison of local names only, so columns of different tables with the
     * same name count as equal.
     */
    private boolean sameColumnName(final NamedTypeBase ic1, final NamedTypeBase ic2) {
        return StringUtils.equalsIgnoreCase(ic1.getLocalName(), ic2.getLocalName());
    }

    @Override
    public void setOrderBy(final CloneableList<ResultColumn> items) {
        this.sortItems = items;
    }

    @Override
    public void setColumns(final CloneableList<NamedTypeBase> columns) {
        this.outputColumns = columns;
    }

    /**
     * The ORDER BY over the first source: each item names a column of it, by name or by its
     * position in the select list.
     */
    private SqlExpression bindSortItems() throws Exception {
        final TableSource source = this.tableGroups.get(0).get(0);
        final WindowOrderBy order = new WindowOrderBy(null, this.sortItems, null);
        final Hashtable<SqlExpression, ResultColumn> map = new Hashtable<SqlExpression, ResultColumn>();
        for (final ResultColumn item : this.sortItems) {
            final AbstractNode expr = item.getExpression();
            String name = null;
            if (expr instanceof NamedTypeBase) {
                name = ((NamedTypeBase)expr).getLocalName();
            }
            else if (expr != null && expr.isConstant() && this.outputColumns != null) {
                // A constant item is read as a 1-based position: "ORDER BY 2" with three output
                // columns takes the display name of the second. Out-of-range positions leave the
                // name null, which fails below.
                final int pos = expr.getValue().asInt(0);
                if (pos >= 1 && pos <= this.outputColumns.size()) {
                    name = this.outputColumns.get(pos - 1).getDisplayName();
                }
            }
            if (StringUtils.isEmpty(name) || "*".equals(name)) {
                throw SqlExceptions.toSqlException(new ErrorDetails(393217, "The ORDER BY item '" + expr + "' does not name a column of the result"));
            }
            // Each item becomes a column of the first table in group 0 under the order node. It is
            // mapped back to its item so that the direction and other settings stay reachable.
            final ColumnReference column = new ColumnReference(new NamedColumn(source, name), order, source);
            order.replaceChild(null, column);
            map.put(column, item);
        }
        order.setItemMap(map);
        return order;
    }

    @Override
    public void setExpressions(final CloneableList<NamedTypeBase> lst) {
        this.filterColumns = lst;
    }

    @Override
    public void setSessions(final List<ConditionNode> lst) {
        this.extraNodes = lst;
    }

    @Override
    public void setWalker(final BoundedRowSet dml, final TreeWalker handler) {
        // Registering a walker for a row set already present replaces the earlier walker.
        this.handlersByPlan.put(dml, handler);
    }

    @Override
    public TreeWalker walker(final BoundedRowSet dml) {
        return this.handlersByPlan.get(dml);
    }

    @Override
    public int count(final JoinType joinType) {
        return this.planner.getFetchLimit(joinType);
    }

    @Override
    public ReportHandler handle(final TableSource table, final Converter packetCallback) throws Exception {
        ReportHandler handler = null;
        final BoundedRowSet dml = (this.getContext().getSession().getCurrentNode() != null && this.getContext().getSession().getCurrentNode().hasNestedQuery()) ? this.getContext().getSession().getCurrentNode().getNestedQuery() : null;
        if (dml != null) {
            if (dml instanceof NameFilterScope && ((NameFilterScope)dml).containsName(table)) {
                if (!this.getContext().getSettings().getBooleanOption("DisableMergeOptimization", false)) {
                    handler = new QueuedPacketReader(packetCallback);
                }
            }
            else if (!this.getContext().getQueryOptions().isMergeDisabled() && !this.getContext().getSettings().getBooleanOption("DisableMergeOptimization", false)) {
                final SchemaSource scope = this.getContext().getSession();
                final List schemas = scope.getNodes();
                if (schemas != null && table.getName().startsWith("NESTED_QUERY")) {
                    TableSource otherTable = null;
                    int otherIndex = -1;
                    final List<TableSource> tableList = new ArrayList<TableSource>();
                    // Finds the table by identity in the session's node list. `tableList` keeps
                    // every table up to and including it, and the table two positions later is a
                    // candidate only if its hints are enabled.
                    for (int x = 0; x < schemas.size(); ++x) {
                        final TableSource cur = (TableSource)schemas.get(x);
                        tableList.add(cur);
                        if (table == cur) {
                            if (x + 2 < schemas.size()) {
                                final TableSource n3 = (TableSource)schemas.get(x + 2);
                                if (n3.getHints() != null && n3.getHints().enabled) {
                                    otherIndex = x;
                                    otherTable = n3;
                                }
                            }
                            break;
                        }
                    }
                    if (otherTable != null) {
                        // Only the first earlier table with the candidate's name is examined. The
                        // search stops there whether or not a merge join is built.
                        for (int x = 0; x < otherIndex; ++x) {
                            final TableSource cur = (TableSource)schemas.get(x);
                            if (StringUtils.equalsIgnoreCase(otherTable.getName(), cur.getName())) {
                                final List<SelectItem> left = this.planner.getJoinColumns(tableList);
                                final List<NamedTypeBase> right = scope.getIndexedItems(otherTable.getName());
                                if (left != null && right != null) {
                                    final List<SelectItem> common = new ArrayList<SelectItem>();
                                    // Every indexed column must match at least one join column by
                                    // table name and column name. A single unmatched one clears
                                    // the list, so no merge join is built.
                                    for (final NamedTypeBase cursorNode : right) {
                                        boolean found = false;
                                        for (final SelectItem queryNode : left) {
                                            if (StringUtils.equalsIgnoreCase(cursorNode.getSourceNodeName(), queryNode.getRecord().getName()) && StringUtils.equalsIgnoreCase(cursorNode.getNamespace(), queryNode.getText())) {
                                                found = true;
                                                common.add(queryNode);
                                            }
                                        }
                                        if (!found) {
                                            common.clear();
                                            break;
                                        }
                                    }
                                    if (common.size() > 0) {
                                        handler = new MergeJoinOperator(common, packetCallback);
                                        // Records which table supplies the native order used as
                                        // slicing keys, for later steps of the session.
                                        this.getContext().getSession().putSetting("TableWithNativeOrderForSlicingKeys", otherTable.toPlainName());
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (handler == null) {
            final String memConnEnabled = this.getContext().getSettings().getProperty("emTestMergeJoining");
            if (memConnEnabled != null && memConnEnabled.length() > 0) {
                handler = new QueuedPacketReader(packetCallback);
            }
            else {
                handler = new ConversionFilter(packetCallback);
            }
        }
        return handler;
    }
}
