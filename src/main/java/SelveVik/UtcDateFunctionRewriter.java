package SelveVik;

/**
 * Rewrites a no-argument UTC_DATE call into FORMAT(SYSUTCDATETIME(), 'yyyy-MM-dd').
 */
final class UtcDateFunctionRewriter implements FunctionRewriter {
    
    private static final NamedValueRef dateFormat = new NamedValueRef(ValueType.STRING,"yyyy-MM-dd") ;
    private static final ExpressionFunction4 sysUtcDateFunction = new ExpressionFunction4("SYSUTCDATETIME", new CloneableList<AbstractNode>());
    
    /**
     * UTC_DATE --> FORMAT(SYSUTCDATETIME(), 'yyyy-MM-dd') 
     */
    @Override
    public AbstractNode resolve(NamedTypeBase exprc) throws Exception {
        if (!StringUtil.equalsIgnoreCase("UTC_DATE", exprc.getLocalName()))
            return exprc;
        ExpressionFunction4 expr = (ExpressionFunction4) exprc;
        
       //FORMAT(SYSUTCDATETIME(), format)
        CloneableList args = new CloneableList<>();
        // The same static argument nodes are shared by every rewritten expression.
        args.add(sysUtcDateFunction);
        args.add(dateFormat);
        // The original namespace is kept only when the expression is marked required.
        if (exprc.isRequired()) {
            return new ExpressionFunction4("FORMAT", expr.getNamespace(), args);
        }
        return new ExpressionFunction4("FORMAT", args);
    }

    @Override
    public boolean accepts(NamedTypeBase exprc) {
        if (!(exprc instanceof ExpressionFunction4)) return false;
        ExpressionFunction4 expr = (ExpressionFunction4) exprc;
        // Only a call with no arguments is accepted, which the cast in resolve relies on.
        return StringUtil.equalsIgnoreCase("UTC_DATE", expr.getLocalName()) && 0 == expr.getArguments().size();
    }

}
