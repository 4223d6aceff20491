/*
 * Base for objects that build a substitute row set for one part of a statement. forStatement picks
 * a subclass by the context's push level, and getStatement builds that row set once through the
 * subclass's buildStatement, then reuses it. Static helpers serve the subclasses: evaluateWith
 * resolves a function call against the context's query, and withFilter wraps a query as an aliased
 * nested source under a new select. collectUnnested gathers expressions to add to a select list,
 * and uniqueAlias hands out aliases from a counter shared by every instance.
 */
package SelveVik;

import java.util.List;

public abstract class AbstractStatementMocker {

    /**
     * Fixed at construction and handed unchanged to buildStatement.
     */
    private final ClausePlacer context;
    /**
     * Filled on the first getStatement call. A null build leaves it null, so the next getStatement
     * call runs buildStatement again.
     */
    private BoundedRowSet cachedStatement;

    /**
     * Shared by all mockers and only ever incremented, so aliases differ within one run: the first
     * uniqueAlias("t") gives "t1000" and the next gives "t1001".
     */
    private static int mockCounter = 1000;

    public AbstractStatementMocker(ClausePlacer context) {
        this.context = context;
    }

    public BoundedRowSet getStatement(SchemaSource helper) throws Exception {

        if (cachedStatement == null) {
            cachedStatement = createStatement(helper);
        }

        return cachedStatement;
    }

    private BoundedRowSet createStatement(SchemaSource helper) throws Exception {

        BoundedRowSet result = buildStatement(context, helper);

        // Only a non-null result is traced, under the comments output category.
        if (result != null) {
            ExecModel.getTracer(helper).visitTextNode("Mocking statement created by " + this + " : " + result, OutputCategory.COMMENTS);
        }

        return result;
    }

    protected abstract BoundedRowSet buildStatement(ClausePlacer context, SchemaSource helper) throws Exception;

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * Builds a ResultReader for the context's query and resolves the call through it, returning
     * the resolved Routine.
     */
    protected static Routine evaluateWith(FunctionCallExpr function, ClausePlacer context) throws Exception {
        ResultReader evaluator = buildEvaluationContext(context);
        return evaluator.resolveCall(function, false);
    }


    protected static ResultReader buildEvaluationContext(ClausePlacer context) {

        ResultNode query = context.getQuery();
        return context.getProperties().getResultReader(query);
    }

    /**
     * Same as the four-argument form, with a new empty select list.
     */
    static SelectQuery withFilter(SelectQuery x, String alias, AbstractNode filter) {
        return withFilter(x, alias, filter, new CloneableList<>());
    }

    static SelectQuery withFilter(SelectQuery x, String alias, AbstractNode filter, CloneableList<NamedTypeBase> sl) {

        TableSource queryNode = TableSource.nestedQueryBuilder(x)
                .setAlias(alias).build();

        // Puts a NotNullCriteria over a clone of the nested source at index 0 of sl. The caller's
        // list is changed, and that entry leads the new select list.
        sl.add(0, new NotNullCriteria((TableSource) queryNode.clone()));

        SelectQuery ls = new SelectQuery(x.getOwner());
        ls.attachEntries(sl);

        ls.setRoot(queryNode);
        // filter must be an AbstractUpdateCommand, or this cast throws ClassCastException.
        ls.attachFallback((AbstractUpdateCommand) filter);

        return ls;
    }

    /**
     * A NamedValueRef or SourceWrapper returns false and adds nothing. Any other expression is
     * kept (b true) unless it is inside an aggregate and nested in some select expression, or it
     * is a function call that resolves server-side. A kept NamedTypeBase goes into
     * selectListAdditions and its children are not visited. Otherwise the children of function
     * calls, AND, comparisons, wrappers and sequences are visited with nestedInAgg set to !b.
     * Their results are ignored, and b is returned.
     */
    protected static boolean collectUnnested(AbstractNode expr, List<Object> selectExprList, CloneableList<NamedTypeBase> selectListAdditions, ClausePlacer context, boolean nestedInAgg) throws Exception {

        if ((expr instanceof NamedValueRef)) {
            return false;
        } else if ((expr instanceof SourceWrapper)) {
            return false;
        } else {

            boolean b = true;

            if (nestedInAgg) {
                if (selectExprList != null) {
                    for (Object property : selectExprList) {
                        if (ClausePlacer.nestingOf(expr, property) != ClausePlacer.NestingKind.NotNested) {
                            b = false;
                            break;
                        }
                    }
                }
            }

            if (b && (expr instanceof FunctionCallExpr)) {
                if (evaluateWith((FunctionCallExpr) expr, context).isServerSide()) {
                    b = false;
                }
            }

            if (b) {
                if (expr instanceof NamedTypeBase) {
                    selectListAdditions.add((NamedTypeBase) expr);
                    return true;
                }
            }

            if ((expr instanceof FunctionCallExpr)) {

                for (AbstractNode child : ((FunctionCallExpr) expr).getArguments()) {
                    collectUnnested(child, selectExprList, selectListAdditions, context, !b);
                }

            } else if (expr instanceof AndCondition) {
                collectUnnested(((AndCondition) expr).getLeft(), selectExprList, selectListAdditions, context, !b);
                collectUnnested(((AndCondition) expr).getRight(), selectExprList, selectListAdditions, context, !b);
            } else if (expr instanceof ComparisonCondition) {
                collectUnnested(((ComparisonCondition) expr).getLeft(), selectExprList, selectListAdditions, context, !b);
                collectUnnested(((ComparisonCondition) expr).getRight(), selectExprList, selectListAdditions, context, !b);
            } else if (expr instanceof BooleanExpressionWrapper) {
                collectUnnested(((BooleanExpressionWrapper) expr).getDelegate(), selectExprList, selectListAdditions, context, !b);
            } else if (expr instanceof NodeSequence) {

                for (AbstractNode c : ((NodeSequence) expr).getNodes()) {
                    collectUnnested(c, selectExprList, selectListAdditions, context, !b);
                }
            }

            return b;
        }
    }

    public static AbstractStatementMocker forStatement(ClausePlacer context) {

        // A push level with no case here falls through to XPathRewriter.
        switch (context.getPushLevel()) {
            case Where:
                return new BaseRequestWrapper(context);
            case SelectListItem:
                return new NestedExpressionFactory(context);
            case SubSelect:
                return new SubSelectPushdown(context);
            case Join:
                return new JoinPushdownTransform(context);
            case Grouping:
                return new NestedAggregateRewriter(context);
            case Having:
                return new QueryRewriter(context);
            case OrderBy:
                return new OrderByPushdown(context);
            case Offset:
                return new LimitPushdownPlanner(context);
            case Limit:
                return new LimitPushdown(context);
            case Union:
                return new StatementWrapper(context);
            case NoTableSelectListItem:
                return new NestedQueryMocker(context);
            case Full:
                return new WrappedExtension(context);
        }

        return new XPathRewriter(context);
    }

    public static String uniqueAlias(String prefix) {
        return prefix + mockCounter++;
    }
}
