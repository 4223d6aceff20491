/*
 * Replaces table references that name a rule definition with that rule's query. When a SelectQuery
 * or CompositeSelect is walked, its child FunctionDescriptors are taken off the node and stored by
 * lower-cased name; each later table reference with a matching name is rebuilt around the rule's
 * query, which this rewriter walks once and caches. A name met again while its own rule is being
 * walked is left as is and flags the result as self-referencing. Column and not-null expressions
 * whose source alias names a rule are rebuilt around the rule's query as well.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Iterator;

class ReferenceRewriter extends StatementRewriter
{
  /**
   * Null until the first node with children is walked; a later rule with the same lower-cased name
   * replaces the earlier one.
   */
  private Hashtable<String, FunctionDescriptor> rewriteRules = null;

  private Hashtable<String, BoundedRowSet> resolvedCache = new Hashtable();

  /**
   * Holds a name only while its rule is being walked: 0 on entry, 1 once the same name turns up
   * inside.
   */
  private Hashtable<String, Integer> cacheHitCounts = new Hashtable();

  private boolean rewritten = false;

  @Override
  protected boolean walkElement(ResultNode node) throws Exception
  {
    if ( ( !( node instanceof SelectQuery ) )
        && ( !( node instanceof CompositeSelect ) ) )
    {
      return false;
    }
    CloneableList<FunctionDescriptor> children = node.getChildren();
    boolean res = false;
    if (children != null)
    {
      loadRules(children);

      node.setChildren(null);
      res = true;
    }
    // True when rules were taken from the node, even if the base walk changes nothing.
    return super.walkElement(node) || res;
  }

  @Override
  protected TableSource rewriteSelect(TableSource reference)
      throws Exception
  {
    TableSource result = super.rewriteSelect(reference);
    FunctionDescriptor rule = findRule(result.getName());
    if (rule != null)
    {
      // Example: for rule "t" whose query refers to "T", the outer call stores t=0 and walks the
      // rule; the inner call finds t, sets it to 1 and keeps its reference, so selfReferenced is
      // true and a CompositeSelect result is wrapped with that flag; later references to t reuse
      // the cached row set.
      String str = result.getName().toLowerCase();

      // a name met again while it is still being resolved is marked as self-referencing
      if ( !this.cacheHitCounts.containsKey( str ) )
      {
        BoundedRowSet rowSet = this.resolvedCache.get(str);
        if (rowSet == null)
        {
          this.cacheHitCounts.put(str, Integer.valueOf(0));
          rowSet = walkQuerySpecification(rule.getOptions());
          boolean selfReferenced = this.cacheHitCounts.get(str).intValue() > 0;
          this.cacheHitCounts.remove(str);

          if ( ( rowSet instanceof CompositeSelect ) )
          {
            rowSet = new NamedFlagExpression(
                (CompositeSelect) rowSet, rule.getName(), selfReferenced );
          }
          this.resolvedCache.put(str, rowSet);
        }
        result = rebuildReference(result, rule.getName(),
            rowSet);
      }
      else
      {
        this.cacheHitCounts.put(str, Integer.valueOf(1));
      }
    }
    // Set for any reference that carries an applied function, whether or not a rule matched.
    if ( result.getAppliedFunction() != null )
    {
      this.rewritten = true;
    }
    return result;
  }

  @Override
  protected NamedTypeBase rewriteExpression(NamedTypeBase expression)
      throws Exception
  {
    if ( expression.getSourceNode() == null )
    {
      return expression;
    }
    String str = expression.getSourceNode().getAlias();
    if ( StringUtils.isEmpty(str) )
    {
      return expression;
    }
    FunctionDescriptor rule = findRule(str);
    if ( rule == null )
    {
      return expression;
    }
    NamedTypeBase result;
    if ( ( expression instanceof NotNullCriteria ) )
    {
      TableSource reference = rewriteSelect(expression
          .getSourceNode());
      // rewriteWithRule puts the rule's own options in place of the nested query rewriteSelect
      // set, so the rebuilt source carries the unwalked rule query.
      result = new NotNullCriteria( rewriteWithRule( reference, rule ) );
    }
    else if ( ( expression instanceof NamedColumn ) )
    {
      TableSource reference = rewriteSelect(expression.getSourceNode());

      result = new NamedColumn(rewriteWithRule(reference, rule),
        expression.getLocalName(), 
        expression.getNamespace(), 
        expression.getParentType(),
        expression.isRequired());
    }
    else
    {
      result = super.rewriteExpression(expression);
    }
    return result;
  }

  /**
   * A clone of the rule query is walked as its own statement by this rewriter, so references
   * inside it use the same rules and cache.
   */
  private BoundedRowSet walkQuerySpecification(BoundedRowSet rowSet)
      throws Exception
  {
    SqlStatement statement = new SqlStatement((ResultNode) rowSet.clone());
    walkStatement(statement);
    return statement.asSelect();
  }

  private void loadRules(CloneableList<FunctionDescriptor> rules)
  {
    if ( this.rewriteRules == null )
    {
      this.rewriteRules = new Hashtable();
    }
    Iterator iterator = rules.iterator();
    while ( iterator.hasNext() )
    {
      FunctionDescriptor rule = (FunctionDescriptor) iterator.next();
      String str = rule.getName().toLowerCase();
      this.rewriteRules.put( str, rule );
    }
  }

  private FunctionDescriptor findRule(String name)
  {
    return this.rewriteRules.get( name.toLowerCase() );
  }

  private TableSource rewriteWithRule(TableSource reference,
      FunctionDescriptor rule)
  {
    return rebuildReference( reference, rule.getName(),
        rule.getOptions() );
  }

  private TableSource rebuildReference(TableSource reference,
      String name, BoundedRowSet rowSet)
  {
    return TableSource.builderOf( reference.getSchema(), reference.getTable(),
        name ).setAlias( reference.getAlias() )
        .setFilter( reference.getFilter() ).setParent( reference.getParent() )
        .setNestedQuery( rowSet ).setValue( reference.getValue() )
        .setAppliedFunction( reference.getAppliedFunction() )
        .setCondition( reference.getCondition() ).build();
  }

  boolean isRewritten()
  {
    return this.rewritten;
  }
}
