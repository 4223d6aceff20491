/*
 * Rewrites unqualified column references in a parsed select so each one names the single table
 * source that owns the column. visit sends each side of a compound select through itself again.
 * For a plain select it collects the table sources and hands them to a ColumnResolver, which
 * ConditionUtils.rewrite calls through matches and combine. One resolver serves the column list,
 * join conditions, criteria, group by, having and order by, and setClause changes which names it
 * accepts. Derived sources are handled by visiting a temporary select. The first resolution error
 * is kept and thrown at the end, only for read-only selects.
 */
package SelveVik;

import java.util.List;

/**
 * Scans tables in the request and updates column references that 
 * was unable to be determined when parsing SQL.
 */
final class ColumnQualifier extends ErrorTrappingHandler {
    public ColumnQualifier(ErrorTrappingHandler ne, List<Exception> exceptions) {
        super(ne, exceptions);
    }

    /**
     * Qualifies the columns inside a derived source by wrapping its parent in a temporary
     * SelectQuery and visiting it. If that replaced the root, a new TableSource keeps the name,
     * alias and filter, points at the new root, and clears nested query, value, applied function
     * and condition. Otherwise the node comes back unchanged, as it also does when it has no
     * parent.
     */
    private TableSource expandSubquery(TableSource node, SchemaLookup infoschema) throws Exception {
        if (!node.hasParent()) {
            return node;
        }

        SelectQuery sub = new SelectQuery(null);
        sub.attachEntries(new CloneableList<NamedTypeBase>());
        sub.setRoot(node.getParent());

        // The temporary select gets a fresh scope built from itself, not the caller's scope.
        visit(sub, infoschema, StatementScope.create(sub));
        TableSource newRoot = sub.getRoot();

        if (newRoot != node.getParent()) {       
            return TableSource.builderOf(null, null, node.getName())
                .setAlias(node.getAlias())
                .setFilter(node.getFilter())
                .setParent(newRoot)
                .setNestedQuery((BoundedRowSet)null)
                .setValue((NameSpecPair)null)
                .setAppliedFunction((ColumnScope)null)
                .setCondition((RoutineInfo)null)
                .build();
        }

        return node;
    }

