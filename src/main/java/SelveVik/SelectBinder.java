package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Binds a SELECT to its FROM sources: each select item, join and WHERE condition and ORDER BY item
 * becomes an expression whose column references name the source they read. A "*" becomes one
 * item per source, expanded when the source's columns are known; an unqualified column is looked
 * up in the sources' column lists and reported when no source or more than one source has it.
 * The bound items go to the session keyed by the alias of their source.
 */
public class SelectBinder extends TreeNode<QueryExecutionContext>
{
    /** Record of the items that read no source (constants, parameters). */
    private static final TableSource NO_SOURCE = TableSource.builder(AliasedTable.DEFAULT_NAME).build();

    private final DataAccessModel model;
    /** The bound items by the alias of their source, case-insensitive. */
    private final TreeMap<String, SelectItemList> itemsBySource = new TreeMap<String, SelectItemList>(String.CASE_INSENSITIVE_ORDER);
    private Hashtable<String, ColumnList> sourceColumns;
    /** Position given to the next bound root, so the session keeps the order of the query. */
    private int position = 0;

    /**
     * The select item that stands for all the columns of one source (a "*" over a nested query or
     * union); it takes its name and table from each column it is expanded to.
     */
    public static class NestedQuery extends ColumnReference
    {
        public NestedQuery(int offset, String name, TableSource source)
        {
            super(null, null, name, source, name, null, null);
            setColumnOffset(offset);
        }

        protected NestedQuery(NestedQuery item) throws Exception
        {
            super(item);
        }

        @Override
        protected AbstractSelectItem copyInstance() throws Exception
        {
            return new NestedQuery(this);
        }
    }

    /**
     * A call over aggregates (in the HAVING or ORDER BY: the select list's are split before it is bound); the
     * aggregates are its children, so the engine works them out over the rows and the call over their values.
     */
    private static class AggregateCall extends ProjectedRelation
    {
        private final List<FlagHolder> aggregates = new ArrayList<FlagHolder>();

        AggregateCall(FunctionCallExpr call, SqlExpression parent, TableSource source)
        {
            super(call, parent, source);
        }

        @Override
        public List<FlagHolder> getChildren()
        {
            return aggregates.isEmpty() ? null : aggregates;
        }
    }

    /** The items bound to one source. */
    private static class SourceItems implements SelectItemList
    {
        private final List<SelectItem> items = new ArrayList<SelectItem>();

        @Override
        public void addItem(SelectItem session)
        {
            items.add(session);
        }

        @Override
        public List<SelectItem> getItems()
        {
            return items;
        }
    }

    public SelectBinder(QueryExecutionContext connection, DataAccessModel model, ResultNode node, TreeNode<QueryExecutionContext> parent)
    {
        super(connection, node, parent);
        this.model = model;
    }

    protected ResultNode getNode()
    {
        return getContext();
    }

    // ---- statics ----

    public static void throwAmbiguousColumn(String name, TableSource source) throws Exception
    {
        String where = source == null ? "" : " in '" + source.getNamespace() + "'";
        throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Ambiguous column name '" + name + "'" + where + "."));
    }

    /** A column reference must have been bound to a source; a constant has no name but a source. */
    public static void validateColumn(String name, TableSource source) throws Exception
    {
        if (source == null)
            throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Column or function '" + name + "' is not recognized"));
    }

    /** The tables of a nested join, in join order, nested joins flattened. */
    public static List<TableSource> flattenTables(TableSource table)
    {
        List<TableSource> tables = new ArrayList<TableSource>();
        for (TableSource t = table.hasParent() ? table.getParent() : table; t != null;
             t = t.getFilter() == null ? null : t.getFilter().getTarget()) {
            if (t.hasParent())
                tables.addAll(flattenTables(t));
            else
                tables.add(t);
        }
        return tables;
    }

    // ---- TreeNode ----

    /** The sources of the query: the FROM table and the tables joined to it, in join order. */
    @Override
    protected ArrayList<TableSource> collectResults(SessionApi session, ResultNode context) throws Exception
    {
        ArrayList<TableSource> tables = new ArrayList<TableSource>();
        for (TableSource t = evaluateRoot(context); t != null;
             t = t.getFilter() == null ? null : t.getFilter().getTarget())
            tables.add(resolveTable(context, t));
        return tables;
    }

