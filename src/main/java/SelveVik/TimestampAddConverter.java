package SelveVik;

/**
 * Filter to transform TIMESTAMPADD to DATEADD with correct argument transformation
 *
 */
final class TimestampAddConverter implements FunctionRewriter
{
	private static final NamedValueRef THOUSAND = new NamedValueRef(ValueType.NUMBER, "1000");

	/**
	 * Transform TIMESTAMPADD to DATEADD
	 * @param resolved the original function
	 * @return the transform DATEADD function
	 */
	@Override
	public AbstractNode resolve(NamedTypeBase resolved) throws Exception
	{
		// The call assumes exactly the three-argument form; fewer arguments throw on get.
		FunctionCallExpr porig = (FunctionCallExpr)resolved;
		KeywordNode argument = (KeywordNode)porig.getArguments().get(0);
		AbstractNode amount = porig.getArguments().get(1);
		AbstractNode date = porig.getArguments().get(2);

		//If 'MICROSECOND', replace with 'MILLISECOND' and convert amount to be measured in milliseconds by dividing by 1000
		CloneableList args = new CloneableList();
		String type = argument.getName();
		// The unit is compared case-insensitively, so "microsecond" is also converted.
		if (StringUtil.equalsIgnoreCase("MICROSECOND", type))
		{
			args.add(new NamedValueRef(ValueType.STRING, "MILLISECOND"));
			// The amount becomes amount / 1000 in milliseconds, e.g. 2500 microseconds becomes
			// 2500 / 1000, i.e. 2.5 milliseconds if the division is not truncated.
			amount = new ArithmeticExpr(ArithmeticOperator.DIVIDE, amount, THOUSAND);
		}
		else
		{
			// Any other unit is passed through unchanged as a string literal.
			args.add(new NamedValueRef(ValueType.STRING, type));
		}

		args.add(amount);
		args.add(date);
		if (porig.isRequired())
			return new FunctionCallExpr("DATEADD", porig.getNamespace(), args); 
		else
			return new FunctionCallExpr("DATEADD", args); 
	}

	/**
	 * Returns true if this is a function call to TIMESTAMPADD
	 * @param resolved the element being tested
	 * @return true if this is a function call to TIMESTAMPADD
	 */
	@Override
	public boolean accepts(NamedTypeBase resolved)
	{
		return ((resolved instanceof FunctionCallExpr) && StringUtil.equalsIgnoreCase("TIMESTAMPADD", resolved.getName()));
	}
}
