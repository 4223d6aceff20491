/*
 * Rewrites two-argument ADDDATE, DATE_ADD, SUBDATE and DATE_SUB calls into a DATEADD call whose
 * arguments are unit, amount and date, in that order. accepts must approve a node before resolve
 * sees it, because resolve casts the node and its second argument without checking. A plain value
 * as second argument counts as days, and an interval is split into its unit and its amount.
 * Subtraction becomes addition of a negated amount, so one DATEADD form covers both directions.
 */
package SelveVik;

final class DateAddRewriter implements FunctionRewriter
{
	private static final String[] ADD_ALIASES = new String[] { "ADDDATE", "DATE_ADD" };
	private static final String[] SUB_ALIASES = new String[] { "SUBDATE", "DATE_SUB" };
	private static final NamedValueRef YEAR_UNIT =   new NamedValueRef(new TypedValue(ValueType.STRING, "YEAR"));
	private static final NamedValueRef MONTH_UNIT =  new NamedValueRef(new TypedValue(ValueType.STRING, "MONTH"));
	private static final NamedValueRef DAY_UNIT =    new NamedValueRef(new TypedValue(ValueType.STRING, "DAY"));
	private static final NamedValueRef HOUR_UNIT =   new NamedValueRef(new TypedValue(ValueType.STRING, "HOUR"));
	private static final NamedValueRef MINUTE_UNIT = new NamedValueRef(new TypedValue(ValueType.STRING, "MINUTE"));
	private static final NamedValueRef SECOND_UNIT = new NamedValueRef(new TypedValue(ValueType.STRING, "SECOND"));
	private static final NamedValueRef NEGATIVE_ONE = new NamedValueRef(new TypedValue(ValueType.NUMBER, "-1"));

	@Override
	public AbstractNode resolve(NamedTypeBase a_analyzed) throws Exception
	{			
		var v_function2 = (FunctionCallExpr)a_analyzed;
		CloneableList v_args = new CloneableList<>();
		// Subtraction is recognised by name, case-insensitively, and only changes the sign of the
		// amount, never the unit or the date.
		boolean v_negated = StringUtil.indexOfIgnoreCase(SUB_ALIASES, a_analyzed.getLocalName()) != -1;
		
		if (v_function2.getArguments().get(1) instanceof NamedValueRef)
		{
			// the second argument is a number of days
			v_args.add(DAY_UNIT);
			if (v_negated)
			{
				// A literal amount is negated at rewrite time, so SUBDATE(d, 5) becomes
				// DATEADD('DAY', -5, d).
				int v_days = -v_function2.getArguments().get(1).getValue().asInt(0);
				v_args.add(new NamedValueRef(new TypedValue(ValueType.NUMBER, v_days + "")));	 
			}
			else
				v_args.add(v_function2.getArguments().get(1));
			v_args.add(v_function2.getArguments().get(0));
		}
		else
		{
			// the second argument is an interval of unit and number, which is split into separate arguments
			var v_interval = (DualOperand)v_function2.getArguments().get(1);		
			var v_unit = v_interval.getLeft();

			// Units outside YEAR to SECOND are passed on by the name of their unit.
			if (v_unit.getUnit() == DateTimeUnit.YEAR)
				v_args.add(YEAR_UNIT);
			else if (v_unit.getUnit() == DateTimeUnit.MONTH)
				v_args.add(MONTH_UNIT);
			else if (v_unit.getUnit() == DateTimeUnit.DAY)
				v_args.add(DAY_UNIT);
			else if (v_unit.getUnit() == DateTimeUnit.HOUR)
				v_args.add(HOUR_UNIT);
			else if (v_unit.getUnit() == DateTimeUnit.MINUTE)
				v_args.add(MINUTE_UNIT);
			else if (v_unit.getUnit() == DateTimeUnit.SECOND)
				v_args.add(SECOND_UNIT);
			else
				v_args.add(new NamedValueRef(new TypedValue(ValueType.STRING, String.valueOf(v_unit.getUnit()))));

			if (v_negated)
				v_args.add(new ArithmeticExpr(ArithmeticOperator.MULTIPLY, NEGATIVE_ONE, v_interval.getSubquery()));
			else
				v_args.add(v_interval.getSubquery());
			v_args.add(v_function2.getArguments().get(0));
		}
		
		// return new custom function
		if (a_analyzed.isRequired())
		{
			var v_result = new FunctionCallExpr("DATEADD", v_function2.getAlias(), v_args);
			return v_result;
		}
		else
		{
			var v_result = new FunctionCallExpr("DATEADD", v_args);
			return v_result;
		}		
	}
	
	@Override
	public boolean accepts(NamedTypeBase a_analyzed)
	{
		if (!(a_analyzed instanceof FunctionCallExpr))
			return false;
		
		var v_function2 = (FunctionCallExpr)a_analyzed;
		// Rejects anything but a two-argument call to one of the four names whose second argument
		// is a value or an interval, the only two shapes resolve can handle.
		if (!(	(-1 != StringUtil.indexOfIgnoreCase(ADD_ALIASES, a_analyzed.getLocalName())) 
	 		 || (-1 != StringUtil.indexOfIgnoreCase(SUB_ALIASES, a_analyzed.getLocalName()))
			 ) || 2 != v_function2.getArguments().size() 
			    || !( (v_function2.getArguments().get(1) instanceof NamedValueRef) 
			    		|| (v_function2.getArguments().get(1) instanceof DualOperand)
					))
		{			
			return false;
		}
		return true;	
	}
}