    @Override
    protected void visitNode(int depth, SessionApi session) throws Exception
    {
        ResultNode node = getNode();
        List<TableSource> sources = session.getNodesAt(countDepth());
        ArrayList<TableSource> doms = new ArrayList<TableSource>();
        if (sources != null) {
            for (TableSource t : sources)
                doms.add(t);
        }
        bindDerivedTables(doms);
        CloneableList<NamedTypeBase> items = getSourceSelect(node);
        if (items != null)
            bindSelectItems(items, doms);
        bindSourceRows(node, doms);
        CloneableList<AbstractNode> groupBy = getSourceColumns(node);
        if (groupBy != null && groupBy.size() > 0)
            bindRoot(new WindowOrderBy(groupBy, null, null), groupBy, null, doms);
        // the HAVING is a nested condition: the planner keeps it apart from the select-list roots
        AbstractUpdateCommand having = node instanceof SelectQuery ? ((SelectQuery)node).getHaving() : null;
        if (having != null)
            bindRoot(compileCondition(having, null, null, true, doms), doms);
        // the merge of ordered windows into the trailing list is for window functions, which the
        // binder does not bind
        session.setItems(itemsBySource, false);
        bindSourceColumns(node, session);
        if (node instanceof BoundedRowSet) {
            BoundedRowSet rows = (BoundedRowSet)node;
            session.setLimit(rows.getLowerIndex());
            session.setMode(rows.getUpperIndex());
            // the join planner takes the limit first, then the offset
            if (!doms.isEmpty())
                session.setRange(rows.getUpperIndex(), rows.getLowerIndex());
        }
    }

    // ---- binding steps (the union binder overrides them) ----

    protected CloneableList<NamedTypeBase> getSourceSelect(ResultNode node) throws Exception
    {
        return node instanceof BoundedRowSet ? ((BoundedRowSet)node).getColumns() : null;
    }

    /** The GROUP BY items. */
    protected CloneableList<AbstractNode> getSourceColumns(ResultNode node) throws Exception
    {
        return node instanceof BoundedRowSet ? ((BoundedRowSet)node).getGroupBy() : null;
    }

    protected CloneableList<ResultColumn> getSourceOrder(ResultNode node) throws Exception
    {
        return node instanceof BoundedRowSet ? ((BoundedRowSet)node).getOrderBy() : null;
    }

    protected TableSource resolveTable(ResultNode node, TableSource table)
    {
        return table;
    }

    /** A derived table's columns are named by its select list; two of one name cannot be told apart. */
    protected void bindDerivedTables(ArrayList<TableSource> doms) throws Exception
    {
        for (TableSource dom : doms) {
            for (TableSource table : flattenTables(dom)) {
                BoundedRowSet nested = table.getNestedQuery();
                if (nested == null)
                    continue;
                HashSet<String> names = new HashSet<String>();
                for (NamedTypeBase item : nested.getColumns()) {
                    if (item instanceof NotNullCriteria)
                        continue;
                    String name = item.getDisplayName();
                    if (name != null && !names.add(name.toLowerCase()))
                        throwAmbiguousColumn(name, table);
                }
            }
        }
    }

    protected void bindSelectItems(CloneableList<NamedTypeBase> items, ArrayList<TableSource> doms) throws Exception
    {
        for (NamedTypeBase item : items) {
            if (item instanceof NotNullCriteria) {
                TableSource qualifier = item.getSourceNode();
                ColumnReference star = new ColumnReference(item, null, qualifier != null ? qualifier : firstSource(doms));
                for (SelectItem column : resolveSelectItems(star, qualifier == null ? null : qualifier.getNamespace(), null, true, doms))
                    bindColumn(column, doms);
            }
            else {
                FlagHolder root = compileItem(item, null, doms);
                for (SelectItem column : QueryPlanner.collectColumns(root))
                    bindColumn(column, doms);
            }
        }
    }

    /** The WHERE condition and the ON conditions of the joins. */
    protected void bindSourceRows(ResultNode node, ArrayList<TableSource> doms) throws Exception
    {
        AbstractUpdateCommand where = node.getWhere();
        if (where != null)
            bindRoot(compileCondition(where, null, null, false, doms), doms);
        for (TableSource dom : doms) {
            for (TableSource t = dom; t != null; t = t.getFilter() == null ? null : t.getFilter().getTarget()) {
                Argument join = t.getFilter();
                if (join != null && join.getCondition() != null)
                    bindRoot(compileCondition(join.getCondition(), null, join, false, doms), doms);
            }
        }
    }

