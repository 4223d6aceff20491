/*
 * Expands wildcard items (NotNullCriteria) in SELECT lists into explicit NamedColumn references by
 * one of three routes. The first is the connection's name scope: rewriteWithSession walks a clone
 * with SqlRewriter, which resolves each wildcard through QueryResolver into a ColumnCollector. The
 * second is result set metadata, through rewriteWithProjection and rewriteTree. The third is a
 * schema map keyed by lower-cased table name, through rewriteWithSchemaFilter, rewriteQuery and
 * rewriteTable. The metadata and schema routes first ask needsRewrite, so a query with no wildcard
 * or wildcard-bearing subquery comes back as the same instance. Rewritten queries are returned as
 * newly built objects.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Rewrites wildcard column references in a query into explicit
 * table-qualified column references, based on schema information,
 * result set metadata or the connection's name scope.</p>
 *
 * <p>When the schema is used, the rewriting is driven by the extra info
 * of each column in the column index. The key of the index is the
 * lower-cased table name.</p>
 */
public final class ColumnRewriter {

    /**
     * A null statement returns qo unchanged; otherwise the statement's connection from
     * getConnBaseLogger drives the name-scope rewrite, which itself returns qo when that
     * connection is null.
     */
    public static SqlStatement rewriteWithContext(
        SqlStatement qo, BaseStatement td) throws Exception {
        if (td == null)
            return qo;
        return ColumnRewriter.rewriteWithSession(qo, td.getConnBaseLogger());
    }

    /**
     * <p>Rewrites the query.</p>
     *
     * <p>This method clones the query object before rewriting it.</p>
     *
     * @param qo the query object
     * @param conn the connection providing the schema
     *
     * @return the rewritten clone of the query object, or the query object
     * itself if no connection is given
     */
    public static SqlStatement rewriteWithSession(
        SqlStatement qo, CacheConnectionBase conn) throws Exception {
        if (conn == null)
            return qo;
        QueryResolver s = new QueryResolver(conn, null);
        // The driver property SupportMetaQueryFilter defaults to false here; only when it is true
        // does the resolver get flag value 4 before the walk.
        if (conn.getBoolean(DriverProperty.SupportMetaQueryFilter,
            false))
            s.setFlags(4);
        SqlRewriter rewriter = new SqlRewriter(s, conn);
        // The walk runs on a clone, so the caller's SqlStatement is left as it was and the
        // returned object is always a different instance when a connection is given.
        SqlStatement qo2 = (SqlStatement)qo.clone();
        rewriter.walkStatement(qo2);
        return qo2;
    }

    /**
     * Expands wildcards from result set metadata; a new SqlStatement is built only when the select
     * tree actually changed, otherwise the same instance is returned.
     */
    public static SqlStatement rewriteWithProjection(
        SqlStatement qo, ResultRowCursor rsmd) throws Exception {
        // rewriteTree hands back the very same select object when nothing needed rewriting, so the
        // identity test decides whether to wrap the new tree; the wrapper is always tagged
        // OpType.SELECT.
        BoundedRowSet sq = rewriteTree(qo.asSelect(), rsmd);
        if (sq != qo.asSelect())
            return new SqlStatement(qo.getText(), sq,
                OpType.SELECT);
        return qo;
    }

