/*
 * A list of comparison terms with two derived views: filterBy keeps the terms at least as strong
 * as a propagation mode, and resolve evaluates the expression terms and merges them pairwise
 * through combine. The result of resolve is the column terms plus the merged terms, sorted by the
 * expression comparator. Both methods build their result lists only when needed, so filterBy
 * returns null, not an empty list, when nothing matches.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;

class CandidateList extends ArrayList<ComparisonTerm>
{

    public CandidateList filterBy( PropagationMode mode )
    {
        CandidateList filtered = null ;
        for( ComparisonTerm candidate : this )
            if( candidate.isAtLeast( mode ) )
            {
                if( filtered == null )
                    filtered = new CandidateList() ;
                filtered.add( candidate ) ;
            }
        return filtered ;
    }

    public CandidateList resolve( RowKey ctx, TableMetaCache tbMeta,
        QueryExecutionContext cx ) throws Exception
    {
        CandidateList withColumns = null ;
        CandidateList withExprs   = null ;
        if( tbMeta != null )
            ctx.load( tbMeta ) ;
        for( ComparisonTerm candidate : this )
        {
            if( candidate.getValue().isExpression() )
            {
                candidate.getValue().assignValue( ctx.getDataType(), cx ) ;
                if( withExprs == null )
                    withExprs = new CandidateList() ;
                withExprs.add( candidate ) ;
            }
            else
            {
                if( withColumns == null )
                    withColumns = new CandidateList() ;
                withColumns.add( candidate ) ;
            }
        }
        // With fewer than two expression terms there is nothing to merge, so the list itself is
        // returned; the values assigned above stay on the terms.
        if( ( withExprs == null ) || ( withExprs.size() < 2 ) )
            return this ;
        if( withColumns == null )
            withColumns = new CandidateList() ;
        ComparisonTerm.ExpressionComparator cpt =
            new ComparisonTerm.ExpressionComparator( cx ) ;
        withExprs.sort( cpt ) ;
        HashSet<ComparisonTerm> others    = new HashSet<>() ;
        // tb carries the running result through the sorted expression terms. A null from combine
        // aborts with null, and an empty array means no term can hold, so an empty list is
        // returned.
        ComparisonTerm tb = withExprs.get( 0 ) ;
        for( int expId = 1 ; expId < withExprs.size() ; expId++ )
        {
            ComparisonTerm view = withExprs.get( expId ) ;
            ComparisonTerm[] candidates = view.combine(
                tb, ctx.getDataType(), cx ) ;
            if( candidates == null )
                return null ;
            else if( candidates.length == 0 )
            {
                withColumns.clear() ;
                return withColumns ;
            }
            for( ComparisonTerm other : candidates )
            {
                tb = other ;
                others.add( other ) ;
            }
            // When combine returns more than one term, the next step combines with the current
            // term instead of the last one returned.
            if( candidates.length > 1 )
                tb = view ;
        }
        for( ComparisonTerm other : others )
            withColumns.add( other ) ;
        withColumns.sort( cpt ) ;
        return withColumns ;
    }

}
