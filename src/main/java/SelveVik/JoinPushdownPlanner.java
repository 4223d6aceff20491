/*
 * Decides, for each table of a join, which WHERE filters, ORDER BY items, LIMIT and OFFSET can be
 * folded into the SQL sent for that table, and builds those SQL suffixes. The expected order is
 * planCriteria first, which propagates join-condition values into the shared criteriaStore and
 * builds the join index once, then buildQueries (or getPushdownMap), which classifies the steps
 * per table into conditionsByTable and cross-combines their alternatives into one suffix per
 * combination. Join conditions also feed the lazily built joinCriteria map, which later decides
 * whether a join condition or an IS NOT NULL filter may be carried to a table. computeJoinLimit,
 * getFetchLimit and isLimitTable share the joinTable/joinLimit state for the two-table join-limit
 * case.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Plans which filters, ORDER BY, LIMIT and OFFSET clauses can be pushed down into the queries
 * sent for each joined table.  Join conditions are used to propagate criteria from one table to
 * the others, and the filters found for the tables are cross combined into the resulting queries.
 */
public class JoinPushdownPlanner {

    /**
     * Set by planCriteria so that criteria propagation and join-index creation run at most once
     * per planner.
     */
    private boolean processed;
    /**
     * Holds the values propagated from join conditions per table; filled by propagateJoin and read
     * by getCriteria and by the join index.
     */
    private ValueMap criteriaStore;
    /**
     * The statement cache of the query, which answers what may be pushed (WHERE, ORDER BY, LIMIT,
     * OFFSET) and supplies the exclusion lists per clause type.
     */
    private ClausePlacer planContext;
    /**
     * Per-table filters found by the last classification; cleared at the start of each
     * getPushdownMap call and read by buildQueries, isNeverTrue and isPushedDown.
     */
    private HashMap<TableSource, ExpressionSet> conditionsByTable = new HashMap<TableSource, ExpressionSet>();

    /*
     * maxLimit and maxOffset hold the values extracted from the query.
     * limit and offset are the values usable for pushdown, they are set to -1 when they
     * cannot be pushed down.
     */
    private int limit;
    private int maxLimit;
    private int offset;
    private int maxOffset;

    /**
     * Cache of the partially pushed order item indexes read from the session; stays null when none
     * were given, so the session is read again on the next call.
     */
    private HashSet<String> partialOrderItems;

    /**
     * The pushable limit and offset start equal to the extracted ones; classifyConditions later
     * either restores them from maxLimit/maxOffset or sets both to -1.
     */
    public JoinPushdownPlanner(int extractedLimit, int extractedOffset, QueryExecutionContext query)
            throws Exception {

        processed = false;
        maxLimit = extractedLimit;
        limit = extractedLimit;
        maxOffset = extractedOffset;
        offset = extractedOffset;
        criteriaStore = new ValueMap();
        queryContext = query;
        planContext = query.getStatementCache();

    }

    private boolean isEqual(CompareOp type) {

        return type.equals(CompareOp.EQUAL);

    }

    private boolean isAnd(LogicalOp type) {

        return type.equals(LogicalOp.And);

    }

    //recognizes inner-join-only queries
    private boolean isInnerJoinOnly(List<TableSource> tree) {
        // Zero or one table has no join to check; otherwise only tables that carry a join filter
        // are inspected, and any non-INNER join type makes the answer false.
        if (tree.size() <= 1) return true;
        for (TableSource table : tree) {
            if (table.hasFilter()) {
                Argument join = table.getFilter();
                if (join.getJoinType() != JoinType.INNER) return false;
            }
        }
        return true;
    }

    private QueryExecutionContext queryContext;

    private OnCriteriaPropagator joinIndex;
    private TableSource joinTable;
    private int joinLimit;
    private Hashtable<TableSource, String> orderByClauses = new Hashtable<TableSource, String>();

    /**
     * Walks the steps once, removing pushed ORDER BY steps from the list, storing pushable WHERE
     * filters per table in results and pushed ORDER BY SQL under orderTable, then settles
     * limit/offset and adds criteria derived from the join conditions. singleTable tracks whether
     * LIMIT and OFFSET may still be pushed; any step that cannot be pushed turns it off for the
     * whole query.
     */
    private void classifyConditions(List<SqlExpression> steps, List<TableSource> tree,
            TableSource orderTable,
            HashMap<TableSource, ExpressionSet> results,
            HashMap<TableSource, String> orderByReferences,
            List<SqlExpression> structure, boolean queryDistinct) throws Exception {

        DatabaseDriver funcs = DatabaseDriver.getInstance();
        // Parsed as (partial push mode) OR isLimitTable, and only when the tree holds exactly one
        // table; a multi-table tree starts with limit pushdown already off.
        boolean singleTable =
            tree.size() == 1 && (planContext != null && planContext.getPushMode() == CompletionState.Partial || isLimitTable(tree.get(0)));
        boolean noConsolidation = false;

        // Collected before the loop, because the loop removes ORDER BY steps from the same list;
        // this call also builds joinCriteria on first use.
        List<ConditionNode> queryDistincts = collectJoinConditions(steps);
        for (int i = 0; i < steps.size(); i++) {
            SqlExpression step = steps.get(i);

            // Join conditions keep limit pushdown only when the single table is the join-limit
            // table chosen by computeJoinLimit.
            if (step.isDistinct()) {
                singleTable = singleTable && isLimitTable(tree.get(0));
            } else if (step.hasPartition() || step.isWindowed() || step.isNested()) {
                singleTable = false;
            } else if (step.hasOrderBy()) {
                String orderBySql = null;
                // ORDER BY is tried only when partial pushing is enabled or the session gave
                // partially pushed items, and only while no earlier WHERE step has reported parts
                // that cannot be pushed.
                if (planContext != null && planContext.getPushMode() == CompletionState.Partial || getPartialOrderItems() != null) {
                    if (!noConsolidation) {
                        orderBySql = pushOrderBy(step, tree, structure, funcs);
                        if (orderBySql != null) {
                            // The partial-pushdown token contains no ORDER BY text, so in the
                            // partial case the step is only removed and no SQL is stored.
                            if (orderBySql.contains("ORDER BY")) {
                                orderByReferences.put(orderTable, orderBySql);
                            }
                            // The decrement keeps the index on the element that moved into slot i
                            // after removal, so the next step is not skipped.
                            steps.remove(i--);
                        }
                    }
                }
                // An ORDER BY that stays in the step list would have to be applied after fetching,
                // so LIMIT cannot be pushed with it.
                singleTable = singleTable && orderBySql != null;

            } else if (step.isConstant()) { //for all 'WHERE' pushed filters

                // When the cache refuses plain WHERE pushing, simple filters are not stored and
                // limit pushdown is off, but filters reported as pushed down are still kept.
                boolean simpleWhere = planContext.canPushWhere();
                if (!simpleWhere)
                    singleTable = false;

                boolean isJoinOnly = isInnerJoinOnly(tree);
                ColumnEquivalenceSets keyWeb = null;
                // Equivalent columns across tables are only used to map filters when every join is
                // an inner join; with outer joins a filter on one side cannot be applied to the
                // other.
                if (joinIndex != null && isJoinOnly) {
                    keyWeb = joinIndex.getResult();
                }

                for (TableSource table : tree) {
                    ConditionSet complexOperations = new ConditionSet();
                    // Every table gets its own attempt; queryDistinct is passed as
                    // allowNonPushdown, and a null result means the filter gives nothing usable
                    // for this table.
                    ExpressionSet parameterized = buildCriteria(step, table, keyWeb,
                                                                complexOperations, queryDistinct, false);
                    if (parameterized == null)
                        continue;

                    parameterized.build();
                    // Once a filter has parts that cannot be pushed, later ORDER BY steps are no
                    // longer consolidated into the query.
                    if (parameterized.hasNonPushdown()) {
                        noConsolidation = true;
                    }

                    // Filters that are neither a simple WHERE nor pushed down stay in the step
                    // list, so LIMIT and OFFSET cannot be pushed.
                    if (parameterized.isSimpleWhere()) {
                        if (simpleWhere) {
                            results.put(table, parameterized);
                        }
                    } else if (parameterized.isPushedDown()) {
                        results.put(table, parameterized);
                    } else {
                        singleTable = false;
                    }

                }

            }
        }

        //now take care of all our best attempts at pushdown
        if (!singleTable) {
            // -1 marks limit and offset as not pushable; buildQueries then adds neither LIMIT nor
            // OFFSET.
            limit = -1;
            offset = -1;
        } else {
            limit = maxLimit;
            offset = maxOffset;
        }

        // Join criteria are added last, intersecting with any WHERE conditions already stored for
        // a table.
        addJoinCriteria(queryDistincts, tree, results, funcs);
    }