    /**
     * For a CompositeSelect the result is the rewritten left source alone. For a SelectQuery the
     * select list is walked once, wildcards are replaced in place in a copy, and a new SelectQuery
     * is built with all other clauses copied from the original.
     */
    private static BoundedRowSet rewriteTree(
        BoundedRowSet sq, ResultRowCursor rsmd)
        throws Exception {
        if (sq == null || !needsRewrite(sq))
            return sq;

        if (sq instanceof CompositeSelect) {
            return rewriteTree(((CompositeSelect)sq).getLeftSource(),
                rsmd);
        }
        else {
            SelectQuery se = (SelectQuery)sq;
            CloneableList<NamedTypeBase> derivedColumns = se
                .getColumns();
            CloneableList<NamedTypeBase> columnRefs =
                new CloneableList<NamedTypeBase>();
            // Items are copied into a fresh list so that removing and inserting at index i never
            // touches the original select's column list.
            for (Iterator<NamedTypeBase> iter = derivedColumns.iterator();
                 iter.hasNext(); ) {
                NamedTypeBase expr = iter.next();
                columnRefs.add(expr);
            }
            int size = columnRefs.size();
            int i = 0;
            // Explicit, non-wildcard items seen so far; a metadata column with the same alias or
            // name is skipped once and the matching entry is removed, so each explicit item
            // suppresses at most one expanded column.
            ArrayList<NamedTypeBase> excludedColumns = new ArrayList<NamedTypeBase>(); 
            // size is kept by hand: it drops by one for each removed wildcard and grows by one for
            // each inserted item, so it always equals columnRefs.size().
            while (i < size) {
                NamedTypeBase expr = columnRefs.get(i);
                if (!(expr instanceof NotNullCriteria)) {
                    excludedColumns.add(expr);
                    i++;
                }
                else {
                    TableSource tableRef = expr.getSourceNode();
                    // A bare * is replaced by one qualified wildcard per table source found by
                    // TableTypeMapper, and i is not advanced, so the next iterations expand those
                    // inserted items. Example: SELECT * FROM a, b becomes a.*, b.*, and each of
                    // those is then expanded from metadata. With no table sources the * is simply
                    // removed.
                    if (tableRef == null) {
                        // Replace star "*" with all columns of the table(s)
                        CloneableList<TableSource> tableRefs =
                            SqlTypes.collectStatementsWith(se, new TableTypeMapper());
                        columnRefs.remove(i);
                        size--;
                        for (int j = 0; j < tableRefs.size(); j++) {
                            columnRefs.add(i + j,
                                new NotNullCriteria(tableRefs.get(j)));
                            size++;
                        }
                    }
                    else {
                        List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
                        for (ColumnDescriptor desc : rsmd.getColumns()) {
                            // Null tableAlias: compare with table name
                            if (StringUtil.equalsIgnoreCase(tableRef.getAlias(),
                                desc.getTableAlias() != null ? desc.getTableAlias() : desc.getTable())) {
                                boolean any = false;
                                // The scan runs from the end, so the most recently seen explicit
                                // item with that name is the one consumed.
                                for (int j = excludedColumns.size() - 1; j >= 0; j--) {
                                    NamedTypeBase expr2 = excludedColumns.get(j);
                                    if (StringUtil.equalsIgnoreCase(
                                        expr2.getNamespace() != null ?
                                        expr2.getNamespace() : expr2.getLocalName(),
                                        desc.getColumnAlias() != null ? desc.getColumnAlias() :
                                        desc.getColumnName())) {
                                        excludedColumns.remove(j);
                                        any = true;
                                        break;
                                    }
                                }
                                if (!any) {
                                    // A descriptor whose alias or name is already among the chosen
                                    // columns is dropped, so duplicate names from metadata appear
                                    // only once.
                                    for (Iterator<ColumnDescriptor> iter2 = columns.iterator(); iter2.hasNext(); ) {
                                        ColumnDescriptor desc2 = iter2.next();
                                        if (StringUtil.equalsIgnoreCase(
                                            desc2.getColumnAlias() != null ?
                                            desc2.getColumnAlias() : desc2.getColumnName(),
                                            desc.getColumnAlias() != null ? desc.getColumnAlias() :
                                            desc.getColumnName())) {
                                            any = true;
                                            break;
                                        }
                                    }
                                }
                                if (!any)
                                    columns.add(desc);
                            }
                        }
                        // When no metadata column matched this table, the qualified wildcard stays
                        // in the list unchanged and is skipped.
                        if (columns.size() == 0) 
                            i++;
                        else {
                            // The wildcard is replaced by one NamedColumn per chosen descriptor,
                            // in metadata order, named by column alias or else column name.
                            // Example: t.* with metadata columns id and name for t becomes t.id,
                            // t.name, and i moves ahead by 2 so the inserted items are not
                            // examined again.
                            columnRefs.remove(i);
                            size--;
                            for (int j = 0; j < columns.size(); j++) {
                                ColumnDescriptor desc =
                                    columns.get(j);
                                columnRefs.add(i + j,
                                    new NamedColumn(tableRef,
                                        desc.getColumnAlias() != null ?
                                        desc.getColumnAlias() :
                                        desc.getColumnName()));
                                size++;
                            }
                            i += columns.size();
                        }
                    }
                }
            }
            // Generate a new object
            SelectQuery nse = new SelectQuery(columnRefs,
                se.getStartCondition(), se.getFallback(),
                se.getRows(),
                se.newColumns(), se.isCached(),
                se.getFromItems(), se.getFilters(), se.supportsBatch(),
                se.getUpperBound(), se.getLowerBound(),
                se.isEnabled(), se.getOwner());
            return nse;
        }
    }

