/*
 * Rewrites TIMESTAMP calls with one or two arguments into a CAST to timestamp. accepts picks out
 * those calls, and resolve builds the replacement, returning nodes with other names unchanged.
 */
package SelveVik;

/**
 * Rewrites the TIMESTAMP function as a CAST of its argument to timestamp.
 * With two arguments, they are first joined with a space by CONCAT.
 */
final class TimestampRewriter implements FunctionRewriter {
	private static final NamedValueRef spaceLiteral = new NamedValueRef(new TypedValue(ValueType.STRING, " "));
	private static final NamedValueRef timestampLiteral = new NamedValueRef(new TypedValue(ValueType.STRING, "timestamp"));

	@Override
	public AbstractNode resolve(NamedTypeBase node) throws Exception {
		// The cast below holds only for FunctionCallExpr nodes, which accepts checks for.
		if (!StringUtil.equalsIgnoreCase("TIMESTAMP", node.getName()))
			return node;
		
		FunctionCallExpr tsFn = (FunctionCallExpr) node;
		 
		CloneableList ch = new CloneableList();		
		// Example: TIMESTAMP(d, t) becomes CAST(CONCAT(d, ' ', t), 'timestamp'), while
		// TIMESTAMP(x) becomes CAST(x, 'timestamp').
		if (tsFn.getArguments().size() == 2) {
			CloneableList concatChildren = new CloneableList();
			concatChildren.add(tsFn.getArguments().get(0));
			concatChildren.add(spaceLiteral);
			concatChildren.add(tsFn.getArguments().get(1));
			ch.add(new FunctionCallExpr("CONCAT", (concatChildren)));
		} else {
			ch.addAll(tsFn.getArguments());
		} 
		
		// The type literal goes last, after the value, and the original call's namespace is kept.
		ch.add(timestampLiteral);		
		return new FunctionCallExpr("CAST", tsFn.getNamespace(), ch);
	}

	@Override
	public boolean accepts(NamedTypeBase node) {
		if (!(node instanceof FunctionCallExpr))
			return false;
		
		FunctionCallExpr funcNode = (FunctionCallExpr) node;		
		return StringUtil.equalsIgnoreCase("TIMESTAMP", funcNode.getName()) 
				&& (1 == funcNode.getArguments().size() || 2 == funcNode.getArguments().size());
	}
}
