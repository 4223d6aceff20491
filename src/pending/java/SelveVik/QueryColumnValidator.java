package SelveVik;

/**
 * Resolves every column reference in a SELECT against the tables its FROM list yields, and throws
 * on any name that no table or select-list alias accounts for.
 */
final class QueryColumnValidator implements ExpressionVisitor {

    private final ColumnList<DomainName> tables;

    private final TableRefCollector nestedJoinWalker;

    private final TableRefCollector aliasWalker;

    /**
     * Both walkers write into the same tables list, so one pass of each over a FROM item gathers
     * the nested-query tables and the plain or aliased tables together.
     */
    public QueryColumnValidator() throws Exception {
        super();
        this.tables = new ColumnList<>();
        this.nestedJoinWalker = new TableRefCollector(this.tables, new NestedJoinRule());
        this.aliasWalker = new TableRefCollector(this.tables, new TableAliasRule());
    }

    @Override
    public void visitRoutine(final DomainName routine) throws FunctionException {
    }

    @Override
    public void visitTable(final BaseCommand table) throws FunctionException {
        if (!(table instanceof SelectSource)) {
            return;
        }
        final SelectSource select = (SelectSource) table;
        final ColumnList fromItems = select.getFromItems();
        // The list is shared state refilled for each SELECT; without the clear, tables from an
        // earlier SELECT would satisfy references in this one.
        this.tables.clear();
        for (final DomainName tblRef : (ColumnList<DomainName>) fromItems) {
            try {
                tblRef.accept(this.nestedJoinWalker);
                tblRef.accept(this.aliasWalker);
            } catch (Exception exc) {
                // Walker failures of any type come back as the function error type this visitor
                // declares.
                throw ErrorFactory2.create(Utilities.getMessage(exc));
            }
        }
        for (final Expression expr : select.createEntries()) {
            this.checkExpression(expr, ClauseType.COLUMNS, select.createEntries());
        }
        // The fallback and start condition are checked with CRITERIA, so unlike GROUP BY and ORDER
        // BY they may not name select-list aliases.
        if (select.getFallback() != null) {
            this.checkNode(select.getFallback(), ClauseType.CRITERIA, select.createEntries());
        }
        if (select.newColumns() != null) {
            for (final Operand2 op : select.newColumns()) {
                if (op instanceof Expression) {
                    this.checkExpression((Expression) op, ClauseType.GROUPBY, select.createEntries());
                }
            }
        }
        if (select.getStartCondition() != null) {
            this.checkNode(select.getStartCondition(), ClauseType.CRITERIA, select.createEntries());
        }
        if (select.getRows() != null) {
            for (final ResultColumn col : select.getRows()) {
                if (col.getExpression() instanceof Expression) {
                    this.checkExpression((Expression) col.getExpression(), ClauseType.ORDERBY, select.createEntries());
                }
            }
        }
    }

    /**
     * Only function arguments, both CASE operands and plain column references are descended into;
     * literals and any other expression kind pass unchecked.
     */
    private void checkExpression(final Expression expr, final ClauseType clauseType, final ColumnList<Expression> columns) throws FunctionException {
        if (expr instanceof FunctionCall) {
            final FunctionCall funcFold = (FunctionCall) expr;
            for (final Operand2 arg : funcFold.getArguments()) {
                this.checkNode(arg, clauseType, columns);
            }
            return;
        }
        if (expr instanceof CaseExpression) {
            final CaseExpression caseItem = (CaseExpression) expr;
            this.checkNode(caseItem.getFirstOperand(), clauseType, columns);
            this.checkNode(caseItem.getSecondOperand(), clauseType, columns);
            return;
        }
        if (expr instanceof LiteralExpression) {
            return;
        }
        if (!(expr instanceof ColumnExpr)) {
            return;
        }
        this.checkColumnRef((ColumnExpr) expr, clauseType, columns);
    }

    /**
     * Conditions other than BinaryCondition or BinaryNode, and nodes of any other kind, are not
     * inspected, so columns inside them are never reported.
     */
    private void checkNode(final Operand2 node, final ClauseType clauseType, final ColumnList<Expression> columns) throws FunctionException {
        if (node instanceof Expression) {
            this.checkExpression((Expression) node, clauseType, columns);
        } else if (node instanceof Condition) {
            if (node instanceof BinaryCondition) {
                this.checkNode(((BinaryCondition) node).getLeftOperand(), clauseType, columns);
                this.checkNode(((BinaryCondition) node).getRightOperand(), clauseType, columns);
            } else if (node instanceof BinaryNode) {
                this.checkNode(((BinaryNode) node).getLeftChild(), clauseType, columns);
                this.checkNode(((BinaryNode) node).getRightChild(), clauseType, columns);
            }
        } else if (node instanceof ArithmeticExpr) {
            final ArithmeticExpr exp = (ArithmeticExpr) node;
            this.checkNode(exp.getLeft(), clauseType, columns);
            this.checkNode(exp.getRight(), clauseType, columns);
        }
    }

