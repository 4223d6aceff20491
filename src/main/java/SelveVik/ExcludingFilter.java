/*
 * Strips conditions that refer to excluded column names from the search criteria. While the clause
 * type is CRITERIA, rewriteOperand removes a matching column by returning null. rewriteCondition
 * then collapses the AND and comparison nodes around a removed side.
 */
package SelveVik;

/**
 * Rewrites an SQL statement, removing the excluded columns from the search criteria.
 */
public class ExcludingFilter extends StatementRewriter
{
    private String[] excludedNames;

    /**
     * Constructs an ExcludingFilter.
     */
    public ExcludingFilter( String[] excludedNames )
    {
        this.excludedNames = excludedNames;
    }

    /**
     * Returns null to remove instances of excluded columns in the criteria.
     */
    @Override
	protected AbstractNode rewriteOperand(AbstractNode node)
        throws Exception
    {
        // Outside the CRITERIA clause, even excluded columns pass through to the base rewriter
        // unchanged.
        if ( ( ClauseType.CRITERIA == this.clauseType )
            && node instanceof NamedColumn )
        {
            String name = ( (NamedColumn)node ).getName();

            // Names are compared ignoring case, so an excluded "ID" also removes a column named
            // "id".
            for ( String s : this.excludedNames )
            {
                if ( StringUtil.equalsIgnoreCase( s, name ) )
                    return null;
            }
        }

        return super.rewriteOperand( node );
    }

    /**
     * Inspects each condition in the search criteria and excludes
     * the excluded columns.
     */
    @Override
	protected AbstractUpdateCommand rewriteCondition( AbstractUpdateCommand criteria )
        throws Exception
    {
        if ( criteria instanceof AndCondition )
        {
            AndCondition pc = (AndCondition)criteria;
            AbstractNode oL = this.rewriteOperand( pc.getLeft() );
            AbstractNode oR = this.rewriteOperand( pc.getRight() );

            // Identity comparison: if neither side changed, the original node is returned and
            // nothing is allocated.
            if ( ( oL == pc.getLeft() ) && ( oR == pc.getRight() ) )
                return pc;

            // An AND that loses one side is replaced by the surviving side alone. If both sides
            // are gone, the whole AND disappears.
            if ( ( oL == null ) || ( oR == null ) )
            {
                if ( oL != null )
                    return (AbstractUpdateCommand)oL;
                if ( oR != null )
                    return (AbstractUpdateCommand)oR;
                return null;
            }

            pc = new AndCondition( oL, pc.getOperator(), oR );
            return pc;

        }
        else if ( criteria instanceof ComparisonCondition )
        {
            ComparisonCondition pc = (ComparisonCondition)criteria;
            AbstractNode oL = this.rewriteOperand( pc.getLeft() );
            AbstractNode oR = this.rewriteOperand( pc.getRight() );

            if ( ( oL == pc.getLeft() ) && ( oR == pc.getRight() ) )
                return pc;
            // A comparison with either operand removed is dropped entirely. For example, "b = 2"
            // with b excluded becomes null, and the enclosing AND then keeps only its other side.
            if ( ( oL == null ) || ( oR == null ) )
                return null;

            pc = new ComparisonCondition( oL, pc.getOperator(), oR );
            return pc;
        }

        return super.rewriteCondition( criteria );
    }

}
