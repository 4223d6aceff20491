/*
 * In the COLUMNS and ORDER BY clauses, replaces each SourceWrapper operand with a
 * NullableCondition around the default driver's wrapping of its source, keeping the original
 * wrapper; other operands go to the base rewriter.
 */
package SelveVik;

public class OrderedColumnsRewriter extends StatementRewriter 
{
	@Override
	protected AbstractNode rewriteOperand(AbstractNode node)
			throws Exception 
	{
		if (node instanceof SourceWrapper && (clauseType == ClauseType.COLUMNS || clauseType == ClauseType.ORDERBY))
		{
			SourceWrapper sw = (SourceWrapper) node;
			return new NullableCondition(DatabaseDriver.createDefault().wrapSource(sw.getSource()), false, sw);
		}
		return super.rewriteOperand(node);
	}	
}
