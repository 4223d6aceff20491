package SelveVik;

import java.util.List;

/**
 * Rewrites COUNT(DISTINCT(...)) select entries into COUNT_DISTINCT(...) with the same arguments
 * and namespace.
 */
class CountDistinctRewriter extends ErrorTrappingHandler 
{
	public CountDistinctRewriter(ErrorTrappingHandler parent, List<Exception> errors)
	{
		super(parent, errors); 
	}
	
	@Override
	public void visit(ResultNode node, MetadataSource4 metadata, QueryContext3 qc)
	throws Exception 
	{
		SelectQuery query;
		
		if (!(node instanceof Request))
			return;
		// Both sides of a composite select are rewritten by recursing, and the composite node
		// itself is left unchanged.
		if (node instanceof CompositeSelect)
		{
			visit(((CompositeSelect)node).getLeftSource(), metadata, qc);
			visit(((CompositeSelect)node).getRightSource(), metadata, qc);
			return;
		}
		query = (SelectQuery)node;
		
		// Columns are walked before any rewriting takes place.
		new NodeVisitor3(this, errors, metadata, qc).walkColumns(query);
		
		// Entries are only scanned when the select list contains an aggregate.
		if (AggregateChecker.containsAggregate(query.createEntries()))
		{
			// Each expression in the entries list.
			int n = query.createEntries().size();
			for (int i = 0; i < n; i++)
			{
				Expression entry = (Expression) (query.createEntries()).get(i);
				if ((entry instanceof FunctionCall) && StringUtil.equalsIgnoreCase2("COUNT", entry.getLocalName())) 
				{
					FunctionCall countCall = (FunctionCall)entry;
					// Takes COUNT's first argument without checking that there is one.
					Operand2 op = (Operand2) (countCall.getArguments()).get(0);
					if (op instanceof FunctionCall)
					{
						FunctionCall op2 = (FunctionCall)op;
						if (StringUtil.equalsIgnoreCase2("DISTINCT", op2.getLocalName())) 
						{
							// The first argument is a distinct function
							FunctionCall countDistinctFunction = new FunctionCall(
									"COUNT_DISTINCT", countCall.getNamespace(), op2.getArguments()); 
							(query.createEntries()).set(i, countDistinctFunction);
						}
					}
				}
			}			
		}
			
	}

}
