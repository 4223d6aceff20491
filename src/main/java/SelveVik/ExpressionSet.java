/*
 * Holds a filter as a list of alternative FilterClause objects plus a flag for whether an empty
 * result is allowed. intersect and union combine two sets pair by pair, and reduce negates the
 * alternatives and folds them into one clause. build merges all alternatives with or() into the
 * merged clause that the status checks read. build must run before acceptsEmpty, isAccepting,
 * isSimpleWhere and the planner helpers; toString calls it itself when needed.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ExpressionSet
{
	private List<FilterClause> alternatives;
	private FilterClause merged;
	private boolean allowsEmpty;

	public ExpressionSet(List<FilterClause> filters, boolean allowEmpty) {
		this.alternatives = filters;
		this.allowsEmpty = allowEmpty;
	}

	public ExpressionSet(boolean local, String sql, Boolean value, ExpressionValueMap values)
	{
		this(local, sql, value, values, false);
	}

	public ExpressionSet(boolean leaf, String expSql, Boolean value, ExpressionValueMap values, boolean allowEmpty)
	{
		this(new FilterClause(leaf, expSql, value, false, values), allowEmpty);
	}

	private ExpressionSet(FilterClause filterClause, boolean allowEmpty)
	{
		alternatives = new ArrayList();
		alternatives.add(filterClause);
		this.allowsEmpty = allowEmpty;
	}

	public boolean getAllowsEmpty()
	{
		return allowsEmpty;
	}

	public ExpressionSet intersect(ExpressionSet other, QueryExecutionContext cxn) throws Exception
	{
		// Every pair of alternatives goes to combineInto, which adds its results to
		// newAlternatives; n and m alternatives give n × m calls.
		List newAlternatives = new ArrayList();
		for (Iterator it1 = alternatives.iterator(); it1.hasNext();) {
			FilterClause _mine = (FilterClause)it1.next();
			for(Iterator it2 = other.alternatives.iterator(); it2.hasNext();) {
				FilterClause _theirs = (FilterClause)it2.next();
				_mine.combineInto(_theirs, newAlternatives, cxn);
			}
		}
		// The combined set allows an empty result if either side does.
		return new ExpressionSet(newAlternatives, this.allowsEmpty || other.allowsEmpty);
	}

	public ExpressionSet union(ExpressionSet other) {
		HashSet expSet = new HashSet();
		for (Iterator it1 = alternatives.iterator(); it1.hasNext();) {
			FilterClause _mine = (FilterClause)it1.next();
			for(Iterator it2 = other.alternatives.iterator(); it2.hasNext();) {
				FilterClause _theirs = (FilterClause)it2.next();
				// When or() returns null the two clauses can't be merged, so both are kept; the
				// HashSet drops repeats across pairs.
				FilterClause unified = _mine.or(_theirs, false);
				if (unified == null) {
					expSet.add(_mine);
					expSet.add(_theirs);
				}
				else {
					expSet.add(unified);
				}
			}
		}
		List alternatives = new ArrayList();
		// HashSet iteration gives no fixed order, so the order of the new alternatives may differ
		// from the inputs.
		for (Iterator it = expSet.iterator(); it.hasNext();) {
			alternatives.add((FilterClause)it.next());
		}
		return new ExpressionSet(alternatives, this.allowsEmpty || other.allowsEmpty);
	}

	public ExpressionSet reduce(QueryExecutionContext cxn) throws Exception
	{
		// Needs at least one alternative. Each alternative is negated and combined with the
		// running clause, and only the first result of each combination is kept.
		FilterClause temp = alternatives.get(0).not();
		List result = new ArrayList();
		for (int i = 1; i < alternatives.size(); i++) {
			FilterClause next = alternatives.get(i).not();
			temp.combineInto(next, result, cxn);
			temp = (FilterClause)result.get(0);
			result.clear();
		}
		return new ExpressionSet(temp, allowsEmpty);
	}

	public void build()
	{
		FilterClause vf = alternatives.get(0);
		// A FALSE alternative is dropped below, but it still takes part in the merge.
		boolean removing = vf.isFalse();

		for (int i = 1; i < alternatives.size(); i++) {
			FilterClause vfLast = alternatives.get(i);
			removing = removing || vfLast.isFalse();
			vf = vf.or(vfLast, true);
		}

		if (removing) {
			List newAlternatives = new ArrayList();
			for (Iterator it = alternatives.iterator(); it.hasNext();) {
				FilterClause _next = (FilterClause)it.next();
				if (!_next.isFalse())
					newAlternatives.add(_next);
			}

			alternatives = newAlternatives;
		}

		// merged is assigned only here.
		merged = vf;
	}

	public boolean acceptsEmpty()
	{
		return merged.isUnknown();
	}

	public boolean isAccepting()
	{
		return merged.isFalse();
	}

	public boolean isMultiple()
	{
		return alternatives.size() > 1;
	}

	// The planner's names (build() first). Pushed down: the merged clause is FALSE, the table gives
	// no row (a distinct query then sends none). Partial: its truth is unknown, the rows still need
	// the condition. Non-pushdown: some alternative has no SQL form. Simple WHERE: one alternative
	// with an SQL form.
	public boolean isPushedDown()
	{
		return isAccepting();
	}

	public boolean isPartial()
	{
		return acceptsEmpty();
	}

	public boolean hasNonPushdown()
	{
		for (FilterClause clause : alternatives) {
			if (!clause.isValid())
				return true;
		}
		return false;
	}

	public boolean isSimpleWhere()
	{
		return !isMultiple() && merged.isValid();
	}

	public List<FilterClause> getAlternatives()
	{
		return alternatives;
	}

	@Override
	public String toString()
	{
		if (merged == null)
			build();
		return merged.getSql();
	}
}