    /**
     * Returns the join-condition steps (those flagged distinct) or null when there are none; on
     * the first call with any, it also walks the join chain from the root once to fill
     * joinCriteria and nullableTables, which are then reused for the planner's lifetime.
     */
    private List<ConditionNode> collectJoinConditions(List<SqlExpression> steps) {

        List<ConditionNode> queryDistincts = null;
        for (int i = 0; i < steps.size(); i++) {
            SqlExpression step = steps.get(i);
            //add parameterized Distincts
            if (step.isDistinct()) {
                if (queryDistincts == null)
                    queryDistincts = new ArrayList<ConditionNode>();

                queryDistincts.add((ConditionNode) step);

            }
        }

        if (queryDistincts == null)
            return null;

        // Built only once; later calls reuse the map even if called with other steps.
        if (joinCriteria == null) {
            //depending on the types - register the tables into the map
            joinCriteria = new JoinCriteriaMap();
            nullableTables = new HashSet<TableSource>();

            // The chain is followed through each table's join filter to its target; queryTree
            // accumulates the tables on the left side of each join before current moves on.
            TableSource current = queryContext.getStatementCache().getQuery().getRoot();
            nullableTables.add(current);

            List<TableSource> queryTree = new ArrayList<TableSource>();

            // Once a LEFT or FULL join is seen, no later join target is added to nullableTables;
            // RIGHT and FULL joins also drop every table added so far.
            boolean droppedInner = false, droppedOuter = false;
            while (current.hasFilter()) {
                queryTree.add(current);

                Argument join = current.getFilter();
                JoinType type = join.getJoinType();
                //join existance checking variables
                if (type == JoinType.RIGHT) {
                    // Everything collected before a RIGHT join is removed, but targets after it
                    // are still added unless a LEFT or FULL join was already seen.
                    nullableTables.clear();
                } else if (type == JoinType.FULL) {
                    droppedOuter = true;
                    nullableTables.clear();
                } else if (type == JoinType.LEFT) {
                    droppedInner = true;
                }

                current = join.getTarget();
                // Example: A INNER JOIN B LEFT JOIN C gives {A, B}, since C is reached after the
                // LEFT join set droppedInner.
                if (!droppedInner && !droppedOuter)
                    nullableTables.add(current);

                //now find the query distinct linked to this argument
                ConditionNode conditions = null;
                // A join condition is matched to its join argument by identity, not by equality.
                for (ConditionNode qd : queryDistincts) {
                    if (join == qd.getSubQuery()) {
                        conditions = qd;
                        break;
                    }
                }

                // A join without a matching condition adds nothing to joinCriteria but still
                // advances the chain.
                if (conditions == null)
                    continue;

                //split the referenced columns into the earlier tables and the joined table
                List<SelectItem> leftReferences = new ArrayList<SelectItem>();
                List<SelectItem> rightReferences = new ArrayList<SelectItem>();

                // Columns of the joined target go to rightReferences, columns of any earlier table
                // to leftReferences; aggregates and columns of unknown tables are dropped.
                classifyJoinReferences(conditions, leftReferences, queryTree, rightReferences, current);

                // The flag is true for the left side of LEFT and FULL joins; a column stays usable
                // (isSafe) only if at least one registration gave false. Example: in A LEFT JOIN B
                // ON A.x = B.y, A.x is registered true and B.y false.
                for (SelectItem ci : leftReferences)
                    joinCriteria.register(ci, type.equals(JoinType.INNER) || type.equals(JoinType.RIGHT) ? false : true, conditions);

                // The right side gets true for RIGHT and FULL joins and false for INNER and LEFT
                // joins.
                for (SelectItem ci : rightReferences)
                    joinCriteria.register(ci, type.equals(JoinType.INNER) || type.equals(JoinType.LEFT) ? false : true, conditions);
            }
        }

        return queryDistincts;
    }

    /*
     * Adds the criteria of the join conditions to the tables they reference.  For a single table
     * the join condition itself is pushed, otherwise an IS NOT NULL condition is carried for the
     * referenced column when enabled.
     */
    private void addJoinCriteria(List<ConditionNode> queryDistincts, List<TableSource> tree,
            HashMap<TableSource, ExpressionSet> results, DatabaseDriver funcs)
    throws Exception {

        // No join conditions, or none registered in joinCriteria, means nothing to add.
        if (queryDistincts == null || queryDistincts.size() == 0)
            return;

        //if there is no join criteria then the process exits
        if (joinCriteria.size() == 0)
            return;

        StringBuilder buffer = new StringBuilder();

        for (TableSource table : tree) {
            ExpressionSet allConditions = null;

            for (ConditionNode qd : queryDistincts) {

                List<SelectItem> allMatching = new ArrayList<SelectItem>();

                // Conditions with OR, unsupported operators or nodes without children are skipped
                // for every table.
                if (!collectComparedColumns((SqlExpression) qd, allMatching))
                    continue;

                for (SelectItem cell : allMatching) {

                    // Only columns for which some join registered them as not all pushed are used.
                    if (!joinCriteria.isSafe(cell))
                        continue;

                    TableSource cellTable = cell.getRecord();
                    // Aliases compare case-insensitively; each column is handled only for the
                    // table it belongs to.
                    if (!StringUtils.equalsIgnoreCase(table.getAlias(), cellTable.getAlias()))
                        continue; //move on to the next table

                    // With a single table, the join condition itself is pushed when this condition
                    // is the recorded source for the column.
                    if (tree.size() == 1 &&
                            joinCriteria.isFrom(cell, qd)) {

                        // Once a pushed condition was found for this table, further columns taking
                        // this branch are skipped, including the IS NOT NULL fallback below.
                        if (allConditions != null) {
                            continue;
                        }
                        ConditionSet mayBeMapped = new ConditionSet();
                        // buildCarry=true makes isPushable use the Join clause exclusion list
                        // instead of the Where one; no key map is given, so columns of other
                        // tables are not mapped.
                        ExpressionSet param = buildCriteria((SqlExpression) qd, table,
                                                            null, mayBeMapped, false, true);

                        if (param != null) {
                            param.build();
                            if (param.isSimpleWhere() ||
                                    param.isPushedDown()) { //just include condition for pushdown

                                if (allConditions == null)
                                    allConditions = param;
                                else {
                                    // Several pushable join conditions on the same table are
                                    // combined as AND.
                                    allConditions = allConditions.intersect(param, queryContext);
                                }
                                continue;
                            }
                        }
                    }

                    // A join condition that could not be pushed whole falls back to an IS NOT NULL
                    // filter on the column, but only when the query options enable it.
                    if (!queryContext.getQueryOptions().propagatesNotNull())
                        continue;

                    // Builds the null operand for the IS_NOT range filter that pairs with the SQL
                    // text below.
                    SelectItem trueExpression  = new AliasedTable(new NamedValueRef(TypedValue.nullValue()), null, null);
                    trueExpression.accept(queryContext);

                    buffer.setLength(0);
                    // The buffer is reused per column, so it is emptied first; the column's SQL
                    // comes from its secondary buffer.
                    String row = funcs.getSqlFromNode(cell.getSecondaryBuffer());
                    buffer.append(row).append(" IS NOT NULL");

                    // Example: column t.id gives the text "t.id IS NOT NULL" together with a
                    // matching IS_NOT range filter on a duplicate of the column.
                    ExpressionSet carry = new ExpressionSet(true, buffer.toString(), null,
                    ConditionFilter.buildRangeFilter(cell.duplicate(), trueExpression, null, queryContext,
                                                     CompareOp.IS_NOT, null), true);
                    // Each carried filter is intersected into the table's stored conditions right
                    // away.
                    addCriteria(table, carry, results);
                }
            }


            //add the found criteria into the table
            addCriteria(table, allConditions, results);

        }

    }

