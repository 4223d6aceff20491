/*
 * Replaces a CURTIME or CURRENT_TIME call, matched case-insensitively and only when it has no
 * arguments, with a DATE_FORMAT call built from a fixed argument list. Any alias on the original
 * call is kept. Callers must check accepts first, because resolve casts to FunctionCallExpr
 * without checking.
 */
package SelveVik;

/*
CURTIME() / CURRENT_TIME() -> DATE_FORMAT(CURRENT_TIMESTAMP(), '%H:%i:%s')
*/
final class CurtimeToDateFormat implements FunctionRewriter {
    /**
     * Built once in the static block and passed as-is to every DATE_FORMAT node that resolve
     * creates.
     */
    private static final CloneableList<AbstractNode> defaultArgs = new CloneableList<AbstractNode>();

    static {
        defaultArgs.add(new FunctionCallExpr("CURRENT_TIMESTAMP", new CloneableList<AbstractNode>()));
        defaultArgs.add(new NamedValueRef(new TypedValue(ValueType.STRING, "%H:%i:%s")));
    }

    public CurtimeToDateFormat() {
    }

    @Override
    public AbstractNode resolve(NamedTypeBase node) throws Exception {
        final FunctionCallExpr function = ((FunctionCallExpr) node);

        if (function.hasAlias()) {
            return new FunctionCallExpr("DATE_FORMAT", function.getAlias(), defaultArgs);
        } else {
            return new FunctionCallExpr("DATE_FORMAT", defaultArgs);
        }
    }

    @Override
    public boolean accepts(NamedTypeBase node) {
        if (! (node instanceof FunctionCallExpr))
            return false;

        final FunctionCallExpr function = ((FunctionCallExpr) node);

        boolean localName = StringUtil.equalsIgnoreCase("CURTIME", function.getLocalName())
                            || StringUtil.equalsIgnoreCase("CURRENT_TIME", function.getLocalName());

        // A call that has arguments, such as CURTIME(3), is not accepted.
        boolean arg = (0 == function.getArguments().size());

        return localName && arg;
    }
}
