/*
 * Judges how much of a SQL statement the connection's source can run itself, using capability
 * flags read when visitNode hands over the connection. Each visit takes this object's lock and
 * calls evaluate. evaluate resets the per-request result, pending items and clause map, then sends
 * selects to checkSelect, updates to checkSelectStatement and deletes to checkDefault. checkSelect
 * walks every clause, sets Partial or None where a check fails, and files the failing node under
 * its clause type and in pendingItems; the result receives these only when it ends Partial or
 * None. IN filters in WHERE may also get a SlicingMode attribute after a probe query. visitNode
 * must come first, because every check reads the flags and context it sets.
 */
package SelveVik;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CacheEligibilityChecker implements QueryEvaluator {

    /**
     * Compared case-insensitively with capabilityCriteria; PARTIAL_LABEL is also that setting's
     * default.
     */
    public static String FULL_LABEL = "Full";
    public static String PARTIAL_LABEL = "Partial";
    public static String NO_FORMULA_LABEL = "NoFormula";


    /**
     * Filed under Where when the Partial criterion is in force and no other Where item was
     * recorded. Being a fresh object, it never matches a condition in matchesFilter.
     */
    public static Object WHERE_PLACEHOLDER = new Object();
    public static Object LOCK = new Object();

    /**
     * Aggregate flags set by readCapabilities. The "aggs" capability turns on all of them except
     * countDistinctAllowed.
     */
    protected boolean countAllowed;
    protected boolean avgAllowed;
    protected boolean maxAllowed;
    protected boolean minAllowed;
    protected boolean sumAllowed;
    protected boolean countDistinctAllowed;
    protected boolean stdevAllowed;
    protected boolean stdevpAllowed;
    protected boolean varAllowed;
    protected boolean varpAllowed;

    /**
     * Join flags. "joins" turns on every one of them, while "outerjoins" turns on only left and
     * right joins.
     */
    protected boolean leftJoinAllowed;
    protected boolean rightJoinAllowed;
    protected boolean fullJoinAllowed;
    protected boolean innerJoinAllowed;
    protected boolean crossJoinAllowed;
    protected boolean naturalJoinAllowed;
    protected boolean commaJoinAllowed;

    protected boolean subqueriesAllowed;
    protected boolean havingAllowed;
    protected boolean orderByAllowed;
    protected boolean groupByAllowed;
    protected boolean distinctAllowed;
    protected boolean limitAllowed;
    protected boolean offsetAllowed;
    protected boolean nestedTablesAllowed;

    protected boolean unionAllowed;

    protected boolean cteAllowed;

    /**
     * With Partial, every WHERE makes the result Partial. With NoFormula, comparisons are checked
     * down into their function arguments.
     */
    protected String capabilityCriteria;

    /**
     * Set by visitNode. Checks skip the connection-dependent steps while it is null; elsewhere it
     * is cast to ConnectionContext or CacheConnectionBase.
     */
    protected ConnectionView context;
    protected NamedHandle currentRequest;
    protected StatementHandle currentContext;

    /**
     * Rebuilt by evaluate for each request; the checks change it and return this same instance.
     */
    private ParseResultInfo result;

    /**
     * Nodes the source cannot handle, created on first add and reset to null per request;
     * isUnconstrained also searches it.
     */
    protected List<Object> pendingItems;
    /**
     * Maps IN conditions to the SlicingMode found for them, created on the first put.
     */
    protected Hashtable<Object, Object> attributes;
    /**
     * Replaced for every evaluation, so entries from earlier requests do not stay in it.
     */
    protected Hashtable<QueryClauseType, List<Object>> clauseItems = new Hashtable<>();

    /**
     * Cleared before each Where clause is collected, so only that clause's conditions are seen.
     */
    protected final ArrayList<ComparisonCondition> inSubqueryFilters = new ArrayList<>();

    @Override
    public RequestContext visitQuery(NamedHandle ref) throws Exception {
        // Wraps the handle in a QueryStatement bound to the current connection.
        return visitTableRef(new QueryStatement(context, ref));
    }

    @Override
    public RequestContext visitTableRef(StatementHandle ref) throws Exception {

        // The per-request fields are shared, so one evaluation at a time runs on this instance.
        synchronized (this) {

            currentContext = ref;
            currentRequest = ref.getStatistics();

            RequestContext context1;

            // Rewrite options from the connection are applied to the statement before it is
            // checked: it is normalized in place with the connection's normalization rules, so the
            // items recorded stay nodes of the statement that runs (ClausePlacer compares them by
            // identity).
            if (context instanceof ConnectionContext) {
                // Normalizing happens before evaluate, so the nodes recorded as failing are the
                // ones in the statement that will run.
                SqlStatement.normalize(currentRequest.getSource(), context, ((ConnectionContext) context).getNormalizeOptions());
            }
            context1 = evaluate(currentRequest);

            return context1;
        }
    }

    @Override
    public RequestContext visitQueryRef(NamedHandle ref) throws Exception {

        // Only updates and deletes are evaluated here; any other statement gets None straight
        // away, and currentContext is not set.
        if (ref.getSource().asUpdate() == null && ref.getSource().asDelete() == null)
            return new ParseResultInfo(CompletionState.None);

        synchronized (this) {
            currentRequest = ref;
            return evaluate(currentRequest);
        }
    }

    @Override
    public void visitNode(ConnectionView context) {
        // Must run before any visit: checks read this context, and readCapabilities derives every
        // flag from it.
        this.context = context;
        readCapabilities();
    }

    /**
     * Takes the update branch: a statement with from tables, or with a select item that is a
     * subquery other than a ColumnSelectSource, is Partial; anything else is None.
     */
    protected RequestContext checkSelectStatement(UpdateStatement u) {

        if (!isEmpty(u.getFromTables())) {
            result.setState(CompletionState.Partial);
            return result;
        }

        if (!checkSelectItems(u.getColumns())) {
            result.setState(CompletionState.Partial);
            return result;
        }

        result.setState(CompletionState.None);
        return result;
    }

    protected boolean isEmpty(CloneableList<TableSource> list) {
        // A null list and a zero-size list both count as empty.
        return list == null || list.size() == 0;
    }

    protected boolean checkSelectItems(CloneableList<NamedTypeBase> list) {

        // An empty list passes. The first subquery item that is not a ColumnSelectSource fails the
        // whole list.
        for (NamedTypeBase i : list) {
            if (i.getParentType() instanceof SourceWrapper) {
                if (((SourceWrapper) i.getParentType()).getSource() instanceof SelectQuery) {
                    if (!(((SourceWrapper) i.getParentType()).getSource() instanceof ColumnSelectSource)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected RequestContext checkDefault(DeleteStatement u) {
        // A delete is reported None without looking at its parts.
        result.setState(CompletionState.None);
        return result;
    }

    /**
     * Both sides of a union are checked recursively into the same result and clause map before the
     * union itself, so failures from either side accumulate.
     */
    protected RequestContext checkSelect(BoundedRowSet r) {

        if (r instanceof CompositeSelect) {
            CompositeSelect u = (CompositeSelect) r;

            checkSelect(u.getLeftSource());
            checkSelect(u.getRightSource());

            if (!checkUnion(u)) {
                result.setState(CompletionState.None);
                addClause(null, QueryClauseType.Union);
            }
        } else if (r instanceof ColumnSelectSource) {
            result.setState(CompletionState.None);
            // Records the None key with no value, which only creates an empty list for it.
            addClause(null, QueryClauseType.None);
        }

        ResultReader vis = null;

        // Without a connection there is no plan reader, so the reader-based aggregate checks
        // further down are skipped.
        if (context != null) {
            vis = ((ConnectionContext) context).buildPlan(r);
        }

        for (NamedTypeBase i : r.createEntries()) {
            if (!checkSelectItem(i, vis)) {
                result.setState(CompletionState.Partial);
                addClause(i, QueryClauseType.SelectListItem);
            }
        }

        if (r instanceof SelectQuery) {
            // A SelectQuery has every from item checked; other row sets have only their primary
            // table checked.
            for (TableSource i : ((SelectQuery) r).getFromItems()) {
                if (!checkTable(i)) {
                    result.setState(CompletionState.None);
                    addClause(i, QueryClauseType.SubSelect);
                }
            }
        } else {
            if (!checkTable(r.getPrimaryTable())) {
                result.setState(CompletionState.None);
                addClause(r.getPrimaryTable(), QueryClauseType.SubSelect);
            }
        }

        CloneableList<Argument> joins = r.newParameters();

        if (joins != null) {
            for (Argument i : joins) {
                if (!checkJoin(i, vis)) {
                    result.setState(CompletionState.None);
                    addClause(i, QueryClauseType.Join);
                }
            }
        }

        if (r instanceof SelectQuery) {
            CloneableList<TableSource> fl = ((SelectQuery) r).getFromItems();
            if (fl != null) {
                // Only a from list with two or more items, such as FROM a, b, counts as a comma
                // join.
                if (fl.size() > 1) {
                    if (!checkCommaJoin((SelectQuery) r, vis)) {
                        result.setState(CompletionState.None);
                        addClause(fl, QueryClauseType.Join);
                    }
                }
            }
        }


        if (r.getWhere() != null) {

            // Under the Partial criterion any WHERE makes the result Partial. checkCondition still
            // runs so that nodes it rejects reach pendingItems, and the placeholder guarantees a
            // Where key.
            if (StringUtil.equalsIgnoreCase(PARTIAL_LABEL, capabilityCriteria)) {

                result.setState(CompletionState.Partial);
                checkCondition((AbstractNode) r.getWhere(), vis);

                if (!clauseItems.containsKey(QueryClauseType.Where)) {
                    addClause(WHERE_PLACEHOLDER, QueryClauseType.Where);
                }

            } else {

                if (!checkCondition((AbstractNode) r.getWhere(), vis)) {
                    result.setState(CompletionState.Partial);
                    // Records the Where key with no value, so the key exists while its list stays
                    // empty.
                    addClause(null, QueryClauseType.Where);
                }
            }

            if (context != null) {
                // Cleared first so that only this WHERE's conditions are counted;
                // evaluateInPredicate gives up when more than one is found.
                inSubqueryFilters.clear();
                collectInSubqueries(r.getWhere());
                for (int p = 0; p < inSubqueryFilters.size(); p++) {

                    ComparisonCondition compCond = inSubqueryFilters.get(p);
                    // The cast holds because collectInSubqueries only adds conditions whose left
                    // side is a NamedColumn.
                    TableSource recordSource = ((NamedColumn) compCond.getLeft()).getTable();

                    // An unqualified column is taken to belong to the statement's primary table.
                    if (recordSource == null) {
                        recordSource = r.getPrimaryTable();
                    }

                    try {
                        Object obj = evaluateInPredicate(compCond, recordSource, compCond.getColumnName());
                        if (obj != null) {
                            putAttribute(compCond, obj);
                        }
                    } catch (CodedException2 ignored) {

                    }
                }
            }
        }

        if (r.isDistinct()) {
            if (!checkDistinct(r)) {
                result.setState(CompletionState.Partial);
            }
        }

        if (r.getGroupBy() != null) {
            for (AbstractNode i : r.getGroupBy()) {
                if (!checkGrouping(i, vis)) {
                    result.setState(CompletionState.Partial);
                    addClause(i, QueryClauseType.Grouping);
                }
            }
        }

        if (r instanceof SelectQuery) {

            if (((SelectQuery) r).getStartCondition() != null) {
                if (!checkHaving(((SelectQuery) r).getStartCondition(), vis)) {
                    result.setState(CompletionState.Partial);
                    addClause(null, QueryClauseType.Having);
                }
            }
        }

        if (r.getOrderBy() != null) {
            for (ResultColumn i : r.getOrderBy()) {
                if (!checkOrderBy(i, vis)) {
                    result.setState(CompletionState.Partial);
                    addClause(i, QueryClauseType.OrderBy);
                }
            }
        }

        if (r.getLimit() != null) {
            if (!checkLimit(r.getLimit())) {
                result.setState(CompletionState.Partial);
                addClause(r.getLimit(), QueryClauseType.Limit);
            }
        }


        if (r.getOffset() != null) {
            AbstractNode offset = r.getOffset();
            // Only a constant offset above zero is checked. A non-constant offset, or one whose
            // conversion throws, keeps v at 0 and is skipped; OFFSET 0 is skipped and OFFSET 5 is
            // checked.
            int v = 0;

            if (offset.isConstant()) {

                TypedValue ov = offset.getValue();

                try {
                    v = ov.asInt(-1);
                } catch (Exception ignore) {
                }
            }

            if (v > 0) {
                if (!checkOffset(r.getOffset())) {
                    result.setState(CompletionState.Partial);
                    addClause(r.getOffset(), QueryClauseType.Offset);
                }
            }
        }

        // Hook for subclasses, called after all clause checks; empty here.
        visitSelect(r);

        // Failing items and the clause map are attached only when the result ends Partial or None.
        if (result.getServiceClient() == CompletionState.Partial || result.getServiceClient() == CompletionState.None) {
            result.setItems(pendingItems);
            result.setKeyedLists(clauseItems);
        }

        // Attached whatever the state, even when null.
        result.setProperties(attributes);

        return result;
    }

    protected boolean checkJoin(Argument i, ResultReader vis) {

        switch (i.getJoinType()) {

            case LEFT:
                return leftJoinAllowed;
            case RIGHT:
                return rightJoinAllowed;
            case FULL:
                return fullJoinAllowed;
            case INNER:
                return innerJoinAllowed;
            case CROSS:
                return crossJoinAllowed;
            case NATURAL:
                return naturalJoinAllowed;
            case COMMA:
                return commaJoinAllowed;
        }

        // A join type with no case here is rejected.
        return false;
    }

    protected boolean checkCommaJoin(SelectQuery selectStatement, ResultReader vis) {
        return commaJoinAllowed;
    }

    /**
     * A function call fails if its name is a disabled aggregate, if isAggregateSupported returns
     * true while a connection is set, or if any nested function argument fails; arguments that are
     * not function calls are not checked. An ExistsCondition follows the subqueries flag and a
     * NamedColumn always passes. An ExpressionWrapper passes only when the connection's
     * constant-columns property is true, which defaults to false; every other expression fails.
     */
    protected boolean checkSelectItem(NamedTypeBase expr, ResultReader vis) {

        if (expr instanceof FunctionCallExpr) {

            String funcName = expr.getLocalName();

            if (!countAllowed && (StringUtil.equalsIgnoreCase("COUNT", funcName) || StringUtil.equalsIgnoreCase("COUNT_BIG", funcName)))
                return false;
            if (!avgAllowed && StringUtil.equalsIgnoreCase("AVG", funcName))
                return false;
            if (!maxAllowed && StringUtil.equalsIgnoreCase("MAX", funcName))
                return false;
            if (!minAllowed && StringUtil.equalsIgnoreCase("MIN", funcName))
                return false;
            if (!sumAllowed && StringUtil.equalsIgnoreCase("SUM", funcName))
                return false;
            if (!countDistinctAllowed && StringUtil.equalsIgnoreCase("COUNT_DISTINCT", funcName))
                return false;
            if (!stdevAllowed && StringUtil.equalsIgnoreCase("STDEV", funcName))
                return false;
            if (!stdevpAllowed && StringUtil.equalsIgnoreCase("STDEVP", funcName))
                return false;
            if (!varAllowed && StringUtil.equalsIgnoreCase("VAR", funcName))
                return false;
            if (!varpAllowed && StringUtil.equalsIgnoreCase("VARP", funcName))
                return false;

            if (context != null) {

                if (isAggregateSupported(expr, vis)) {
                    return false;
                }

            }

            for (AbstractNode o : ((FunctionCallExpr) expr).getArguments()) {
                if (o instanceof FunctionCallExpr) {
                    if (!checkSelectItem((NamedTypeBase) o, vis)) {
                        return false;
                    }
                }
            }

            return true;

        } else if (expr instanceof ExistsCondition) {
            return subqueriesAllowed;
        } else if (expr instanceof NamedColumn) {
            return true;
        } else if (expr instanceof ExpressionWrapper) {

            if (context instanceof DatabaseMetaDataImpl) {
                return ((DatabaseMetaDataImpl) context).getBooleanProperty(DriverProperty.SourceResolvesConstantColumns, false);
            }

            return false;

        } else if (expr instanceof WrappedColumn || expr instanceof EqualityCondition) {
            return false;
        }

        return false;
    }

    /**
     * Rejects a missing table, a nested query when nested tables are off, a table that has a
     * value, an internal table, and a blank or dummy name.
     */
    protected boolean checkTable(TableSource i) {

        if (i == null)
            return false;

        if (!nestedTablesAllowed && i.isNestedQuery())
            return false;

        if (i.hasValue())
            return false;

        if (i.isInternal())
            return false;

        if (SqlTypes.isBlankOrDummy(i.getName()))
            return false;

        return true;
    }

    protected boolean checkCondition(AbstractNode i, ResultReader vis) {

        if (i instanceof AndCondition) {
            AndCondition ac = (AndCondition) i;
            // Both sides are checked without short-circuiting, so each side can add its own
            // failing nodes to pendingItems.
            boolean acInc = checkCondition(ac.getFirst(), vis);
            boolean acInd = checkCondition(ac.getSecond(), vis);
            if (acInc && acInd) {
                return true;
            } else {
                return false;
            }
        } else if (i instanceof BooleanExpressionWrapper) {
            return checkCondition(((BooleanExpressionWrapper) i).getDelegate(), vis);
        } else if (i instanceof ExistsSubqueryCondition) {
            return subqueriesAllowed;
        } else if (i instanceof CriticalExtensionNode) {

            // Passes only when subqueries are allowed and either nested tables are allowed or the
            // parameters' primary table is not nested; on failure the parameters go to
            // pendingItems.
            if (!(subqueriesAllowed && (nestedTablesAllowed || !((CriticalExtensionNode) i).getParameters().getPrimaryTable().isNestedQuery()))) {
                addPendingItem(((CriticalExtensionNode) i).getParameters());
                return false;
            }

            return true;
        } else {

            if (i instanceof ComparisonCondition) {

                // Comparisons are inspected only under NoFormula or when subqueries are off.
                // Otherwise they pass, as do all other condition kinds.
                if (StringUtil.equalsIgnoreCase(NO_FORMULA_LABEL, capabilityCriteria) || !subqueriesAllowed) {

                    ComparisonCondition ecm = (ComparisonCondition) i;
                    CompareOp ctm = ecm.getOperator();

                    // DISTINCT FROM and NOT DISTINCT FROM always fail here; other operators depend
                    // on both operands.
                    if (ctm != CompareOp.DISTINCT_FROM && ctm != CompareOp.NOT_DISTINCT_FROM) {

                        boolean ve = checkNestedCondition(ecm.getLeft(), vis);
                        boolean vf = checkNestedCondition(ecm.getRight(), vis);

                        if (ve && vf) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    return false;
                }
            }
        }

        return true;
    }

    protected boolean checkNestedCondition(AbstractNode i, ResultReader vis) {


        // Function calls are checked only under NoFormula; otherwise they pass. Nested function
        // arguments recurse here, and other arguments go through checkCondition.
        if (i instanceof FunctionCallExpr) {

            if (StringUtil.equalsIgnoreCase(NO_FORMULA_LABEL, capabilityCriteria)) {

                FunctionCallExpr fn = (FunctionCallExpr) i;

                if (context != null) {
                    if (isAggregateSupported(fn, vis)) {
                        return false;
                    }
                }

                for (AbstractNode f : fn.getArguments()) {
                    if (f instanceof FunctionCallExpr) {
                        if (!checkNestedCondition(f, vis)) {
                            return false;
                        }
                    } else if (!checkCondition(f, vis)) {
                        return false;
                    }
                }
                return true;
            }
        } else if (i instanceof SourceWrapper) {

            // A subquery operand fails when subqueries are off and is then added to pendingItems.
            if (!subqueriesAllowed) {
                addPendingItem(i);
            }
            return subqueriesAllowed;
        }

        return true;
    }

    protected void collectInSubqueries(AbstractNode node) {

        if (node instanceof AndCondition) {
            AndCondition andCondition = (AndCondition) node;
            collectInSubqueries(andCondition.getFirst());
            collectInSubqueries(andCondition.getSecond());
        } else if (node instanceof BooleanExpressionWrapper) {
            collectInSubqueries(((BooleanExpressionWrapper) node).getDelegate());
        } else {
            if (node instanceof ComparisonCondition) {
                ComparisonCondition compCond = (ComparisonCondition) node;

                // Parsed as ((IN with a NodeSequence on the right) or a CriticalExtensionNode) and
                // a NamedColumn on the left; only such conditions are collected.
                boolean cond = (compCond.getOperator() == CompareOp.IN &&
                        compCond.getRight() instanceof NodeSequence ||
                        node instanceof CriticalExtensionNode) &&
                        compCond.getLeft() instanceof NamedColumn;

                if (cond) {
                    inSubqueryFilters.add(compCond);
                }
            }
        }
    }

    protected Object evaluateInPredicate(ComparisonCondition condition, TableSource recordSource, String columnName) throws CodedException2 {

        try {

            boolean isInAndQueryNode = condition.getRight() instanceof NodeSequence;

            // No slicing is attempted when the WHERE has more than one such filter, the
            // QuerySlicer property is set, the IN list holds more than 10 entries (11 values is
            // enough), or the condition was never recorded as unsupported.
            if (inSubqueryFilters.size() > 1 ||
                    context.getProperty(DriverProperty.QuerySlicer) != null ||
                    (isInAndQueryNode && ((NodeSequence) condition.getRight()).getNodes().length > 10) ||
                    isUnconstrained(condition)) {
                return null;
            }

            ColumnList schemaTable = ((CacheConnectionBase) context).getColumnList(recordSource.getSchema(), recordSource.getTable(), recordSource.getName());
            ColumnDescriptor columnMetaData = schemaTable.getColumn(columnName);

            // The column must be listed for the table and be indexed or carry an index name.
            if (!isResolvable(schemaTable, columnMetaData, columnName)) {
                return null;
            }

            SelectQuery selectStatement = buildProbeQuery(recordSource, columnMetaData);
            if (selectStatement == null) {
                return null;
            }

            // The probe goes through the connection's own evaluator.
            RequestContext context = ((ConnectionContext) this.context).createQueryEvaluator()
                    .visitTableRef(new QueryStatement(this.context, new NamedHandle(new SqlStatement(selectStatement), 1)));

            if (context.getServiceClient() != CompletionState.Complete) {
                return null;
            }

            // A CriticalExtensionNode gets EvaluativeIn and an IN list gets Ultimate; anything
            // else yields null. Every exception is wrapped in a ClientException.
            if (condition instanceof CriticalExtensionNode) {
                return new SlicingMode(SlicingMode.Restriction.EvaluativeIn);
            } else if (isInAndQueryNode) {
                return new SlicingMode(SlicingMode.Restriction.Ultimate);
            }
        } catch (Exception e) {
            throw new ClientException(e);
        }

        return null;
    }

    protected boolean isResolvable(ColumnList schemaTable, ColumnDescriptor columnMetaData, String columnName) {
        // containsColumn is tested first, so columnMetaData is dereferenced only for a listed
        // column.
        return schemaTable.containsColumn(columnName) &&
                (columnMetaData.isIndexed() || !StringUtil.isEmpty(columnMetaData.getIndexName()));
    }

    protected boolean checkHaving(AbstractUpdateCommand i, ResultReader vis) {

        // A missing HAVING passes. A present one needs the having flag and must then pass
        // checkCondition.
        if (i != null) {
            if (!havingAllowed) {
                return false;
            }

            return checkCondition((AbstractNode) i, vis);
        }

        return true;

    }

    protected boolean checkOrderBy(ResultColumn i, ResultReader vis) {

        AbstractNode expr = i.getExpression();

        // DISTINCT FROM and NOT DISTINCT FROM order keys always fail; all others follow the
        // orderby flag.
        if (expr instanceof ComparisonCondition) {
            CompareOp optr = ((ComparisonCondition) expr).getOperator();

            if (optr == CompareOp.DISTINCT_FROM) {
                return false;
            }
            if (optr == CompareOp.NOT_DISTINCT_FROM) {
                return false;
            }
        }

        return orderByAllowed;
    }

    protected boolean checkGrouping(AbstractNode expr, ResultReader vis) {

        // An EqualityCondition grouping key always fails; anything else follows the groupby flag.
        if (expr instanceof EqualityCondition) {
            return false;
        }

        return groupByAllowed;
    }

    protected boolean checkDistinct(BoundedRowSet r) {
        return distinctAllowed;
    }

    protected boolean checkLimit(AbstractNode limit) {
        return limitAllowed;
    }

    protected boolean checkOffset(AbstractNode offset) {
        return offsetAllowed;
    }

    protected boolean checkCte(CloneableList<FunctionDescriptor> cteItems) {
        return cteAllowed;
    }

    protected boolean checkUnion(CompositeSelect node) {
        return unionAllowed;
    }

    /**
     * Empty hook that checkSelect calls last.
     */
    protected void visitSelect(BoundedRowSet select) {
    }

    protected boolean supportsFeature(String name) {

        // Without a DatabaseMetaDataImpl connection every capability reads false, so every flag is
        // off.
        if (context instanceof DatabaseMetaDataImpl) {
            return ((DatabaseMetaDataImpl) context).hasCapability(name);
        }

        return false;
    }

    protected void addClause(Object value, QueryClauseType key) {

        List<Object> list;

        // The key is created even for a null value, so containsKey can be true while the list is
        // empty. Non-null values go both into the clause list and into pendingItems.
        if (!clauseItems.containsKey(key)) {
            list = new ArrayList<>();
            clauseItems.put(key, list);
        } else {
            list = clauseItems.get(key);
        }

        if (value != null) {
            list.add(value);
            addPendingItem(value);
        }

    }

    protected void addPendingItem(Object expr) {

        if (pendingItems == null) {
            pendingItems = new ArrayList<>();
        }

        pendingItems.add(expr);
    }

    protected void putAttribute(Object key, Object value) {

        if (attributes == null) {
            attributes = new Hashtable<>();
        }

        attributes.put(key, value);
    }

    protected RequestContext completeWith(CompletionState completion) {

        // Creates a Complete result only if none exists yet, then overwrites its state.
        if (result == null) {
            result = new ParseResultInfo(CompletionState.Complete);
        }

        result.setState(completion);
        return result;
    }

    private RequestContext evaluate(NamedHandle currentRequest) throws Exception {

        // Resets the per-request state; only statements of kind 1 are examined, and others come
        // back Complete.
        this.currentRequest = currentRequest;

        result = new ParseResultInfo(CompletionState.Complete);
        pendingItems = null;
        clauseItems = new Hashtable<>();

        if (currentRequest.getKind() == 1) {

            SqlStatement ca = currentRequest.getSource();

            // A statement with no parse tree is None, returned as a new object rather than the
            // shared result.
            if (ca.getTree() == null)
                return new ParseResultInfo(CompletionState.None);

            if (ca.asSelect() != null) {

                CloneableList<FunctionDescriptor> cteItems = ca.asSelect().getChildren();

                // Any CTE list the source cannot take makes the whole statement None before its
                // clauses are looked at.
                if (cteItems != null && cteItems.size() > 0 && !checkCte(cteItems)) {
                    return new ParseResultInfo(CompletionState.None);
                } else {
                    return checkSelect(ca.asSelect());
                }
            } else {
                if (ca.asUpdate() != null) {
                    return checkSelectStatement(ca.asUpdate());
                } else if (ca.asDelete() != null) {
                    return checkDefault(ca.asDelete());
                }
            }
        }

        return new ParseResultInfo(CompletionState.Complete);
    }

    private void readCapabilities() {

        boolean sffa = false;

        if (supportsFeature("aggs")) {
            sffa = true;
        }

        countAllowed = sffa || supportsFeature("count");
        avgAllowed = sffa || supportsFeature("avg");
        maxAllowed = sffa || supportsFeature("max");
        minAllowed = sffa || supportsFeature("min");
        sumAllowed = sffa || supportsFeature("sum");
        // COUNT DISTINCT is not covered by "aggs" and needs its own capability.
        countDistinctAllowed = supportsFeature("countdistinct");

        stdevAllowed = sffa || supportsFeature("stdev");
        stdevpAllowed = sffa || supportsFeature("stdevp");
        varAllowed = sffa || supportsFeature("var");
        varpAllowed = sffa || supportsFeature("varp");

        boolean sffj = supportsFeature("joins");
        boolean sffoj = supportsFeature("outerjoins");

        leftJoinAllowed = sffj || sffoj || supportsFeature("leftjoins");
        rightJoinAllowed = sffj || sffoj || supportsFeature("rightjoins");
        fullJoinAllowed = sffj || supportsFeature("joinsfull");
        innerJoinAllowed = sffj || supportsFeature("innerjoins");
        crossJoinAllowed = sffj || supportsFeature("crossjoins");
        naturalJoinAllowed = sffj || supportsFeature("naturaljoins");
        commaJoinAllowed = sffj || supportsFeature("commajoins");

        subqueriesAllowed = supportsFeature("subqueries");
        unionAllowed = supportsFeature("union");
        havingAllowed = supportsFeature("having");
        orderByAllowed = supportsFeature("orderby");
        groupByAllowed = supportsFeature("groupby");
        distinctAllowed = supportsFeature("distinct");
        limitAllowed = supportsFeature("limit");
        offsetAllowed = supportsFeature("offset");
        nestedTablesAllowed = supportsFeature("nestedtables");

        cteAllowed = supportsFeature("cte");

        if (context instanceof DatabaseMetaDataImpl) {
            // The connection's SQLCapabilityCriteria setting wins; otherwise the global settings
            // value is used, with Partial as the default in both cases.
            capabilityCriteria = ((DatabaseMetaDataImpl) context).getString(DriverProperty.SQLCapabilityCriteria, PARTIAL_LABEL);
        } else {
            capabilityCriteria = Settings.instance.getString(DriverProperty.SQLCapabilityCriteria, PARTIAL_LABEL);
        }
    }

    /**
     * Returns false as soon as any Where item or pending item matches the condition; with neither
     * list matching it returns true.
     */
    protected boolean isUnconstrained(ComparisonCondition condition) {

        if (clauseItems != null && clauseItems.containsKey(QueryClauseType.Where)) {
            for (Object item : clauseItems.get(QueryClauseType.Where)) {
                if (matchesFilter(item, condition)) {
                    return false;
                }
            }
        }

        if (pendingItems != null) {
            for (Object item : pendingItems) {
                if (matchesFilter(item, condition)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Walks AND trees and wrappers, comparing by identity with the condition or its right operand.
     */
    protected boolean matchesFilter(Object item, ComparisonCondition condition) {

        if (item instanceof AndCondition) {
            return matchesFilter(((AndCondition) item).getFirst(), condition) || matchesFilter(((AndCondition) item).getSecond(), condition);
        } else if (item instanceof BooleanExpressionWrapper) {
            return matchesFilter(((BooleanExpressionWrapper) item).getDelegate(), condition);
        } else {
            return condition == item || condition.getRight() == item;
        }
    }


    // Builds "SELECT column FROM table WHERE column = <sample literal>", or null for unsupported column types.
    private static SelectQuery buildProbeQuery(TableSource recordSource, ColumnDescriptor columnMetaData) {

        // Every probe selects just the one column, from the same table source.
        CloneableList<NamedTypeBase> selectItems = new CloneableList<>();
        NamedColumn dc = new NamedColumn(recordSource, columnMetaData.getColumnName());
        selectItems.add(dc);

        NamedValueRef value;
        int dataType = columnMetaData.getDataType();

        if (dataType == Types.VARCHAR) {
            value = new NamedValueRef(ValueType.STRING, "X");
        } else if (SchemaTypeUtils.isIntegerType(dataType)) {
            value = new NamedValueRef(ValueType.NUMBER, "1");
        } else if (dataType == 66647) {
            value = new NamedValueRef(ValueType.STRING, StringUtil.randomUuid());
        } else {
            // For any other type no probe is built, and evaluateInPredicate returns null.
            return null;
        }

        ComparisonCondition condition = new ComparisonCondition(dc, CompareOp.EQUAL, value);
        return new SelectQuery(selectItems, null, condition, null, null, false, recordSource, null, false, null, null, false, null);
    }

    /**
     * Returns false without a plan reader. Otherwise a call that is not an aggregate returns true,
     * and an aggregate returns true when the looked-up function is missing, failed to resolve, or
     * is an AggregateFunctionBase. A call with no source node is tested against the query root.
     */
    private boolean isAggregateSupported(NamedTypeBase expr, ResultReader vis) {

        ResultNode query = currentRequest.getSource().getTree();

        if (vis != null) {

            boolean isAggregate = vis.isAggregateCall(expr.getSourceNode() == null ? query.getRoot() : expr.getSourceNode(), (FunctionCallExpr) expr, true);

            if (isAggregate) {

                Routine func = null;

                try {
                    func = vis.lookupFunction(expr.getLocalName(), 2, null);
                } catch (Exception ignore) {
                }

                return func == null || func instanceof AggregateFunctionBase;
            }

        } else
            return false;

        return true;
    }
}
