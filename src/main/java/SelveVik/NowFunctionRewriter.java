/*
 * Rewrites a call to NOW into a call to CURRENT_TIMESTAMP with the same argument list. accepts
 * takes only FunctionCallExpr nodes named NOW, in any letter case, with no arguments. resolve
 * returns other names unchanged but casts without checking the type, so it relies on accepts being
 * called first.
 */
package SelveVik;

final class NowFunctionRewriter implements FunctionRewriter {
    @Override
    public AbstractNode resolve(final NamedTypeBase node) throws Exception {
        if (!StringUtil.equalsIgnoreCase("NOW", node.getLocalName())) {
            return node;
        }
        final FunctionCallExpr funcnode = (FunctionCallExpr) node;
        // Required nodes keep their alias in the replacement.
        if (node.isRequired()) {
            return new FunctionCallExpr("CURRENT_TIMESTAMP", funcnode.getNamespace(), funcnode.getArguments());
        }
        return new FunctionCallExpr("CURRENT_TIMESTAMP", funcnode.getArguments());
    }

    @Override
    public boolean accepts(final NamedTypeBase node) {
        if (!(node instanceof FunctionCallExpr)) {
            return false;
        }
        final FunctionCallExpr function = (FunctionCallExpr) node;
        return StringUtil.equalsIgnoreCase("NOW", function.getLocalName()) && 0 == function.getArguments().size();
    }
}
