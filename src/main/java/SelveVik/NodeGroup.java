/*
 * Group node in a composite of BoundedRowSet children that carries a fixed order number. clone
 * builds a new group with the same order, adds a clone of each child, then calls copyFrom so the
 * rest of the base state follows.
 */
package SelveVik;

import java.util.List;

class NodeGroup
  extends CompositeNode
{
  private int order;
  
  public NodeGroup(int groupOrder)
  {
    order = groupOrder;
  }
  
  @Override
  public java.lang.Object clone()
  {
    NodeGroup group = new NodeGroup(order);
    List<BoundedRowSet> arr = getChildRowSets();
    for (BoundedRowSet item : arr)
    {
      group.addChild((BoundedRowSet) item.clone());
    }
    group.copyFrom(this);
    return group;
  }
  
  public int getOrder()
  {
    return order;
  }
}
