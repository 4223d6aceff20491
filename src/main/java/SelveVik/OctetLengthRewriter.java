package SelveVik;

final class OctetLengthRewriter implements FunctionRewriter {
    @Override
    public AbstractNode resolve(NamedTypeBase node) throws Exception {
        ExpressionFunction4 function = (ExpressionFunction4)node;
        ExpressionFunction4 rewritten = function.isRequired() ? new ExpressionFunction4("OCTET_LENGTH", function.getNamespace(), function.getArguments()) : new ExpressionFunction4("OCTET_LENGTH", "LENGTH", function.getArguments());
        return rewritten;
    }

    @Override
    public boolean accepts(NamedTypeBase node) {
        if (!(node instanceof ExpressionFunction4)) {
            return false;
        } else {
            ExpressionFunction4 function = (ExpressionFunction4)node;
            return StringUtil.equalsIgnoreCase("LENGTH", function.getName()) && 1 == function.getArguments().size();
        }
    }
}
