/*
 * Static helpers over query trees: they combine conditions with AND, rebuild a chain of table
 * sources to append or swap a join, walk an expression tree to substitute the sub-trees that a
 * Comparison replacer matches, and classify join conditions. Rewrites build new nodes along the
 * path they change and return the original instance where nothing changed, so callers can detect a
 * change by reference. matchesAllPairs, matchesPair, matchesColumns and isSimpleCondition decide
 * whether a condition links neighbouring table sources. collectEqualities splits an AND tree into
 * column equalities and other predicates. canRewrite and isInScope check collected statement names
 * against the descriptor lists of a scope chain.
 */
package SelveVik;

/**
 * Static helpers for rewriting and inspecting condition and query trees.
 */
public final class ConditionUtils {

    /**
     * Shared filter that canRewrite passes when collecting statements.
     */
    public static final JoinFilter SOURCE_FILTER = new JoinFilter(true);

    /**
     * ANDs two conditions when both are present; otherwise it returns whichever one is not null,
     * or null when both are null.
     */
    public static AbstractNode combine(AbstractNode first, AbstractNode second) {
        if (first != null && second != null) {
            return new AndCondition(first, LogicalOp.And, second);
        }
        return (first != null) ? first : second;
    }

    /**
     * Returns a copy of {@code root} with a new {@link Argument} joining
     * {@code joined} into the chain. The walk descends through nested filters.
     */
    public static TableSource addJoin(TableSource root, TableSource joined,
                                        JoinType joinType, boolean hasParentheses, boolean lateral,
                                        AbstractUpdateCommand condition) {
        TableSource rebuilt;
        // Table sources form a chain through their filter's target, so the method recurses down to
        // the last source, which has no filter, and attaches the new join there.
        if (root.getFilter() != null) {
            Argument inner = root.getFilter();
            TableSource rebuiltChild = addJoin(inner.getTarget(), joined, joinType,
                    hasParentheses, lateral, condition);
            Argument newFilter = new Argument(inner.getJoinType(), rebuiltChild,
                    inner.getCondition(), inner.getUsing(), inner.getOptions());
            // Every source on the way down is rebuilt with all its fields copied, so the result is
            // a new chain even though the input is not modified.
            rebuilt = TableSource.builderOf(root.getSchema(), root.getTable(), root.getName())
                    .setAlias(root.getAlias()).setFilter(newFilter).setParent(root.getParent())
                    .setNestedQuery(root.getNestedQuery()).setValue(root.getValue())
                    .setAppliedFunction(root.getAppliedFunction()).setCondition(root.getCondition())
                    .build();
        } else {
            // The new Argument passes lateral before hasParentheses, the same order used when
            // copying getUsing before getOptions above.
            Argument top = new Argument(joinType, joined, condition, lateral, hasParentheses);
            rebuilt = TableSource.builderOf(root.getSchema(), root.getTable(), root.getName())
                    .setAlias(root.getAlias()).setFilter(top).setParent(root.getParent())
                    .setNestedQuery(root.getNestedQuery()).setValue(root.getValue())
                    .setAppliedFunction(root.getAppliedFunction()).setCondition(root.getCondition())
                    .build();
        }
        return rebuilt;
    }

    /**
     * Finds the first source along the chain whose filter equals oldFilter and rebuilds it with
     * newFilter; a null query or a null oldFilter returns the query as it is.
     */
    public static TableSource replaceJoin(TableSource query, Argument oldFilter, Argument newFilter) {
        if (null == query) {
            return query;
        }
        if (null == oldFilter) {
            return query;
        }
        if (oldFilter.equals(query.getFilter())) {
            return TableSource.builderOf(query.getSchema(), query.getTable(), query.getName())
                    .setAlias(query.getAlias()).setFilter(newFilter).setParent(query.getParent())
                    .setNestedQuery(query.getNestedQuery()).setValue(query.getValue())
                    .setAppliedFunction(query.getAppliedFunction()).setCondition(query.getCondition())
                    .build();
        }
        if (query.getFilter() != null) {
            Argument inner = query.getFilter();
            TableSource rebuilt = replaceJoin(inner.getTarget(), oldFilter, newFilter);
            // An ancestor is rebuilt only when the recursive call returned a different instance,
            // so when nothing matches the original query comes back unchanged.
            if (rebuilt != inner.getTarget()) {
                return TableSource.builderOf(query.getSchema(), query.getTable(), query.getName())
                        .setAlias(query.getAlias()).setFilter(new Argument(inner.getJoinType(),
                                rebuilt, inner.getCondition(), inner.getUsing(), inner.getOptions()))
                        .setParent(query.getParent()).setNestedQuery(query.getNestedQuery())
                        .setValue(query.getValue()).setAppliedFunction(query.getAppliedFunction())
                        .setCondition(query.getCondition()).build();
            }
        }
        return query;
    }

