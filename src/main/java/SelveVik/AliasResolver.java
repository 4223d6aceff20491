/*
 * Resolves aliases across a select tree by rewriting predicates in place. A composite select is
 * split into its left and right sources, and each is handled the same way. A plain select has its
 * columns walked first. Its fallback and start condition are then passed through a
 * PredicateRewriter, and its root table source is rebuilt if any join argument in its filter chain
 * changed. resolveInner returns null when nothing changed, so callers keep the original objects.
 */
package SelveVik;

import java.util.List;

class AliasResolver
  extends ErrorTrappingHandler
{
  public AliasResolver(ErrorTrappingHandler paramErrorTrappingHandler, List<Exception> paramList)
  {
    super(paramErrorTrappingHandler, paramList);
  }
  
  @Override
  public void visit(ResultNode paramResultNode, SchemaLookup paramMetadataSource4, StatementScope paramQueryContext3)
    throws Exception
  {
    // Nodes that are not a BoundedRowSet are skipped without raising an error.
    if (!(paramResultNode instanceof BoundedRowSet)) {
      return;
    }
    if ((paramResultNode instanceof CompositeSelect))
    {
      visit(((CompositeSelect)paramResultNode).getLeftSource(), paramMetadataSource4, paramQueryContext3);
      visit(((CompositeSelect)paramResultNode).getRightSource(), paramMetadataSource4, paramQueryContext3);
      return;
    }
    // Any BoundedRowSet that is not a CompositeSelect is cast to SelectQuery here, and the cast
    // throws if it is some other type.
    SelectQuery localSelectSource = (SelectQuery)paramResultNode;
    new ResultNodeWalker(this, errors, paramMetadataSource4, paramQueryContext3).walkColumns(localSelectSource);
    // One rewriter serves both predicates; getResult is read straight after each apply, before the
    // next apply reuses the rewriter.
    PredicateRewriter localPredicateRewriter = new PredicateRewriter();
    
    AbstractUpdateCommand localFallback = localSelectSource.getFallback();
    if (localFallback != null)
    {
      localPredicateRewriter.apply(localFallback);
      // The rewritten result is attached whatever apply returned, unlike resolveInner, which uses
      // the result only when apply returns true.
      localSelectSource.attachFallback((AbstractUpdateCommand)localPredicateRewriter.getResult());
    }
    AbstractUpdateCommand localStartCondition = localSelectSource.getStartCondition();
    if (localStartCondition != null)
    {
      localPredicateRewriter.apply(localStartCondition);
      localSelectSource.setStartCondition((AbstractUpdateCommand)localPredicateRewriter.getResult());
    }
    TableSource localDomainName = localSelectSource.getRoot();
    if ((localDomainName != null) && (localDomainName.getFilter() != null))
    {
      // A null result means nothing in the nested filter chain changed, so the root is left as it
      // is.
      Argument localArgument = resolveInner(localDomainName.getFilter());
      if (localArgument != null) {
        localSelectSource.setRoot(TableSource.builderFrom(localDomainName).setFilter(localArgument).build());
      }
    }
  }
  
  /**
   * Recurses along Argument, then its target TableSource, then that source's filter Argument, and
   * so on. The recursion depth equals the filter nesting. Returns a fresh Argument when either the
   * condition or a nested filter changed, otherwise null.
   */
  private Argument resolveInner(Argument paramArgument)
    throws Exception
  {
    if (paramArgument != null)
    {
      TableSource localDomainName = paramArgument.getTarget();
      // Used as a flag: 0 means the target was kept and 1 means it was rebuilt with a new filter.
      int domainChanged = 0;
      if ((localDomainName != null) && (localDomainName.getFilter() != null))
      {
        Argument localArgument = resolveInner(localDomainName.getFilter());
        if (localArgument != null)
        {
          domainChanged = 1;
          localDomainName = TableSource.builderFrom(localDomainName).setFilter(localArgument).build();
        }
      }
      boolean conditionRewritten = false;
      PredicateRewriter localPredicateRewriter = null;
      if (paramArgument.getCondition() != null)
      {
        localPredicateRewriter = new PredicateRewriter();
        conditionRewritten = localPredicateRewriter.apply(paramArgument.getCondition());
      }
      // This branch also carries the rebuilt target when there is one, so a changed condition and
      // a changed nested filter are both kept.
      if (conditionRewritten) {
        return new Argument(paramArgument.getJoinType(), localDomainName, (AbstractUpdateCommand)localPredicateRewriter.getResult(), paramArgument.getUsing(), paramArgument.getOptions());
      }
      if (domainChanged != 0) {
        return new Argument(paramArgument.getJoinType(), localDomainName, paramArgument.getCondition(), paramArgument.getUsing(), paramArgument.getOptions());
      }
    }
    return null;
  }
}