    /** The ORDER BY of the query. */
    protected void bindSourceColumns(ResultNode node, SessionApi data) throws Exception
    {
        CloneableList<ResultColumn> order = getSourceOrder(node);
        if (order == null || order.size() == 0)
            return;
        ArrayList<TableSource> doms = new ArrayList<TableSource>();
        List<TableSource> sources = data.getNodesAt(countDepth());
        if (sources != null)
            doms.addAll(sources);
        CloneableList<AbstractNode> expressions = new CloneableList<AbstractNode>();
        CloneableList<NamedTypeBase> select = getSourceSelect(node);
        for (ResultColumn item : order) {
            // ORDER BY n names the n-th column of the select list (a "*" counts its sources' columns)
            AbstractNode expr = item.getExpression();
            int pos = expr != null && expr.isConstant() && select != null ? expr.getValue().asInt(0) : 0;
            AbstractNode positioned = pos >= 1 ? selectItemAt(select, pos, doms) : null;
            // ORDER BY a name given by AS in the select list names that item
            if (positioned == null && expr instanceof NamedColumn && ((NamedColumn)expr).getSourceNode() == null && select != null)
                for (int i = 0; i < select.size() && positioned == null; i++)
                    if (select.get(i).hasAlias() && StringUtil.equalsIgnoreCase(select.get(i).getAlias(), ((NamedColumn)expr).getLocalName()))
                        positioned = select.get(i);
            expressions.add(positioned != null ? positioned : expr);
        }
        bindRoot(new WindowOrderBy(null, order, null), expressions, order, doms);
    }

    /**
     * The n-th (from 1) column of the select list, a "*" standing for the columns of the sources it
     * covers, each as a column of its source; null past the end or when a source's columns are unknown.
     */
    private AbstractNode selectItemAt(CloneableList<NamedTypeBase> select, int n, ArrayList<TableSource> doms) throws Exception
    {
        for (NamedTypeBase item : select) {
            if (!(item instanceof NotNullCriteria)) {
                if (--n == 0)
                    return item;
                continue;
            }
            TableSource qualifier = item.getSourceNode();
            for (TableSource dom : doms) {
                for (TableSource table : flattenTables(dom)) {
                    if (qualifier != null && !StringUtil.equalsIgnoreCase(qualifier.getNamespace(), table.getNamespace()))
                        continue;
                    ColumnList columns = table.getDisplayName() == null ? null : getSourceColumnLists().get(table.getDisplayName().toLowerCase());
                    if (columns == null)
                        return null;
                    if (n <= columns.count())
                        return new NamedColumn(table, columns.getColumn(n - 1).getColumnName());
                    n -= columns.count();
                }
            }
        }
        return null;
    }

    /**
     * The items one select item stands for: a "*" gives one copy per source it covers (the sources
     * named by the qualifier, or all of them); a column is bound to the source that has it.
     */
    protected List<SelectItem> resolveSelectItems(AbstractSelectItem item, String qualifier, SqlExpression parent,
                                                boolean strict, ArrayList<TableSource> doms) throws Exception
    {
        List<SelectItem> result = new ArrayList<SelectItem>();
        if (StringUtil.equalsIgnoreCase(item.getText(), "*")) {
            for (TableSource dom : doms) {
                for (TableSource table : flattenTables(dom)) {
                    if (qualifier != null && !StringUtil.equalsIgnoreCase(qualifier, table.getNamespace()))
                        continue;
                    SelectItem copy = item.duplicate();
                    copy.setRecord(table);
                    if (parent != null)
                        copy.handle(parent);
                    result.add(copy);
                }
            }
            if (result.isEmpty()) {
                if (strict && qualifier != null)
                    throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Table '" + qualifier + "' is not recognized"));
                result.add(item);
            }
            return result;
        }
        item.setRecord(qualifier != null ? findSource(qualifier, strict, doms) : findColumnSource(item.getText(), strict, doms));
        result.add(item);
        return result;
    }