    /**
     * Merges additional into the table's stored conditions with AND; a null addition leaves
     * results unchanged.
     */
    private void addCriteria(TableSource table, ExpressionSet additional, HashMap<TableSource, ExpressionSet> results) throws Exception{

         if (additional == null)
            return;

        //now we apply back to the table
        ExpressionSet allConditions;
        // The intersection replaces the stored entry, so the table's earlier conditions are part
        // of the check below.
        if (results.containsKey(table)) {
            allConditions = results.get(table);
            allConditions = allConditions.intersect(additional, queryContext);
        } else {
            allConditions = additional;
        }

        // build() must run before the checks, since isSimpleWhere and isPushedDown are read from
        // the built set.
        allConditions.build();

        // If the combination can be neither a simple WHERE nor pushed down, the table's entry is
        // removed entirely, dropping conditions stored earlier as well.
        if (!allConditions.isSimpleWhere() &&
            !allConditions.isPushedDown()) {
            results.remove(table);
        } else {
            results.put(table, allConditions);
        }
    }


    /**
     * Collects the non aggregate columns compared by AND conditions and supported comparison
     * operators, returns false if the criteria contain anything else.
     */
    private boolean collectComparedColumns(SqlExpression find
    , List<SelectItem> allChildren) {


        // Nodes that are neither logical operations nor condition filters are not checked here and
        // only have their children examined.
        if (find instanceof LogicalOperation) {
            LogicalOperation top = (LogicalOperation) find;
            if (!top.getOperator().equals(LogicalOp.And))
                return false;
        } else if (find instanceof ConditionFilter) {
            ConditionFilter filt = (ConditionFilter) find;
            CompareOp type = filt.getOperator();

            if (!type.equals(CompareOp.EQUAL) &&
                    !type.equals(CompareOp.NOT_EQUAL) &&
                    !type.equals(CompareOp.BIGGER) &&
                    !type.equals(CompareOp.BIGGER_EQUAL) &&
                    !type.equals(CompareOp.SMALLER) &&
                    !type.equals(CompareOp.SMALLER_EQUAL) &&
                    !type.equals(CompareOp.LIKE)) {
                return false;
            }
        }

        // A node without a child list fails, so a bare column passed at the top level returns
        // false.
        List<FlagHolder> children = find.getChildren();
        if (children == null)
            return false;

        // Column children are collected unless aggregate; any other child is recursed into, and
        // one failure fails the whole tree.
        for (FlagHolder od : children) {
            if (od instanceof SelectItem) {
                if (!od.isAggregate()) {
                    allChildren.add((SelectItem) od);
                }
            } else {

                if (!collectComparedColumns((SqlExpression) od, allChildren))
                    return false;
            }
        }

        return true;
    }

    /**
     * Recursively splits the non-aggregate columns of outer: those of table go to innerCells,
     * those whose alias matches a table in tree go to outerCells, and others are ignored.
     */
    private void classifyJoinReferences(SqlExpression outer
    , List<SelectItem> outerCells
    , List<TableSource> tree
    , List<SelectItem> innerCells
    , TableSource table) {

        List<FlagHolder> children = outer.getChildren();
        if (children == null)
            return;

        for (FlagHolder od : children) {
            if (od instanceof SelectItem) {

                if (od.isAggregate()) {
                    continue;
                }
                // Alias comparison ignores case; the column's record supplies the alias.
                TableSource cellTable = ((SelectItem) od).getRecord();
                //check that the table name is this one,
                if (StringUtils.equalsIgnoreCase(table.getAlias(), cellTable.getAlias())) {
                    innerCells.add((SelectItem) od);
                } else {
                    // Only the first matching alias counts, so a column is added at most once per
                    // occurrence.
                    for (TableSource ca : tree) {
                        if (StringUtils.equalsIgnoreCase(ca.getAlias(), cellTable.getAlias())) {
                            outerCells.add((SelectItem) od);
                            break;
                        }
                    }
                }

            } else
                classifyJoinReferences((SqlExpression) od, outerCells, tree, innerCells, table);
        }
    }

    /**
     * Fetch the list of partially pushed order items that was stored in the session property.
     * @return the item indexes, or null if none were given
     */
    private HashSet<String> getPartialOrderItems() {

        // Only a non-null set is cached; when the setting gave no items, every call reads the
        // session again.
        if (partialOrderItems != null)
            return partialOrderItems;

        HashSet<String> cell = null;
        String key = queryContext.getSession().getSetting("__partially_pushed_order_by_items__");
        // The setting is split on commas; each piece is kept as a string and later compared with
        // the item position, e.g. "0,2" gives {"0", "2"}.
        String[] list = StringUtil.split(key, true, ",");
        // After a non-empty read the setting is cleared, so the items are consumed by this planner
        // only.
        if (list != null && list.length > 0) {
            cell = new HashSet<String>();
            for (int i = 0; i < list.length; i++) {
                cell.add(list[i]);
            }

            //reset the value after reading it since the order items apply once
            queryContext.getSession().putSetting("__partially_pushed_order_by_items__", "");
        }

        partialOrderItems = cell;

        return partialOrderItems;
    }

    /**
     * Appends myColumn to allOrder, creating the list on first use, and returns the list so
     * callers can assign it back.
     */
    private CloneableList<ResultColumn> appendOrderItem(boolean fromStructure,
            CloneableList<ResultColumn> allOrder, ResultColumn myColumn) {

        if (allOrder == null)
            allOrder = new CloneableList<ResultColumn>();

        // For partial items, a one-argument function call is replaced by its argument, keeping
        // alias, visibility and sortability; e.g. ORDER BY f(c) adds c.
        if (fromStructure && myColumn.getExpression() instanceof FunctionCallExpr) {
            FunctionCallExpr function = (FunctionCallExpr) myColumn.getExpression();
            if (function.getArguments().size() == 1) {
                AbstractNode first = function.getArguments().get(0);
                myColumn = new ResultColumn(first, myColumn.getAlias(),
                myColumn.isVisible(), myColumn.isSortable());
            }
        }

        allOrder.add(myColumn);

        return allOrder;
    }