    /**
     * Structural walk that replaces matched sub-trees. The replacer supplies
     * the replacement when the current node matches its predicate.
     */
    public static AbstractNode rewrite(AbstractNode expr, AbstractNode parent, Comparison replacer) {
        // The replacer is asked first; only an unmatched node is descended into, and each branch
        // yields the original node when none of its children changed.
        return replacer.matches(expr, parent) ? replacer.combine(expr, parent) : switch (expr) {

            case AndCondition and -> {
                AbstractNode newLeft = rewrite(and.getLeft(), expr, replacer);
                AbstractNode newRight = rewrite(and.getRight(), expr, replacer);
                if (newLeft != and.getLeft() || newRight != and.getRight()) {
                    yield new AndCondition(newLeft, and.getOperator(), newRight);
                }
                yield expr;
            }
            case CriticalExtensionNode ce -> {
                AbstractNode newInner = rewrite(ce.getLeft(), expr, replacer);
                if (newInner != ce.getLeft()) {
                    yield new CriticalExtensionNode(newInner, ce.getParameters(), ce.isCritical(),
                            ce.getCompareOp());
                }
                yield expr;
            }

            // An EXISTS subquery is never descended into; it is only replaced when the replacer
            // matches it.
            case ExistsSubqueryCondition val -> replacer.matches(expr, parent) ? replacer.combine(expr, parent) : expr;
            case BooleanExpressionWrapper bew -> {
                AbstractNode newDel = rewrite(bew.getDelegate(), expr, replacer);
                if (newDel != bew.getDelegate()) {
                    yield new BooleanExpressionWrapper(newDel);
                }
                yield expr;
            }
            case ComparisonCondition cmp -> {
                AbstractNode newLeft = rewrite(cmp.getLeft(), expr, replacer);
                AbstractNode newRight = rewrite(cmp.getRight(), expr, replacer);
                if (newLeft != cmp.getLeft() || newRight != cmp.getRight()) {
                    yield new ComparisonCondition(newLeft, cmp.getOperator(), cmp.getModifier(), newRight, cmp.getMode());
                }
                yield expr;
            }
            case FunctionCallExpr func -> rewriteFunction(func, replacer);
            // The wrapped column itself is passed as parent when its inner arithmetic expression
            // is rewritten.
            case WrappedColumn wc -> {
                // The cast fails with ClassCastException if the wrapped column does not hold a
                // ArithmeticExpr.
                AbstractNode newInner = rewriteBinary(
                        (ArithmeticExpr) wc.getWrappedColumn(), expr, replacer);
                if (newInner != wc.getWrappedColumn()) {
                    yield new WrappedColumn(wc.getName(), (ArithmeticExpr) newInner, wc.isRequired());
                }
                yield expr;
            }
            // Arithmetic expressions go through rewriteBinary, which passes the expression itself
            // as the parent of both operands.
            case ArithmeticExpr be -> rewriteBinary(be, parent, replacer);

            // These node kinds and any unlisted type are leaves for this walk and are returned
            // unchanged, including a null expression once the replacer has declined it.
            case NotNullCriteria nnc -> expr;
            case ExpressionWrapper ew -> expr;
            case NullableCondition nc -> expr;
            case null, default -> expr;
        };
    }

    /**
     * Specific rewrite on a function expression — descends over all arguments,
     * extra options tables/expressions. Preserves the function call shape.
     */
    private static FunctionCallExpr rewriteFunction(FunctionCallExpr func, Comparison replacer) {
        // Rewrites each argument and then the columns and expressions of the extra options,
        // creating a new call only if something changed.
        boolean changed = false;
        CloneableList<AbstractNode> newArgs = new CloneableList<>();
        for (AbstractNode arg : func.getArguments()) {
            AbstractNode newArg = rewrite(arg, func, replacer);
            newArgs.add(newArg);
            if (newArg != arg) {
                changed = true;
            }
        }
        QueryParts extra = func.getExtraOptions();
        if (extra != null) {
            boolean subChanged = false;
            CloneableList<ResultColumn> sourceCols = extra.getTables();
            CloneableList<ResultColumn> newCols = new CloneableList<>();
            if (sourceCols != null) {
                for (ResultColumn col : sourceCols) {
                    AbstractNode e = col.getExpression();
                    AbstractNode ne = rewrite(e, func, replacer);
                    ResultColumn replaced = new ResultColumn(ne, col.getAlias(),
                            col.isVisible(), col.isSortable());
                    newCols.add(replaced);
                    if (ne != e) {
                        subChanged = true;
                    }
                }
            }
            CloneableList<AbstractNode> srcExprs = extra.getExprs();
            CloneableList<AbstractNode> newExprs = new CloneableList<>();
            if (srcExprs != null) {
                for (AbstractNode e : srcExprs) {
                    AbstractNode ne = rewrite(e, func, replacer);
                    newExprs.add(ne);
                    if (ne != e) {
                        subChanged = true;
                    }
                }
            }
            // The extra options object is rebuilt only if one of its columns or expressions
            // changed; the clause is carried over unchanged.
            if (subChanged) {
                changed = true;
                extra = new QueryParts(newExprs.toArray(new AbstractNode[newExprs.size()]),
                        newCols.toArray(new ResultColumn[newCols.size()]), extra.getClause());
            }
        }
        if (changed) {
            // The LabelledSearch subtype is rebuilt as itself so that its label survives the
            // rewrite.
            if (func instanceof LabelledSearch s) {
                return new LabelledSearch(s.getName(), s.getNamespace(), newArgs,
                        s.isRequired(), extra, s.getLabel());
            }
            return new FunctionCallExpr(func.getName(), func.getNamespace(), newArgs,
                    func.isRequired(), extra);
        }
        return func;
    }

