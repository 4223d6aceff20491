package SelveVik;

import java.util.List;

/**
 * Applies the negation rewrite to criteria elements.
 */
final class CriteriaTask extends ElementProcessor 
{
  public CriteriaTask(MetadataSource4 metadataSource,
       List<Exception> errors)
  {
    super(ElementKind.Criteria,metadataSource,errors);
  }

  @Override
  public void handle(BaseCommand baseCommand, QueryContext3 context)
  {
    QueryObject queryObject = new QueryObject(baseCommand);

    try
    {
      NegationRewriter rewriter = new NegationRewriter();
      rewriter.rewrite(queryObject);
    }
    catch (Exception exception)
    {
      // Failures are collected in the shared list instead of thrown, so later elements are still
      // processed.
      errors.add(exception);
    }
  }

  @Override
  protected boolean supports(BaseCommand element)
  {
    return hasNamedContent(element);
  }
}
