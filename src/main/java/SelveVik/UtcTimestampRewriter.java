package SelveVik;

final class UtcTimestampRewriter
	implements FunctionRewriter
{
	/**
	 * Resolves expressions accepted by the resolver and returns the
	 * rewritten expression.
	 * @param node the expression node to analyze.
	 * @return the modified expression.
	 */
	@Override
	public AbstractNode resolve(NamedTypeBase node)
		throws Exception
	{
		// Only UTC_TIMESTAMP nodes are rewritten; every other node is returned unchanged.
		if (!StringUtil.equalsIgnoreCase("UTC_TIMESTAMP", node.getLocalName()))
		{
			return node;
		}

		FunctionCallExpr function = (FunctionCallExpr)node;

		// Keeps the original namespace only when the node is required.
		if (node.isRequired())
		{
			return new FunctionCallExpr(
				"SYSUTCDATETIME",
				function.getNamespace(),
				function.getArguments());
		}

		return new FunctionCallExpr("SYSUTCDATETIME",
			function.getArguments());
	}

	/**
	 * Analyzes the expression with the filter.
	 * @param node the expression node to analyze.
	 * @return true if filter accepts.
	 */
	@Override
	public boolean accepts(NamedTypeBase node)
	{
		if (node instanceof FunctionCallExpr == false)
		{
			return false;
		}

		FunctionCallExpr function = (FunctionCallExpr)node;

		// Accepts only an argument-free UTC_TIMESTAMP call, so resolve never sees arguments on an
		// accepted node.
		return StringUtil.equalsIgnoreCase("UTC_TIMESTAMP",
			function.getLocalName()) && 0 == function.getArguments().size();
	}
}
