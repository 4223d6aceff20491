/*
 * Holds one TreeNode2 value on a CountingState: reset sets it to 0 and clears the content, and
 * newInstance copies the content and wraps the value's data in a new node.
 */
package SelveVik;

public class ValueNode extends CountingState {
  TreeNode2 value2;

  public ValueNode() {
    super(null);
    reset();
  }

  @Override
  protected void onReset() {
    value2 = new BaseNode2(Double.valueOf(0));
    setContent(null);
  }

  @Override
  protected CountingState newInstance() {
    ValueNode vn = new ValueNode();
    vn.setContent(getContent());
    vn.value2 = new BaseNode2(value2.getData());
    return vn;
  }

  public TreeNode2 getValue() {
    return value2;
  }

  public void setValue(TreeNode2 value) {
    this.value2 = value;
  }
}
