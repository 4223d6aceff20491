package SelveVik;

class InListExpression extends AbstractCompositeFilter {

  private TreeNode2 current;

  public InListExpression(SqlExpression parent) {
    super("IN(targets)", parent, true);
  }

  public AbstractNode[] buildTargets(PacketVisitor tracer) throws Exception {
    // The array size matches the number of children, which holds because any child that is not a
    // SelectItem throws before the array is returned.
    AbstractNode[] targets = new AbstractNode[size()];
    int i = 0;
    for (TreeNode2 sub : this) {
      if (sub instanceof SelectItem) {
        targets[i++] = ((SelectItem)sub).getSecondaryBuffer();
      }
      else {
        String message = "Unsupported expression is used as an argument of the [IN (SELECT ] criteria.";
        tracer.visitTextNode(message, OutputCategory.WARNING);
        // A single unsupported child aborts the whole list; a warning is traced first so the cause
        // is visible.
        throw ErrorChainFactory.create(new ErrorDetails(393217, message));
      }
    }
    return targets;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean isNested() {
    SqlExpression root = this;
    while (root.getParent() != null) {
      root = root.getParent();
    }
    // Only a descendant can be nested: the root itself always returns false, and otherwise the
    // answer is the root's own.
    return root != this && root.isNested();
  }

  @Override
  public boolean isOpen() {
    // The list counts as open if at least one child cursor is open.
    for (FlagHolder target : getChildren()) {
      if (target.isOpen()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ElementList2 copyWith(boolean needsRedraw) {
    // With more than one target the values form a row, which is never negated, so needsRedraw
    // is then not used.
    if (size() > 1) {
      return super.copyWith(false);
    }
    return super.copyWith(needsRedraw);
  }

  @Override
  protected void cacheResult(TreeNode2 node) {
    // The current node is recorded only while aggregating; otherwise getCurrent keeps its earlier
    // value.
    if (isAggregate()) {
      current = node;
    }
  }

  @Override
  protected TreeNode2 getCachedResult() {
    return current;
  }
}
