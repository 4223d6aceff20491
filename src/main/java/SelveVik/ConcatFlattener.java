/*
 * Rewrite rule that turns a tree of binary CONCAT arithmetic nodes into one CONCAT function call
 * holding all operands from left to right. matches walks the tree without collecting, to test that
 * every nested ArithmeticExpr is a CONCAT. combine walks it again while collecting operands,
 * passes each operand back through the rewrite, and builds the call.
 */
package SelveVik;

final class ConcatFlattener implements Comparison {

    @Override
    public boolean matches(AbstractNode child, AbstractNode parent) {
        return collectConcatArgs(child, null);
    }

    /**
     * A null arguments list means check only; otherwise non-arithmetic leaves are appended left to
     * right. Example: (a || b) || c collects [a, b, c], while a + (b || c) fails at once because
     * the root operator is not CONCAT.
     */
    private boolean collectConcatArgs(AbstractNode exp, CloneableList<AbstractNode> arguments) {
        ArithmeticExpr be;
        if (exp instanceof WrappedColumn) {
            // A WrappedColumn is unwrapped to the ArithmeticExpr it holds; the cast fails if it
            // holds anything else.
            be = (ArithmeticExpr) ((WrappedColumn) exp).getOwnerType();
        } else if (exp instanceof ArithmeticExpr) {
            be = (ArithmeticExpr) exp;
        } else
            return false;
        if (be.getOperator() != ArithmeticOperator.CONCAT)
            return false;

        boolean left = true;
        if (be.getLeft() instanceof ArithmeticExpr) {
            left = collectConcatArgs(be.getLeft(), arguments);
        } else {
            if (arguments != null)
                arguments.add(be.getLeft());
        }
        boolean right = true;
        if (be.getRight() instanceof ArithmeticExpr) {
            right = collectConcatArgs(be.getRight(), arguments);
        } else {
            if (arguments != null)
                arguments.add(be.getRight());
        }
        return left && right;
    }

    @Override
    public AbstractNode combine(AbstractNode child, AbstractNode parent) {
        // A wrapped child is combined through its inner expression. An unchanged result returns
        // the wrapper itself, and when the wrapper is required and the result is a function call,
        // the call is rebuilt with the wrapper's namespace.
        if (child instanceof WrappedColumn) {
            NamedTypeBase ntb = (NamedTypeBase) child;
            ArithmeticExpr be = (ArithmeticExpr) ntb.getOwnerType();
            AbstractNode result = combine(be, ntb);
            if (result == be)
                return ntb;
            if (ntb.isRequired() && result instanceof FunctionCallExpr)
                return new FunctionCallExpr(((FunctionCallExpr) result).getLocalName(), ntb.getNamespace(), ((FunctionCallExpr) result).getArguments());
            return result;
        } else {
            CloneableList<AbstractNode> mc = new CloneableList<>();
            if (collectConcatArgs(child, mc)) {
                for (int i = 0; i < mc.size(); i++) {
                    AbstractNode fe = mc.get(i);
                    // Each operand goes through ConditionUtils.rewrite with this same rule before
                    // the call is built, and only changed operands are replaced in the list.
                    AbstractNode result = ConditionUtils.rewrite(fe, child, this);
                    if (result != fe)
                        mc.set(i, result);
                }
                return new FunctionCallExpr("CONCAT", mc);
            }
            return child;
        }
    }
}
