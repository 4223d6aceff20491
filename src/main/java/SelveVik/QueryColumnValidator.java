/*
 * Checks that every column a SELECT names can be found among its FROM sources, and throws "Unknown
 * column" when one cannot. visitTable first clears the shared tables list and runs two
 * TableRefCollector walkers over each FROM item. One walker uses NestedJoinRule for sources with
 * nested queries, the other uses TableAliasRule for named tables. Each clause's expressions then
 * pass through checkExpression and checkNode down to checkColumnRef, which reads the tables list,
 * so the walk must come before any check. The other visitor callbacks do nothing.
 */
package SelveVik;

final class QueryColumnValidator implements ExpressionVisitor {

    /**
     * Sources gathered for the SELECT being checked; both walkers are built with this same list,
     * and visitTable empties it at the start of each call.
     */
    private final CloneableList<TableSource> tables;

    private final TableRefCollector nestedJoinWalker;

    private final TableRefCollector aliasWalker;

    public QueryColumnValidator() throws Exception {
        super();
        this.tables = new CloneableList<>();
        this.nestedJoinWalker = new TableRefCollector(this.tables, new NestedJoinRule());
        this.aliasWalker = new TableRefCollector(this.tables, new TableAliasRule());
    }

    @Override
    public void visitRoutine(final TableSource routine) throws CodedException2 {
    }

    @Override
    public void visitTable(final ResultNode table) throws CodedException2 {
        // Only SELECT queries are checked; any other result node passes without error.
        if (!(table instanceof SelectQuery)) {
            return;
        }
        final SelectQuery select = (SelectQuery) table;
        final CloneableList<TableSource> fromItems = select.getFromItems();
        // Clearing first keeps sources from a previously visited SELECT from satisfying the
        // columns of this one.
        this.tables.clear();
        for (final TableSource tblRef : fromItems) {
            try {
                // Both walkers run on each FROM item, the nested-join rule first; any failure is
                // rethrown as a chained error carrying only its message.
                tblRef.accept(this.nestedJoinWalker);
                tblRef.accept(this.aliasWalker);
            } catch (Exception exc) {
                throw ErrorChainFactory.create(StringUtil.getMessage(exc));
            }
        }
        // Each clause is checked under its own ClauseType, which checkColumnRef uses to decide
        // whether select-list names may satisfy a reference; only GROUPBY and ORDERBY get that
        // allowance.
        for (final NamedTypeBase expr : select.createEntries()) {
            this.checkExpression(expr, ClauseType.COLUMNS, select.createEntries());
        }
        if (select.getFallback() != null) {
            this.checkNode(select.getFallback(), ClauseType.CRITERIA, select.createEntries());
        }
        if (select.newColumns() != null) {
            for (final AbstractNode op : select.newColumns()) {
                // Only NamedTypeBase entries are checked; other nodes in this list are skipped.
                if (op instanceof NamedTypeBase) {
                    this.checkExpression((NamedTypeBase) op, ClauseType.GROUPBY, select.createEntries());
                }
            }
        }
        if (select.getStartCondition() != null) {
            this.checkNode(select.getStartCondition(), ClauseType.CRITERIA, select.createEntries());
        }
        if (select.getRows() != null) {
            for (final ResultColumn col : select.getRows()) {
                if (col.getExpression() instanceof NamedTypeBase) {
                    this.checkExpression((NamedTypeBase) col.getExpression(), ClauseType.ORDERBY, select.createEntries());
                }
            }
        }
    }

    private void checkExpression(final NamedTypeBase expr, final ClauseType clauseType, final CloneableList<NamedTypeBase> columns) throws CodedException2 {
        // Function calls are checked through their arguments, so a name used only as an argument
        // is still resolved.
        if (expr instanceof FunctionCallExpr) {
            final FunctionCallExpr funcFold = (FunctionCallExpr) expr;
            for (final AbstractNode arg : funcFold.getArguments()) {
                this.checkNode(arg, clauseType, columns);
            }
            return;
        }
        if (expr instanceof EqualityCondition) {
            final EqualityCondition caseItem = (EqualityCondition) expr;
            this.checkNode(caseItem.getLeft(), clauseType, columns);
            this.checkNode(caseItem.getRight(), clauseType, columns);
            return;
        }
        // NotNullCriteria expressions are accepted without looking inside them.
        if (expr instanceof NotNullCriteria) {
            return;
        }
        // Any other expression that is not a plain column reference is accepted unchecked.
        if (!(expr instanceof NamedColumn)) {
            return;
        }
        this.checkColumnRef((NamedColumn) expr, clauseType, columns);
    }

