/*
 * Rewrites a COALESCE call that has two or more arguments into a CASE call. Every argument except
 * the last is paired with an IS NOT NULL test, and the last argument becomes the fallback value.
 */
package SelveVik;

final class CoalesceRewriter implements FunctionRewriter
{
	@Override
	public AbstractNode resolve(NamedTypeBase node)
			throws
				Exception
	{
		if (!StringUtil.equalsIgnoreCase("COALESCE", node.getName())) return node;
		// COALESCE(e1, .. , en)
		// -> CASE(NULL, e1 IS NOT NULL, e1, .. , en-1 IS NOT NULL, en-1, en)
		
		CloneableList args = new CloneableList();
	
	
			// The leading null fills the first CASE slot, so the entries after it form
			// condition/value pairs.
			args.add(null);
			// Example: COALESCE(a, b, c) gives [null, a IS NOT NULL, a, b IS NOT NULL, b, c].
			for (int i = 0; i < ((FunctionCallExpr)node).getArguments().size() - 1; i++)
			{
				AbstractNode arg = ((FunctionCallExpr)node).getArguments()
						.get(i);
				
				args.add(new ComparisonCondition(arg, CompareOp.IS_NOT, new NamedValueRef(TypedValue.nullValue())));
				args.add(arg);
			}
			
			args.add(((FunctionCallExpr)node).getArguments().get(((FunctionCallExpr)node)
					.getArguments().size() - 1));
			
			
		// Required calls carry their namespace over to the new CASE call.
		if (((FunctionCallExpr)node).isRequired())
		{
			return new FunctionCallExpr("CASE", ((FunctionCallExpr)node).getNamespace(),
					args);
		} else
		{
			return new FunctionCallExpr("CASE", args);
		}
	}
	
	@Override
	public boolean accepts(NamedTypeBase node)
	{
		// resolve casts to FunctionCallExpr, so accepts only lets through such calls with more
		// than one argument.
		if (! (node instanceof FunctionCallExpr))
		 return false;
		return (StringUtil.equalsIgnoreCase("COALESCE", (((FunctionCallExpr)node).getName())) && (((FunctionCallExpr)node).getArguments().size() > 1));
	}
}
