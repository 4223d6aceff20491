package SelveVik;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

/**
 * Walks a query tree and records, per clause, the parts that cannot be handled as a whole. Any
 * such part turns the result from Complete to Partial. Calls are forwarded to an optional parent
 * visitor, and the parent's result is merged in.
 */
public class QueryAnalyzer implements QueryVisitor2
{

    /**
     * Guards the per-analysis fields. Only visitTableRef takes it, so one analysis at a time
     * resets and fills them.
     */
    private final Object lock = new Object();
    private CacheConnectionBase database;
    private final QueryVisitor2 parent;

    //fields used for analysis
    private BoundedRowSet currentSelect;
    private ParseResultInfo result;
    private List<Object> items;
    private Hashtable<QueryClauseType, List<Object>> itemsByClause;
    //keeps current table info
    private Stack<Hashtable<String, ColumnList>> scopeStack;

    public QueryAnalyzer(QueryVisitor2 parent)
    {
        this.parent = parent;
        this.scopeStack = new Stack<Hashtable<String, ColumnList>>();
    }

    @Override
    public void visitNode(ConnectionView node)
    {
        if (parent != null)
            parent.visitNode(node);

        // The last CacheConnectionBase node visited becomes the database used for column lookups
        // and for wrapping queries.
        if (node instanceof CacheConnectionBase)
            database = (CacheConnectionBase) node;
    }


    @Override
    public RequestContext visitQuery(NamedHandle query) throws Exception
    {
        //wrap the query and analyze it as a table ref
        return this.visitTableRef(new QueryStatement(database, query));
    }


    @Override
    public RequestContext visitTableRef(StatementHandle tableRef) throws Exception
    {
        synchronized (lock)
        {
            // The kind value decides the path. Kind 1 is analyzed here; any other kind goes
            // straight to the parent, or yields a Complete result when there is no parent.
            NamedHandle q = tableRef.getStatistics();

            //reset the fields and begin analysis
            this.items = new ArrayList<Object>();
            // A fresh list and map for each call. Results from an earlier call are never carried
            // over.
            this.itemsByClause = new Hashtable<QueryClauseType, List<Object>>();
            result = new ParseResultInfo(CompletionState.Complete);

            if (q.getKind() == 1)
            {
                //check for subquery and exit for base table
                SqlStatement src = q.getSource();

                if (src.asSelect() != null)
                    this.analyzeSelect(src.asSelect());

                //call parent and merge its result
                RequestContext ctx = null;
                if (parent != null)
                    ctx = parent.visitTableRef(tableRef);

                // mergeResult also runs when there is no parent. It still copies the items
                // collected here into the result.
                return this.mergeResult(ctx);
            }
            else if (parent != null)
                return parent.visitTableRef(tableRef);
            else
                return this.mergeResult(null);
        }
    }

    @Override
    public RequestContext visitQueryRef(NamedHandle query) throws Exception
    {
        //just return delegate result
        if (parent != null)
            return parent.visitQueryRef(query);
        else
            //if the root, return complete result
            return new ParseResultInfo(CompletionState.Complete);
    }

    /**
     * When the parent reports Partial, its global items and per-clause lists are added to ours and
     * our state is forced to Partial. Items are attached to the result only when the final state
     * is Partial or None.
     */
    private RequestContext mergeResult(RequestContext ctx)
    {
        if (ctx != null && ctx.getServiceClient() == CompletionState.Partial)
        {
            //merge global items
            List lst = ctx.getHeaders();

            if (lst != null && lst.size() > 0)
            {
                this.items.addAll(lst);
            }

            //merge scoped items
            Hashtable ht = ctx.getAttributeMap();

            if (ht != null && ht.size() > 0)
            {
                for (Enumeration all = ht.keys(); all.hasMoreElements();)
                {
                    QueryClauseType key = (QueryClauseType) all.nextElement();
                    if (this.itemsByClause.containsKey(key))
                    {
                        List itemList = (List) this.itemsByClause.get(key);
                        Collection otherItemList = (Collection) ht.get(key);
                        // Both lists exist, so the parent's items are appended to ours rather than
                        // replacing them.
                        itemList.addAll(otherItemList);
                    }
                    else //key doesn't exist
                    {
                        ((Hashtable) this.itemsByClause).put(key, ht.get(key));
                    }
                }

            }

            //reset the response
            if (result.getServiceClient() != CompletionState.Partial)
                result.setState(CompletionState.Partial);

        }

        //update result based on the collected items
        //we only update the list with items if current result is none or partial
        if (result.getServiceClient() == CompletionState.Partial || result.getServiceClient() == CompletionState.None)
        {
            this.result.setItems(this.items);
            this.result.setKeyedLists(this.itemsByClause);
        }

        return result;
    }