    /**
     * Conditions other than AndCondition or ComparisonCondition, and nodes of any other kind, are not
     * inspected, so columns inside them are never reported.
     */
    private void checkNode(final AbstractNode node, final ClauseType clauseType, final CloneableList<NamedTypeBase> columns) throws CodedException2 {
        if (node instanceof NamedTypeBase) {
            this.checkExpression((NamedTypeBase) node, clauseType, columns);
        } else if (node instanceof AbstractUpdateCommand) {
            if (node instanceof AndCondition) {
                this.checkNode(((AndCondition) node).getLeft(), clauseType, columns);
                this.checkNode(((AndCondition) node).getRight(), clauseType, columns);
            } else if (node instanceof ComparisonCondition) {
                this.checkNode(((ComparisonCondition) node).getLeft(), clauseType, columns);
                this.checkNode(((ComparisonCondition) node).getRight(), clauseType, columns);
            }
        } else if (node instanceof ArithmeticExpr) {
            // Arithmetic operands are checked on both sides, so a + b checks a, then b.
            final ArithmeticExpr exp = (ArithmeticExpr) node;
            this.checkNode(exp.getLeft(), clauseType, columns);
            this.checkNode(exp.getRight(), clauseType, columns);
        }
    }

    private void checkColumnRef(final NamedColumn colExp, final ClauseType clauseType, final CloneableList<NamedTypeBase> columns) throws CodedException2 {
        CloneableList<TableSource> tableRefList = new CloneableList<>();
        // If any collected source has no name, no column can be ruled out, so the check gives up
        // and accepts.
        for (final TableSource table : this.tables) {
            if (table.isNameless()) {
                return;
            }
        }

        // A qualified reference such as t.c looks only at sources whose alias equals t, ignoring
        // case, while an unqualified one looks at all. If no source has that alias, the candidate
        // list is empty and the reference fails, because the select-list fallback below needs an
        // unqualified name.
        if (colExp.getTableRef() != null) {
            SqlTypes.filterInto(this.tables, tableRefList, new TableNameMatcher(colExp.getTableRef().getAlias()));
        } else {
            tableRefList = this.tables;
        }
        // entryList is shared across candidates but never needs clearing, because the method
        // returns as soon as it holds anything.
        final CloneableList entryList = new CloneableList();
        // A simple table accepts the column at once, since its columns are not listed here. A
        // source with a nested query accepts it only when one of that query's entries matches by
        // name. Any other source is skipped and the loop moves on.
        for (final TableSource table2 : tableRefList) {
            if (table2.isSimple()) {
                return;
            }
            if (!table2.hasNestedQuery()) {
                continue;
            }
            SqlTypes.filterInto(table2.getNestedQuery().createEntries(), entryList, new ColumnNameMatcher(colExp.getLocalName()));
            if (entryList.size() <= 0) {
                continue;
            }
            return;
        }
        // ORDER BY and GROUP BY may also refer to select-list aliases
        if ((clauseType == ClauseType.ORDERBY || clauseType == ClauseType.GROUPBY) && colExp.getTableRef() == null) {
            SqlTypes.filterInto(columns, entryList, new ColumnNameMatcher(colExp.getLocalName()));
            if (entryList.size() > 0) {
                return;
            }
        }
        // Reached when no candidate accepted the name. For example, an unqualified c in the column
        // list, against a single nested query whose entries are only a and b, ends here.
        throw ErrorChainFactory.create("Unknown column '{0}'.", colExp.getNamespace());
    }

    @Override
    public void visitExpression(final NamedTypeBase expr) throws CodedException2 {
    }

