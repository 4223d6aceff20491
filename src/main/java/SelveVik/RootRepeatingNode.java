package SelveVik;

/**
 * This class is a specialized list of objects that contains child nodes for a given parent.
 */
class RootRepeatingNode extends RepeatingNode
{
   /**
    * Initializes an empty root list.
    */
   public RootRepeatingNode()
   {
      // The root is created with the flag true, an empty name, and null for the remaining
      // arguments.
      super(true, "", null, null, null);
   }

   /**
    * Compare each child node by using the sort list.
    */
   @Override
   public int compareRows(ElementList2 sl, QueryExecutionContext context)
   {
      return compareWith(sl, context);
   }

   /**
    * Does not use node weight.
    */
   protected int nodeWeight(TreeNode2 node)
   {
      // Root lists give every node weight 0, so weight never affects their order.
      return 0;
   }

   /**
    * Adds root nodes directly; other nodes go through the base implementation.
    */
   @Override
   public void insert(TreeNode2 rn)
   {
      // Nested roots are added directly, without whatever super.insert does for ordinary nodes.
      if (rn instanceof RootRepeatingNode)
         add(rn);
      else
         super.insert(rn);
   }
}