    /** Registers one bound item under its source and gives its root the next position. */
    protected void bindColumn(SelectItem item, ArrayList<TableSource> doms) throws Exception
    {
        TableSource record = item.getRecord();
        validateColumn(item.getText(), record);
        String key = record.getNamespace() == null ? "" : record.getNamespace();
        SelectItemList list = itemsBySource.get(key);
        if (list == null) {
            list = new SourceItems();
            itemsBySource.put(key, list);
        }
        list.addItem(item);
        item.setEnd(position++);
    }

    // ---- compiling the expressions ----

    private void bindRoot(FlagHolder root, ArrayList<TableSource> doms) throws Exception
    {
        for (SelectItem column : QueryPlanner.collectColumns(root))
            bindColumn(column, doms);
    }

    /** Binds a GROUP BY or ORDER BY list: each expression becomes a child of the list node. */
    private void bindRoot(WindowOrderBy list, CloneableList<AbstractNode> expressions, CloneableList<ResultColumn> order,
                          ArrayList<TableSource> doms) throws Exception
    {
        Hashtable<SqlExpression, ResultColumn> items = new Hashtable<SqlExpression, ResultColumn>();
        for (int i = 0; i < expressions.size(); i++) {
            FlagHolder child = compileOperand(expressions.get(i), list, doms);
            list.replaceChild(null, child);
            if (order != null)
                items.put(child, order.get(i));
        }
        if (order != null)
            list.setItemMap(items);
        bindRoot(list, doms);
    }

    /** A select item: a column, a function of the sources, or a constant named by its alias. */
    private FlagHolder compileItem(NamedTypeBase item, SqlExpression parent, ArrayList<TableSource> doms) throws Exception
    {
        if (item instanceof FunctionCallExpr
            && SqlTypes.isAggregateName(((FunctionCallExpr)item).getFunctionName())) {
            // an aggregate is computed by the engine over the rows; its arguments are its children
            AggregateFunction aggregate = new AggregateFunction((FunctionCallExpr)item, parent);
            for (AbstractNode arg : ((FunctionCallExpr)item).getArguments())
                aggregate.replaceChild(null, compileOperand(arg, aggregate, doms));
            return aggregate;
        }
        if (item instanceof FunctionCallExpr && StringUtil.equalsIgnoreCase(((FunctionCallExpr)item).getFunctionName(), "DISTINCT")) {
            // f(DISTINCT x): x's values, each given once (a repeat reads as null)
            DistinctFilter distinct = new DistinctFilter((FunctionCallExpr)item, parent);
            for (AbstractNode arg : ((FunctionCallExpr)item).getArguments())
                distinct.replaceChild(null, compileOperand(arg, distinct, doms));
            return distinct;
        }
        if (item instanceof FunctionCallExpr) {
            AggregateCall call = new AggregateCall((FunctionCallExpr)item, parent, functionSource((FunctionCallExpr)item, doms));
            compileAggregates((FunctionCallExpr)item, call, doms);
            return call;
        }
        if (item instanceof ExpressionWrapper)
            return new AliasedTable(item.getOwnerType(), parent, item.getLocalName(), item.getNamespace());
        if (item instanceof NullableCondition)
            return compileSubquery((SourceWrapper)item.getOwnerType(), item.getNamespace(), parent, doms);
        if (!(item instanceof NamedColumn) && !(item instanceof NotNullCriteria))
            throw SqlExceptions.toSqlException(new ErrorDetails(393217, "The expression '" + item + "' cannot be evaluated by the query engine."));
        if (item.getParentType() != null)
            return new AliasedTable(item.getParentType(), parent, item.getLocalName(), item.getNamespace());
        TableSource qualifier = item.getSourceNode();
        ColumnReference column = new ColumnReference(item, parent, NO_SOURCE);
        resolveSelectItems(column, qualifier == null ? null : qualifier.getNamespace(), parent, true, doms);
        return column;
    }

    /** Compiles the aggregates in the arguments of a call (and of the calls in them) as the call's children. */
    private void compileAggregates(FunctionCallExpr function, AggregateCall call, ArrayList<TableSource> doms) throws Exception
    {
        for (AbstractNode arg : function.getArguments() == null ? new CloneableList<AbstractNode>() : function.getArguments()) {
            if (arg instanceof FunctionCallExpr && SqlTypes.isAggregateName(((FunctionCallExpr)arg).getFunctionName()))
                call.aggregates.add(compileItem((FunctionCallExpr)arg, call, doms));
            else if (arg instanceof FunctionCallExpr)
                compileAggregates((FunctionCallExpr)arg, call, doms);
        }
    }

