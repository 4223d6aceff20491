package SelveVik;

final class CurdateRewriter implements FunctionRewriter {
    @Override
    public AbstractNode resolve(NamedTypeBase owner) throws Exception {
        // The qualifier is kept only when the owner is required.
        ExpressionFunction4 function = (ExpressionFunction4) owner;
        return owner.isRequired() ? new ExpressionFunction4("CURRENT_DATE", function.getNamespace(), function.getArguments()) : new ExpressionFunction4("CURRENT_DATE", function.getArguments());
    }

    @Override
    public boolean accepts(NamedTypeBase expression) {
        // Rewrites only CURDATE called with no arguments, matching the name in any case.
        if (!(expression instanceof ExpressionFunction4)) {
            return false;
        } else {
            ExpressionFunction4 function = (ExpressionFunction4) expression;
            return StringUtil.equalsIgnoreCase("CURDATE", function.getName()) && 0 == function.getArguments().size();
        }
    }
}
