package SelveVik;

import java.sql.Types;

public class LimitPushdownPlanner extends LimitPushdown {

	public LimitPushdownPlanner(ClausePlacer context) {
		super(context);
	}
	
	@Override
	protected BoundedRowSet buildStatement(ClausePlacer context, SchemaSource source) throws Exception {
		SelectQuery query = (SelectQuery) super.buildStatement(context, source);
		if (query == null) {return null;}
		// Rewrites only when the WHERE clause is a NamedValueRef and the query has no Limit clause of
		// its own.
		boolean shouldOptimize = ((AbstractNode) query.getWhere() instanceof NamedValueRef && context.getClause(QueryClauseType.Limit) == null);
		if (shouldOptimize) {
			int limit = query.getUpperIndex();
			int offset = query.getLowerIndex();
			// Needs an offset of 0 or more and a positive limit.
			if (offset > -1 && limit > 0) {
				// Example: offset 20 and limit 10 give an upper row number of 30.
				Integer rn = offset + limit; //Row numbers to select...
				NamedValueRef rowNumber = new NamedValueRef(new TypedValue(Types.INTEGER, rn, null)); //Adding rownum where clause criteria...
				SelectQuery subQuery = (SelectQuery) query.getRoot().getNestedQuery();
				// The condition goes on the nested query so the rows are cut before the outer
				// offset applies.
				subQuery.setWhere((AbstractUpdateCommand) (AbstractNode) rowNumber); //Add the where clause to the subquery rather than the outer query...
			}
		}
		return query;
	}
}
