/*
 * Turns an IF call, whose name accepts matches case-insensitively, into a CASE call in the same
 * namespace, with a null slot placed before the IF arguments, which keep their order.
 */
package SelveVik;

final class CaseExpressionFactory implements FunctionRewriter {
    @Override
    public AbstractNode resolve(NamedTypeBase node) throws Exception {
        FunctionCallExpr function = (FunctionCallExpr)node;
        CloneableList arguments = new CloneableList<>();
        // leading empty slot, followed by the arguments of the IF
        arguments.add(null);
        for (AbstractNode argument : function.getArguments()) {
            arguments.add(argument);
        }

        return new FunctionCallExpr("CASE", function.getNamespace(), arguments);
    }

    @Override
    public boolean accepts(NamedTypeBase node) {
        return node instanceof FunctionCallExpr && StringUtil.equalsIgnoreCase("IF", node.getLocalName());
    }
}