    /**
     * Passing a null filter means every column marked IsPseudoColumn "true" in the schema is left
     * out of the expansion.
     */
    public static SqlStatement rewriteWithSchema(
        SqlStatement qo, Hashtable<String, ColumnList> schema, BaseStatement td)
        throws Exception {
        return ColumnRewriter.rewriteWithSchemaFilter(qo,
            schema, td, null);
    }

    public static SqlStatement rewriteWithSchemaFilter(
        SqlStatement qo, Hashtable<String, ColumnList> schema, BaseStatement td,
        PseudoColumnFilter filter) throws Exception {
        // Only select statements that need rewriting are rebuilt; the result keeps the original
        // text and statement kind.
        if (qo.asSelect() != null && needsRewrite(qo.asSelect())) {
            BoundedRowSet sq = rewriteQuery(qo.asSelect(), schema, td, filter);
            return new SqlStatement(qo.getText(), sq, qo.getKind());
        }
        else
            return qo;
    }

    /**
     * Returns true when a SelectQuery needs rewriting, or when either branch of a CompositeSelect
     * does, checked recursively. Any other row-set type returns false.
     */
    static boolean needsRewrite(BoundedRowSet sq) {
        if (sq instanceof SelectQuery)
            return needsSelectRewrite((SelectQuery)sq);
        else if (sq instanceof CompositeSelect) {
            return needsRewrite(((CompositeSelect)sq).getLeftSource()) ||
                needsRewrite(((CompositeSelect)sq).getRightSource());
        }
        else
            return false;
    }

    // The derived items are the wildcards (* or t.*) of the select list: the items this class expands.
    static boolean hasWildcardItems(BoundedRowSet sq) {
        for (NamedTypeBase item : sq.createEntries()) {
            if (item instanceof NotNullCriteria)
                return true;
        }
        return false;
    }

    /**
     * A select needs rewriting when its list has a wildcard, when a nested query under its root
     * table source or join chain does, or when a subquery in its fallback or start condition does.
     */
    private static boolean needsSelectRewrite(SelectQuery sq) {
        if (hasWildcardItems(sq))
            return true;
        else if (needsTableRewrite(sq.getRoot()))
            return true;
        else if (needsConditionRewrite(sq.getFallback()))
            return true;
        else if (needsConditionRewrite(sq.getStartCondition()))
            return true;
        else 
            return false;
    }

    /**
     * A nested query under this source is checked first. If it needs nothing, each joined table in
     * the filter chain is checked recursively, and the loop stops at the first one that needs
     * rewriting.
     */
    private static boolean needsTableRewrite(TableSource tableRef) {
        boolean rewrite = false;
        if (tableRef != null) {
            if (tableRef.hasNestedQuery())
                rewrite = needsRewrite(tableRef.getNestedQuery());
            if (!rewrite) {
                TableSource et = tableRef;
                while (et.hasFilter()) {
                    tableRef = et.getFilter().getTable();
                    rewrite = needsTableRewrite(tableRef);
                    if (rewrite)
                        break;
                    else
                        et = tableRef;
                }
            }
        }
        return rewrite;
    }
    
    /**
     * Only two predicate shapes carry a subquery here: NegatedCondition and CriticalExtensionNode.
     * Any other predicate, including null, returns false.
     */
    private static boolean needsConditionRewrite(AbstractUpdateCommand pred) {
        boolean rewrite = false;
        if (pred instanceof NegatedCondition) {
            rewrite = needsRewrite(((NegatedCondition)pred).getSubQuery());
        }
        else if (pred instanceof CriticalExtensionNode) {
            rewrite = needsRewrite(((CriticalExtensionNode)pred).getParameters());
        }
        return rewrite;
    }