    @Override
    public void visitGrant(final AbstractUpdateCommand search) throws CodedException2 {
    }

    @Override
    public void visitCheck(final FunctionDescriptor funcFold) throws CodedException2 {
    }

    /**
     * Keeps entries whose namespace equals the column name, ignoring case; test returns 0 to keep
     * an entry and -1 to drop it.
     */
    final class ColumnNameMatcher<T extends NamedTypeBase> implements RowMatcher<T> {

        private final String columnName;

        public ColumnNameMatcher(final String columnName) {
            super();
            this.columnName = columnName;
        }

        @Override
        public int test(final T column) {
            if (null == column) {
                return -1;
            }
            if (StringUtil.equalsIgnoreCase(this.columnName, column.getNamespace())) {
                return 0;
            }
            // A NotNullCriteria entry is kept whatever its name, so a nested query holding one
            // accepts any column name.
            if (column instanceof NotNullCriteria) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Keeps sources whose alias equals the given name, ignoring case; a null source is dropped.
     */
    class TableNameMatcher<T extends TableSource> implements RowMatcher<T> {

        private final String tableName;

        public TableNameMatcher(final String tableName) {
            super();
            this.tableName = tableName;
        }

        @Override
        public int test(final T table) {
            if (null == table) {
                return -1;
            }
            if (StringUtil.equalsIgnoreCase(this.tableName, table.getAlias())) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Rule for named sources: SimpleTable, TVF and Pivot kinds pass isAllowed, and transform keeps
     * only the name and alias, with null schema and table parts.
     */
    class TableAliasRule implements TableSourceFilter {

        @Override
        public TableSource transform(final TableSource tableRef, final TableSourceType kind) {
            return TableSource.builderOf(null, null, tableRef.getName()).setAlias(tableRef.getAlias()).build();
        }

        @Override
        public boolean isAllowed(final TableSource tableRef, final TableSourceType kind) {
            return TableSourceType.SimpleTable == kind || TableSourceType.TVF == kind || TableSourceType.Pivot == kind;
        }

        @Override
        public boolean isVisible(final TableSource ref, final TableSourceType kind) {
            if (kind == TableSourceType.NestedJoin) {
                return true;
            }
            return false;
        }
    }

    /**
     * Rule for sources with a nested query: NestedQuery kinds always pass, and a NestedJoin passes
     * only when an ancestor has a nested query.
     */
    class NestedJoinRule implements TableSourceFilter {

        @Override
        public TableSource transform(final TableSource tableRef, final TableSourceType kind) {
            // Climbs the parent chain and takes the nearest ancestor's nested query, with this
            // source's alias; with no such ancestor, the source's own nested query is used.
            if (tableRef.hasParent()) {
                for (TableSource parent = tableRef.getParent(); parent != null; parent = parent.getParent()) {
                    if (parent.hasNestedQuery()) {
                        return TableSource.nestedQueryBuilder(parent.getNestedQuery()).setAlias(tableRef.getAlias()).build();
                    }
                    if (!parent.hasParent()) {
                        break;
                    }
                }
            }
            return TableSource.nestedQueryBuilder(tableRef.getNestedQuery()).setAlias(tableRef.getAlias()).build();
        }

        @Override
        public boolean isAllowed(final TableSource ref, final TableSourceType kind) {
            if (TableSourceType.NestedQuery == kind) {
                return true;
            }
            if (TableSourceType.NestedJoin == kind) {
                // The climb stops at the root or at the first ancestor with a filter. That
                // ancestor's own nested query is checked first, so a filtered parent holding a
                // query still allows the join.
                for (TableSource parent = ref.getParent(); null != parent; parent = parent.getParent()) {
                    if (parent.hasNestedQuery()) {
                        return true;
                    }
                    if (!parent.hasParent() || parent.hasFilter()) {
                        break;
                    }
                }
                return false;
            }
            return false;
        }

        @Override
        public boolean isVisible(final TableSource ref, final TableSourceType kind) {
            if (TableSourceType.NestedJoin == kind) {
                return true;
            }
            return false;
        }
    }
}