    /**
     * Each select gets its own scope frame. The frame is popped even if the walk throws, so the
     * stack stays balanced across nested and union selects.
     */
    private void analyzeSelect(BoundedRowSet select) throws Exception
    {
        BoundedRowSet previous = currentSelect;
        currentSelect = select;
        //push a null placeholder; the table map is loaded on first use
        this.scopeStack.push(null);

        try
        {
            walkSelect(select);
        }
        finally
        {
            this.scopeStack.pop();
            currentSelect = previous;
        }
    }

    //recursive handler used for nested selects and unions
    private void walkSelect(BoundedRowSet select) throws Exception
    {
        // For a composite, both sides are analyzed in their own scopes first. The composite's own
        // items and clauses are then checked below.
        if (select instanceof CompositeSelect)
        {
            //analyze both sides
            CompositeSelect cs = (CompositeSelect) select;
            this.analyzeSelect(cs.getLeftSource());
            this.analyzeSelect(cs.getRightSource());
        }

        // checkSelectItem always returns true, so this branch never records anything. It runs for
        // the side effect of analyzing expressions, unless the flag is set and the check below
        // does that.
        for (NamedTypeBase item : select.createEntries())
        {
            if (!select.isEnabled() && !checkSelectItem(item))
            {
                result.setState(CompletionState.Partial);
                this.addToClause(item, QueryClauseType.SelectListItem);
            }
        }

        // When the flag is set, each select item is checked here instead. A failing
        // checkExpression is recorded as Partial, as in the other clauses.
        if (select.isEnabled())
        {
            //expressions that fail the check are reported as partial
            for (NamedTypeBase item : select.createEntries())
            {
                if (!checkExpression(item))
                {
                    result.setState(CompletionState.Partial);
                    this.addToClause(item, QueryClauseType.SelectListItem);
                }
            }
        }

        //check from clause
        if (select instanceof SelectQuery) //need to get table refs
        {
            SelectQuery sq = (SelectQuery) select;

            for (TableSource item : sq.getFromItems())
            {
                if (!checkTableRef(item))
                {
                    result.setState(CompletionState.Partial);
                    this.addToClause(item, QueryClauseType.SubSelect);
                }
            }
        }
        else //a single table ref
        {
            if (!checkTableRef(select.getTable()))
            {
                result.setState(CompletionState.Partial);
                this.addToClause(select.getTable(), QueryClauseType.SubSelect);
            }
        }

        //check joins

        CloneableList joins = select.newParameters();

        if (joins != null)
        {
            for (Object join : joins)
            {
                if (!this.checkJoin((Argument) join))
                {
                    result.setState(CompletionState.Partial);
                    this.addToClause(join, QueryClauseType.Join);
                }
            }
        }

        //check where clause
        AbstractUpdateCommand where = select.getWhere();

        if (where != null && !this.checkCondition((AbstractNode)where))
        {
            result.setState(CompletionState.Partial);
            this.addToClause(where, QueryClauseType.Where);
        }

        CloneableList groupBy = select.newColumns();

        if (groupBy != null)
        {
            for (Object grp : groupBy)
            {
                if (this.checkGroupItem((AbstractNode)grp) == false)
                {
                    result.setState(CompletionState.Partial);
                    this.addToClause(grp, QueryClauseType.Grouping);
                }
            }
        }

        //order items are fine unless they are based on expression
        CloneableList orderItems = select.getRows();

        if (orderItems != null)
        {
            for (Object item : orderItems)
            {
                if (!checkOrderItem((ResultColumn) item))
                {
                    result.setState(CompletionState.Partial);
                    this.addToClause(item, QueryClauseType.OrderBy);
                }
            }
        }

        if (select instanceof SelectQuery &&
                ((SelectQuery) select).getStartCondition() != null)
        {
            if (!this.checkWhere(((SelectQuery) select).getStartCondition()))
            {
                result.setState(CompletionState.Partial);
                // No item is stored for Having. The clause key is still created with an empty
                // list, and the state becomes Partial.
                this.addToClause(null, QueryClauseType.Having);
            }
        }
    }