    @Override
    public void visit(ResultNode command, SchemaLookup infoschema, StatementScope trace)
        throws Exception {

        // Only row-set statements carry columns to qualify; anything else is left alone.
        if (!(command instanceof BoundedRowSet)) return;

        // Each side of a compound select is qualified on its own under the same scope; the
        // compound node has no columns of its own to process.
        if (command instanceof CompositeSelect) {
            visit(((CompositeSelect)command).getLeftSource(), infoschema, trace);
            visit(((CompositeSelect)command).getRightSource(), infoschema, trace);
            return;
        }

        if (ConditionUtils.canRewrite(command, trace)) {
            return;
        }

        // Column references are walked with this handler and the shared error list before any
        // table sources are gathered.
        new ResultNodeWalker(this, errors, infoschema, trace).walkColumns(command);

        //
        // .==================================================.
        // | Load node list into CloneableList                  |
        // `=================================================='
        CloneableList<TableSource> nodes = SqlTypes.collectStatementsWith(command, ConditionUtils.SOURCE_FILTER);

        // With no sources, every lookup in combine would fail as unknown, so the statement is left
        // as it is.
        if (nodes.size() == 0) {
            return;
        }

        // The cast assumes that any non-compound row set reaching this point is a SelectQuery.
        SelectQuery select = (SelectQuery)command;

        // columnList is edited in place and attached again later. columns collects the required
        // entries, which later clauses use to leave alone names that already exist as result
        // columns.
        CloneableList<NamedTypeBase> columnList = select.createEntries();
        CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();

        ColumnResolver resolver = new ColumnResolver();

        resolver.setClause(ClauseType.COLUMNS);
        resolver.setSchema(infoschema);
        resolver.setSources(nodes);

        //
        // .==================================================.
        // | Process column expressions                       |
        // `=================================================='
        int columnCount = select.createEntries().size();

        for (int n = 0; n < columnCount; n++) {
            NamedTypeBase resultColumn = columnList.get(n);

            // Required entries are recorded before the skip below, so they are collected even when
            // already bound to a source.
            if (resultColumn.isRequired()) {
                columns.add(resultColumn);
            }

            if (resultColumn.getSourceNode() != null) {
                continue;
            }

            // A NotNullCriteria entry becomes one NotNullCriteria per source, each built from only
            // that source's alias. Example with 3 sources at n = 2: copies go in at 2, 3 and 4,
            // the original moves to 5 and is removed, columnCount grows by 2, and n becomes 4, so
            // the next pass looks at 5.
            if (resultColumn instanceof NotNullCriteria) {
                // We need to add an entry for every source in the query...
                for (int q = 0; q < nodes.size(); q++) {
                    TableSource src = nodes.get(q);         
                    
                    src = TableSource.builder(src.getAlias()).build();
                    
                    NamedTypeBase expanded = new NotNullCriteria(src);
                    columnList.add(n + q, expanded);
                }

                int refSize = nodes.size();
                columnList.remove(n + refSize);
                columnCount--;
                // the loop increment moves on to the entry after the inserted ones
                n += refSize - 1;
                columnCount += refSize;

                continue;
            }

            // rewrite returns a different node only when something changed, so the list is written
            // only when the identity differs.
            resultColumn = (NamedTypeBase)ConditionUtils.rewrite(resultColumn, null, resolver);

            if (resultColumn != columnList.get(n)) {
                columnList.set(n, resultColumn);
            }
        }

        // During the column loop columns is still unset, which is harmless because matches does
        // not look at it for COLUMNS; from here on, later clauses see the full required set.
        resolver.setColumns(columns);

        //
        // .==================================================.
        // | Process root/filter/join                         |
        // `=================================================='
        select.attachEntries(columnList);

        TableSource root = select.getRoot();

        // Process derived node
        if (root.hasParent()) {
            // The root and each join target may themselves be derived; expanding them qualifies
            // their inner columns first.
            root = expandSubquery(root, infoschema);
        }

        Argument filter = root.getFilter();

        // Walks the join chain, where each join's target holds the next join in its own filter. A
        // join whose condition or target changed is swapped out through
        // ConditionUtils.replaceJoin, so root may become a new tree.
        while (filter != null) {
            TableSource rightRoot = filter.getTarget();
            AbstractUpdateCommand criteria = filter.getCondition();

            // Process derived node
            if (rightRoot.hasParent()) {
                rightRoot = expandSubquery(rightRoot, infoschema);
            }

            // Process criteria
            criteria = (AbstractUpdateCommand)ConditionUtils.rewrite(criteria, null, resolver);

            if (criteria != filter.getCondition() || rightRoot != filter.getTarget()) {
                Argument njoin = new Argument(
                    filter.getJoinType(), rightRoot, criteria, filter.getUsing(), filter.getOptions()
                );
                root = ConditionUtils.replaceJoin(root, filter, njoin);
            }

            // The next join is read from the possibly expanded target, which keeps the old node's
            // filter.
            filter = rightRoot.getFilter();
        }

        if (root != select.getRoot()) {
            select.setRoot(root);
        }

        //
        // .==================================================.
        // | Process criteria                                 |
        // `=================================================='
        if (select.getFallback() != null) {
            // CRITERIA, like COLUMNS, resolves every unqualified name without comparing it to the
            // result columns.
            resolver.setClause(ClauseType.CRITERIA);
            select.attachFallback((AbstractUpdateCommand)ConditionUtils.rewrite(
                select.getFallback(), null, resolver));
        }

        //
        // .==================================================.
        // | Process group by                                 |
        // `=================================================='
        CloneableList<AbstractNode> groupBy = select.newColumns();

        if (groupBy != null && groupBy.size() > 0) {
            // From GROUPBY on, matches leaves out any name equal to a required entry's namespace,
            // so such keys keep pointing at the result column.
            resolver.setClause(ClauseType.GROUPBY);
            for (int n = 0; n < groupBy.size(); n++) {
                AbstractNode groupKey = groupBy.get(n);
                groupKey = ConditionUtils.rewrite(
                    groupKey, null, resolver);
                if (groupBy.get(n) != groupKey) {
                    groupBy.set(n, groupKey);
                }
            }
            select.setTableSourcesFlag(groupBy, select.isCached());
        }

        //
        // .==================================================.
        // | Process having                                   |
        // `=================================================='
        if (select.getStartCondition() != null) {
            resolver.setClause(ClauseType.HAVING);
            select.setStartCondition((AbstractUpdateCommand)
                ConditionUtils.rewrite(select.getStartCondition(), null, resolver));
        }

        //
        // .==================================================.
        // | Process order by                                 |
        // `=================================================='
        CloneableList<ResultColumn> orderBy = select.getRows();

        if (orderBy != null && orderBy.size() > 0) {
            // Order-by keys follow the same rule as group-by keys, so a key equal to a required
            // entry's namespace is not bound to a table.
            resolver.setClause(ClauseType.ORDERBY);
            for (int n = 0; n < orderBy.size(); n++) {
                ResultColumn obe = orderBy.get(n);
                AbstractNode key = obe.getExpression();
                key = ConditionUtils.rewrite(key, null, resolver);
                if (key != obe.getExpression()) {
                    // ResultColumn is rebuilt rather than changed, keeping its alias, visibility
                    // and sort flag.
                    orderBy.set(n, new ResultColumn(
                        key,
                        obe.getAlias(),
                        obe.isVisible(), obe.isSortable()
                    ));
                }
            }
            select.setRows(orderBy);
        }

        //
        // .==================================================.
        // | Check for errors                                 |
        // `=================================================='
        if (!select.isReadOnly()) {
            return;
        }

        // Raised only after every clause has been rewritten, so all rewrites finish before the
        // failure is reported.
        if (resolver.getError() != null) {
            throw resolver.getError();
        }
    }

