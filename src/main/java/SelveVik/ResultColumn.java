/*
 * Immutable result column that pairs an expression with a sort order and visible and sortable
 * flags. clone builds a new column sharing the same expression and order objects.
 */
package SelveVik;

public class ResultColumn implements Copyable{
  private final AbstractNode expression;
  private final SortOrder alias;
  private final boolean visible;
  private final boolean sortable;

  public ResultColumn(AbstractNode expression, SortOrder alias, boolean visible, boolean sortable){
    this.expression = expression;
    this.alias = alias;
    this.visible = visible;
    this.sortable = sortable;
  }

  /**
   * The name comes from a named type's local name or a named value's string value. Any other
   * expression has no name, so the result is null.
   */
  public String getName(){
    if( expression instanceof NamedTypeBase){
      return ((NamedTypeBase) expression).getLocalName();
    }

    if(expression instanceof NamedValueRef){
      return ((NamedValueRef)expression).getValue().asString("");
    }

    return null;
  }

  public SortOrder getAlias(){
    return this.alias;
  }

  public AbstractNode getExpression(){
    return this.expression;
  }

  public boolean isVisible(){
    return this.visible;
  }

  public boolean isSortable(){
    return this.sortable;
  }

  @Override
  public Object clone(){
    return new ResultColumn(this.expression, this.alias, this.visible, this.sortable);
  }
}
