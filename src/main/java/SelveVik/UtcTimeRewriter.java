package SelveVik;

/**
 * Implements a filter which translates UTC_TIME into a formatted expression
 * with SYSUTCDATETIME() which is applicable in SQL Server.
 */
final class UtcTimeRewriter implements FunctionRewriter {
    /**
     * Named value reference with timestamp format.
     */
    private static final NamedValueRef timeFormat = new NamedValueRef(ValueType.STRING, "hh:mm:ss");

    /**
     * A reference to the SYSUTCDATETIME() function.
     */
    private static final FunctionCallExpr sysUtcDateTime = new FunctionCallExpr("SYSUTCDATETIME", new CloneableList<AbstractNode>());

    /**
     * A filtering function which translates UTC_TIME into a SQL Server expression
     * applicable to MS SQL Server.
     * @param expression Any function to resolve.
     * @return Replaces UTC_TIME with FORMAT(SYSUTCDATETIME(), 'hh:mm:ss'); other expressions are returned unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AbstractNode resolve(NamedTypeBase expression) throws Exception {
        // The name check ignores case. The cast below assumes accepts has already matched an
        // FunctionCallExpr.
        if (StringUtil.equalsIgnoreCase("UTC_TIME", expression.getLocalName())) {
            FunctionCallExpr func = (FunctionCallExpr) expression;
            CloneableList<AbstractNode> arguments = new CloneableList<AbstractNode>();
            arguments.add(sysUtcDateTime);
            arguments.add(timeFormat);
            // A required expression keeps its namespace on the FORMAT call; otherwise FORMAT is
            // built without one.
            return expression.isRequired() ? new FunctionCallExpr("FORMAT", func.getNamespace(), arguments) :
                    new FunctionCallExpr("FORMAT", arguments);
        }
        // Anything other than UTC_TIME is passed through as the same instance.
        return expression;
    }

    /**
     * Returns true when the UTC_TIME() function is detected in the expression.
     * @param expression Any function to be detected.
     * @return True when UTC_TIME() is encountered for the filter; otherwise false.
     */
    @Override
    public boolean accepts(NamedTypeBase expression) {
        if (expression instanceof FunctionCallExpr) {
            FunctionCallExpr func = (FunctionCallExpr) expression;
            // Only the zero-argument form is accepted, so UTC_TIME(x) is left alone.
            return StringUtil.equalsIgnoreCase("UTC_TIME", func.getLocalName()) &&
                    0 == func.getArguments().size();
        }
        return false;
    }
}