    private static AbstractNode rewriteBinary(ArithmeticExpr expr, AbstractNode parent, Comparison replacer) {
        AbstractNode left = expr.getLeft();
        AbstractNode right = expr.getRight();
        AbstractNode newLeft = rewrite(left, expr, replacer);
        AbstractNode newRight = rewrite(right, expr, replacer);
        if (newLeft != left || newRight != right) {
            return new ArithmeticExpr(expr.getOperator(), newLeft, newRight);
        }
        return expr;
    }

    /**
     * Checks each adjacent pair in order, for example (0,1) and then (1,2) for three sources, and
     * stops at the first pair that fails; an empty or single-element list gives true.
     */
    public static boolean matchesAllPairs(AbstractUpdateCommand condition,
                                          CloneableList<TableSource> list) {
        boolean isConnectedStatement = true;
        int ix = 0;
        while (ix + 1 < list.size() && isConnectedStatement) {
            TableSource st1 = list.get(ix);
            ix++;
            TableSource st2 = list.get(ix);
            isConnectedStatement = matchesPair(condition, st1, st2);
        }
        return isConnectedStatement;
    }

    /**
     * An AND condition matches if either side is simple and matches; its left side is tried first.
     * A condition that is neither an AND nor a simple comparison, including an OR, gives false.
     */
    public static boolean matchesPair(AbstractUpdateCommand condition, TableSource left, TableSource right) {
        boolean match = false;
        if (condition instanceof AndCondition ac) {
            if (ac.getOperator() == LogicalOp.And) {
                AbstractNode cLeft = ac.getLeft();
                AbstractNode cRight = ac.getRight();
                if (!match && cLeft instanceof AbstractUpdateCommand cl && isSimpleCondition(cl)) {
                    match = matchesPair(cl, left, right);
                }
                if (!match && cRight instanceof AbstractUpdateCommand cr && isSimpleCondition(cr)) {
                    match = matchesPair(cr, left, right);
                }
            }
        } else if (condition instanceof ComparisonCondition cc && isSimpleCondition(cc)) {
            // When both sides are simple selects, the column owners must line up with their
            // aliases; a simple select beside a nested query, or two nested queries, counts as a
            // match without checking columns.
            if (SqlTypes.isSimpleSelect(left) && SqlTypes.isSimpleSelect(right)) {
                match = matchesColumns(cc, left.getAlias(), right.getAlias());
            } else if (SqlTypes.isSimpleSelect(left)) {
                if (right.hasNestedQuery()) {
                    match = true;
                }
            } else if (SqlTypes.isSimpleSelect(right)) {
                if (left.hasNestedQuery()) {
                    match = true;
                }
            } else if (left.hasNestedQuery() && right.hasNestedQuery()) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Accepts either orientation. Example: for a.x = b.y, the names ("a","b") match the first
     * branch and ("b","a") match the second.
     */
    public static boolean matchesColumns(ComparisonCondition cc, String name1, String name2) {
        boolean isConnectedType = false;
        // These casts assume both sides are column references, which isSimpleCondition has checked
        // before matchesPair calls this.
        NamedTypeBase col1 = (NamedTypeBase) cc.getLeft();
        NamedTypeBase col2 = (NamedTypeBase) cc.getRight();
        if (col1.getSourceNode() != null
                && StringUtil.equalsIgnoreCaseDefault(name1, col1.getSourceNode().getAlias())
                && col2.getSourceNode() != null
                && StringUtil.equalsIgnoreCaseDefault(name2, col2.getSourceNode().getAlias())) {
            isConnectedType = true;
        } else if (col2.getSourceNode() != null
                && StringUtil.equalsIgnoreCaseDefault(name1, col2.getSourceNode().getAlias())
                && col1.getSourceNode() != null
                && StringUtil.equalsIgnoreCaseDefault(name2, col1.getSourceNode().getAlias())) {
            isConnectedType = true;
        }
        return isConnectedType;
    }

    /**
     * True when every comparison in the condition compares two column
     * references; OR combinations are accepted as they are.
     */
    public static boolean isSimpleCondition(AbstractUpdateCommand condition) {
        // A condition that is neither a comparison nor an AND/OR node counts as simple.
        boolean isConnectedType = true;
        if (condition instanceof ComparisonCondition cc) {
            AbstractNode left = cc.getLeft();
            AbstractNode right = cc.getRight();
            if (!(left instanceof NamedColumn) || !(right instanceof NamedColumn)) {
                isConnectedType = false;
            }
        } else if (condition instanceof AndCondition ac) {
            if (LogicalOp.Or == ac.getOperator()) {
                isConnectedType = true;
            } else {
                // The children of an AND are cast to AbstractUpdateCommand, so any other node type
                // there throws ClassCastException.
                AbstractUpdateCommand cLeft = (AbstractUpdateCommand) ac.getLeft();
                isConnectedType = isSimpleCondition(cLeft);
                if (isConnectedType) {
                    AbstractUpdateCommand cRight = (AbstractUpdateCommand) ac.getRight();
                    isConnectedType = isSimpleCondition(cRight);
                }
            }
        }
        return isConnectedType;
    }

    /**
     * Example: a.x = b.y AND a.z > 5 puts a.x = b.y into eqs and a.z > 5 into conditions and
     * returns true.
     */
    public static boolean collectEqualities(AbstractNode node, CloneableList<ComparisonCondition> eqs,
                                          CloneableList<AbstractUpdateCommand> conditions) {
        if (node instanceof AndCondition ac) {
            // An OR anywhere clears eqs and returns false, and that false stops collection all the
            // way up; entries already added to conditions stay.
            if (ac.getOperator() != LogicalOp.And) {
                eqs.clear();
                return false;
            }
            if (!collectEqualities(ac.getLeft(), eqs, conditions)) {
                return false;
            }
            if (!collectEqualities(ac.getRight(), eqs, conditions)) {
                return false;
            }
        } else if (node instanceof ComparisonCondition cc) {
            // An equality counts as a join only if both sides are columns with an owner; every
            // other comparison goes to conditions.
            if (cc.getOperator() == CompareOp.EQUAL
                    && cc.getLeft() instanceof NamedColumn lc && lc.getOwner() != null
                    && cc.getRight() instanceof NamedColumn rc && rc.getOwner() != null) {
                eqs.add((ComparisonCondition) node);
            } else {
                conditions.add((ComparisonCondition) node);
            }
        } else if (node instanceof AbstractUpdateCommand uc) {
            conditions.add(uc);
        }
        // Nodes that are neither conditions nor AND trees are skipped without failing.
        return true;
    }

    /**
     * True if the name of any query node collected from {@code statement}
     * matches a descriptor on {@code context} or one of its parents.
     */
    public static boolean canRewrite(ResultNode statement, StatementScope context) throws Exception {
        // SOURCE_FILTER decides which table sources are collected, and the loop stops at the first
        // name found in scope.
        CloneableList<TableSource> results = SqlTypes.collectStatementsWith(statement, SOURCE_FILTER);
        boolean joinIssueDetected = false;
        for (int ix = 0; ix < results.size() && !joinIssueDetected; ix++) {
            String name = results.get(ix).getName();
            if (isInScope(name, context)) {
                joinIssueDetected = true;
            }
        }
        return joinIssueDetected;
    }

    public static boolean isInScope(String name, StatementScope context) {
        boolean joinIssueDetected = false;
        // An empty or null name is never in scope.
        if (StringUtil.isEmpty(name)) {
            return joinIssueDetected;
        }
        StatementScope current = context;
        // Walks from the given scope up through getParent, comparing the name without regard to
        // case against each scope's descriptor names.
        while (current != null && !joinIssueDetected) {
            CloneableList<FunctionDescriptor> fcList = current.getColumns();
            if (fcList != null && fcList.size() > 0) {
                for (int ixFc = 0; ixFc < fcList.size() && !joinIssueDetected; ixFc++) {
                    if (StringUtil.equalsIgnoreCase(name, fcList.get(ixFc).getName())) {
                        joinIssueDetected = true;
                    }
                }
            }
            current = current.getParent();
        }
        return joinIssueDetected;
    }

}