    /**
     * Fills joinColumns with lower-cased alias to column references for this source and its joined
     * sources, and appends each key to joinColumnKeys, which keeps the insertion order a Hashtable
     * lacks. Returns a rebuilt TableSource when a nested query or join was rewritten, otherwise
     * the original.
     */
    private static TableSource rewriteTable(TableSource tableRef,
        Hashtable<String, ColumnList> schema, BaseStatement td,
        Hashtable<String, CloneableList<NamedTypeBase>> joinColumns,
        List<String> joinColumnKeys, PseudoColumnFilter filter)
        throws Exception {
        TableSource tableRef2 = tableRef;
        if (tableRef.hasNestedQuery()) {
            // The nested query is rewritten first. Each of its output items becomes a column
            // reference qualified by the subquery's alias, named by the output's getNamespace()
            // value.
            BoundedRowSet sq = rewriteQuery(tableRef.getNestedQuery(), schema, td, filter);
            String key = StringUtil.toLowerCaseInvariant(tableRef.getAlias());
            CloneableList<NamedTypeBase> colrefs = new CloneableList<NamedTypeBase>();
            for (Iterator<NamedTypeBase> iter = sq.getColumns().iterator();
                 iter.hasNext(); ) {
                NamedTypeBase output = iter.next();
                TableSource tref = TableSource.builder(
                    tableRef2.getAlias()).build();
                NamedTypeBase colref = new NamedColumn(tref,
                    output.getNamespace());
                colrefs.add(colref);
            }
            joinColumnKeys.add(key);
            joinColumns.put(key, colrefs);
            // Construct a new table reference with the rewritten subquery
            tableRef2 = TableSource.builderOf(null, null,
                tableRef.getName())
                .setAlias(tableRef.getAlias())
                .setFilter(tableRef.getFilter())
                .setParent(tableRef.getParent())
                .setNestedQuery(sq)
                .setValue(tableRef.getValue())
                .setAppliedFunction(tableRef.getAppliedFunction())
                .setCondition(tableRef.getCondition())
                .build();
        }
        else if (tableRef.hasParent()) {
            // The parent is walked only for the entries it adds to joinColumns; its returned
            // source is not used, so tableRef2 stays the original reference.
            rewriteTable(tableRef.getParent(), schema, td,
                joinColumns, joinColumnKeys, filter);
        }
        else {
            String lcName = StringUtil.toLowerCaseInvariant(tableRef.getName());
            // A missing schema is taken from the statement. The reassigned local is also what the
            // join recursion below receives.
            if (null == schema && td != null) {
                // Try getting the schema
                schema = td.getColumnMap();
            }
            // A table absent from the schema adds no entry, so a wildcard that names it expands to
            // nothing in rewriteQuery.
            if (schema != null && schema.containsKey(lcName)) {
                ColumnList table = schema.get(lcName);
                CloneableList<NamedTypeBase> colrefs = new CloneableList<NamedTypeBase>();
                for (int i = 0; i < table.size(); i++) {
                    String itname = table.getExtraInfo(i, "InternalTableName");
                    String isPseudo = table.getExtraInfo(i, "IsPseudoColumn");
                    // Does not consider pseudo columns, except filtered
                    if (!StringUtil.equalsIgnoreCase(isPseudo, "true") ||
                        (filter != null && filter.matches(tableRef.getName(), table.getColumnName(i)))) {
                        // The qualifier is chosen in three steps: InternalTableName if set, else
                        // the column's table name; then the reference's own name if that value
                        // differs from the lower-cased lookup key; then the alias whenever the
                        // alias differs from the name. For example, FROM Orders o qualifies every
                        // column as o.
                        if (StringUtil.isEmpty(itname))
                            itname = table.getTableName(i);
                        if (!StringUtil.equalsIgnoreCase(itname, lcName))
                            itname = tableRef.getName();

                        if (tableRef.hasAliasDifferentFromName())
                            itname = tableRef.getAlias();
                        TableSource tref = TableSource.builder(itname).build();
                        colrefs.add(new NamedColumn(tref,
                            table.getColumnName(i)));
                    }
                }
                // Entries are keyed by the lower-cased alias, not the table name, so qualified
                // wildcards written with an alias find them. The applied-function scopes then add
                // their own entries after this one.
                joinColumnKeys.add(StringUtil.toLowerCaseInvariant(tableRef.getAlias()));
                joinColumns.put(StringUtil.toLowerCaseInvariant(tableRef.getAlias()),
                    colrefs);
                collectTableColumns(tableRef, joinColumns, joinColumnKeys);
            }
        }
        // The joined table is rewritten with its own fresh maps and then merged in, so keys
        // already present win and the left side's columns always come before the joined table's in
        // joinColumnKeys.
        if (tableRef.hasFilter()) {
            Argument ff = tableRef.getFilter();
            TableSource tableRef3 = ff.getTable();
            Hashtable<String, CloneableList<NamedTypeBase>> joinColumns1 =
                new Hashtable<String, CloneableList<NamedTypeBase>>();
            ArrayList<String> joinColumnKeys1 = new ArrayList<String>();
            tableRef3 = rewriteTable(tableRef3, schema, td,
                joinColumns1, joinColumnKeys1, filter);
            ff = new Argument(ff.getJoinType(), tableRef3,
                ff.getCondition(), ff.getUsing(), ff.getOptions());
            // The source is rebuilt with every property of tableRef2 kept except the filter, which
            // now holds the rewritten join partner.
            tableRef2 = TableSource.builderOf(tableRef2.getSchema(), tableRef2.getTable(), tableRef2.getName())
                .setAlias(tableRef2.getAlias())
                .setFilter(ff)
                .setParent(tableRef2.getParent())
                .setNestedQuery(tableRef2.getNestedQuery())
                .setValue(tableRef2.getValue())
                .setAppliedFunction(tableRef2.getAppliedFunction())
                .setCondition(tableRef2.getCondition())
                .build();
            if (joinColumns1.size() > 0) {
                // Copy the join columns
                for (Iterator<String> iter = joinColumnKeys1.iterator();
                     iter.hasNext(); ) {
                    String key = iter.next();
                    CloneableList<NamedTypeBase> colrefs = joinColumns1.get(key);
                    if (!joinColumns.containsKey(key)) {
                        joinColumns.put(key, colrefs);
                        joinColumnKeys.add(key);
                    }
                }
            }
        }

        return tableRef2;
    }

