package SelveVik;

import java.util.List;

/**
 * A plain list of queries as one node: the slices of a sliced query, run and united by
 * SlicedResult.
 */
class CloneableCriteriaList
  extends CompositeNode
{
  /**
   * Deep copy: each child is cloned, then copyFrom copies the remaining state.
   */
  @Override
  public java.lang.Object clone()
  {
    CloneableCriteriaList list = new CloneableCriteriaList();
    List<BoundedRowSet> arr = getChildRowSets();
    for (BoundedRowSet item : arr)
    {
      list.addChild((BoundedRowSet) item.clone());
    }
    list.copyFrom(this);
    return list;
  }
}
