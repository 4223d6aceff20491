package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Replaces criteria and having conditions that contain contradictory comparisons with a constant false comparison.
 */
public class ContradictionToFalseRewriter extends StatementRewriter
{
	/**
	 * Default constructor.
	 */
	public ContradictionToFalseRewriter()
	{
		this.comparisonChecker = new PredicateContradictionRule();
    }

	/**
	 * Rewrites the condition and replaces it with a constant false comparison when it contradicts itself.
	 */
	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception
	{
		// Remember the parent clause type.
		ClauseType clause = this.clauseType;

		// A condition inside an argument is treated as criteria.
		if(this.currentContext() instanceof Argument)
			this.clauseType = ClauseType.CRITERIA;

		// Let the base class rewrite the condition first.
		condition = super.rewriteCondition(condition);

		// We only simplify criteria or having expressions
		if((condition != null) && ((this.clauseType == ClauseType.CRITERIA) || (this.clauseType == ClauseType.HAVING)))
		{
			// A single comparison is checked directly.
			boolean isContradiction;
			if (condition instanceof ComparisonCondition)
			{
				// A lone comparison cannot conflict with another, so it is only checked against
				// itself.
				isContradiction = this.comparisonChecker.isDistinctFromSameValue((ComparisonCondition)condition);
			}
			else
			{
				isContradiction = this.isContradictory(condition, new HashMap<String, Object>());
			}

			if(isContradiction)
				return(ComparisonCondition.ALWAYS_FALSE);
		}

		// Reset the clause type to the parent clause.
		this.clauseType = clause;

		return(condition);
	}

	/**
	 * Recursively checks the condition for any contradictions
	 * @param condition The expression to check for contradictions.
	 * @param map Collects the comparisons seen for each column.
	 */
	private boolean isContradictory(AbstractNode condition, HashMap<String, Object> map) throws Exception
	{
		// Constant conditions
		if(condition instanceof NamedValueRef)
		{
			NamedValueRef value = (NamedValueRef)condition;
			if(value.hasValue())
			{
				TypedValue variant = value.getValue();
				if((variant.getValueType() == ValueType.BOOLEAN) && (variant.asBoolean(true) == false))
				{
					return(true);
				}
			}
		} // if(condition is NamedValueRef)
		// Simple comparison
		else if(condition instanceof ComparisonCondition)
		{
			// Cast the condition and check it for contradictions.
			ComparisonCondition comparison = (ComparisonCondition)condition;

			// If the comparison is constant false then its been flagged
			// as a contradiction.
			CompareOp op = comparison.getOperator();
			if(op == CompareOp.FALSE)
				return(true);

			// Only comparisons of a column with a value or a sequence are checked.
			AbstractNode left = comparison.getLeft();
			if(!(left instanceof NamedColumn))
				return(false);
			AbstractNode right = comparison.getRight();
			if(!(right instanceof NamedValueRef || right instanceof NodeSequence))
				return(false);

			// Get the column name.
			String name = ((NamedColumn)left).getName();
			// Column names are lower cased so that differently cased references to one column
			// share an entry.
			name = StringUtil.toLowerCaseInvariant(name);
			Object existing = map.get(name);

			// If this is the first comparison for this value
			// we cache the expression and go to the next one.
			if(existing == null)
			{
				map.put(name, comparison);
				return(false);
			} // if(existing == null)

			// A list of constrained comparisons is cached for this column.
			if(!(existing instanceof ComparisonCondition))
			{
				// Once a list is stored, only null constraint comparisons are checked and added;
				// others are ignored.
				if(this.comparisonChecker.isNullConstraint(comparison))
				{
					@SuppressWarnings("unchecked")
					ArrayList<ComparisonCondition> list = (ArrayList<ComparisonCondition>)existing;
					// Search our list for any conditions that contradict
					// the isNull constraint.
					for(ComparisonCondition compare : list)
					{
						if(this.comparisonChecker.evaluate(comparison, compare))
							return(true);
					} // for(ComparisonCondition compare : list)

					list.add(comparison);
				} // if(this.comparisonChecker.isNullConstraint(comparison))

				return(false);
			} // if(!(existing instanceof ComparisonCondition))

			// If this is a constraint check the existing expression
			ComparisonCondition other = (ComparisonCondition)existing;
			if(this.comparisonChecker.isNullConstraint(other))
			{
				if(this.comparisonChecker.isNullConstraint(comparison))
				{
					if(this.comparisonChecker.evaluate(comparison, other))
						return(true);

					// A second null constraint on the column turns the stored single comparison
					// into a list.
					ArrayList<ComparisonCondition> list = new ArrayList<ComparisonCondition>(2);
					list.add(other);
					list.add(comparison);

					map.put(name, list);
				} // if(this.comparisonChecker.isNullConstraint(comparison))
			} // if(this.comparisonChecker.isNullConstraint(other))
			else
			{
				// The cached comparison has no constraint, so the current one replaces it.
				map.put(name, comparison);
			}
		} // if(condition instanceof ComparisonCondition)
		// Handle AND conditions
		else if(condition instanceof AndCondition)
		{
			// Only AND expressions are searched.
			AndCondition and = (AndCondition)condition;
			// Only AND is followed; under OR one side being false does not make the whole false.
			if(and.getOperator() == LogicalOp.And)
			{
				// Both sides share one map, so a comparison on the left can contradict one on the
				// right.
				return(this.isContradictory(and.getLeft(), map) || this.isContradictory(and.getRight(), map));
			} // if(and.getOperator() == LogicalOp.And)
		}

		return(false);
	}

	private final PredicateContradictionRule comparisonChecker;
}