    /**
     * A CompositeSelect that needs rewriting gets both branches rewritten into a new
     * CompositeSelect that keeps the original filter. Any other non-select, or a select needing
     * nothing, is returned as is. Otherwise FROM items are rewritten to build the join column map,
     * and the select list is rebuilt from it.
     */
    private static BoundedRowSet rewriteQuery(
        BoundedRowSet sq, Hashtable<String, ColumnList> schema,
        BaseStatement td, PseudoColumnFilter filter)
        throws Exception {
        if (!(sq instanceof SelectQuery) || !needsRewrite(sq)) {
            if (sq instanceof CompositeSelect && needsRewrite(sq)) {
                CompositeSelect js = (CompositeSelect)sq;
                BoundedRowSet seleft = rewriteQuery(js.getLeftSource(), schema, td, filter);
                BoundedRowSet seright = rewriteQuery(js.getRightSource(), schema, td, filter);
                CompositeSelect jq = new CompositeSelect(seleft, js.getOwner());
                jq.setFilter(js.getFilter());
                jq.setRightSource(seright);
                return jq;
            }
            return sq;
        }

        // Rewrite the select list and table references
        SelectQuery se = (SelectQuery)sq;
        CloneableList<NamedTypeBase> derivedColumns = se.getColumns();
        AbstractUpdateCommand predr = se.getStartCondition();
        AbstractUpdateCommand havingr = se.getFallback();
        CloneableList<ResultColumn> groupRefs = se.getRows();
        CloneableList<AbstractNode> sortRefs = se.newColumns();
        CloneableList<TableSource> tableRefs = se.getFromItems();
        CloneableList<NamedValueRef> jssorts = se.getFilters();
        boolean limit = se.supportsBatch();
        AbstractNode minrows = se.getLowerBound();
        AbstractNode maxrows = se.getUpperBound();
        CloneableList<NamedTypeBase> derivedColumns2 =
            new CloneableList<NamedTypeBase>();
        CloneableList<TableSource> derivedTables =
            new CloneableList<TableSource>();
        Hashtable<String,CloneableList<NamedTypeBase>> joinColumns =
            new Hashtable<String,CloneableList<NamedTypeBase>>();
        ArrayList<String> joinColumnKeys = new ArrayList<String>();

        // With no schema available, or an empty one, the select is returned unchanged, even if
        // wildcards are present.
        if (schema == null && td != null)
            // Try getting the schema
            schema = td.getColumnMap();
        if (schema == null || schema.size() <= 0)
            // Do not need to rewrite
            return sq;

        // FROM items are processed in order, which fixes the order joinColumnKeys holds and
        // therefore the column order a bare * expands to.
        for (Iterator<TableSource> iter = tableRefs.iterator();
             iter.hasNext(); ) {
            TableSource tableRef = iter.next();
            tableRef = ColumnRewriter.rewriteTable(tableRef, schema, td,
                joinColumns, joinColumnKeys, filter);
            derivedTables.add(tableRef);
        }

        for (int i = 0; i < derivedColumns.size(); i++) {
            NamedTypeBase expr = derivedColumns.get(i);
            // For a qualified wildcard, the lower-cased alias is looked up first. If it is not
            // found, sq.findTable resolves the table and its alias is tried. A wildcard whose key
            // is still absent contributes no items.
            if (expr instanceof NotNullCriteria) {
                TableSource tableRef = expr.getSourceNode();
                if (tableRef != null) {
                    String key = StringUtil.toLowerCaseInvariant(tableRef.getAlias());
                    if (!joinColumns.containsKey(key)) {
                        key = StringUtil.toLowerCaseInvariant(sq.findTable(key).getAlias());
                    }
                    if (joinColumns.containsKey(key)) {
                        CloneableList<NamedTypeBase> cl = joinColumns.get(key);
                        for (Iterator<NamedTypeBase> iter = cl.iterator();
                             iter.hasNext(); ) {
                            NamedTypeBase expr2 = iter.next();
                            derivedColumns2.add(expr2);
                        }
                    }
                }
                else if (joinColumns.size() > 0) {
                    for (Iterator<String> iter = joinColumnKeys.iterator();
                         iter.hasNext(); ) {
                        String key = iter.next();
                        CloneableList<NamedTypeBase> cl = joinColumns.get(key);
                        for (Iterator<NamedTypeBase> iter2 = cl.iterator();
                             iter2.hasNext(); ) {
                            NamedTypeBase expr2 = iter2.next();
                            derivedColumns2.add(expr2);
                        }
                    }
                }
            }
            else
                derivedColumns2.add(expr);
        }

        // Subqueries inside the fallback and start conditions are rewritten recursively with the
        // same schema, and the wrapping condition is rebuilt around the result.
        if (havingr instanceof NegatedCondition) {
            NegatedCondition sqfb = (NegatedCondition)havingr;
            havingr = new NegatedCondition(
                rewriteQuery(sqfb.getSubQuery(), schema, td, filter));
        }
        else if (havingr instanceof CriticalExtensionNode) {
            CriticalExtensionNode spp2 = (CriticalExtensionNode)havingr;
            havingr = new CriticalExtensionNode(spp2.getOperand(),
                rewriteQuery(spp2.getParameters(), schema, td, filter),
                spp2.isCritical(), spp2.getOperator());
        }
        
        if (predr instanceof NegatedCondition) {
            NegatedCondition sqfb = (NegatedCondition)predr;
            predr = new NegatedCondition(
                rewriteQuery(sqfb.getSubQuery(), schema, td, filter));
        }
        else if (predr instanceof CriticalExtensionNode) {
            CriticalExtensionNode spp2 = (CriticalExtensionNode)predr;
            predr = new CriticalExtensionNode(spp2.getOperand(),
                rewriteQuery(spp2.getParameters(), schema, td, filter),
                spp2.isCritical(), spp2.getOperator());
        }
        
        // Construct a new SelectQuery object
        SelectQuery nse = new SelectQuery(derivedColumns2,
            predr, havingr,
            groupRefs,
            sortRefs, se.isCached(), derivedTables, jssorts, limit,
            maxrows, minrows, sq.isEnabled(), sq.getOwner());
        return nse;
    }