    /**
     * Callback for ConditionUtils.rewrite: matches picks the nodes to replace and combine builds
     * the replacement. One instance is shared by every clause of a statement, so setClause must be
     * called before each clause, and the error carries across all of them.
     */
    class ColumnResolver implements Comparison {

        private CloneableList<TableSource> sources;
        private CloneableList<NamedTypeBase> columns;
        private SchemaLookup schema;
        private ClauseType clause = ClauseType.COLUMNS;
        /**
         * Holds only the first failure; later failures are dropped.
         */
        private Exception error = null;

        public void setClause(ClauseType clause) {
            this.clause = clause;
        }

        public void setSchema(SchemaLookup schema) {
            this.schema = schema;
        }

        public void setSources(CloneableList<TableSource> sources) {
            this.sources = sources;
        }

        public void setColumns(CloneableList<NamedTypeBase> columns) {
            this.columns = columns;
        }

        @Override
        public boolean matches(AbstractNode urb1, AbstractNode urb2) {

            if (urb1 instanceof NotNullCriteria && urb2 != null) {
                return false;
            }

            if (!(urb1 instanceof NamedColumn)) return false;

            NamedColumn id1 = (NamedColumn)urb1;

            // Only unqualified columns are resolved.
            if (id1.getQualifier() != null) return false;

            if (clause == ClauseType.COLUMNS ||
                clause == ClauseType.CRITERIA) {
                return true;
            }

            // With no required result columns, every unqualified name is resolved. Otherwise a
            // name equal to one of their namespaces, ignoring case, is left for the result column.
            if (columns == null || columns.size() == 0) {
                return true;
            } else {
                for (NamedTypeBase col : columns) {
                    if (StringUtil.equalsIgnoreCase(col.getNamespace(), id1.getColumnName())) {
                        // The column already exists (possibly with an alias)
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public AbstractNode combine(AbstractNode urb1, AbstractNode urb2) {

            // matches only accepts NamedColumn, so the cast holds when combine follows a true
            // match.
            NamedColumn id1 = (NamedColumn)urb1;

            // The column [id1] does not have a table specified.
            // Check the column name against all the source tables;
            // exactly one source must have it.

            CloneableList<TableSource> list = new CloneableList<TableSource>();

            // When sources is null no source is found, and the column is reported as unknown.
            for (int n = 0; sources != null && n < sources.size(); n++) {
                TableSource src = sources.get(n);

                TableSource res = findSource(src, id1, schema);

                if (res != null) {
                    list.add(res);
                }
            }

            // Two or more candidate sources make the name ambiguous and none makes it unknown;
            // each case stores an error only if none is stored yet.
            if (list.size() > 1) {
                if (error == null) {
                    error = SqlExceptions.create(new ErrorDetails.Builder().setCode(0).
                        setCategory(ErrorCategory.SQL).
                        setFormattedMessage("Column '{0}' is ambiguous.", 
                            new Object[] { id1.getColumnName() }).
                        putProperty("exception.code", "Column Ambiguous Exception").
                        buildWithDefaultCategory());
                }
            } else if (list.size() == 0) {
                if (error == null) {
                    error = SqlExceptions.create(new ErrorDetails.Builder().setCode(0).
                        setCategory(ErrorCategory.SQL).
                        setFormattedMessage("Unknown column '{0}'.", 
                            new Object[] { id1.getColumnName() }).
                        putProperty("exception.code", "Column Ambiguous Exception").
                        buildWithDefaultCategory());
                }
            }

            // Because error persists, once any column fails, every later call also returns its
            // input unchanged.
            if (error != null) {
                // the list may be empty, so leave the column as it is
                return urb1;
            }

            // Exactly one source is left at this point, so index 0 is the owner.
            return qualify(id1, list.get(0));
        }

        /**
         * Returns src itself when the column can come from it. The checks run in order: a nested
         * query's result names, a derived source's inner sources, the named columns of a
         * VALUES-derived table, then the schema's columns for a simple table. Names are compared
         * ignoring case, and checked exceptions from lookups are wrapped in RuntimeException.
         */
        private TableSource findSource(TableSource src, NamedColumn urb,
            SchemaLookup schema) {
            if (src.hasNestedQuery()) {
                BoundedRowSet requestObj = src.getNestedQuery();
                CloneableList<NamedTypeBase> subcols = requestObj.createEntries();
                for (NamedTypeBase alias : subcols) {
                    // A NotNullCriteria among the subquery's columns can supply any name, so the
                    // source matches at once.
                    if (alias instanceof NotNullCriteria) {
                        return src;
                    }
                    if (StringUtil.equalsIgnoreCase(alias.getNamespace(), urb.getColumnName())) {
                        return src;
                    }
                }

                return null;
            }

            if (src.hasParent()) {
                // Collect the sources of the derived node through a temporary select query.
                SelectQuery sub = new SelectQuery(null);

                sub.attachEntries(new CloneableList<NamedTypeBase>());

                sub.setRoot(src.getParent());

                CloneableList<TableSource> nodes = null;
                try {
                    nodes = SqlTypes.collectStatementsWith(sub, ConditionUtils.SOURCE_FILTER);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // A match in any inner source returns the outer derived source, since the
                // qualified column refers to it by alias.
                for (TableSource node : nodes) {
                    TableSource ret = findSource(node, urb, schema);

                    if (ret != null) {
                        return src;
                    }
                }

                return null;
            }

            if (src.hasValue() && SqlTypes.isValuesDerivedTable(src)) {
                NameSpecPair values = src.getValue();

                CloneableList<AbstractNode> nodes = null;
                try {
                    nodes = values.getSecondary();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // Only named columns in the values list are compared; other expressions never
                // match.
                for (AbstractNode node : nodes) {
                    if (node instanceof NamedColumn) {
                        NamedColumn col = (NamedColumn)node;
                        if (StringUtil.equalsIgnoreCase(col.getColumnName(), urb.getColumnName())) {
                            return src;
                        }
                    }
                }

                return null;
            }

            // Check the table's columns in the schema
            if (src.isSimple() && schema != null) {
                // Reached only for a simple source when a schema is set; otherwise null is
                // returned and the source does not count.
                ColumnDescriptor[] cols = null;
                try {
                    cols = schema.getColumns(src.getSchema(), src.getTable(), src.getName());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                for (ColumnDescriptor col : cols) {
                    if (StringUtil.equalsIgnoreCase(col.getColumnName(), urb.getColumnName())) {
                        return src;
                    }
                }
            }

            return null;
        }

        /**
         * Builds a copy of the column that refers to the given source by its alias.
         */   
        private NamedColumn qualify(NamedColumn urb, TableSource source) {

            source = TableSource.builder(source.getAlias()).build();                      

            NamedColumn ret = null;

            if (urb.hasAlias()) {
                ret = new NamedColumn(source, urb.getColumnName(), urb.getAlias());
            } else {
                ret = new NamedColumn(source, urb.getColumnName());
            }

            return ret;
        }

        public Exception getError() {
            return error;
        }
    }
}
