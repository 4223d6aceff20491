/*
 * Registered under the comparison quantifier option, it runs an equality rewriter over each node
 * with named content and adds any exception to the shared error list instead of throwing it.
 */
package SelveVik;

import java.util.List;

final class QuantifierComparisonChecker extends ElementProcessor
{
	public QuantifierComparisonChecker(SchemaLookup base, List<Exception> errors)
	{
		super(OptionKey.ComparisonQuantifier, base, errors);
	}

	@Override
	public void handle(ResultNode node, StatementScope context)
	{
		try
		{
			EqualityRewriter rewriter = new EqualityRewriter();
			SqlStatement query = new SqlStatement(node);
			rewriter.rewrite(query);
		}
		catch (Exception ex)
		{
			errors.add(ex);
		}
	}

	@Override
	protected boolean supports(ResultNode node)
	{
		return hasNamedContent(node);
	}

}