    /**
     * Builds one column reference per column definition of the scope, each qualified by the
     * scope's own table reference, and stores them under the scope's lower-cased alias. A later
     * put with the same key replaces the earlier list.
     */
    private static void collectJoinColumns(
        ColumnScope jij,
        Hashtable<String, CloneableList<NamedTypeBase>> joinColumns,
        List<String> joinColumnKeys) {
        TableSource tref = jij.toTableRef();
        CloneableList<NamedTypeBase> colrefs = new CloneableList<NamedTypeBase>();
        for (DdlColumnDefinition outr : jij.getColumns()) {
            NamedTypeBase colref = new NamedColumn(tref, outr.name);
            colrefs.add(colref);
        }
        String key = StringUtil.toLowerCaseInvariant(jij.getAlias());
        joinColumnKeys.add(key);
        joinColumns.put(key, colrefs);
    }

    private static void collectTableColumns(
        TableSource tref, Hashtable<String, CloneableList<NamedTypeBase>> joinColumns,
        List<String> joinColumnKeys) {
        // The chain is walked from the source's applied function outward through getParent, adding
        // one join-column entry per scope until the parent is null.
        for (ColumnScope jij = tref.getAppliedFunction(); jij != null;
             jij = jij.getParent()) {
            collectJoinColumns(jij, joinColumns, joinColumnKeys);
        }
    }
    
