/*
 * Rewrites a one-argument LENGTH call, matched case-insensitively, into an OCTET_LENGTH call with
 * the same arguments.
 */
package SelveVik;

final class OctetLengthRewriter implements FunctionRewriter {
    @Override
    public AbstractNode resolve(NamedTypeBase node) throws Exception {
        FunctionCallExpr function = (FunctionCallExpr)node;
        // A required function keeps its own namespace. Otherwise "LENGTH" is passed in the
        // namespace position.
        FunctionCallExpr rewritten = function.isRequired() ? new FunctionCallExpr("OCTET_LENGTH", function.getNamespace(), function.getArguments()) : new FunctionCallExpr("OCTET_LENGTH", "LENGTH", function.getArguments());
        return rewritten;
    }

    @Override
    public boolean accepts(NamedTypeBase node) {
        if (!(node instanceof FunctionCallExpr)) {
            return false;
        } else {
            FunctionCallExpr function = (FunctionCallExpr)node;
            // Calls with zero or two or more arguments are left alone.
            return StringUtil.equalsIgnoreCase("LENGTH", function.getName()) && 1 == function.getArguments().size();
        }
    }
}