    private FlagHolder compileCondition(AbstractNode condition, SqlExpression parent, Argument join, boolean having,
                                        ArrayList<TableSource> doms) throws Exception
    {
        if (condition instanceof AndCondition) {
            AndCondition and = (AndCondition)condition;
            LogicalOperation op = new LogicalOperation(and, parent, join, having);
            op.attach(and);
            op.setLeft(compileCondition(and.getLeft(), op, join, having, doms));
            op.setRight(compileCondition(and.getRight(), op, join, having, doms));
            return op;
        }
        // an IN, ANY or ALL subquery the rewrites did not make a join (one under OR) is refused below:
        // only a scalar subquery is a value
        if (condition instanceof ComparisonCondition && !(condition instanceof CriticalExtensionNode)) {
            ComparisonCondition comparison = (ComparisonCondition)condition;
            ConditionFilter filter = new ConditionFilter(comparison, parent, join, having);
            filter.attach(comparison);
            if (comparison.getLeft() != null)
                filter.setLeft(compileOperand(comparison.getLeft(), filter, doms));
            if (comparison.getRight() != null)
                filter.setRight(compileOperand(comparison.getRight(), filter, doms));
            // TRUE or FALSE (a condition folded to a constant) has no operands: its value stands on both sides
            if (comparison.getLeft() == null && comparison.getRight() == null) {
                filter.setLeft(new AliasedTable(comparison, filter, comparison.toString(), null));
                filter.setRight(new AliasedTable(comparison, filter, comparison.toString(), null));
            }
            return filter;
        }
        if (condition instanceof BooleanExpressionWrapper) {
            BooleanExpressionWrapper not = (BooleanExpressionWrapper)condition;
            NotCondition negation = new NotCondition(not, parent, join, having);
            negation.replaceChild(null, compileCondition(not.getDelegate(), negation, join, having, doms));
            return negation;
        }
        throw SqlExceptions.toSqlException(new ErrorDetails(393217, "The condition '" + condition + "' cannot be evaluated by the query engine."));
    }

    private FlagHolder compileOperand(AbstractNode operand, SqlExpression parent, ArrayList<TableSource> doms) throws Exception
    {
        if (operand instanceof NamedTypeBase)
            return compileItem((NamedTypeBase)operand, parent, doms);
        if (operand instanceof AbstractUpdateCommand)
            return compileCondition(operand, parent, null, false, doms);
        if (operand instanceof NodeSequence) {
            InListExpression list = new InListExpression(parent);
            for (AbstractNode value : ((NodeSequence)operand).getNodes())
                list.add(compileOperand(value, list, doms));
            return list;
        }
        if (operand instanceof SourceWrapper)
            return compileSubquery((SourceWrapper)operand, null, parent, doms);
        if (operand instanceof NamedValueRef)
            return new AliasedTable((NamedValueRef)operand, parent, ((NamedValueRef)operand).getLabel());
        if (operand.isConstant())
            return new AliasedTable(operand, parent, operand.toString(), null);
        throw SqlExceptions.toSqlException(new ErrorDetails(393217, "The expression '" + operand + "' cannot be evaluated by the query engine."));
    }

    /**
     * A scalar subquery: its value, run once; one that reads columns of the outer sources (each
     * bound here to its source) runs for each row with the row's values put in their place.
     */
    private FlagHolder compileSubquery(SourceWrapper subquery, String alias, SqlExpression parent, ArrayList<TableSource> doms) throws Exception
    {
        List<TableSource> inner = flattenTables(subquery.getSource().getRoot());
        List<DelegatingStatement> outer = new ArrayList<DelegatingStatement>();
        new StatementRewriter() {
            @Override
            protected AbstractNode rewriteOperand(AbstractNode node) throws Exception
            {
                TableSource qualifier = node instanceof NamedColumn ? ((NamedColumn)node).getSourceNode() : null;
                if (qualifier != null && inner.stream().noneMatch(t -> StringUtil.equalsIgnoreCase(t.getNamespace(), qualifier.getNamespace()))) {
                    ColumnReference column = new ColumnReference((NamedColumn)node, null, NO_SOURCE);
                    resolveSelectItems(column, qualifier.getNamespace(), null, true, doms);
                    outer.add(new DelegatingStatement(column));
                }
                return super.rewriteOperand(node);
            }
        }.walkStatement(new SqlStatement(subquery.getSource()));
        return outer.isEmpty() ? new UncorrelatedScalarSubquery(subquery, alias, parent, false, model, getValue())
            : new SubqueryCursor(false, outer, subquery, alias, parent, false, model, getValue());
    }

