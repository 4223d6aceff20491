/*
 * Adapts NestedQueryRewriter with two tree walks built on StatementRewriter. isExpandable runs
 * TypeFilter, which rejects any expression that contains a LabelledSearch or an aggregate or
 * window function call. expandColumns runs ResultCollector, which gathers NamedColumn nodes and
 * aggregate calls in the order the walk meets them. Each walk uses a fresh object, because both
 * keep state across the recursion.
 */
package SelveVik;

/**
 * Rewrites nested expressions, collecting the columns they refer to.
 */
public class NestedExpressionFactory extends NestedQueryRewriter {
    public NestedExpressionFactory(ClausePlacer ctx) {
        this(ctx, null);
    }

    public NestedExpressionFactory(ClausePlacer ctx, String n) {
        super(ctx, n);
    }

    @Override
    protected CloneableList<NamedTypeBase> expandColumns(ClausePlacer ctx, TableSource domainName, FunctionCallExpr info) throws Exception {
        // A new collector per call, so results from an earlier expansion never leak into this one.
        return new ResultCollector(ctx, domainName).collect(info);
    }

    @Override
    protected boolean isExpandable(ClausePlacer ctx, FunctionCallExpr info) throws Exception {
        // A new filter per call, because matched only ever goes from true to false.
        return new TypeFilter().accepts(info);
    }

    class TypeFilter extends StatementRewriter {
         
        /**
         * Starts true and is cleared at the first disqualifying node. It is never set back.
         */
        private boolean matched = true;

        @Override
        protected NamedTypeBase rewriteExpression( NamedTypeBase expression) throws Exception {
            if (expression instanceof LabelledSearch) {
                // Returning without calling super stops the descent into this subtree, while the
                // rest of the tree is still walked.
                matched = false;
                return expression;
            }

            if (expression instanceof FunctionCallExpr) {
                String name = expression.getLocalName();
                // A call whose name is an aggregate or window function disqualifies the whole
                // expression.
                if (SqlTypes.isAggregateName(name) || SqlTypes.isWindowFunctionName(name)) {
                    matched = false;
                    return expression;
                }
            }
            return super.rewriteExpression(expression);
        }

        public boolean accepts(NamedTypeBase expression) throws Exception {
            rewriteExpression(expression);
            return matched;
        }
    }

    class ResultCollector extends StatementRewriter {
         
        private final ClausePlacer rootNode;
        private final TableSource context;
        private final CloneableList<NamedTypeBase> results = new CloneableList<NamedTypeBase>();

        ResultCollector(ClausePlacer rootNode, TableSource context) {
            this.rootNode = rootNode;
            this.context = context;
        }

        public CloneableList<NamedTypeBase> collect(AbstractNode expression) throws Exception {
            rewriteOperand(expression);
            return results;
        }

        @Override
        protected boolean walkElement( ResultNode operand) throws Exception {
            return true;
        }

        @Override
        protected AbstractNode rewriteOperand( AbstractNode operator) throws Exception {
            // Column references are left as they are
            if (operator instanceof NamedValueRef) {
                // NamedValueRef operands are neither descended into nor collected.
                return operator;
            }
            return super.rewriteOperand(operator);
        }

        @Override
        protected NamedTypeBase rewriteExpression( NamedTypeBase expression) throws Exception {
            // EXISTS conditions are skipped whole, so columns inside them are not collected.
            if (expression instanceof ExistsCondition) {
                return expression;
            }

            if (expression instanceof NamedColumn) {
                // A column is added each time it is met, in walk order.
                results.add(expression);
                return expression;
            }

            if (expression instanceof FunctionCallExpr) {
                // An evaluation context is built from the root for every function call the walk
                // reaches.
                ResultReader reader = AbstractStatementMocker.buildEvaluationContext(rootNode);
                FunctionCallExpr info = (FunctionCallExpr) expression;
                TableSource domainName = info.getSourceNode();
                // A call without a source of its own is judged against the collector's table
                // source.
                if (domainName == null) {
                    domainName = context;
                }

                // Aggregate calls are collected whole and their arguments are not walked. Other
                // calls go to super.
                if (reader.isAggregateCall(domainName, info, false)) {
                    results.add(expression);
                    return expression;
                }
            }
            return super.rewriteExpression(expression);
        }
    }
}
