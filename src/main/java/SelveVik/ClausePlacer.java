/*
 * Sorts the expressions of a query into clause buckets (a map from QueryClauseType to item lists),
 * using the capability data a client evaluation reports. It then derives the lowest clause level
 * present and answers whether WHERE, ORDER BY, LIMIT and OFFSET can be pushed to a provider.
 * initialize fills the buckets, the push mode and the condition map; classify and the recursive
 * nestingOf decide which clause an item belongs to. registerConditions turns time-span slicing
 * conditions into per-alias keys and column equivalences, which isPushed, areEquivalent and
 * getPushedCondition read back. buildPushdown tries a fixed series of planners and runs the first
 * rule one of them produces.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class ClausePlacer {

    /**
     * Result of permissionOf for one clause relative to pushLevel.
     */
    public static enum PushPermission {
        Forbidden,
        AllowedPartially,
        Allowed
    }
    /**
     * Result of nestingOf: absent, found, or found inside an aggregate function call.
     */
    public static enum NestingKind {
        NotNested,
        Nested,
        Aggregated
    }

    /**
     * Starts at Full and is only lowered, by updateLevel.
     */
    private QueryClauseType pushLevel = QueryClauseType.Full;
    private Hashtable<QueryClauseType, List<Object>> clauses = new Hashtable<QueryClauseType, List<Object>>();
    private ResultNode query;
    private CompletionState pushMode = CompletionState.None;
    /**
     * True only when the evaluation supplied its own clause map; several checks use stricter rules
     * when it is false.
     */
    private boolean clausesKnown;
    /**
     * Keys are nodes or TableSource objects; values seen here include TimeSpanSlicingMode,
     * SlicingMode and AnalyticDimensionType.
     */
    private Hashtable<Object, Object> conditions;
    /**
     * Keyed by makeKey(domain, ""), i.e. "##" plus the lower-cased alias.
     */
    private Hashtable<String, TimeSpanSlicingMode> pushedConditions;
    private TableMetaCache rewriter;
    private QueryOptions settings;
    private ProviderContext properties;
    /**
     * True when at least one leading ORDER BY term is not in the OrderBy bucket; set by
     * classifyOrderBy.
     */
    private boolean orderByNested;
    private final PacketVisitor sqlContext;
    /**
     * Symmetric map of column keys of one alias; each pair is stored in both directions.
     */
    private Hashtable<String, String> equivalences;
    /**
     * Marker keys "&&&##alias" for aliases with a registered slicing condition.
     */
    private HashSet<String> pushedKeys;

    /**
     * Constructor.
     * @param query task being pushed.
     */
    public ClausePlacer(ResultNode query, ProviderContext properties, QueryOptions settings, PacketVisitor sqlContext) {
        this.query = query;
        rewriter = new TableMetaCache(properties.getMetadataConnection(), sqlContext);
        this.settings = settings;
        this.properties = properties;
        this.sqlContext = sqlContext;
    }

    /**
     * Initializes the collection of clauses pushable to a provider.
     * @param evaluation Data about the client capabilities.
     * @param needWhere Whether the WHERE clause is required for the eligibility.
     * @throws Exception
     */
    void initialize(RequestContext evaluation, boolean needWhere) throws Exception {
        clauses = evaluation.getAttributeMap();
        List list = evaluation.getHeaders();
        pushMode = evaluation.getServiceClient();
        conditions = evaluation.getProperties();

        clausesKnown = clauses != null;
        if (!clausesKnown) {
            clauses = new Hashtable<QueryClauseType, List<Object>>();
            // && binds tighter, so WHERE is required when the mode is None, or Partial without
            // header items; any other mode instead gets an empty Offset bucket.
            if (pushMode == CompletionState.None || pushMode == CompletionState.Partial && list == null) {
                needWhere = true;
            } else {
                clauses.put(QueryClauseType.Offset, new ArrayList<Object>());
            }
        }
        // The placeholder makes Where a key of the map, so updateLevel lowers pushLevel to at most
        // Where.
        if (needWhere && !clauses.containsKey(QueryClauseType.Where)) {
            List whereList = new ArrayList<Object>();
            whereList.add(CacheEligibilityChecker.WHERE_PLACEHOLDER);
            clauses.put(QueryClauseType.Where, whereList);
        }
        classifyAll(list);

        // With a known map, items in the SelectListItem and Having buckets are also added to any
        // lower clause they belong to; they stay in their first bucket too.
        if (clausesKnown) {
            pushClauseItems(QueryClauseType.SelectListItem);
            pushClauseItems(QueryClauseType.Having);
        }
        extractNoTableItems(query.createEntries());
        // updateLevel runs after every bucket is final, so the lowest key seen is the real one.
        classifyOrderBy();
        updateLevel();
        registerConditions();
    }

    /**
     * Classifies each item and adds it to its clause.
     * @param list Items to classify
     */
    private void classifyAll(List<Object> list) {
        if (list == null) {
            return;
        }
        for (Object o : list) {
            addClause(o, classify(o));
        }
    }

    /**
     * Adds items of expanded select list to the no table type.
     * @param values Select list
     */
    private void extractNoTableItems(CloneableList<NamedTypeBase> values) {
        // Rebuilds the select list without ExpressionWrapper items, which go to
        // NoTableSelectListItem.
        List list = clauses.get(QueryClauseType.SelectListItem);
        if (list != null) {
            List list1 = new ArrayList();
            for (Object o : list) {
                if (o instanceof ExpressionWrapper) {
                    addClause(o, QueryClauseType.NoTableSelectListItem);
                } else {
                    list1.add(o);
                }
            }
            clauses.put(QueryClauseType.SelectListItem, list1);
        }
    }

    /**
     * Re-classifies order by terms evaluated on the client
     */
    private void classifyOrderBy() {
        // Walks the ORDER BY terms in order: once one matches a bucket item, it and every later
        // term go into the OrderBy bucket. Example: terms A, B, C with B's expression in the
        // bucket give count 1, put B and C in the bucket and set orderByNested; if A matches
        // first, count ends at 0.
        if (!(query instanceof SelectQuery)) {
            return;
        }
        CloneableList<ResultColumn> orderItems = ((SelectQuery)query).getRows();
        if (orderItems == null || orderItems.size() == 0) {
            return;
        }
        List list = getClause(QueryClauseType.OrderBy);
        if (list == null || list.size() == 0) {
            return;
        }
        int count = 0;
        boolean stillOrdered = true;
        for (ResultColumn column : orderItems) {
            if (!stillOrdered) {
                addClause(column, QueryClauseType.OrderBy);
                continue;
            }
            count++;
            AbstractNode expression = column.getExpression();
            for (Object o : list) {
                if (column == o || expression == o || nestingOf(expression, o) != NestingKind.NotNested) {
                    stillOrdered = false;
                    // A term that is itself the bucket item is not added twice.
                    if (column != o) {
                        addClause(column, QueryClauseType.OrderBy);
                    }
                    count--;
                    break;
                }
            }
        }
        orderByNested = count > 0;
    }

    /**
     * Adds an expression to the clause completion list
     * @param o expression
     * @param clause type of clause
     */
    public void addClause(Object o, QueryClauseType clause) {
        List list = getClause(clause);
        if (list == null) {
            list = new ArrayList();
            clauses.put(clause, list);
        }
        list.add(o);
    }

    /**
     * Updates the highest supported level
     */
    private void updateLevel() {
        // Finds the smallest key by enum order, starting from Full; pushLevel is only lowered,
        // never raised.
        QueryClauseType lowest = QueryClauseType.Full;
        for (QueryClauseType clause : clauses.keySet()) {
            if (lowest.compareTo(clause) > 0) {
                lowest = clause;
            }
        }
        if (pushLevel.compareTo(lowest) > 0) {
            pushLevel = lowest;
        }
    }

    /**
     * Converts derived conditions to the completion representation.
     */
    private void registerConditions() {
        if (conditions == null) {
            return;
        }
        for (Object o : conditions.keySet()) {
            if (o instanceof TableSource) {
                Object o1 = conditions.get(o);
                if (o1 instanceof TimeSpanSlicingMode) {
                    TimeSpanSlicingMode slicing = (TimeSpanSlicingMode)o1;
                    // Only conditions with non-empty start and end keys are registered: an
                    // equivalence, the time span's table, the condition by alias, and the alias
                    // marker.
                    if (!StringUtils.isEmpty(slicing.getStartKey()) && !StringUtils.isEmpty(slicing.getEndKey())) {
                        TableSource domain = (TableSource)o;
                        registerEquivalence(domain, slicing.getStartKey(), slicing.getEndKey());
                        slicing.setTimeSpan(domain);
                        if (pushedConditions == null) {
                            pushedConditions = new Hashtable<String, TimeSpanSlicingMode>();
                        }
                        pushedConditions.put(makeKey(domain, ""), slicing);
                        if (pushedKeys == null) {
                            pushedKeys = new HashSet<String>();
                        }
                        pushedKeys.add(makeKey(domain, "&&&"));
                    }
                }
            }
        }
    }

    /**
     * Determines the containing section of a given expression
     * @param o Expression
     * @return Appropriate clause
     */
    private QueryClauseType classify(Object o) {
        // Checks run in a fixed order and the first match wins: the placeholder, LOCK, the
        // fallback condition, the start condition, subquery kinds, arguments, join conditions,
        // select entries, order terms, limit/offset and group columns.
        if (o == CacheEligibilityChecker.WHERE_PLACEHOLDER) {
            return QueryClauseType.Where;
        }
        if (o == CacheEligibilityChecker.LOCK) {
            return QueryClauseType.Grouping;
        }
        if (nestingOf(query.getFallback(), o) != NestingKind.NotNested) {
            return QueryClauseType.Where;
        }
        if (query instanceof SelectQuery) {
            NestingKind kind = nestingOf(((SelectQuery)query).getStartCondition(), o);
            if (kind != NestingKind.NotNested) {
                // Inside an aggregate in the start condition the item counts as Grouping,
                // otherwise as Having.
                return kind == NestingKind.Nested ? QueryClauseType.Having : QueryClauseType.Grouping;
            }
        }
        if (o instanceof SourceWrapper || o instanceof ExistsSubqueryCondition || o instanceof CriticalExtensionNode) {
            return QueryClauseType.SubSelect;
        } else if (o instanceof Argument) {
            return QueryClauseType.Join;
        } else {
            // Follows the join chain from the root through each target's filter until none is
            // left.
            for(Argument argument = query.getRoot().getFilter(); argument != null; argument = argument.getTarget().getFilter()) {
                if (nestingOf(argument.getCondition(), o) != NestingKind.NotNested) {
                    return QueryClauseType.Join;
                }
            }
            // An ArithmeticExpr not found in a join condition goes to None without checking the
            // select list.
            if (o instanceof ArithmeticExpr) {
                return QueryClauseType.None;
            }
            // Only AbstractNode items are compared with the select entries; a hit inside an
            // aggregate maps to Grouping.
            if (o instanceof AbstractNode)
            for (AbstractNode operand : query.createEntries()) {
                NestingKind kind = nestingOf(operand, o);
                if (kind != NestingKind.NotNested) {
                    return kind == NestingKind.Nested ? QueryClauseType.SelectListItem : QueryClauseType.Grouping;
                }
            }
            if (o instanceof ResultColumn) {
                return QueryClauseType.OrderBy;
            }
            if (query instanceof SelectQuery) {
                if (((SelectQuery) query).getLimit() == o) {
                    return QueryClauseType.Limit;
                }
                if (((SelectQuery) query).getOffset() == o) {
                    return QueryClauseType.Offset;
                }
                NestingKind kind = findNesting(((SelectQuery) query).getRows(), o);
                if (kind != NestingKind.NotNested) {
                    return kind == NestingKind.Nested ? QueryClauseType.OrderBy : QueryClauseType.Grouping;
                }
                // A reference from any group column puts the item in Grouping, whatever its
                // nesting.
                CloneableList<AbstractNode> columns = ((SelectQuery) query).newColumns();
                if (columns != null) {
                    for (AbstractNode operand : columns) {
                        if (nestingOf(operand, o) != NestingKind.NotNested) {
                            return QueryClauseType.Grouping;
                        }
                    }
                }
            }
            if (query instanceof CompositeSelect) {
                if (((CompositeSelect) query).getLimit() == o) {
                    return QueryClauseType.Limit;
                }
                if (((CompositeSelect) query).getOffset() == o) {
                    return QueryClauseType.Offset;
                }
                NestingKind kind = findNesting(((CompositeSelect) query).getRows(), o);
                if (kind != NestingKind.NotNested) {
                    return kind == NestingKind.Nested ? QueryClauseType.OrderBy : QueryClauseType.Grouping;
                }
            }
            // Items that nothing refers to fall into None.
            return QueryClauseType.None;
        }
    }

    /**
     * Moves the items of a clause to a lower clause where they belong
     * @param clause clause type
     */
    private void pushClauseItems(QueryClauseType clause) {
        List list = clauses.get(clause);
        if (list == null) {
            return;
        }
        for (Object o : list) {
            QueryClauseType target = classify(o);
            // Moves only downward: the item is added to a clause lower than the current one, never
            // to a higher one.
            if (clause.compareTo(target) > 0) {
                addClause(o, target);
            }
        }
    }

    /**
     * Checks whether the expression of any of the given columns refers to an item
     * @param items Columns
     * @param o item from the clause list
     * @return higher or equal nesting level
     */
    private NestingKind findNesting(CloneableList<ResultColumn> items, Object o) {
        // Returns the kind of the first column that refers to the item; a null list counts as not
        // nested.
        if (items != null) {
            for (ResultColumn column : items) {
                NestingKind kind = nestingOf(column.getExpression(), o);
                if (kind != NestingKind.NotNested) {
                    return kind;
                }
            }
        }
        return NestingKind.NotNested;
    }

    private MockQueryRunner buildRule(AbstractPlanner planner, DataAccessModel session) throws Exception {
        return planner.execute(session);
    }

    /**
     * Called once a rule has been used; does nothing.
     * @param rule Read rule
     */
    private void release(MockQueryRunner rule) {
    }

    /**
     * Gets the permission level for a clause
     * @param clause type of clause
     * @return Permission
     */
    private PushPermission permissionOf(QueryClauseType clause) {
        // A clause below pushLevel is Allowed and one above is Forbidden. The clause equal to
        // pushLevel is AllowedPartially only when its bucket has items and it is neither Limit nor
        // Offset.
        if (pushLevel.compareTo(clause) == 0) {
            List list = getClause(clause);
            if (list == null) {
                return PushPermission.Forbidden;
            }
            if (list.size() > 0 && clause != QueryClauseType.Limit && clause != QueryClauseType.Offset) {
                return PushPermission.AllowedPartially;
            }
            return PushPermission.Forbidden;
        }
        return pushLevel.compareTo(clause) > 0 ? PushPermission.Allowed : PushPermission.Forbidden;
    }

    /**
     * Checks whether the LIMIT/OFFSET clauses are eligible to be pushed.
     * @param clause clause type
     * @return Eligible
     */
    private boolean isPushableLimit(QueryClauseType clause) {
        // Beyond a clause lying below pushLevel, pushing needs an empty bucket, pushLevel exactly
        // at Where, and a WHERE bucket made only of SourceWrapper items or NodeSequence items that
        // a slicing comparison has as its right operand.
        if (clause != QueryClauseType.Offset && clause != QueryClauseType.Limit) {
            return false;
        }
        if (pushLevel.compareTo(clause) > 0) {
            return true;
        }
        List list = getClause(clause);
        if (list != null && list.size() > 0) {
            return false;
        }
        if (pushLevel.compareTo(QueryClauseType.Where) != 0) {
            return false;
        }
        List whereList = getClause(QueryClauseType.Where);
        if (whereList == null || whereList.size() == 0) {
            return false;
        }
        for (Object o : whereList) {
            if (o instanceof SourceWrapper) {
                continue;
            }
            if (o instanceof NodeSequence) {
                if (conditions == null) {
                    return false;
                }
                boolean found = false;
                for (Object key : conditions.keySet()) {
                    if (key instanceof ComparisonCondition && conditions.get(key) instanceof SlicingMode
                            && ((ComparisonCondition)key).getRightOperand() == o) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    private String makeKey(TableSource domain, String s) {
        // E.g. alias "T1" with s "Start" gives "start##t1"; keys ignore case.
        return (s + "##" + domain.getAlias()).toLowerCase();
    }

    private void registerEquivalence(TableSource domain, String first, String second) {
        // Names equal apart from case are not stored; areEquivalent treats them as equal directly.
        if (StringUtils.equalsIgnoreCase(first, second)) {
            return;
        }
        String firstKey = makeKey(domain, first);
        String secondKey = makeKey(domain, second);
        if (equivalences == null) {
            equivalences = new Hashtable<String, String>();
        }
        equivalences.put(firstKey, secondKey);
        equivalences.put(secondKey, firstKey);
    }

    public boolean isPushed(TableSource domain) {
        if (pushedKeys != null && pushedKeys.contains(makeKey(domain, "&&&"))) {
            return true;
        }
        // Without a marker for the alias, the answer falls back to the read-only setting.
        return settings.isReadOnly();
    }

    public boolean areEquivalent(TableSource domain, String first, String second) {
        // Before any equivalence is registered even identical names return false; after that,
        // mapped names count only for an alias that has a pushed marker.
        if (equivalences == null) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(first, second)) {
            return true;
        }
        if (pushedKeys == null) {
            return false;
        }
        if (!pushedKeys.contains(makeKey(domain, "&&&"))) {
            return false;
        }
        String firstKey = makeKey(domain, first);
        String secondKey = makeKey(domain, second);
        return equivalences.containsKey(firstKey) && StringUtils.equalsIgnoreCase(equivalences.get(firstKey), secondKey)
                || equivalences.containsKey(secondKey) && StringUtils.equalsIgnoreCase(equivalences.get(secondKey), firstKey);
    }

    /**
     * Checks whether an expression or one of its children refers to provided item.
     * @param node Expression
     * @param o item
     * @return Whether item is part of the expression
     */
    public static NestingKind nestingOf(AbstractNode node, Object o) {
        // Recurses through AND, comparison, wrapper, function and arithmetic nodes and stops at
        // the first hit; other node kinds are not searched. Example: item X in SUM(X + 1) is found
        // Nested in the arithmetic and becomes Aggregated because SUM is an aggregate name.
        if (node == null) {
            return NestingKind.NotNested;
        }
        if (o == node) {
            return node instanceof FunctionCallExpr && SqlTypes.isAggregateName(((FunctionCallExpr)node).getName()) ? NestingKind.Aggregated : NestingKind.Nested;
        } else if (node instanceof AndCondition) {
            AndCondition and = (AndCondition)node;
            NestingKind found = nestingOf(and.getLeft(), o);
            if (found != NestingKind.NotNested) {
                return found;
            }
            return nestingOf(and.getRight(), o);
        } else if (node instanceof ComparisonCondition) {
            ComparisonCondition comparison = (ComparisonCondition)node;
            NestingKind found = nestingOf(comparison.getLeftOperand(), o);
            if (found != NestingKind.NotNested) {
                return found;
            }
            return nestingOf(comparison.getRightOperand(), o);
        } else if (node instanceof BooleanExpressionWrapper) {
            return nestingOf(((BooleanExpressionWrapper)node).getDelegate(), o);
        } else if (node instanceof SourceWrapper && ((SourceWrapper)node).getSource() == o) {
            return NestingKind.Nested;
        } else if (node instanceof FunctionCallExpr) {
            FunctionCallExpr function = (FunctionCallExpr)node;
            boolean aggregate = SqlTypes.isAggregateName(function.getName());
            for (AbstractNode argument : function.getArguments()) {
                NestingKind kind = nestingOf(argument, o);
                if (kind != NestingKind.NotNested) {
                    return aggregate ? NestingKind.Aggregated : kind;
                }
            }
        } else if (node instanceof ArithmeticExpr) {
            ArithmeticExpr binary = (ArithmeticExpr)node;
            NestingKind found = nestingOf(binary.getLeft(), o);
            if (found != NestingKind.NotNested) {
                return found;
            }
            NestingKind other = nestingOf(binary.getRight(), o);
            if (other != NestingKind.NotNested) {
                return other;
            }
        }
        return NestingKind.NotNested;
    }

    /**
     * Checks whether a row limit can be pushed.
     * @param maxRows allowed number of rows
     * @return Eligible
     */
    public boolean canPushLimit(int maxRows) {
        if (!clausesKnown) {
            List list = getClause(QueryClauseType.Limit);
            // Without a known map, a limit is pushable only in Partial mode, with no Limit items
            // and a non-positive maxRows.
            return (list == null || list.size() == 0) && pushMode == CompletionState.Partial && maxRows <= 0;
        }
        return isPushableLimit(QueryClauseType.Limit);
    }

    /**
     * Checks whether a row offset can be pushed.
     * @return Eligible
     */
    public boolean canPushOffset() {
        if (!clausesKnown) {
            // Offset is never pushed unless the evaluation supplied its own clause map.
            return false;
        }
        return isPushableLimit(QueryClauseType.Offset);
    }

    /**
     * Checks whether the ORDER BY clause can be pushed.
     * @param partialOrder whether an order of the leading terms only is acceptable
     * @return Eligible
     */
    public boolean canPushOrderBy(boolean partialOrder) {
        // The property overrides every other rule, including an Allowed permission.
        if (properties.getBoolean("DisablePushingOrderBy", false)) {
            return false;
        }
        if (permissionOf(QueryClauseType.OrderBy) == PushPermission.Allowed) {
            return true;
        }
        if (pushMode == CompletionState.None) {
            return false;
        }
        if (permissionOf(QueryClauseType.Where) == PushPermission.Forbidden) {
            return false;
        }
        List list = getClause(QueryClauseType.OrderBy);
        // Items in the OrderBy bucket block the push unless a partial order is acceptable and the
        // leading terms were clean.
        if (list != null && list.size() > 0 && (!partialOrder || !orderByNested)) {
            return false;
        }
        List groupingList = getClause(QueryClauseType.Grouping);
        if (groupingList != null && groupingList.size() > 0) {
            return false;
        }
        List havingList = getClause(QueryClauseType.Having);
        if (havingList != null && havingList.size() > 0) {
            return false;
        }
        List joinList = getClause(QueryClauseType.Join);
        if (joinList != null && joinList.size() > 0) {
            return false;
        }
        // A partial order on a DISTINCT query is refused unless the root table meets the internal,
        // non-user-defined, name-prefix condition.
        if (partialOrder && orderByNested && query.isDistinct()
                && !(query.getRoot().isInternal() && !query.getRoot().isUserDefined()
                        && query.getRoot().getName().startsWith("mj1234567890"))) {
            return false;
        }
        if (clausesKnown) {
            return true;
        }
        // Without a known map, only a plain SelectQuery with ORDER BY terms, no DISTINCT, no start
        // condition and no group columns qualifies. Even then it also needs a LIMIT or OFFSET
        // whose bucket has items.
        if (!(query instanceof SelectQuery)) {
            return false;
        }
        SelectQuery select = (SelectQuery) query;
        if (select.isDistinct()) {
            return false;
        }
        if (select.getStartCondition() != null) {
            return false;
        }
        CloneableList columns = select.newColumns();
        if (columns != null && columns.size() > 0) {
            return false;
        }
        CloneableList rows = select.getRows();
        if (rows != null && rows.size() != 0) {
            if (select.getLimit() != null) {
                List limitList = getClause(QueryClauseType.Limit);
                if (limitList != null && limitList.size() > 0) {
                    return true;
                }
            }
            if (select.getOffset() != null) {
                List offsetList = getClause(QueryClauseType.Offset);
                if (offsetList != null && offsetList.size() > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Checks whether the WHERE clause can be pushed at least partially.
     * @return Eligible
     */
    public boolean canPushWhere() {
        return permissionOf(QueryClauseType.Where) != PushPermission.Forbidden;
    }

    /**
     * Returns the clause of given type
     * @param clause type of clause
     * @return expression
     */
    public List<Object> getClause(QueryClauseType clause) {
        // Returns null for an absent clause, so callers can tell an absent clause from an empty
        // one.
        return clauses.containsKey(clause) ? clauses.get(clause) : null;
    }

    /**
     * Gets the push by client type.
     * @return mode
     */
    public CompletionState getPushMode() {
        return pushMode;
    }

    /**
     * Gets the query.
     * @return Query
     */
    public ResultNode getQuery() {
        return query;
    }

    /**
     * Gets the push level
     * @return Level
     */
    public QueryClauseType getPushLevel() {
        return pushLevel;
    }

    /**
     * Returns tree of accepted pushdown
     * @param context dataset
     * @param maxRows allowed number of rows
     * @param session API
     * @param properties internal configuration
     * @return tree
     */
    public ResultRowCursor buildPushdown(SchemaSource context, int maxRows, DataAccessModel session, ProviderContext properties) throws Exception {
        // Planners are tried in a fixed order and the first one returning a rule is run with
        // maxRows; release runs in every case.
        MockQueryRunner rule = null;
        try {
            ResultReader reader = properties.getResultReader(context.getStatistics().getSource().getTree());
            rule = buildRule(new DelegatingResolver(new ClauseStatementMocker(this), context, reader), session);
            if (rule != null) {
                return rule.execute(maxRows);
            }
            rule = buildRule(new AggregateRewriter(context, reader), session);
            if (rule != null) {
                return rule.execute(maxRows);
            }
            rule = buildRule(new MinMaxRewriter(context, reader), session);
            if (rule != null) {
                return rule.execute(maxRows);
            }
            rule = buildRule(new TableResolver(context, reader), session);
            if (rule != null) {
                return rule.execute(maxRows);
            }
            rule = buildRule(new CrossApplyRewriter(context, reader), session);
            if (rule != null) {
                return rule.execute(maxRows);
            }
            // Without a known map the generic mocker is tried only at the NoTableSelectListItem
            // level. With one, a NodeGroup base first gets the row-values or node-group planner.
            if (!clausesKnown) {
                if (pushLevel != QueryClauseType.NoTableSelectListItem) {
                    return null;
                }
            } else {
                ResultNode base = context.getStatistics().getSource().getTree();
                if (base instanceof NodeGroup) {
                    rule = buildRule(base instanceof RowValuesNode ?
                            new RowValuesPlanner(context, reader, this)
                            : new NodeGroupPlanner(context, reader, this), session);
                    if (rule != null) {
                        return rule.execute(maxRows);
                    }
                }
            }
            AbstractStatementMocker mocker = AbstractStatementMocker.forStatement(this);
            rule = buildRule(new DelegatingResolver(mocker, context, reader), session);
            if (rule == null) {
                return null;
            } else {
                return rule.execute(maxRows);
            }
        } finally {
            release(rule);
        }
    }

    /**
     * Gets a condition, possibly targeting a whole addressable object.
     * @param key node to be targeted.
     * @return Pushed down condition
     */
    public Object getCondition(Copyable key) {
        if (conditions != null && conditions.containsKey(key)) {
            return conditions.get(key);
        }
        return null;
    }

    /**
     * The analytic dimension the provider marked the select item as (among its pushdown
     * conditions), null when it is not one.
     */
    public AnalyticDimensionType getAnalyticDimension(AbstractNode node) {
        // Null-safe in both the map and the node; any value other than an AnalyticDimensionType
        // gives null.
        Object mark = conditions == null || node == null ? null : conditions.get(node);
        return mark instanceof AnalyticDimensionType ? (AnalyticDimensionType) mark : null;
    }

    /**
     * Determines a pushed range for the given alias. Null's, if there is none.
     * @param domain alias of slicing condition
     * @return Slice or null
     */
    public TimeSpanSlicingMode getPushedCondition(TableSource domain) {
        if (pushedConditions == null) {
            return null;
        }
        // Same key form that registerConditions stores under.
        String s = makeKey(domain, "");
        return pushedConditions.containsKey(s) ? pushedConditions.get(s) : null;
    }

    public List<TimeSpanSlicingMode> getPushedConditions() {
        // A new list on each call, or null when no condition was registered.
        return pushedConditions == null ? null : new ArrayList<TimeSpanSlicingMode>(pushedConditions.values());
    }

    public TableMetaCache getRewriter() {
        return rewriter;
    }

    public QueryOptions getSettings() {
        return settings;
    }

    public ProviderContext getProperties() {
        return properties;
    }

    public PacketVisitor getSqlContext() {
        return sqlContext;
    }

    /**
     * True when the evaluation supplied a clause map, not merely when initialize has run.
     */
    public boolean isInitialized() {
        return clausesKnown;
    }
}
