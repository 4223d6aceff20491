/*
 * A Hashtable keyed by the lowercase "name->alias" of an expression, so lookups ignore case. A
 * null argument is ignored on add and returns null on find.
 */
package SelveVik;

import java.util.Hashtable;

public class RelationshipMap extends Hashtable<String,DelegatingStatement>
{
  private static String keyOf(SqlExpression f)
  {
    return (f.getName() + "->" + f.getAlias()).
        toLowerCase();
  }

  public DelegatingStatement findRelationship(
      SqlExpression relationship)
  {
    if (relationship == null)
      return null;

    return this.get(keyOf(relationship));
  }

  public void addRelationship(
      DelegatingStatement relationship)
  {
    if (relationship == null)
      return;

    this.put(keyOf(relationship), relationship);
  }
}
