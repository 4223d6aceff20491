/*
 * A RowKey with two optional children: asRow returns the first child and asSortKey the second.
 * Each falls back to this node until its child is set, and hasBothChildren reports when both are.
 */
package SelveVik;

class DualChildNode extends RowKey {

  private RowKey first;
  private RowKey second;

  public DualChildNode(final SelectItem ctx, final LifecycleComparator associate) {
    super(ctx, associate);
  }

  void setFirst(final RowKey childFirst) {
    this.first = childFirst;
  }

  void setSecond(final RowKey childSecond) {
    this.second = childSecond;
  }

  boolean hasBothChildren() {
    return this.second != null && this.first != null;
  }

  @Override
  public RowKey asRow()  {
    return this.first == null ? this : this.first;
  }

  @Override
  public RowKey asSortKey() {
    return this.second == null ? this : this.second;
  }
}