    /**
     * The name-scope rewriter: before descending into an EXISTS subquery or a nested-query table
     * source, the current resolver is swapped for a child bound to that inner query, and the
     * parent is put back afterwards, so wildcards resolve against the innermost query.
     */
    static class SqlRewriter extends StatementRewriter {
        private QueryResolver scope;
        /**
         * One collector is shared by every wildcard in the walk, so rewriteList must clear it
         * after each use.
         */
        private final ColumnCollector collector;
        
        public SqlRewriter(QueryResolver scope, CacheConnectionBase conn)
        throws Exception {
            this.scope = scope;
            this.collector = new ColumnCollector(conn);
        }
        
        @Override
        protected <T> CloneableList<T>
        rewriteList(CloneableList<T> list) throws Exception {
            // Each item is rewritten. A wildcard is replaced by the columns its resolution put
            // into the collector, and a null rewrite drops the item. The original list is returned
            // when nothing changed, so callers can detect a change by identity.
            CloneableList<T> list2 = new CloneableList<T>();
            boolean changed = false;
            // Rewrite all items in a list
            for (Iterator<T> iter = list.iterator(); iter.hasNext(); ) {
                T item = iter.next();
                T item2 = this.rewriteAny(item);
                if (item != item2)
                    changed = true;
                if (item instanceof NotNullCriteria) {
                    // Look up the wildcard's target columns in the name scope
                    changed = true;
                    // The collector is handed to the resolver and ends up holding the wildcard's
                    // columns. They are copied into the new list and the collector is then
                    // cleared, so the next wildcard starts empty.
                    scope.resolveColumn((NamedTypeBase)item, collector);
                    for (NamedTypeBase name : collector.getColumns())
                        list2.add((T)name);
                    collector.clear();
                }
                else if (item2 != null) {
                    list2.add(item2);
                }
            }
            return changed ? list2 : list;
        }
        
        @Override
        protected NamedTypeBase
        rewriteExpression(NamedTypeBase expr) throws Exception {
            NamedTypeBase expr2;
            if (expr instanceof ExistsCondition) {
                SourceWrapper subs = 
                    (SourceWrapper)((ExistsCondition)expr).getOwnerType(); 
                QueryResolver parent = scope;
                // The child scope is bound to the EXISTS expression's source query only while that
                // expression is rewritten.
                this.scope = this.scope.createChild();
                this.scope.setQuery(subs.getSource());
                expr2 = super.rewriteExpression(expr);
                this.scope = parent;
            }
            else
                expr2 = super.rewriteExpression(expr);
            return expr2;
        }

