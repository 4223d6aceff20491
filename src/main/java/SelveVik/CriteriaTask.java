/*
 * Rewrites negations in criteria statements: handle wraps the node in an SqlStatement and runs a
 * NegationRewriter on it, recording failures in the errors list given to the constructor instead
 * of throwing; supports accepts elements that hasNamedContent approves.
 */
package SelveVik;

import java.util.List;

final class CriteriaTask extends ElementProcessor 
{
  public CriteriaTask(SchemaLookup metadataSource,
       List<Exception> errors)
  {
    super(OptionKey.Criteria,metadataSource,errors);
  }

  @Override
  public void handle(ResultNode baseCommand, StatementScope context)
  {
    SqlStatement queryObject = new SqlStatement(baseCommand);

    try
    {
      NegationRewriter rewriter = new NegationRewriter();
      rewriter.rewrite(queryObject);
    }
    catch (Exception exception)
    {
      errors.add(exception);
    }
  }

  @Override
  protected boolean supports(ResultNode element)
  {
    return hasNamedContent(element);
  }
}
