/*
 * Rewrites conditions so that negations are pushed down to the leaves, treating a
 * BooleanExpressionWrapper as a negation of what it holds. rewriteCondition hands each condition
 * to normalize, which rebuilds AND/OR trees with normalized children and turns a wrapped condition
 * into its inverse. negate builds that inverse by applying De Morgan's laws and flipping
 * comparison operators. Because normalize and negate call each other, nested negations resolve in
 * one pass: NOT(a = 1 AND b < 2) becomes normalize(NOT a = 1 OR NOT b < 2), which gives a != 1 OR
 * b >= 2.
 */
package SelveVik;

public class ConditionNormalizer
    extends StatementRewriter
{
    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition)
        throws Exception
    {
        return normalize(condition);
    }

    /**
     * Returns the input node unless it is an AND/OR node or a wrapper. An AND/OR node is copied
     * rather than changed in place, and the copy keeps its original operator.
     */
    private static AbstractUpdateCommand normalize(AbstractUpdateCommand condition)
        throws Exception
    {
        AbstractUpdateCommand rewritten = condition;
        if (condition instanceof AndCondition) {
            AndCondition andCondition = (AndCondition) condition;
            AbstractNode leftChild = andCondition.getLeft();
            AbstractNode rightChild = andCondition.getRight();
            // Children that are not conditions are kept as they are.
            if (leftChild instanceof AbstractUpdateCommand) {
                leftChild = normalize((AbstractUpdateCommand) leftChild);
            }
            if (rightChild instanceof AbstractUpdateCommand) {
                rightChild = normalize((AbstractUpdateCommand) rightChild);
            }
            rewritten = new AndCondition(
                leftChild, andCondition.getOperator(), rightChild);
        }
        else if (condition instanceof BooleanExpressionWrapper) {
            // A wrapper around a condition is replaced by that condition's inverse, so NOT(a = b)
            // becomes a != b. A wrapper around any other node is returned unchanged.
            AbstractNode delegate = ((BooleanExpressionWrapper) condition).getDelegate();
            if (delegate instanceof AbstractUpdateCommand) {
                rewritten = negate((AbstractUpdateCommand) delegate);
            }
        }
        return rewritten;
    }

    /**
     * Returns the logical inverse of condition. Extension nodes, EXISTS subquery conditions and
     * operators without a paired inverse get no rewritten form, so they are wrapped instead. A
     * node of any other class is returned unchanged.
     */
    private static AbstractUpdateCommand negate(AbstractUpdateCommand condition)
        throws Exception
    {
        AbstractUpdateCommand negated = condition;
        if (condition instanceof CriticalExtensionNode) {
            negated = new BooleanExpressionWrapper(condition);
        }
        else if (condition instanceof ExistsSubqueryCondition) {
            negated = new BooleanExpressionWrapper(condition);
        }
        else if (condition instanceof AndCondition) {
            AndCondition andCondition = (AndCondition) condition;
            AbstractNode leftChild = andCondition.getLeft();
            AbstractNode rightChild = andCondition.getRight();
            LogicalOp inverseJoinOp;
            // De Morgan: NOT(x AND y) becomes NOT x OR NOT y, and the reverse for OR. The result
            // goes back through normalize, so each wrapped child is negated in turn.
            if (andCondition.getOperator() == LogicalOp.And) {
                inverseJoinOp = LogicalOp.Or;
            }
            else {
                inverseJoinOp = LogicalOp.And;
            }
            negated = normalize(new AndCondition(
                new BooleanExpressionWrapper(leftChild),
                inverseJoinOp,
                new BooleanExpressionWrapper(rightChild)));
        }
        else if (condition instanceof BooleanExpressionWrapper) {
            // A double negation cancels out, leaving the normalized inner condition. A wrapper
            // around a non-condition gains another wrapper instead.
            AbstractNode delegate = ((BooleanExpressionWrapper) condition).getDelegate();
            if (delegate instanceof AbstractUpdateCommand) {
                negated = normalize((AbstractUpdateCommand) delegate);
            }
            else {
                negated = new BooleanExpressionWrapper(condition);
            }
        }
        else if (condition instanceof ComparisonCondition) {
            ComparisonCondition comparison = (ComparisonCondition) condition;
            // Each operator maps to its complement rather than its mirror. For example, BIGGER
            // becomes SMALLER_EQUAL and not SMALLER, since NOT(x > 5) must still hold for x = 5.
            switch (comparison.getCompareOp()) {
                case EQUAL:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.NOT_EQUAL,
                        comparison.getRightOperand());
                    break;
                case BIGGER_EQUAL:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.SMALLER,
                        comparison.getRightOperand());
                    break;
                case BIGGER:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.SMALLER_EQUAL,
                        comparison.getRightOperand());
                    break;
                case SMALLER_EQUAL:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.BIGGER,
                        comparison.getRightOperand());
                    break;
                case SMALLER:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.BIGGER_EQUAL,
                        comparison.getRightOperand());
                    break;
                case NOT_EQUAL:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.EQUAL,
                        comparison.getRightOperand());
                    break;
                case IS_NOT:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.IS,
                        comparison.getRightOperand());
                    break;
                case NOT_IN:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.IN,
                        comparison.getRightOperand());
                    break;
                case IN:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.NOT_IN,
                        comparison.getRightOperand());
                    break;
                case IS:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.IS_NOT,
                        comparison.getRightOperand());
                    break;
                case DISTINCT_FROM:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.NOT_DISTINCT_FROM,
                        comparison.getRightOperand());
                    break;
                case NOT_DISTINCT_FROM:
                    negated = new ComparisonCondition(
                        comparison.getLeftOperand(), CompareOp.DISTINCT_FROM,
                        comparison.getRightOperand());
                    break;
                // FALSE and LIKE have no paired operator here, so the comparison stays wrapped.
                case FALSE:
                case LIKE:
                    negated = new BooleanExpressionWrapper(comparison);
                    break;
                // A custom operator has no known inverse, so it stays wrapped.
                case CUSTOM:
                    negated = new BooleanExpressionWrapper(comparison);
                    break;
                // Any operator not listed above is also kept wrapped.
                default:
                    negated = new BooleanExpressionWrapper(comparison);
                    break;
            }
        }
        return negated;
    }

}
