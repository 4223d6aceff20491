/*
 * DistinctValueMap built with -99 whose contains is a plain containsKey lookup.
 */
package SelveVik;

class SafeKeyMap extends DistinctValueMap
{
  public SafeKeyMap(QueryExecutionContext con)
  {
    super(-99, con);
  }

  @Override
  public boolean contains(TreeNode2 key)
  {
    return containsKey(key);
  }
}