    /**
     * This method iterates all the order items and determines which order items can be pushed
     * down and which cannot.  Once it finds an order item that cannot be pushed down, the rest
     * of the items stay in the remaining order list.
     *
     * If partially pushed order items were given, a token is returned that marks the order by
     * as partially pushed.  Otherwise a string containing the ORDER BY clause is returned that
     * can be inserted directly into the query.
     *
     * @param step
     * the order by expression
     * @param tree
     * are the tables that may be referenced
     * @return
     * a string containing the sql that needs to be appended to the order by clause, or the
     * partial pushdown token, or null if nothing can be pushed
     */
    private String pushOrderBy(SqlExpression step, List<TableSource> tree,
            List<SqlExpression> structure, DatabaseDriver funcs) throws Exception {

        // Only window order-by steps are handled, and only when no leading/remaining split was
        // added to structure yet.
        if (!(step instanceof WindowOrderBy))
            return null;

        if (structure.size() > 0)
            return null;

        // Partial mode uses the session item indexes instead of checking which tables the items
        // reference.
        HashSet<String> orderBy = getPartialOrderItems();
        boolean isPartial = orderBy != null;

        //if we cannot push order by in to a full query, then return null before doing anything
        if (!planContext.canPushOrderBy(true) && !isPartial) {
            return null;
        }

        CloneableList<ResultColumn> notReferenced = null;
        CloneableList<ResultColumn> stays = null;
        QueryClauseType trying = QueryClauseType.OrderBy;

        // Order items identical (by reference) to an excluded ORDER BY operation cannot be pushed.
        List<Object> exclude = getOperationList(trying);
        List<FlagHolder> allParents = ((WindowOrderBy) step).getChildList();
        if (allParents == null || allParents.size() == 0)
            return null;

        // Counts the leading items that are pushed; it shadows the limit field and is used only to
        // split the children below.
        int limit = 0;
        boolean entireClause = true;
        // entireClause is a running AND, so after the first item that cannot be pushed all
        // remaining items go to stays. Example: items 0,1,2 with partial set {"0","1"} give pushed
        // [0,1], stays [2], limit 2.
        for (int i = 0; i < allParents.size(); i++) {
            FlagHolder top = allParents.get(i);

            ResultColumn col = ((WindowOrderBy) step).getOrderItem((SqlExpression) top);
            if (col == null) {
                // A missing result column stops the scan; nothing is pushed.
                return null; //the fields will not match correctly so revert to original case
            }

            if (isPartial) {
                entireClause = entireClause && orderBy.contains(String.valueOf(i));
            } else {
                // In full mode an item must reference only the given tables (aggregates pass); if
                // the very first item fails, nothing is pushed.
                entireClause = entireClause && referencesTables(top, tree);
                if (!entireClause) {
                    if (notReferenced == null)
                        return null; //order by will not be referenced correctly

                    stays = appendOrderItem(isPartial, stays, col);
                    continue;
                }

                // An excluded item makes this and all later items stay.
                if (exclude != null) {
                    for (Object rx : exclude) {
                        if (rx == col) {
                            entireClause = false;
                            break;
                        }
                    }
                }
            }


            // Both lists receive the item via appendOrderItem, which rewrites single-argument
            // functions only in partial mode.
            if (entireClause) {
                notReferenced = appendOrderItem(isPartial, notReferenced, col);
                limit++;
            } else {
                stays = appendOrderItem(isPartial, stays, col);
            }

        }

        // Null here means not even the first item could be pushed.
        if (notReferenced == null)
            return null;

        // When only a prefix is pushed, the order by is split into a leading part with the pushed
        // children and a remaining part with the rest, and both are recorded in structure; this
        // also stops later ORDER BY steps from being pushed.
        if (stays != null) {

            CloneableList selectItems = new CloneableList();
            for (ResultColumn rx : notReferenced)
                selectItems.add(rx.getExpression());

                /* Convert list of nodes to windowed order by */
                WindowOrderBy leadingOrder = new WindowOrderBy(selectItems, null, null);
                // The first limit children belong to the pushed prefix; the loop below gives the
                // rest to the remaining order.
                for (int i = 0; i < limit; i++) {
                    leadingOrder.replaceChild(null, allParents.get(i));
                }

                SqlExpression remainingOrder = new WindowOrderBy(null, stays, null);
                for (int i = limit; i < allParents.size(); i++) {
                    remainingOrder.replaceChild(null, allParents.get(i));
                }

                //make trace here that we can partially push order by items
                ExecModel.getTracer(queryContext.getSession()).visitTextNode("ORDER BY will be pushed with partial list : " + DatabaseDriver.getInstance().getSqlFromResultColumns(notReferenced), OutputCategory.COMMENTS);

                // Leading order goes first so the pushed prefix precedes the items sorted
                // afterwards.
                structure.add(leadingOrder);
                structure.add(remainingOrder);
        }

        if (isPartial) {
            /* Return the token marking the partially pushed items */
            return "__partially_pushed_order_by_items__";
        }

        // The SQL starts with a space so it can be appended directly after a WHERE clause or stand
        // alone.
        StringBuilder buffer = new StringBuilder();
        buffer.append(" ORDER BY ").append(funcs.getSqlFromResultColumns(notReferenced));

        return buffer.toString();
    }

    /**
     * Returns the pushable conditions of find for table led, or null when any part of an
     * AND/OR/NOT tree cannot be evaluated. A filter leaf is checked with isPushable and then
     * evaluated by the filter itself; logical nodes combine their sides.
     */
    private ExpressionSet buildCriteria(SqlExpression find, TableSource led
    , ColumnEquivalenceSets keyMap
    , ConditionSet nonPushdown
    , boolean allowNonPushdown, boolean buildCarry) throws Exception {

        if (find instanceof ConditionFilter) {
            SortedRecordMap correlated = null;
            // The correlation map exists exactly when a key map is given, which isPushable relies
            // on when it records equivalent columns.
            if (keyMap != null) {
                correlated = new SortedRecordMap();
            }

            // buildCarry selects the Join exclusion list for carried join conditions; WHERE
            // filters use the Where list.
            boolean canPush =
                isPushable(find, led,
                         buildCarry ? getOperationList(QueryClauseType.Join) : getOperationList(QueryClauseType.Where),
                         keyMap, correlated, nonPushdown);

            // The filter receives the pushability result together with the mapped columns, the
            // collected non-pushable parts and nullableTables, and builds the ExpressionSet
            // itself.
            ConditionFilter filter = (ConditionFilter) find;
            return filter.evaluateIn(planContext, canPush, led,
                    correlated, nonPushdown, queryContext, allowNonPushdown, nullableTables);

        } else if (find instanceof LogicalOperation) {
            LogicalOperation top = (LogicalOperation) find;

            ExpressionSet leftCriteria = buildCriteria(
            top.getLeft(), led, keyMap, nonPushdown, allowNonPushdown, buildCarry);

            // Both sides must produce a result; a null on either side makes the whole logical node
            // unusable.
            if (leftCriteria == null)
                return null;

            ExpressionSet rightCriteria = buildCriteria(
                    top.getRight(), led, keyMap, nonPushdown, allowNonPushdown, buildCarry);

            if (rightCriteria == null)
                return null;

            //conditions need to be merged
            if (top.getOperator() == LogicalOp.And) {
                //do the actual value merge
                leftCriteria = leftCriteria.intersect(rightCriteria, queryContext);
            } else {
                leftCriteria = leftCriteria.union(rightCriteria);

            }

            return leftCriteria;

        } else if (find instanceof NotCondition) {
            // NOT wraps its first child's result; reduce is applied to that result.
            ExpressionSet leftCriteria = buildCriteria(
            (SqlExpression) ((NotCondition) find).getChildren().get(0), led, keyMap, nonPushdown, allowNonPushdown, buildCarry);
            if (leftCriteria == null)
                return null;

            return leftCriteria.reduce(queryContext);
        }

        // Any other node type is not handled and yields null.
        return null;
    }

