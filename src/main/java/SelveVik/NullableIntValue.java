/*
 * Wraps a tree node with an int that getDeclaredType reports and a not-null flag that goes to
 * TypeConstants.
 */
package SelveVik;

/**
 * The Nullable Integer Value for Tree Node
 */
public class NullableIntValue extends TypeConstants implements TreeNode2 {

  private int value;

  public NullableIntValue(Object node) {
    this(node, -99, false);
  }

  public NullableIntValue(Object node, int value, boolean isNotNull) {
    super(node, isNotNull);
    this.value = value;
  }

  @Override
  public int getDeclaredType() {
    return value;
  }

  protected NullableIntValue copyWith(int value, boolean isNotNull) {
    // Copying requires a non-null source; the copy keeps the node and takes the new value and
    // flag.
    Assertions.check(!isNull(), "When copied, the value must be not null");
    return new NullableIntValue(getNode(), value, isNotNull);
  }

}
