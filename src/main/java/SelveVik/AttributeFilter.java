/*
 * Splits a nested query's function call into the plain columns and the nested aggregate calls it
 * references, so the caller can expose them as separate columns. Both overrides run a fresh
 * MatchCollector over the call. isExpandable reports whether any aggregate was found below the
 * root, and expandColumns returns the plain columns followed by those aggregates. The collector
 * walks the expression tree through the inherited StatementRewriter and records what it meets into
 * two lists.
 */
package SelveVik;

public class AttributeFilter extends NestedQueryRewriter {
    public AttributeFilter(final ClausePlacer context) {
        super(context);
    }

    @Override
    protected boolean isExpandable(final ClausePlacer context, final FunctionCallExpr function) throws Exception {
        // A new collector on each call keeps depth and both lists from carrying over between
        // calls; expandColumns repeats the same walk to get the lists.
        final MatchCollector collector = new MatchCollector(context);
        collector.search(function);
        return !collector.getMatches().isEmpty();
    }

    @Override
    protected CloneableList<NamedTypeBase> expandColumns(final ClausePlacer context, final TableSource nested, final FunctionCallExpr function) throws Exception {
        final MatchCollector collector = new MatchCollector(context);
        collector.search(function);
        final CloneableList<NamedTypeBase> matches = collector.getMatches();
        final CloneableList<NamedTypeBase> others = collector.getOthers();
        final CloneableList<NamedTypeBase> expressions = new CloneableList<NamedTypeBase>();
        if (!others.isEmpty()) {
            expressions.addAll(others);
        }
        // Columns come first, then aggregates, each in the order visited; duplicates are kept.
        expressions.addAll(matches);
        return expressions;
    }

    class MatchCollector extends StatementRewriter {
        private final CloneableList<NamedTypeBase> matches;
        private final CloneableList<NamedTypeBase> others;
        private final ClausePlacer context;
        /**
         * Counts every expression visited during one search and is never decremented, so depth > 1
         * holds for any node other than the root.
         */
        private int depth;

        public MatchCollector(final ClausePlacer context) {
            this.matches = new CloneableList<NamedTypeBase>();
            this.others = new CloneableList<NamedTypeBase>();
            this.context = context;
        }

        public void search(final FunctionCallExpr function) throws Exception {
            this.depth = 0;
            this.rewriteExpression((NamedTypeBase)function);
        }

        public CloneableList<NamedTypeBase> getMatches() {
            return this.matches;
        }

        public CloneableList<NamedTypeBase> getOthers() {
            return this.others;
        }

        @Override
        protected boolean walkElement(final ResultNode element) throws Exception {
            return true;
        }

        @Override
        protected AbstractNode rewriteOperand(final AbstractNode operand) throws Exception {
            // Value references are returned as they are and not descended into.
            if (operand instanceof NamedValueRef) {
                return operand;
            }
            return super.rewriteOperand(operand);
        }

        @Override
        protected NamedTypeBase rewriteExpression(final NamedTypeBase expression) throws Exception {
            ++this.depth;
            // Nullable conditions and everything beneath them are skipped entirely.
            if (expression instanceof NullableCondition) {
                return expression;
            }
            if (expression instanceof FunctionCallExpr) {
                final Routine column = AbstractStatementMocker.evaluateWith((FunctionCallExpr)expression, this.context);
                // A null from evaluateWith counts as non-aggregate and falls through to the
                // default walk. Example: for f(SUM(x), y), f at depth 1 is not aggregate, so the
                // walk descends; SUM at depth 2 goes into matches and x inside it is never
                // visited; y, if a NamedColumn, goes into others. If the root call is itself
                // aggregate, it is not recorded and nothing below it is searched.
                if (column != null && column.isAggregate()) {
                    if (this.depth > 1) {
                        this.matches.add(expression);
                    }
                    return expression;
                }
            }
            else if (expression instanceof NamedColumn) {
                this.others.add(expression);
                return expression;
            }
            return super.rewriteExpression(expression);
        }
    }
}