    private void checkColumnRef(final ColumnExpr colExp, final ClauseType clauseType, final ColumnList<Expression> columns) throws FunctionException {
        // A nameless table in scope makes any column possibly valid, so checking stops before the
        // name is matched at all.
        ColumnList<DomainName> tableRefList = new ColumnList<>();
        for (final DomainName table : this.tables) {
            if (table.isNameless()) {
                return;
            }
        }

        if (colExp.getTableRef() != null) {
            // A qualified column is looked up only among tables whose alias equals its qualifier,
            // ignoring case; an unqualified one searches every table.
            SqlTypes.filterInto(this.tables, tableRefList, new TableNameMatcher(colExp.getTableRef().getAlias()));
        } else {
            tableRefList = this.tables;
        }
        final ColumnList entryList = new ColumnList();
        for (final DomainName table2 : tableRefList) {
            // A simple table's columns are not known here, so any name is accepted once such a
            // table is in scope.
            if (table2.isSimple()) {
                return;
            }
            if (!table2.hasNestedQuery()) {
                continue;
            }
            // entryList is never cleared, so a match left by an earlier table also counts; the
            // first non-empty result accepts the column.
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
        // Reached only when no nested query and no allowed alias supplies the name.
        throw ErrorFactory2.create("Unknown column '{0}'.", colExp.getNamespace());
    }

    @Override
    public void visitExpression(final Expression expr) throws FunctionException {
    }

    @Override
    public void visitGrant(final Condition search) throws FunctionException {
    }

    @Override
    public void visitCheck(final FunctionDescriptor funcFold) throws FunctionException {
    }

    /**
     * Returns 0 for a match and -1 otherwise; literal select-list entries match any name, so one
     * literal in the list lets every unqualified ORDER BY or GROUP BY name pass.
     */
    final class ColumnNameMatcher<T extends Expression> implements Matcher<T> {

        private final String columnName;

        public ColumnNameMatcher(final String columnName) {
            super();
            this.columnName = columnName;
        }

        @Override
        public int match(final T column) {
            if (null == column) {
                return -1;
            }
            if (Utilities.equalsIgnoreCase2(this.columnName, column.getNamespace())) {
                return 0;
            }
            if (column instanceof LiteralExpression) {
                return 0;
            }
            return -1;
        }
    }

    class TableNameMatcher<T extends DomainName> implements Matcher<T> {

        private final String tableName;

        public TableNameMatcher(final String tableName) {
            super();
            this.tableName = tableName;
        }

        @Override
        public int match(final T table) {
            if (null == table) {
                return -1;
            }
            if (Utilities.equalsIgnoreCase2(this.tableName, table.getAlias())) {
                return 0;
            }
            return -1;
        }
    }

    class TableAliasRule implements RowFilter2 {

        @Override
        public DomainName transform(final DomainName tableRef, final NodeKind kind) {
            // Rebuilds the reference with only its name and alias, dropping schema and table so
            // alias matching does not depend on them.
            return DomainName.builderOf(null, null, tableRef.getName()).setAlias(tableRef.getAlias()).build();
        }

        @Override
        public boolean isAllowed(final DomainName tableRef, final NodeKind kind) {
            // Only plain tables, table-valued functions and pivots are collected by this rule;
            // derived tables are left to NestedJoinRule.
            return NodeKind.SimpleTable == kind || NodeKind.TVF == kind || NodeKind.Pivot == kind;
        }

        @Override
        public boolean isVisible(final DomainName ref, final NodeKind kind) {
            if (kind == NodeKind.NestedJoin) {
                return true;
            }
            return false;
        }
    }

    class NestedJoinRule implements RowFilter2 {

        @Override
        public DomainName transform(final DomainName tableRef, final NodeKind kind) {
            // A join nested under a derived table is recorded as that derived table's query,
            // carrying the join's own alias.
            if (tableRef.hasParent()) {
                for (DomainName parent = tableRef.getParent(); parent != null; parent = parent.getParent()) {
                    if (parent.hasNestedQuery()) {
                        return DomainName.nestedQueryBuilder(parent.getNestedQuery()).setAlias(tableRef.getAlias()).build();
                    }
                    if (!parent.hasParent()) {
                        break;
                    }
                }
            }
            return DomainName.nestedQueryBuilder(tableRef.getNestedQuery()).setAlias(tableRef.getAlias()).build();
        }

        @Override
        public boolean isAllowed(final DomainName ref, final NodeKind kind) {
            if (NodeKind.NestedQuery == kind) {
                return true;
            }
            if (NodeKind.NestedJoin == kind) {
                // Walks up the parents until a nested query is found; a parent with a filter, or
                // the top of the chain, ends the search and the join is not collected.
                for (DomainName parent = ref.getParent(); null != parent; parent = parent.getParent()) {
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
        public boolean isVisible(final DomainName ref, final NodeKind kind) {
            if (NodeKind.NestedJoin == kind) {
                return true;
            }
            return false;
        }
    }
}