    /**
     * Returns the operations of the given clause type that the statement cache reports.
     */
    private List<Object> getOperationList(QueryClauseType clauseType) {
        return planContext.getClause(clauseType);
    }

    /**
     * True when every column in the tree of find belongs to one of the tables; aggregates count as
     * referencing, and non-column leaves do not.
     */
    private boolean referencesTables(FlagHolder find, List<TableSource> tree) {


        List<FlagHolder> children = find.getChildren();
        if (children != null) {
            for (FlagHolder od : children) {
                if (!referencesTables(od, tree))
                    return false;
            }

        }

        // Checked after the children, so an aggregate node passes only when its children pass.
        if (find.isAggregate())
            return true;

        if (!(find instanceof SelectItem))
            return false;

        SelectItem cell = (SelectItem) find;

        for (TableSource ca : tree) {
            if (StringUtils.equalsIgnoreCase(cell.getRecord().getAlias(), ca.getAlias()))
                return true;
        }
        return false;
    }

    /*
     * Checks whether the criteria only reference the given table; columns of other tables are
     * mapped through the key map when an equivalent column exists.
     */
    private boolean isPushable(SqlExpression find, TableSource led, List<Object> exclude,
            ColumnEquivalenceSets keys, SortedRecordMap correlated,
            ConditionSet mayBeMapped) {

        // An excluded operation fails; an uncorrelated scalar subquery is collected in mayBeMapped
        // when a collector is given, otherwise any recorded column mappings are discarded.
        if (find.standsForAny(exclude)) {
            if (find instanceof UncorrelatedScalarSubquery && mayBeMapped != null) {
                mayBeMapped.add(find);
            } else if (correlated != null) {
                correlated.clear();
            }

            return false;
        }


        // With a collector present, all children are visited even after a failure, so every
        // mappable column and subquery is recorded; without one the first failure returns at once.
        List<FlagHolder> children = find.getChildren();
        if (children != null) {

            boolean result = true;
            for (FlagHolder od : children) {

                if (!isPushable((SqlExpression) od, led, exclude, keys, correlated,
                        mayBeMapped)) {
                    if (correlated != null || mayBeMapped != null)
                        result = false;
                    else
                        return false;
                }

            }
            return result;

        } else {

            // Aggregates are treated as pushable for any table.
            if (find.isAggregate())
                return true;

            if (!(find instanceof SelectItem)) {
                if (correlated != null)
                    correlated.clear();

                return false;
            }

            SelectItem cell = (SelectItem) find;

            // Columns of led itself are pushable; alias comparison ignores case.
            if (StringUtils.equalsIgnoreCase(cell.getRecord().getAlias(), led.getAlias()))
                return true;

            if (keys == null)
                return false;


            //park the column and its equivalent column of this table
            SelectItem nVal = keys.findEquivalent(cell, led);
            // A column of another table is recorded with its equivalent column in led, but still
            // reports false; the caller decides what the mapping is worth.
            if (nVal != null) {
                correlated.put(cell, nVal);
            }
            return false;

        }


    }

    /*
     *  Builds the propagated values of a join condition for the parent table.
     */
    private ExpressionValueMap buildCompositeCriteria(SqlExpression find, TableSource parent,
            List<TableSource> tables, boolean chain, boolean allowAll, PropagationMode activeness,
            TableMetaCache meta)
    throws Exception {

        if (find instanceof ConditionFilter) {
            return buildSimpleCriteria((ConditionFilter) find, parent, tables, chain, allowAll, activeness);
        } else if (find instanceof LogicalOperation) {
            LogicalOperation top = (LogicalOperation) find;

            // Inside OR and other non-AND operators, the mode drops to ValuePropagation unless
            // activeness already ranks lower; AND keeps the given mode.
            PropagationMode newMode = activeness;
            //for anything but AND, lower the activeness to at most value propagation
            if (!isAnd(((LogicalOperation) find).getOperator())) {
                newMode = PropagationMode.ValuePropagation;
                if (newMode.compareTo(activeness) > 0)
                    newMode = activeness;
            }

            ExpressionValueMap left = buildCompositeCriteria(
            top.getLeft(), parent, tables, chain, allowAll, newMode, meta);

            ExpressionValueMap right = buildCompositeCriteria(
                    top.getRight(), parent, tables, chain, allowAll, newMode, meta);

            if (top.getOperator() == LogicalOp.And) {
                //do the actual value merge
                return ValueMap.mergeValues(left, right, newMode, meta);

            } else {
                //intersect the values together
                return ValueMap.intersectValues(left, right, newMode, meta);
            }

        }

        return null;
    }

    /**
     * Builds the values the other tables impose on the parent's column in one comparison. Returns
     * null unless every child is a closed column, exactly the parent column and columns of the
     * given tables appear, and at least one column of another table is present. Example: parent A,
     * tables [B], A.x = B.y gives A.x constrained by B.y with the caller's mode.
     */
    private ExpressionValueMap buildSimpleCriteria(ConditionFilter find, TableSource parent, List<TableSource> tables,
            boolean chain, boolean allowAll, PropagationMode activeness){
        //find the column of the parent table in this condition,
        //all other columns have to refer to the given tables

        CandidateList others = null;
        SelectItem cell = null;
        PropagationMode result;

        // Row comparisons are never propagated; equality keeps the caller's mode; other operators
        // get at most ValuePropagation.
        if (find.isRowComparison()) {
            result = PropagationMode.Inactive;
        } else if (isEqual(find.getOperator())) {
            result = activeness;
        } else {
            result = PropagationMode.ValuePropagation;
            if (result.compareTo(activeness) > 0)
                result = activeness;
        }

        for (FlagHolder od : find.getChildren()) {

            if (!(od instanceof SelectItem)) {
                return null;
            } else if (od.isOpen()) {
                return null;
            } else if (StringUtils.equalsIgnoreCase(((AbstractSelectItem) od).getRecord().getAlias(), parent.getAlias())) {
                cell = (SelectItem) od;
            } else {

                if (!referencesOnlyTables(od, tables))
                    return null;

                // In chain mode without allowAll, a ValuePropagation term is turned Inactive
                // unless the column is aggregate and the comparison reversible; the change also
                // applies to the terms that follow.
                if (result == PropagationMode.ValuePropagation && chain && !allowAll
                        && (!od.isAggregate() || !find.isReversible()))
                    result = PropagationMode.Inactive;

                if (others == null)
                    others = new CandidateList();

                others.add(new ComparisonTerm(new RowKey((SelectItem) od, queryContext.getRowComparator()), find.getOperator(), result));

            }
        }

        // Both sides are required: a parent column to constrain and other columns to constrain it
        // with.
        if (cell == null)
            return null;

        if (others == null)
            return null;

        RowKey row = new RowKey(cell, queryContext.getRowComparator());

        DisjunctiveCondition criteria = new DisjunctiveCondition(row, others);
        ExpressionValueMap values = new ExpressionValueMap(row, criteria, queryContext);

        return values;
    }

