/*
 * Registers a step under the FormulaAlias option. It accepts only a BoundedRowSet with at least
 * one entry and passes each accepted node to an UnnamedColumnVisitor that shares the error list.
 */
package SelveVik;

import java.util.List;

final class AliasFormulaTask
  extends ElementProcessor
{
  public AliasFormulaTask(SchemaLookup paramMetadataSource4, List<Exception> paramList)
  {
    super(OptionKey.FormulaAlias, paramMetadataSource4, paramList);
  }
  
  @Override
  protected boolean supports(ResultNode paramResultNode)
  {
    if (!(paramResultNode instanceof BoundedRowSet)) {
      return false;
    }
    return paramResultNode.createEntries().size() != 0;
  }
  
  @Override
  public void handle(ResultNode paramResultNode, StatementScope paramQueryContext3)
  {
    // The visitor gets no parent handler, so its failures are collected only in the shared errors
    // list.
    new UnnamedColumnVisitor(null, errors).runWithFallback(paramResultNode, target, paramQueryContext3);
  }
}
