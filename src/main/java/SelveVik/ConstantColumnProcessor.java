/*
 * Registers a processor under OptionKey.ConstantColumn for nodes with named content. handle casts
 * each node to BoundedRowSet and passes it, with the target and scope, to a new CountSumRewriter
 * that shares this processor's error list.
 */
package SelveVik;

import java.util.List;

final class ConstantColumnProcessor extends ElementProcessor
{
  public ConstantColumnProcessor(SchemaLookup target, List<Exception> errors)
  {
    super(OptionKey.ConstantColumn, target, errors);
  }

  @Override
  public void handle(ResultNode node, StatementScope context)
  {
    BoundedRowSet rowSet = (BoundedRowSet)node;
    CountSumRewriter option = new CountSumRewriter(null, this.errors);
    option.runWithFallback(rowSet, this.target, context);
  }

  @Override
  protected boolean supports(ResultNode node)
  {
    return this.hasNamedContent(node);
  }
}
