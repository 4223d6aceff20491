/*
 * Rewrites a call to CURDATE with no arguments into a CURRENT_DATE call, which keeps the namespace
 * only when the call is required.
 */
package SelveVik;

final class CurdateRewriter implements FunctionRewriter {
    @Override
    public AbstractNode resolve(NamedTypeBase owner) throws Exception {
        // The cast holds only for expressions that accepts() has approved, so resolve must be
        // called after it returns true.
        FunctionCallExpr function = (FunctionCallExpr) owner;
        return owner.isRequired() ? new FunctionCallExpr("CURRENT_DATE", function.getNamespace(), function.getArguments()) : new FunctionCallExpr("CURRENT_DATE", function.getArguments());
    }

    @Override
    public boolean accepts(NamedTypeBase expression) {
        if (!(expression instanceof FunctionCallExpr)) {
            return false;
        } else {
            FunctionCallExpr function = (FunctionCallExpr) expression;
            // The name match ignores case, and any argument at all rejects the call.
            return StringUtil.equalsIgnoreCase("CURDATE", function.getName()) && 0 == function.getArguments().size();
        }
    }
}
