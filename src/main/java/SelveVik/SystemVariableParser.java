/*
 * Rewrites a wrapped column reference whose label starts with @@ into a SYSTEM_VARIABLE function
 * call. accepts picks out those nodes. resolve builds the call with the whole label as its one
 * string argument, and passes the expression's namespace only when isRequired is true. resolve
 * casts without checking, so it relies on accepts.
 */
package SelveVik;

/**
 * SystemVariableParser. Rewrites system variable references (names starting with @@) into SYSTEM_VARIABLE calls.
 */
public final class SystemVariableParser implements FunctionRewriter
{
	@Override
	public AbstractNode resolve(NamedTypeBase expression) throws Exception
	{
		NamedValueRef column = (NamedValueRef) expression.getOwnerType();
		CloneableList args = new CloneableList();
		args.add(new NamedValueRef(ValueType.STRING, column.getLabel()));
		if (expression.isRequired())
			return new FunctionCallExpr("SYSTEM_VARIABLE", expression.getNamespace(), args);
		else
			return new FunctionCallExpr("SYSTEM_VARIABLE", args);
	}

	@Override
	public boolean accepts(NamedTypeBase expression)
	{
		if (!(expression instanceof ExpressionWrapper))
			return false;
		ExpressionWrapper node = (ExpressionWrapper) expression;
		if (!(node.getOwnerType() instanceof NamedValueRef))
			return false;
		String label = ((NamedValueRef) node.getOwnerType()).getLabel();
		if ((label != null) && label.startsWith("@@"))
			// Variable name starts with @@
			return true;
		return false;
	}
}