    // ---- sources ----

    private static TableSource firstSource(ArrayList<TableSource> doms)
    {
        return doms.isEmpty() ? NO_SOURCE : doms.get(0);
    }

    /** A function is pushed to the source of its first column argument. */
    private TableSource functionSource(FunctionCallExpr function, ArrayList<TableSource> doms) throws Exception
    {
        CloneableList<AbstractNode> args = function.getArguments();
        if (args != null) {
            for (AbstractNode arg : args) {
                if (arg instanceof NamedColumn && ((NamedColumn)arg).getParentType() == null) {
                    TableSource qualifier = ((NamedColumn)arg).getSourceNode();
                    return qualifier != null ? findSource(qualifier.getNamespace(), true, doms)
                        : findColumnSource(((NamedColumn)arg).getLocalName(), true, doms);
                }
                if (arg instanceof FunctionCallExpr)
                    return functionSource((FunctionCallExpr)arg, doms);
            }
        }
        return firstSource(doms);
    }

    private TableSource findSource(String qualifier, boolean strict, ArrayList<TableSource> doms) throws Exception
    {
        for (TableSource dom : doms) {
            for (TableSource table : flattenTables(dom)) {
                if (StringUtil.equalsIgnoreCase(qualifier, table.getNamespace())
                    || StringUtil.equalsIgnoreCase(qualifier, table.getName()))
                    return table;
            }
        }
        if (strict && !doms.isEmpty())
            throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Table '" + qualifier + "' is not recognized"));
        return TableSource.builder(qualifier).setAlias(qualifier).build();
    }

    /**
     * The one source whose columns include the name. With a single source, or when no column list
     * is known, the first source.
     */
    private TableSource findColumnSource(String name, boolean strict, ArrayList<TableSource> doms) throws Exception
    {
        List<TableSource> tables = new ArrayList<TableSource>();
        for (TableSource dom : doms)
            tables.addAll(flattenTables(dom));
        // the right side of a semi or anti join (an IN or EXISTS subquery made a join) adds no columns
        for (TableSource dom : doms)
            for (TableSource t = dom; t.getFilter() != null; t = t.getFilter().getTarget())
                if (t.getFilter().getJoinType() == JoinType.LEFT_SEMI || t.getFilter().getJoinType() == JoinType.LEFT_ANTI) {
                    String alias = t.getFilter().getTarget().getNamespace();
                    tables.removeIf(s -> StringUtil.equalsIgnoreCase(s.getNamespace(), alias));
                }
        if (tables.size() <= 1)
            return firstSource(doms);
        Hashtable<String, ColumnList> known = getSourceColumnLists();
        TableSource found = null;
        boolean allKnown = true;
        for (TableSource table : tables) {
            ColumnList columns = table.getDisplayName() == null ? null : known.get(table.getDisplayName().toLowerCase());
            if (columns == null && table.getNamespace() != null)
                columns = known.get(table.getNamespace().toLowerCase());
            if (columns == null) {
                allKnown = false;
                continue;
            }
            for (ColumnDescriptor column : columns.toArray()) {
                if (StringUtil.equalsIgnoreCase(name, column.getColumnName())
                    || StringUtil.equalsIgnoreCase(name, column.getLabel())) {
                    if (found != null && found != table)
                        throwAmbiguousColumn(name, null);
                    found = table;
                    break;
                }
            }
        }
        if (found != null)
            return found;
        if (strict && allKnown)
            throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Column or function '" + name + "' is not recognized"));
        return tables.get(0);
    }

    private Hashtable<String, ColumnList> getSourceColumnLists() throws Exception
    {
        if (sourceColumns == null) {
            ProviderContext metadata = model == null ? null : model.getMetaData();
            sourceColumns = metadata == null ? new Hashtable<String, ColumnList>() : metadata.getColumnIndexes(getNode());
        }
        return sourceColumns;
    }
}
