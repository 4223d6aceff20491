package SelveVik;

import java.util.List;

final class AnonymousAliasChecker
  extends ElementProcessor
{
  public AnonymousAliasChecker( SchemaLookup a_MetadataSource, List<Exception> a_Errors )
  {
    super( OptionKey.AnonymousAlias, a_MetadataSource, a_Errors );
  }

  @Override
  public void handle( ResultNode a_Node, StatementScope a_QueryContext )
  {
    // Anonymizes the table aliases, then the column alias visitor (its parent) names the
    // unaliased columns, recording problems in the shared error list.
    new AliasAnonymizer( new ColumnAliasVisitor( null, this.errors ), this.errors ).runWithFallback( a_Node, this.target, a_QueryContext );
  }

  @Override
  protected boolean supports( ResultNode a_Node )
  {
    // Only nodes with named content are handled.
    return hasNamedContent( a_Node );
  }
}
