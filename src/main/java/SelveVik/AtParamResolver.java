/*
 * Turns an expression into its label text only when it wraps a named value whose label starts with
 * "@@". For example, "@@x" comes back unchanged, while "@x" or any other expression gives null.
 */
package SelveVik;

class AtParamResolver extends SqlNodeVisitor {
    /**
     * One shared instance; the class keeps no state of its own.
     */
    public static AtParamResolver INSTANCE = new AtParamResolver();

    @Override
    public String printExpression(AbstractNode expr) throws Exception {
        if (expr instanceof ExpressionWrapper) {
            ExpressionWrapper wrapper = (ExpressionWrapper) expr;
            if (wrapper.getOwnerType() instanceof NamedValueRef) {
                NamedValueRef param = ((NamedValueRef) wrapper.getOwnerType());
                if (param.hasLabel() && param.getLabel().startsWith("@@")) {
                    return param.getLabel();
                }
            }
        }
        return null;
    }
}