    /**
     * Like referencesTables, but leaves are checked first and any AbstractSelectItem is accepted
     * as a column.
     */
    private boolean referencesOnlyTables(SqlExpression find, List<TableSource> tables) {

        List<FlagHolder> children = find.getChildren();
        if (children == null || children.size() == 0) {
            if (find.isAggregate())
                return true;

            if (!(find instanceof AbstractSelectItem))
                return false;

            TableSource table = ((AbstractSelectItem) find).getRecord();
            for (TableSource ca : tables) {
                if (StringUtils.equalsIgnoreCase(table.getAlias(), ca.getAlias()))
                    return true;
            }
            return false;
        }


        for (FlagHolder od : children) {

            if (!referencesOnlyTables(od, tables))
                return false;
        }

        return true;


    }

    /**
     * Stores in criteriaStore the values a join condition gives for the table, processing the
     * table's ancestors first. Each processed table is appended to tables, so a table's criteria
     * can only use columns of tables handled before it.
     */
    private void propagateJoin(ConditionNode join, TableSource parent,
            List<TableSource> tables, boolean optional, boolean allowAll, TableMetaCache meta) throws Exception {

        //recurse to the parent tables first
        if (parent.hasParent()) {
            TableSource table = parent.getParent();
            propagateJoin(join, table, tables, optional, allowAll, meta);
            // After the ancestors, the table used as parent becomes the join target of the
            // immediate parent table, not the one passed in.
            parent = table.getFilter().getTarget();
        }

        // optional is passed as the chain flag, and propagation starts in Optimized mode.
        ExpressionValueMap propagate =
            buildCompositeCriteria((SqlExpression) join, parent, tables, optional, allowAll, PropagationMode.Optimized, meta);

        criteriaStore.addValue(parent, propagate, meta);
        // Added after its own criteria were built, so a table never constrains itself.
        tables.add(parent);
    }


    /**
     * Must run before getJoinColumns, computeJoinLimit and checkSubqueryFilter, which read the
     * join index built at its end; later calls return at once.
     */
    public void planCriteria(List<SqlExpression> steps, List<TableSource> tree, TableMetaCache meta)
    throws Exception {

        if (processed)
            return;

        for (int i = 0; i < steps.size(); i++) {
            SqlExpression old = steps.get(i);

            // Only constant condition nodes outside ORDER BY, partitions and nesting are
            // propagated.
            if (old.hasPartition() || old.hasOrderBy() || !old.isConstant() || old.isNested())
                continue;

            if (!(old instanceof ConditionNode))
                continue;

            ConditionNode condition = (ConditionNode) old;
            Argument join = condition.getSubQuery();
            // A condition tied to a join argument is treated as chained; allowAll is only
            // evaluated when a join exists, so a null join is never dereferenced.
            boolean optional = join == null ? false : true;
            boolean allowAll = optional && (join.getJoinType().equals(JoinType.INNER));

            // One accumulating list per condition, so each condition propagates through the tree
            // independently.
            List<TableSource> complete = new ArrayList<TableSource>();
            for (TableSource table : tree) {
                propagateJoin(condition, table, complete, optional, allowAll, meta);
            }
        }

        // The join index is built from the criteria stored just above; afterwards it is never
        // rebuilt.
        initJoinAnalyzer(tree, meta);

        processed = true;


    }

    /**
     * Creates the OnCriteriaPropagator once; its result is the column-equivalence source used for
     * filter mapping and join limits.
     */
    private void initJoinAnalyzer(List<TableSource> tree, TableMetaCache meta) throws Exception {

        if (joinIndex != null)
            return;

        joinIndex = new OnCriteriaPropagator(tree, criteriaStore, meta, ExecModel.getTracer(queryContext.getSession()));
    }

    /**
     * Requires planCriteria to have built the join index.
     */
    public List<SelectItem> getJoinColumns(List<TableSource> tables) {

        return joinIndex.getResult().getJoinColumns(tables);

    }

    /**
     * Reads the stored propagated values for a table in Optimized mode, needing at least
     * minMapping mapped columns.
     */
    public ExpressionValueMap getCriteria(TableSource on, int minMapping, TableMetaCache meta)
            throws Exception {

        ExpressionValueMap keyCriteria = criteriaStore.getValue(on, minMapping,
                PropagationMode.Optimized, meta);

        return keyCriteria;
    }

    /**
     * Passes every pair of clauses from the two lists to combineInto, which adds to the output
     * list; e.g. 2 and 3 clauses give 6 calls.
     */
    private List<FilterClause> crossProduct(List<FilterClause> list1, List<FilterClause> list2)
            throws Exception {

        List<FilterClause> crossProduct = new ArrayList<FilterClause>();
        for (FilterClause value1 : list1) {
            for (FilterClause value2 : list2) {
                value1.combineInto(value2, crossProduct, queryContext);
            }
        }

        return crossProduct;

    }

    /**
     * Classification starts from an empty per-table map, so results of an earlier call do not leak
     * in; the returned map holds only the pushed ORDER BY SQL.
     */
    public HashMap<TableSource, String> getPushdownMap(List<SqlExpression> steps, List<TableSource> tree,
            TableSource orderTable, List<SqlExpression> structure, boolean queryDistinct)
            throws Exception {

        conditionsByTable.clear();

        HashMap<TableSource, String> orderByReferences = new HashMap<TableSource, String>();
        classifyConditions(steps, tree, orderTable, conditionsByTable, orderByReferences,
                structure, queryDistinct);

        return orderByReferences;
    }

    /**
     * Returns one SQL suffix per combination of alternative filters across the tables, each with
     * WHERE, ORDER BY, LIMIT and OFFSET parts as allowed.
     */
    public PushdownResult buildQueries(List<SqlExpression> steps, List<TableSource> tree,
            TableSource orderTable, List<SqlExpression> structure, String where, boolean queryDistinct)
            throws Exception {

        HashMap<TableSource, String> orderByReferences =
            getPushdownMap(steps, tree, orderTable, structure, queryDistinct);
        boolean partialCriteria = false;
        List<FilterClause> allCarry = new ArrayList<FilterClause>();

        // Tables without a stored condition add no alternatives and do not multiply the query
        // count.
        for (TableSource table : tree) {
            ExpressionSet conditions = null;
            if (conditionsByTable.containsKey(table)) {
                conditions = conditionsByTable.get(table);
            } else {
                continue;
            }

            if (conditions != null) {
                if (conditions.isPartial()) {
                    partialCriteria = true;
                }
            } else {
                continue;
            }

            // For a distinct query, any pushed-down table condition ends planning with no queries
            // and offset -1.
            if (queryDistinct && conditions.isPushedDown())
                return new PushdownResult(new String[0], partialCriteria, -1);

            // Alternatives multiply across tables; e.g. A with [a1, a2] and B with [b1] give the
            // pairs a1/b1 and a2/b1.
            List<FilterClause> expressionFilters = conditions.getAlternatives();
            allCarry = allCarry.size() > 0 ? crossProduct(allCarry, expressionFilters) : expressionFilters;
        }


        // Without any alternatives a single query is still produced, carrying only the caller's
        // where and the order/limit parts.
        String[] results = new String[allCarry.size() > 0 ? allCarry.size() : 1];

        //determine the limit and new offset
        boolean canApplyLimit = planContext.canPushLimit(offset);
        // OFFSET is pushed only when exactly one query results; with several, each query must
        // return the skipped rows too.
        boolean canApplyOffset = results.length == 1 && planContext.canPushOffset();

        int newLimit = -1;
        // Example: LIMIT 10 OFFSET 5 with three queries gives " LIMIT 15" each and no OFFSET; with
        // one query and pushable offset it gives " LIMIT 10 OFFSET 5".
        if (limit >= 0 && canApplyLimit) {
            newLimit = limit;
            if (offset > 0 && !canApplyOffset)
                newLimit += offset;
        }


        int newOffset = -1;
        if (offset > 0 && canApplyOffset)
            newOffset = offset;

        //fill in the remaining parameterized
        String limitString = null;
        // ORDER BY is appended only to a single query; with several queries limitString stays
        // null.
        if (results.length == 1)
            limitString = orderByReferences.containsKey(orderTable) ?
                                       orderByReferences.get(orderTable) : "";

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < results.length; i++) {
            String whereString = (i < allCarry.size() ? allCarry.get(i).getSql() : null);
            buffer.setLength(0);

            // The pushed filter comes first and the caller's where is ANDed behind it; either
            // alone gets its own WHERE.
            if (!StringUtils.isEmpty(where) && !StringUtils.isEmpty(whereString)) {
                buffer.append("WHERE ").append(whereString).append(" AND ").append(where);
            } else if (!StringUtils.isEmpty(whereString)) {
                buffer.append("WHERE ").append(whereString);
            } else if (!StringUtils.isEmpty(where)) {
                buffer.append("WHERE ").append(where);
            }
            if (!StringUtils.isEmpty(limitString))
                buffer.append(limitString);
            if (newLimit >= 0) {
                buffer.append(" LIMIT ").append(newLimit);
            }
            if (newOffset > 0) {
                buffer.append(" OFFSET ").append(newOffset);
            }

            results[i] = buffer.toString();
        }