        @Override
        protected TableSource
        rewriteSelect(TableSource tref) throws Exception {
            TableSource tref2;
            if (tref.hasNestedQuery()) {
                QueryResolver parent = scope;
                this.scope = this.scope.createChild();
                this.scope.setQuery(tref.getNestedQuery());
                tref2 = super.rewriteSelect(tref);
                this.scope = parent;
            }
            else {
                tref2 = super.rewriteSelect(tref);
            }
            return tref2;
        }
                
        @Override
        protected boolean walkElement(ResultNode st) throws Exception {
            // Each statement becomes the current scope's query before its children are walked, so
            // names inside it resolve against it.
            scope.setQuery(st);
            return super.walkElement(st);
        }
    }
    
    /**
     * Receives resolved columns and keeps each one as a NamedColumn unless it is excluded.
     * Exclusion is checked in this order: a pseudo column rejected by the pseudo-column filter, a
     * hidden column, and then, only if neither applies, the projection inclusion rule.
     */
    static class ColumnCollector implements ColumnResolutionListener {
        private final CloneableList<NamedTypeBase> columns =
            new CloneableList<NamedTypeBase>();
        private CacheConnectionBase conn;
        private PseudoColumnFilter filter;
        private RowFilter filter2;
        
        /**
         * With a null connection both filters stay null, so only the hidden flag can exclude a
         * column.
         */
        public ColumnCollector(CacheConnectionBase conn)
        throws Exception {
            if (conn != null) {
                this.conn = conn;
                this.filter = conn.getPseudoColumnFilter();
                this.filter2 = (RowFilter)conn.getPropertyValue(
                    DriverProperty.ProjectionInclusionRuleManager);
            }
        }
        
        public void clear() {
            this.columns.clear();
        }
        
        public CloneableList<NamedTypeBase> getColumns() {
            return columns;
        }
        
        @Override
        public void generate(MetadataReader cs, TableSource tref, NamedTypeBase expr,
            ColumnDescriptor cd) {
            // The filter is matched against the table source's alias when a source is given,
            // otherwise against the descriptor's table name.
            String ref = cd.getTable();
            String cname = cd.getColumnName();
            if (tref != null) {
                ref = tref.getAlias();
            }
            boolean isp = StringUtil.parseBoolean(
                cd.getExtra("IsPseudoColumn"), false);
            boolean excld = false;
            if (isp && filter != null &&
                !filter.matches(ref, cname))
                excld = true;
            else if (cd.isHidden())
                excld = true;
            else if (filter2 != null) {
                excld = !filter2.matches(cd, cs, this.conn);
            }
            if (!excld) {
                // The reference is qualified by tref as received, which may be null.
                columns.add(new NamedColumn(tref, cd.getColumnName()));
            }
        }
        
        /**
         * Resolution callbacks of this kind are not used; the body does nothing.
         */
        @Override
        public void generateWithFlags(MetadataReader cs, TableSource tref, NamedTypeBase expr,
            CodedException2 ex, boolean[] more) {}
    }
    
    /**
     * Turns each table source into a bare copy carrying only its name, or its nested join or
     * nested query, plus its alias, so that a bare * can become one qualified wildcard per table.
     * Pivot sources are not allowed, and isVisible answers false for every source.
     */
    static class TableTypeMapper implements TableSourceFilter {
        @Override
        public TableSource transform(TableSource table, TableSourceType tableType) {
            if (TableSourceType.SimpleTable == tableType) {
                return TableSource.builder(table.getName()).setAlias(table.getAlias()).build();
            } else if (TableSourceType.NestedJoin == tableType) {
                return TableSource.nestedJoinBuilder(
                    table.getParent()).setAlias(table.getAlias()).build();
            } else if (TableSourceType.NestedQuery == tableType) {
                return TableSource.nestedQueryBuilder(
                    table.getNestedQuery()).setAlias(table.getAlias()).build();
            } else if (TableSourceType.JoinPart == tableType) {
                return TableSource.builder(table.getName()).setAlias(table.getAlias()).build();
            } else {
                return TableSource.builder(table.getName()).setAlias(table.getAlias()).build(); 
            }
        }
        
        @Override
        public boolean isAllowed(TableSource table, TableSourceType tableType) {
            return TableSourceType.Pivot != tableType;
        }
        
        @Override
        public boolean isVisible(TableSource table, TableSourceType tableType) {
            return false;
        }
    }
}
