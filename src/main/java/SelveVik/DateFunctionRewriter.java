/*
 * Rewrites parsed SQL statements in two ways: fn-prefixed scalar function calls are renamed, and
 * comparisons against a date function that DateLiteralRegistry recognises are widened using that
 * function's min and max values. Both overrides do their own rewrite first and then pass the
 * result on to the StatementRewriter base implementation. settings has to be set with setSettings
 * before rewriteExpression runs, since that method calls settings.isEnabled directly. An optional
 * step, switched on by the EnablePowerBICriteriaModifier option, first strips a CAST from the left
 * side of a comparison.
 */
package SelveVik;

public class DateFunctionRewriter extends StatementRewriter {

	/**
	 * Options read by both rewrite paths; copy does not carry them over.
	 */
	protected QuerySettings settings;

	public DateFunctionRewriter() {
		super();
	}

	public void setSettings(QuerySettings settings) {
		this.settings = settings;
	}

	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expression) throws Exception {

		// Only fn-prefixed function calls are touched, and only while AllowScalarFunctions is on,
		// which counts as on when unset because true is passed as the default.
		if (settings.isEnabled(DriverProperty.AllowScalarFunctions, true) && expression instanceof FunctionCallExpr &&(((FunctionCallExpr) expression).isFnPrefixed())) {
			String name = expression.getLocalName();
			String newName = "";

			CloneableList args = ((FunctionCallExpr) expression).getArguments();

			// A name without the 'fn ' prefix leaves newName empty, so the call passes through
			// unchanged; otherwise the prefix is cut and a name not listed below is kept as it is,
			// e.g. 'fn ABS' becomes 'ABS'.
			if(name.startsWith("fn ")) {
				newName = name.substring("fn ".length(), name.length());

				if(StringUtil.equalsIgnoreCase("UCASE", newName))
					newName = "UPPER";
				else if(StringUtil.equalsIgnoreCase("LCASE", newName))
					newName = "LOWER";
				else if(StringUtil.equalsIgnoreCase("TIMESTAMPADD", newName)) {
					// Example: {fn TIMESTAMPADD(SQL_TSI_DAY, 3, d)} becomes DATEADD('day', 3, d),
					// its interval keyword turned into a string by convertIntervalUnit.
					newName = "DATEADD";
					convertIntervalUnit(args);
				}
				else if(StringUtil.equalsIgnoreCase("TIMESTAMPDIFF", newName)) {
					newName = "DATEDIFF";
					convertIntervalUnit(args);
				}
			}

			// The replacement keeps the original namespace, argument list and extra options; only
			// the name differs.
			if(!StringUtil.isEmpty(newName))
				expression = new FunctionCallExpr(newName, expression.getNamespace(),
					args,((FunctionCallExpr) expression).getExtraOptions() );
		}

		return super.rewriteExpression(expression);
	}

	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception {
		// Only plain comparisons are rewritten, and the CAST unwrap runs before the range
		// expansion, so the expansion works on the unwrapped sides.
		if (condition instanceof ComparisonCondition) {
			// unwrap date cast functions in ComparisonCondition
			if (settings != null && settings.getBooleanOption("EnablePowerBICriteriaModifier", false)) {
				condition = unwrapDateCast((ComparisonCondition) condition);
			}
			// Add date ranges in ComparisonCondition
			condition = expandDateComparison((ComparisonCondition) condition);
		}

		return super.rewriteCondition(condition);
	}

	/**
	 * Replaces a side that DateLiteralRegistry.findFunction recognises with that function's min or
	 * max value and adjusts the operator; other operators, or comparisons with no recognised side,
	 * come back unchanged.
	 */
	protected AbstractUpdateCommand expandDateComparison(ComparisonCondition simpleCmp) throws Exception {
		AbstractUpdateCommand newCond = null;
		CompareOp op = simpleCmp.getOperator();
		AbstractNode leftExpr = simpleCmp.getLeft();
		AbstractNode rightExpr = simpleCmp.getRight();

		NamedValueRef minMaxValue = null;
		NamedValueRef minMaxValue2 = null;
		boolean change = false;
		boolean change2 = false;

		// For '<': f() < x becomes max(f) <= x, x < f() becomes x < min(f), and f() < g() becomes
		// max(f) <= min(g).
		if (op == CompareOp.SMALLER) {
			// Smaller -> Smaller_Equal
			if (leftExpr instanceof FunctionCallExpr) {
				AbstractRowSource tmp = DateLiteralRegistry.findFunction((FunctionCallExpr) leftExpr, this.settings);
				if (tmp != null) {
					minMaxValue = tmp.getMaxValue();
					change = true;
				}
			}

			if (rightExpr instanceof FunctionCallExpr) {
				AbstractRowSource tmp = DateLiteralRegistry.findFunction((FunctionCallExpr) rightExpr, this.settings);
				if (tmp != null) {
					minMaxValue2 = tmp.getMinValue();
					change2 = true;
				}
			}

			if (change && !change2) {
				newCond = new ComparisonCondition(minMaxValue, CompareOp.SMALLER_EQUAL, simpleCmp.getModifier(), rightExpr, simpleCmp.getOptions());
			} else if (!change && change2) {
				newCond = new ComparisonCondition(leftExpr, op, simpleCmp.getModifier(), minMaxValue2, simpleCmp.getOptions());
			} else if (change && change2) {
				newCond = new ComparisonCondition(minMaxValue, CompareOp.SMALLER_EQUAL, simpleCmp.getModifier(), minMaxValue2, simpleCmp.getOptions());
			}
		} else if (op == CompareOp.BIGGER) {
			// Bigger -> Bigger_Equal
			if (leftExpr instanceof FunctionCallExpr) {
				// For '>': f() > x becomes min(f) > x, x > f() becomes x >= max(f), and f() > g()
				// becomes min(f) >= max(g).
				AbstractRowSource tmp = DateLiteralRegistry.findFunction((FunctionCallExpr) leftExpr, this.settings);
				if (tmp != null) {
					minMaxValue = tmp.getMinValue();
					change = true;
				}
			}

			if (rightExpr instanceof FunctionCallExpr) {
				AbstractRowSource tmp = DateLiteralRegistry.findFunction((FunctionCallExpr) rightExpr, this.settings);
				if (tmp != null) {
					minMaxValue2 = tmp.getMaxValue();
					change2 = true;
				}
			}

			if (change && !change2) {
				newCond = new ComparisonCondition(minMaxValue, op, simpleCmp.getModifier(), rightExpr, simpleCmp.getOptions());
			} else if (!change && change2) {
				newCond = new ComparisonCondition(leftExpr, CompareOp.BIGGER_EQUAL, simpleCmp.getModifier(), minMaxValue2, simpleCmp.getOptions());
			} else if (change && change2) {
				newCond = new ComparisonCondition(minMaxValue, CompareOp.BIGGER_EQUAL, simpleCmp.getModifier(), minMaxValue2, simpleCmp.getOptions());
			}
		} else if (op == CompareOp.EQUAL) {
			// Equal -> (XXX BETWEEN) Bigger_Equal AND Smaller

			if (leftExpr instanceof FunctionCallExpr) {
				// For '=': f() = x and x = f() both become x >= min(f) AND x < max(f), with the
				// other side repeated in both halves.
				AbstractRowSource tmp = DateLiteralRegistry.findFunction((FunctionCallExpr) leftExpr, this.settings);
				if (tmp != null) {
					minMaxValue = tmp.getMinValue();
					minMaxValue2 = tmp.getMaxValue();
					change = true;
				}
			}

			if (rightExpr instanceof FunctionCallExpr) {
				AbstractRowSource tmp = DateLiteralRegistry.findFunction((FunctionCallExpr) rightExpr, this.settings);
				if (tmp != null) {
					// The right match overwrites the left's min and max, which only happens when
					// both sides match and the exception below is thrown anyway.
					minMaxValue = tmp.getMinValue();
					minMaxValue2 = tmp.getMaxValue();
					change2 = true;
				}
			}

			if (change && !change2) {
				ComparisonCondition cmp1 = new ComparisonCondition(rightExpr, CompareOp.BIGGER_EQUAL, simpleCmp.getModifier(), minMaxValue, simpleCmp.getOptions());
				ComparisonCondition cmp2 = new ComparisonCondition(rightExpr, CompareOp.SMALLER, simpleCmp.getModifier(), minMaxValue2, simpleCmp.getOptions());
				newCond = new AndCondition(cmp1, LogicalOp.And, cmp2);
			} else if (!change && change2) {
				ComparisonCondition cmp1 = new ComparisonCondition(leftExpr, CompareOp.BIGGER_EQUAL, simpleCmp.getModifier(), minMaxValue, simpleCmp.getOptions());
				ComparisonCondition cmp2 = new ComparisonCondition(leftExpr, CompareOp.SMALLER, simpleCmp.getModifier(), minMaxValue2, simpleCmp.getOptions());
				newCond = new AndCondition(cmp1, LogicalOp.And, cmp2);
			} else if (change && change2) {
				// throws exception where left and right both have constant
				throw ErrorChainFactory.createException("Equals is not supported in date literals.");
			}
		}

		// newCond stays null when no side was recognised or the operator is not <, > or =.
		if (newCond != null) {
			return newCond;
		}

		return simpleCmp;
	}

	/**
	 * Creates a fresh instance of the runtime class through its no-argument constructor; no state
	 * is copied, so settings must be set again on the copy; a null input gives null.
	 */
	public static DateFunctionRewriter copy(DateFunctionRewriter object) throws Exception {
		if (object == null) {
			return null;
		}

		DateFunctionRewriter output = (DateFunctionRewriter) object.getClass().newInstance();
		return output;
	}

	/**
	 * Applies only when the left side is a CAST with at least two arguments whose first parsed
	 * value is 93, the same code STRTODATE declares, and the right side is one value or a value
	 * list; e.g. CAST(c, ...) = '1899-12-30 08:15:00' becomes c = CAST('08:15:00', 'TIME').
	 */
	private static ComparisonCondition unwrapDateCast(ComparisonCondition simpleCmp) throws Exception {
		AbstractNode leftExpr = simpleCmp.getLeft();
		AbstractNode rightExpr = simpleCmp.getRight();
		if (leftExpr instanceof FunctionCallExpr && (StringUtil.equalsIgnoreCase("CAST", ((FunctionCallExpr) leftExpr).getLocalName()))
			&& ((rightExpr instanceof NamedValueRef) || (rightExpr instanceof NodeSequence))) {
			FunctionCallExpr func = (FunctionCallExpr) leftExpr;
			if (func.getArguments().size() >= 2 && CastSqlFunction.parseArgs(func)[0] == 93) {
				// leftExpr changes only locally; if the right side fails the check below, the
				// original comparison is returned untouched.
				leftExpr = func.getArguments().get(0);
				if (rightExpr instanceof NamedValueRef) {
					NamedValueRef namedVal = (NamedValueRef) rightExpr;
					if (namedVal.getText().startsWith("1899-12-30 ")) {
						CloneableList<AbstractNode> newArgs = new CloneableList<>();
						NamedValueRef valRef = new NamedValueRef(ValueType.STRING, namedVal.getText().substring("1899-12-30 ".length()));
						newArgs.add(valRef);
						NamedValueRef typeRef = new NamedValueRef(ValueType.STRING, "TIME");
						newArgs.add(typeRef);
						rightExpr = new FunctionCallExpr("CAST", newArgs);
					} else {
						return simpleCmp;
					}
				} else {
					// Every element must carry the prefix; one that does not makes the whole
					// comparison return unchanged, so a list is never half-converted.
					NodeSequence valList = (NodeSequence) rightExpr;
					AbstractNode[] result = new AbstractNode[valList.getValues().length];
					for (int i = 0; i < valList.getValues().length; i++) {
						AbstractNode expr = valList.getValues()[i];
						if (expr instanceof NamedValueRef && ((NamedValueRef) expr).getText().startsWith("1899-12-30 ")) {
							CloneableList<AbstractNode> newArgs = new CloneableList<>();
							NamedValueRef valRef = new NamedValueRef(ValueType.STRING, ((NamedValueRef) expr).getText().substring("1899-12-30 ".length()));
							newArgs.add(valRef);
							NamedValueRef typeRef = new NamedValueRef(ValueType.STRING, "TIME");
							newArgs.add(typeRef);
							result[i] = new FunctionCallExpr("CAST", newArgs);
						} else {
							return simpleCmp;
						}
					}
					rightExpr = new NodeSequence(result);
				}

				// Operator, modifier and options are kept; only the two sides change.
				simpleCmp = new ComparisonCondition(leftExpr, simpleCmp.getOperator(), simpleCmp.getModifier(), rightExpr, simpleCmp.getOptions());
			}
		}
		return simpleCmp;
	}

	/**
	 * A missing, empty or non-KeywordNode first argument is ignored. An unrecognised interval name
	 * is left as it is.
	 */
	private void convertIntervalUnit(CloneableList<AbstractNode> args) {
		if(args == null || args.size() <= 0) return;
		if (!(args.get(0) instanceof KeywordNode))
			return;
		String str = ((KeywordNode) args.get(0)).getName();
		String conv = "";

		/*
		 * Maps the SQL_TSI_* interval of '{fn TIMESTAMPADD(<interval>,...)}'
		 * and '{fn TIMESTAMPDIFF(<interval>,...)}' to the plain unit name.
		 */
		if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_FRAC_SECOND"))
			conv = "millisecond";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_SECOND"))
			conv = "second";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_MINUTE"))
			conv = "minute";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_HOUR"))
			conv = "hour";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_DAY"))
			conv = "day";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_WEEK"))
			conv = "week";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_MONTH"))
			conv = "month";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_QUARTER"))
			conv = "quarter";
		else if (StringUtil.equalsIgnoreCase(str, "SQL_TSI_YEAR"))
			conv = "year";

		// The keyword node is replaced by a string value, e.g. SQL_TSI_HOUR becomes 'hour'.
		if(!StringUtil.isEmpty(conv))
			args.set(0, new NamedValueRef(ValueType.STRING, conv));
	}

}