    /**
     * Returns false only for a text column, or for a COUNT/CASE literal argument whose table has a
     * text column. A nested function argument decides the result and ends the argument loop.
     */
    private boolean checkExpression(NamedTypeBase item) throws Exception
    {
        if (item instanceof FunctionCallExpr)
        {
            FunctionCallExpr func = (FunctionCallExpr) item;

            //only COUNT and CASE calls are inspected
            if (isAggregateCall(func))
            {
                //check parameters for column refs and look for text columns
                for (AbstractNode arg : func.getArguments())
                {
                    if (arg instanceof NotNullCriteria)
                    {
                        //check the table def for text columns
                        TableSource table = item.getSourceNode();
                        if (table == null) //use current table
                            table = currentSelect.getTable();

                        ColumnList cols = this.findTableInfo(table);

                        if (cols != null)
                        {
                            for (int idx = 0; idx < cols.getColumnCount(); idx++)
                            {
                                if (isTextType(cols.getScale(idx)))
                                    return false;
                            }
                        }

                        //handle next arg - no return
                        continue;
                    }

                    if (arg instanceof NamedTypeBase)
                        //recursive check for nested function
                        return this.checkExpression((NamedTypeBase) arg);

                    //continue for everything else
                }
            }

        }
        else if (item instanceof NullableCondition)
        {
            AbstractNode owner = item.getOwnerType();

            // The subquery is analyzed for its side effects. Its verdict does not affect this
            // item.
            if (owner instanceof SourceWrapper)
                this.analyzeSelect(((SourceWrapper) owner).getSource());

            //no return
        }
        else if (item instanceof NamedColumn)
        {
            ColumnDescriptor column = findColumnInfo(item);
            if (column != null && isTextType(column.getDataType()))
                return false;
        }

        //other expressions are not handled
        return true;
    }

    private boolean checkSelectItem(NamedTypeBase item) throws Exception
    {
        if (item instanceof NamedColumn)
        {
            //do not send a request on named column
            return true;
        }
        else //process expression; the item itself is always accepted
        {
            this.checkExpression(item);
            return true;
        }
    }

    private boolean checkTableRef(TableSource tableRef) throws Exception
    {
        if (tableRef != null)
        {
            //checkSubquery or view
            if (tableRef.getNestedQuery() != null)
                this.analyzeSelect(tableRef.getNestedQuery());

            //but we need to check join conditions
            if (tableRef.getParent() != null)
                return this.checkCondition((AbstractNode) tableRef.getFilter().getCondition());
        }

        return true;
    }

    private boolean checkJoin(Argument join) throws Exception
    {
        if (join != null)
            return this.checkCondition((AbstractNode)join.getCondition());

        return true;
    }

    private boolean checkCondition(AbstractNode where) throws Exception
    {
        // Both sides are always evaluated, with no short-circuit, so every failing part is reached
        // and analyzed.
        if (where instanceof AndCondition)
        {
            AndCondition and = (AndCondition) where;
            boolean valid1 = this.checkCondition(and.getLeft());
            boolean valid2 = this.checkCondition(and.getRight());
            return valid1 && valid2;
        }
        else if (where instanceof BooleanExpressionWrapper)
        {
            return this.checkCondition(((BooleanExpressionWrapper) where).getDelegate());
        }
        else if (where instanceof NegatedCondition)
        {
            //handle underlying expression; its result is ignored
            this.checkCondition(((NegatedCondition) where).getOperand());
        }
        else if (where instanceof CriticalExtensionNode)
        {
            //analyze subquery; its result is ignored
            CriticalExtensionNode cmpCnd = (CriticalExtensionNode) where;
            this.analyzeSelect(cmpCnd.getParameters());
        }
        else if (where instanceof ComparisonCondition)
        {
            ComparisonCondition cmp = (ComparisonCondition) where;
            boolean valid1 = this.checkOperand(cmp.getLeftOperand());
            boolean valid2 = this.checkOperand(cmp.getRightOperand());
            return valid1 && valid2;
        }

        //handle others conditions
        return true;
    }

