/*
 * Replaces a zero-argument UTC_DATE call node with a FORMAT call over the current UTC timestamp
 * and a fixed day pattern. accepts picks out the calls this applies to, and resolve builds the
 * replacement node while leaving other names unchanged.
 */
package SelveVik;

final class UtcDateFunctionRewriter implements FunctionRewriter {
    
    private static final NamedValueRef dateFormat = new NamedValueRef(ValueType.STRING,"yyyy-MM-dd") ;
    private static final FunctionCallExpr sysUtcDateFunction = new FunctionCallExpr("SYSUTCDATETIME", new CloneableList<AbstractNode>());
    
    /**
     * UTC_DATE --> FORMAT(SYSUTCDATETIME(), 'yyyy-MM-dd') 
     */
    @Override
    public AbstractNode resolve(NamedTypeBase exprc) throws Exception {
        // Any other name is returned as is, while a matching name is cast to FunctionCallExpr and
        // throws for other node types.
        if (!StringUtil.equalsIgnoreCase("UTC_DATE", exprc.getLocalName()))
            return exprc;
        FunctionCallExpr expr = (FunctionCallExpr) exprc;
        
       //FORMAT(SYSUTCDATETIME(), format)
        CloneableList args = new CloneableList<>();
        // The same static argument nodes are added to every replacement, so all results share
        // them.
        args.add(sysUtcDateFunction);
        args.add(dateFormat);
        // isRequired decides whether the original call's namespace is carried onto the new FORMAT
        // node.
        if (exprc.isRequired()) {
            return new FunctionCallExpr("FORMAT", expr.getNamespace(), args);
        }
        return new FunctionCallExpr("FORMAT", args);
    }

    @Override
    public boolean accepts(NamedTypeBase exprc) {
        if (!(exprc instanceof FunctionCallExpr)) return false;
        FunctionCallExpr expr = (FunctionCallExpr) exprc;
        // Calls with any arguments are not accepted, so only the bare form is rewritten.
        return StringUtil.equalsIgnoreCase("UTC_DATE", expr.getLocalName()) && 0 == expr.getArguments().size();
    }

}
