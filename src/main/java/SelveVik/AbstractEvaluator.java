/*
 * Dispatches each visited chain by its copy(): a null result marks a tree node, which goes to
 * evaluateBase, and any other chain goes to evaluateWith. Subclasses supply the two evaluators and
 * setup, which runs from this constructor before the subclass's own field initializers and
 * constructor body.
 */
package SelveVik;

/**
 * Base visitor that passes tree nodes to evaluateBase and other chains to evaluateWith.
 */
public abstract class AbstractEvaluator<R, P> implements NodeVisitor<R, P> {

    protected AbstractEvaluator(final P param) {
        initWith(param);
    }

    @Override
    public R visit(final Chain<P> expr, final P param) throws Exception {
        // The cast needs every chain whose copy() is null to be a TreeNode; any other such chain
        // throws ClassCastException here.
        if (expr.copy() == null) {
            return evaluateRow((TreeNode<P>) expr, param);
        }
        if (expr instanceof Chain<?>) {
            return evaluateChecked((Chain<P>) (Chain<?>) expr, param);
        }
        return null;
    }

    private void initWith(P param) {
        setup(param);
    }

    protected abstract void setup(P param);

    private R evaluateChecked(final Chain<P> wzdExpr, final P param) throws Exception {
        try {
            return evaluateWith(wzdExpr, param);
        } catch (Exception e) {
            throw e;
        }
    }

    protected abstract R evaluateWith(final Chain<P> wzdExpr, final P param) throws Exception;

    protected abstract R evaluateBase(final TreeNode<P> aste, final P param) throws Exception;

    private R evaluateRow(final TreeNode<P> row, final P param) throws Exception {
        try {
            return evaluateBase(row, param);
        } catch (Exception e) {
            throw e;
        }
    }
}
