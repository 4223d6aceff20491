/*
 * Rewrite rule that runs a ClauseRewriter over one clause of a query. The clause is chosen by the
 * OptionKey the rule was built with, and only queries that hasNamedContent accepts are handled.
 */
package SelveVik;

import java.util.List;

public final class ReplaceByAliasInClauseRule extends ElementProcessor
{
  public ReplaceByAliasInClauseRule( SchemaLookup schema, List<Exception> errors,
                          OptionKey context )
  {
    super( context, schema, errors );
  }

  @Override
  public void handle( ResultNode query, StatementScope ctx ) {
    ClauseType clause = null;
    
    // The GroupBy and OrderBy options select their own clauses. Any other option falls back to
    // HAVING.
    if( context == OptionKey.ReplaceByAliasInGroupBy ) {
      clause = ClauseType.GROUPBY;
    } else if( context == OptionKey.ReplaceByAliasInOrderBy ) {
      clause = ClauseType.ORDERBY;
    } else {
      clause = ClauseType.HAVING;
    }
    
    ClauseRewriter cp = new ClauseRewriter( null, errors, clause );
    cp.visit( query, target, ctx ); 
  }

  @Override
  protected boolean supports( ResultNode query ) {
    return hasNamedContent( query );
  }
}