    private boolean checkOperand(AbstractNode operand) throws Exception
    {
        if (operand instanceof NamedTypeBase)
        {
            //check for column ref and function
            return this.checkExpression((NamedTypeBase) operand);
        }
        else if (operand instanceof SourceWrapper)
        {
            //check for table ref
            this.analyzeSelect(((SourceWrapper) operand).getSource());
        }

        //check for literal
        return true;
    }

    private boolean checkWhere(AbstractUpdateCommand filter) throws Exception
    {

        if (filter == null)
            return true;

        return this.checkCondition((AbstractNode) filter);
    }

    private boolean checkOrderItem(ResultColumn item) throws Exception
    {
        if (item != null)
        {
            AbstractNode column = item.getExpression();

            if (column instanceof NamedTypeBase)
                return this.checkExpression((NamedTypeBase) column);
        }

        return true;
    }

    private boolean checkGroupItem(AbstractNode item) throws Exception
    {
        if (item == null)
            return true;

        if (item instanceof NamedTypeBase == false)
            return true;

        return this.checkExpression((NamedTypeBase) item);
    }

    private ColumnDescriptor findColumnInfo(NamedTypeBase item) throws Exception
    {
        // A null frame means the column map has not been loaded for this select yet. It is fetched
        // once and replaces the placeholder, so later lookups in the same scope reuse it.
        Hashtable tableMap = scopeStack.peek();

        if (tableMap == null)
        {
            //try to retrieve the column map
            tableMap = database.getColumnIndexes(currentSelect);
            //pop the item from stack and re-push to allow us to
            //determine whether we already have retrieved the map
            scopeStack.pop();
            scopeStack.push(tableMap);
        }

        ColumnDescriptor column = null;

        TableSource table = item.getSourceNode();
        if (table == null) //use current table
            table = currentSelect.getTable();

        // Table keys are matched in lower case. For example, display name "Orders" looks up
        // "orders".
        if (tableMap.containsKey(table.getDisplayName().toLowerCase()))
        {
            ColumnList colList = (ColumnList)
                    tableMap.get(table.getDisplayName().toLowerCase());

            column = colList.getColumn(item.getIdentifier());
        }

        return column;
    }

    private ColumnList findTableInfo(TableSource table) throws Exception
    {
        Hashtable tableMap = scopeStack.peek();

        if (tableMap == null)
        {
            //try to retrieve the column map
            tableMap = database.getColumnIndexes(currentSelect);
            //pop the item from stack and re-push to allow us to
            //determine whether we already have retrieved the map
            scopeStack.pop();
            scopeStack.push(tableMap);
        }

        // A null table falls back to the current select's table.
        if (table == null)
            table = currentSelect.getTable();

        if (tableMap.containsKey(table.getDisplayName().toLowerCase()))
            return (ColumnList)
                    tableMap.get(table.getDisplayName().toLowerCase());
        else
            return null;
    }

    //true if the function name is one of AGGREGATE_KEYWORDS
    private boolean isAggregateCall(NamedTypeBase func)
    {
        if (func != null)
        {
            String name = func.getIdentifier();

            for (int idx = 0; idx < AGGREGATE_KEYWORDS.length; idx++)
            {
                if (StringUtil.equalsIgnoreCase(name, AGGREGATE_KEYWORDS[idx]))
                    return true;
            }
        }

        return false;
    }

    /**
     * Only VARCHAR, CHAR, LONGVARCHAR and CLOB count as text. NCHAR-style and other types are not
     * included.
     */
    private boolean isTextType(int dataType)
    {
        return dataType == Types.VARCHAR || dataType == Types.CHAR ||
                dataType == Types.LONGVARCHAR || dataType == Types.CLOB;
    }

    private void addToClause(Object item, QueryClauseType key)
    {
        List itemList = null;

        // The key is registered even when the item is null, which lets Having show up with an
        // empty list.
        if (!this.itemsByClause.containsKey(key))
        {
            itemList = new ArrayList();
            this.itemsByClause.put(key, itemList);
        }
        else
            itemList = this.itemsByClause.get(key);

        if (item != null)
        {
            itemList.add(item);
            this.addItem(item);
        }
    }

    private void addItem(Object item)
    {
        if (items == null)
            items = new ArrayList<Object>();
        items.add(item);
    }

    private final static String[] AGGREGATE_KEYWORDS = new String[]
    {
        "COUNT",
        "COUNT_BIG",
        "COUNT_DISTINCT",
        "CASE"
    };
}