        // newOffset is -1 when the offset was not pushed and must be applied by the caller.
        return new PushdownResult(results, partialCriteria, newOffset);
    }

    /** The conditions classified for the table reduce to FALSE: the table gives no row. */
    public boolean isNeverTrue(TableSource table) {
        ExpressionSet conditions = conditionsByTable.get(table);
        return conditions != null && conditions.isAccepting();
    }

    /**
     * False when the table has no stored conditions from the last classification.
     */
    public boolean isPushedDown(TableSource table) {

        ExpressionSet conditions = null;
        if (conditionsByTable.containsKey(table)) {
            conditions = conditionsByTable.get(table);
        }

        return conditions != null && conditions.isPushedDown();
    }

    /**
     * Returns the indexed flag of the last compared column whose name matches a descriptor
     * (case-insensitive), or false when none match.
     */
    private boolean hasIndexedColumns(ColumnDescriptor[] columns, List<SelectItem> compared) {

        boolean hasIndexedColumns = false;
        for (SelectItem ci : compared) {
            for (ColumnDescriptor cm : columns) {
                if (StringUtils.equalsIgnoreCase(ci.getText(), cm.getColumnName())) {
                    hasIndexedColumns = cm.isIndexed();
                    if (!hasIndexedColumns)
                        break;
                }
            }
        }

        return hasIndexedColumns;
    }

    /**
     * Null or empty lists contain nothing; enum values are compared by identity.
     */
    private boolean containsJoinType(JoinType myType, List<JoinType> types) {
        if (types != null) for (JoinType type:types) if (myType == type) return true;
        return false;
    }

    /**
     * Built lazily by collectJoinConditions; keyed by lowercased "alias:name" of each column
     * referenced by a join condition.
     */
    private JoinCriteriaMap joinCriteria;
    /**
     * Filled during the join-chain walk and passed to each filter evaluation in buildCriteria.
     */
    private HashSet<TableSource> nullableTables;

    /**
     * Records for each join column whether every join referencing it marked it as all pushed, and
     * which condition last registered it with false.
     */
    class JoinCriteriaMap extends Hashtable<String, JoinCriteriaMap.CriteriaEntry> {

        /**
         * Lowercasing makes lookups case-insensitive; e.g. alias T and name Id give "t:id".
         */
        private String keyOf(SelectItem cell) {
            String cellName = cell.getAlias() + ":" + cell.getName();
            return cellName.toLowerCase();
        }

        /**
         * A repeat registration is merged into the existing entry instead of replacing it.
         */
        public void register(SelectItem key, boolean allPushed, ConditionNode condition) {

            String keyName = keyOf(key);
            if (containsKey(keyName)) {
                get(keyName).update(allPushed, condition);
            } else {
                put(keyName, new CriteriaEntry(allPushed, condition));
            }
        }

        /**
         * A column is usable only if some registration for it passed false.
         */
        public boolean isSafe(SelectItem key) {

            String keyName = keyOf(key);
            return containsKey(keyName) && !get(keyName).isAllPushed();
        }

        /**
         * Compares with the recorded source by identity; unknown columns give false.
         */
        public boolean isFrom(SelectItem key, ConditionNode condition) {

            String keyName = keyOf(key);
            return containsKey(keyName) && get(keyName).matchesSource(condition);
        }

        /**
         * allPushed is the AND of all registration flags; source is the last condition registered
         * with false, or null if none.
         */
        class CriteriaEntry {

            private boolean allPushed;
            private ConditionNode source;

            public CriteriaEntry(boolean allPushed, ConditionNode source) {

                this.allPushed = allPushed;
                setSource(allPushed, source);
            }

            /**
             * Conditions registered with true never become the source.
             */
            private void setSource(boolean allPushed, ConditionNode source) {

                if (!allPushed)
                    this.source = source;
            }

            /**
             * Example: registrations true then false give allPushed false and the second condition
             * as source; false then true keep the first source.
             */
            public void update(boolean reachedNullable, ConditionNode condition) {

                this.allPushed = this.allPushed && reachedNullable;
                setSource(reachedNullable, condition);
            }

            public boolean isAllPushed() {

                return this.allPushed;
            }

            public boolean matchesSource(ConditionNode condition) {

                return this.source == condition;
            }

        }

    }

    /**
     * Stores frTable as the join-limit table and l as its limit when l is positive, otherwise
     * clears both; returns the pair of tables only when both the limit is positive and bothIndexed
     * holds.
     */
    private SlotPair makeJoinLimit(TableSource table, TableSource frTable, int l, boolean bothIndexed) {

        joinTable = l <= 0 ? null : frTable;
        joinLimit = joinTable == null ? 0 : l;

        if (joinLimit <= 0 || !bothIndexed)
            return null;

        return new SlotPair(table, frTable);
    }

    /**
     * Clears joinTable and joinLimit and returns null.
     */
    private SlotPair noJoinLimit() {
        return makeJoinLimit(null, null, 0, false);
    }

    /**
     * Only the join-limit table that also has a stored ORDER BY clause counts.
     */
    private boolean isLimitTable(TableSource table) {

        return joinTable == table && orderByClauses.containsKey(table);
    }

    /**
     * Null SQL is ignored, so a null stored value never appears.
     */
    public void putOrderByClause(TableSource table, String sql) {

        if (sql != null)
            orderByClauses.put(table, sql);

    }

    /**
     * Returns whether an entry was removed.
     */
    public boolean removeOrderByClause(TableSource table) {

        if (!orderByClauses.containsKey(table))
            return false;

        orderByClauses.remove(table);
        return true;
    }

    public String getOrderByClause(TableSource table){
        return orderByClauses.containsKey(table) ? orderByClauses.get(table) : null;
    }

    /**
     * With a distinct setting whose join types include type and a positive offset, the smaller of
     * that offset and a positive joinLimit is used; e.g. joinLimit 20 and offset 50 give 20,
     * joinLimit 0 and offset 50 give 50. Otherwise joinLimit, which is 0 when none was set.
     */
    public int getFetchLimit(JoinType type) {

        QueryOptions info = planContext.getSettings();
        boolean hasDistinctOffsetType = info.isDistinct() &&
        containsJoinType(type, info.getJoinTypes()) && info.getOffset() > 0;

        if (hasDistinctOffsetType) {
            int eachFetch = info.getOffset();
            return joinLimit > 0 && eachFetch >= joinLimit ? joinLimit : eachFetch;
        }

        return joinLimit;
    }

    /**
     * Chooses a row limit for one side of a two-table join, storing it in joinTable/joinLimit for
     * getFetchLimit and isLimitTable; once a join table is set, later calls return null without
     * changes.
     */
    SlotPair computeJoinLimit(List<TableSource> tables, List<SqlExpression> steps)
            throws Exception {

        if (joinTable != null)
            return null;

        QueryOptions info = planContext.getSettings();

        // Only row-locking or distinct settings consider a join limit.
        boolean optimizedJoin = info.isLockRows() || info.isDistinct();

        if (!optimizedJoin)
            return noJoinLimit();

        //find the single join condition that is being considered
        SqlExpression find = null;
        // Exactly one join condition must be present; a second one aborts.
        for (SqlExpression step : steps) {
            if (!step.isDistinct())
                continue;

            if (find != null)
                return noJoinLimit();
            find = step;
        }

        if (!(find instanceof ConditionNode))
            return noJoinLimit();

        // Requires planCriteria to have built the join index; only INNER, LEFT and RIGHT joins
        // qualify.
        JoinType joinType = ((ConditionNode) find).getSubQuery().getJoinType();

        if (joinType != JoinType.INNER && joinType != JoinType.LEFT && joinType != JoinType.RIGHT )
            return noJoinLimit();

        //only joins of two tables
        if (tables.size() != 2)
            return noJoinLimit();

        ColumnEquivalenceSets keyResults = joinIndex.getResult();
        if (keyResults == null)
            return noJoinLimit();

        // The limit to apply includes the offset when the offset cannot be pushed (LIMIT 10 OFFSET
        // 5 gives 15); without a pushable limit, a positive distinct offset is used instead.
        int overallLimit;
        if (maxLimit >= 0 && queryContext.getStatementCache().canPushLimit(offset)) {
            overallLimit = maxLimit;
            if (maxOffset > 0 && !queryContext.getStatementCache().canPushOffset())
                overallLimit += maxOffset;
        } else {
            overallLimit = info.isDistinct() ? info.getOffset() : 0;
            if (overallLimit <= 0)
                return noJoinLimit();
        }


        // left gets the join columns of the first table, right those of the second.
        List<SelectItem> left = new ArrayList<SelectItem>();
        List<SelectItem> right = new ArrayList<SelectItem>();
        List<TableSource> subTables = new ArrayList<TableSource>();
        subTables.add(tables.get(0));
        classifyJoinReferences(find, left, subTables, right, tables.get(1));

        boolean lockTableType = false;
        // The second table is tried first; a table with unusable metadata aborts the search.
        for (int i = 1; i >= 0; i--) { //favor the right table
            TableSource table = tables.get(i);

            if (table.hasNestedQuery() || table.hasValue() || SqlTypes.isDummyName(table.getName())) return noJoinLimit();

            List<SelectItem> columns = keyResults.columnsOf(table);
            if (columns == null)
                return noJoinLimit();

            ColumnDescriptor[] coldata =
            queryContext.getSettings().getColumns(table.getSchema(), table.getTable(), table.getName());

            if (coldata.length == 0)
                return noJoinLimit();

            // A table with indexed equivalence columns decides the outcome: if its own join-side
            // columns are indexed, the other table becomes joinTable with overallLimit, otherwise
            // the limit is cleared.
            boolean hasIndexes = hasIndexedColumns(coldata, columns);
            if (hasIndexes) {
                //check the left and right tables here,
                boolean isValid = hasIndexedColumns(coldata, i == 0 ? left : right);

                // lockTableType is true only when the second table had no indexed columns, so a
                // pair is returned only when the first table wins after that; a win by the second
                // table still stores the limit but returns null.
                return makeJoinLimit(isValid ? tables.get(i % 2) : null,
                     isValid ? tables.get((i + 1) % 2) : null,
                             overallLimit, lockTableType);

            } else {
                // Marks that the second table lacked indexes before the first table is tried.
                lockTableType = true;
            }

        }

        return noJoinLimit();

    }

    /**
     * With two or more tables, examines only the first constant non-join step; if it holds a
     * row-comparison filter against a CriticalExtensionNode whose column has an equivalent in one
     * of the tables, it throws to have that subquery run separately.
     */
    public void checkSubqueryFilter(List<TableSource> tables, List<SqlExpression> all)
            throws QueryModificationException {

        if (tables.size() < 2)
            return;

        ColumnEquivalenceSets map = joinIndex.getResult();
        if (map == null)
            return;

        ConditionFilter possible = null;
        // The loop stops after the first matching step, even when it contains no row filter.
        for (SqlExpression find : all) {
            if (find.isDistinct() || !find.isConstant())
                continue;

            possible = findRowFilter(find);
            break;
        }

        if (possible == null)
            return;

        // Only subquery values of this node type are separated.
        if (!(possible.getValue() instanceof CriticalExtensionNode))
            return;

        CriticalExtensionNode subquery = (CriticalExtensionNode) possible.getValue();

        // Filters standing for an excluded WHERE operation, or subqueries the cache already holds
        // a condition for, are left alone.
        boolean not = possible.standsForAny(planContext.getClause(QueryClauseType.Where));

        //only do this for where conditions
        if (planContext.getCondition(subquery) != null || not)
            return;

        // The exception is raised on the first table that has an equivalent column; the subquery
        // is bound with queryContext.openCursor(false).
        for (int i = 0; i < tables.size(); i++) {
            TableSource table = tables.get(i);

            FlagHolder column = possible.getLeft();
            if (!(column instanceof SelectItem))
                continue;

            SelectItem ci = map.findEquivalent((SelectItem) column, table);
            if (ci == null)
                continue;

            //raise an exception directing the subquery filter to be executed separately
            throw new QueryModificationException(
            QueryModificationException.ModificationType.JOIN_SUBQUERY_FILTER_EXECUTION,
                                             new ProcedureBinding(queryContext.openCursor(false), subquery));

        }
    }

    /**
     * Searches through AND nodes only, left side first, for a row-comparison filter; OR and other
     * nodes give null.
     */
    private ConditionFilter findRowFilter(SqlExpression find) {

        if (find instanceof ConditionFilter) {
            ConditionFilter filt = (ConditionFilter) find;
            if (filt.isRowComparison())
                return filt;
        } else if (find instanceof LogicalOperation) {
            LogicalOperation logic = (LogicalOperation) find;
            if (logic.getOperator() == LogicalOp.And) {
                ConditionFilter result = findRowFilter(logic.getLeft());
                if (result != null)
                    return result;

                return findRowFilter(logic.getRight());
            }
        }

        return null;
    }

    /**
     * Holds the SQL suffixes, whether any table's conditions were partial, and the pushed offset.
     */
    public class PushdownResult {

        private String[] queries;
        private boolean partialCriteria;
        /**
         * -1 when no offset was pushed into the queries.
         */
        private int offset;

        public PushdownResult(String[] queries, boolean partialCriteria, int offset) {

            this.queries = queries;
            this.partialCriteria = partialCriteria;
            this.offset = offset;
        }

        public String[] getQueries() {

            return queries;
        }

        public boolean getPartialCriteria() {

            return partialCriteria;
        }

        public int getOffset() {

            return offset;
        }
    }

}
