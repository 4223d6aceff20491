/*
 * Rewrites COUNT(DISTINCT ...) entries in a select's column list into a single COUNT_DISTINCT call
 * that takes DISTINCT's own arguments. visit ignores nodes that are not BoundedRowSet, recurses
 * into both sides of a CompositeSelect, and for a plain SelectQuery first walks its columns with a
 * ResultNodeWalker. Entries are rewritten only when the list holds an aggregate.
 */
package SelveVik;

import java.util.List;

class CountDistinctRewriter extends ErrorTrappingHandler 
{
	public CountDistinctRewriter(ErrorTrappingHandler parent, List<Exception> errors)
	{
		super(parent, errors); 
	}
	
	@Override
	public void visit(ResultNode node, SchemaLookup metadata, StatementScope qc)
	throws Exception 
	{
		SelectQuery query;
		
		if (!(node instanceof BoundedRowSet))
			return;
		if (node instanceof CompositeSelect)
		{
			visit(((CompositeSelect)node).getLeftSource(), metadata, qc);
			visit(((CompositeSelect)node).getRightSource(), metadata, qc);
			return;
		}
		query = (SelectQuery)node;
		
		new ResultNodeWalker(this, errors, metadata, qc).walkColumns(query);
		
		if (AggregateChecker.containsAggregate(query.createEntries()))
		{
			// Each expression in the entries list.
			int n = query.createEntries().size();
			for (int i = 0; i < n; i++)
			{
				NamedTypeBase entry = (query.createEntries()).get(i);
				if ((entry instanceof FunctionCallExpr) && StringUtil.equalsIgnoreCase("COUNT", entry.getLocalName())) 
				{
					FunctionCallExpr countCall = (FunctionCallExpr)entry;
					// Only the first argument of COUNT is inspected; the function names are
					// compared without regard to case.
					AbstractNode op = (countCall.getArguments()).get(0);
					if (op instanceof FunctionCallExpr)
					{
						FunctionCallExpr op2 = (FunctionCallExpr)op;
						// Example: COUNT(DISTINCT a, b) becomes COUNT_DISTINCT(a, b) in the same
						// slot, keeping COUNT's namespace.
						if (StringUtil.equalsIgnoreCase("DISTINCT", op2.getLocalName())) 
						{
							// The first argument is a distinct function
							FunctionCallExpr countDistinctFunction = new FunctionCallExpr(
									"COUNT_DISTINCT", countCall.getNamespace(), op2.getArguments()); 
							(query.createEntries()).set(i, countDistinctFunction);
						}
					}
				}
			}			
		}
			
	}

}
