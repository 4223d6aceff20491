/*
 * Rewrites operands in a statement tree. A named column whose source name and namespace match,
 * ignoring case, a target statement's secondary-buffer column is replaced by a constant holding
 * that statement's evaluated value. matched records which targets were used, so allMatched tells
 * whether every statement from the tree walker replaced at least one column.
 */
package SelveVik;

import java.util.List;

class MatchedIndexFilter extends StatementRewriter
{

    private List<DelegatingStatement> targets ;
    /**
     * One flag per target, at the same index as in targets; it becomes 1 once that target has
     * replaced a column.
     */
    private int[] matched ;

    public MatchedIndexFilter( TreeWalker tw )
    {
        targets = tw.getStatements() ;
        matched = new int[targets.size()] ;
    }

    @Override
    protected AbstractNode rewriteOperand( AbstractNode candidate )
        throws Exception
    {
        if( ( candidate instanceof NamedTypeBase ) )
        {
            NamedTypeBase refColumn = ( NamedTypeBase )candidate ;
            boolean columnNamed     = ( refColumn.getSourceNode() != null ) ;
            // Only the first matching target is used. References without a source node, and
            // unmatched ones, fall through to the default rewrite.
            if( columnNamed )
                for( int i = 0 ; i < targets.size() ; i++ )
                {
                    DelegatingStatement target = targets.get( i ) ;
                    AbstractNode operand = target.getWrapped().getSecondaryBuffer() ;
                    if( ( operand instanceof NamedTypeBase ) )
                    {
                        NamedTypeBase constColumn = ( NamedTypeBase )operand ;
                        if( constColumn.getSourceNode() != null )
                        {
                            String constColumnName = constColumn.getSourceNode().getName() ;
                            String constIndexName  = constColumn.getNamespace() ;
                            if( TextUtil.equalsIgnoreCase( constColumnName, refColumn.getSourceNode().getName() )
                                && TextUtil.equalsIgnoreCase( constIndexName, refColumn.getNamespace() ) )
                            {
                                // The target is evaluated with a null argument, and its declared
                                // type and data become a TypedValue wrapped as a value reference.
                                TreeNode2 value = target.evaluate( null ) ;
                                NamedValueRef constant         = new NamedValueRef( new TypedValue( value.getDeclaredType(),
                                    value.getData(),
                                    null ) ) ;
                                matched[i] = 1 ;
                                return constant ;
                            }
                        }
                    }
                }
        }
        return super.rewriteOperand( candidate ) ;
    }

    public boolean allMatched()
    {
        for( int i = 0 ; i < matched.length ; i++ )
            if( matched[i] == 0 )
                return false ;
        return true ;
    }

}
