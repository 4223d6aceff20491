package SelveVik;

public interface TreeNode2
{

  /**
   * Gets the data of the node.
   * @return the data object
   * @see TreeNode2#setData(Object)
   */
  public Object getData();

  /**
   * Sets the data of the node.
   * @param object the data
   * @see TreeNode2#getData()
   */
  public void setData(Object object);

  /**
   * Sets the owner
   * @param owner the owner
   */
  void setOwner(Object owner);

  /**
   * Gets whether the node is leaf
   * @return <code>true</code> if the node is a leaf, <code>false</code> otherwise
   */
  public boolean isLeaf();

  /**
   * Compares with an entry
   * @param entry the entry to compare to
   * @param context the context to use
   * @return the comparison result
   */
  public int compareWith(TreeNode2 entry, QueryExecutionContext context);

  /**
   * Gets the depth of the node.
   * @return the depth
   */
  int getDepth();

  /**
   * Gets the declared type (-99 when there is none).
   * @return the declared type
   */
  int getDeclaredType();

  /**
   * Gets the value; the same as the data.
   */
  default Object getValue() {
    // getValue and setValue route to getData and setData, so implementations override only those
    // two and both views stay the same.
    return getData();
  }

  /**
   * Sets the value; the same as setting the data.
   */
  default void setValue(Object value) {
    setData(value);
  }

}
