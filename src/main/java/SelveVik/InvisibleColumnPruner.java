/*
 * Removes references to hidden or unknown columns from a statement's criteria and repairs the
 * conditions around them. rewriteExpression returns null for such a column. rewriteCondition then
 * drops a comparison that lost an operand and reduces an AND to whichever side remains.
 */
package SelveVik;

import java.util.Hashtable;

class InvisibleColumnPruner extends StatementRewriter {
    private final Hashtable<String, ColumnList> criteria;
    private final TableSource context;

    public InvisibleColumnPruner(Hashtable<String, ColumnList> criteria, TableSource context) {
        this.criteria = criteria;
        this.context = context;
    }

    @Override
    protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
        if (ClauseType.CRITERIA == clauseType && expr instanceof NamedColumn) {
            // Lookup is by the lower-cased name of the context table. Tables absent from criteria
            // keep all their columns, while for a listed table a column missing from its list
            // counts as hidden.
            String key = StringUtil.toLowerCaseInvariant(context.getName());
            if (criteria.containsKey(key)) {
                ColumnList props = criteria.get(key);
                ColumnDescriptor info = props.getColumn(expr.getLocalName());
                if (info == null || !info.isVisible()) return null;
            }
        }
        return super.rewriteExpression(expr);
    }

    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand term) throws Exception {
        if (term instanceof AndCondition) {
            AndCondition and = (AndCondition) term;
            AbstractNode left = rewriteOperand(and.getLeft());
            AbstractNode right = rewriteOperand(and.getRight());
            // When neither side changed and both are comparisons on the same column name, the
            // first EQUAL comparison replaces the whole AND, so a = 1 AND a > 0 becomes a = 1;
            // otherwise the AND is returned as is.
            if (left == and.getLeft() && right == and.getRight()) {
                if (left instanceof ComparisonCondition && right instanceof ComparisonCondition) {
                    ComparisonCondition c1 = (ComparisonCondition) left;
                    ComparisonCondition c2 = (ComparisonCondition) right;
                    if (c1.getLeft() instanceof NamedColumn && c2.getLeft() instanceof NamedColumn) {
                        NamedColumn p1 = (NamedColumn) c1.getLeft();
                        NamedColumn p2 = (NamedColumn) c2.getLeft();
                        if (StringUtil.equalsIgnoreCase(p1.getLocalName(), p2.getLocalName())) {
                            if (c1.getOperator() == CompareOp.EQUAL) return c1;
                            else if (c2.getOperator() == CompareOp.EQUAL) return c2;
                        }
                    }
                }
                return and;
            } else if (left != null && right != null) return new AndCondition(left, and.getOperator(), right);
            else if (left != null) return (AbstractUpdateCommand) left;
            else if (right != null) return (AbstractUpdateCommand) right;
            else return null;
        } else if (term instanceof ComparisonCondition) {
            ComparisonCondition c = (ComparisonCondition) term;
            AbstractNode left = rewriteOperand(c.getLeft());
            AbstractNode right = rewriteOperand(c.getRight());
            // If either operand is removed, the whole comparison is removed.
            if (left == c.getLeft() && right == c.getRight()) return c;
            else if (left != null && right != null)
                return new ComparisonCondition(left, c.getOperator(), right);
            else return null;
        }
        return super.rewriteCondition(term);
    }
}
