/*
 * Holds the two operand nodes of a binary operator and forwards visiting, child listing and
 * evaluation to them, so subclasses supply only the operator through operate and operateAlt.
 * Operands are installed by setLeft and setRight or swapped by replaceChild, and each of these
 * clears the cached child list so getChildren rebuilds it. Both evaluation paths require both
 * operands to be set.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for operator expressions that have a left and right operand.
 */
public abstract class BinaryOperatorExpression extends AbstractNamedExpr {
  private FlagHolder left;
  private FlagHolder right;
  /**
   * Built lazily by getChildren; null means it must be rebuilt on the next call.
   */
  private List<FlagHolder> childrenCache;

  protected BinaryOperatorExpression(String name, SqlExpression cursorContext) {
    super(name, cursorContext);
  }

  void setLeft(FlagHolder left) {
    this.left = left;
    childrenCache = null;
  }

  void setRight(FlagHolder right) {
    this.right = right;
    childrenCache = null;
  }

  FlagHolder getLeft() {
    return left;
  }

  FlagHolder getRight() {
    return right;
  }

  @Override
  public void replaceChild(FlagHolder oldChild, FlagHolder newChild) {
    // Both checks run, so a node used as both operands is replaced on both sides.
    if (left == oldChild) {
      setLeft(newChild);
    }
    if (right == oldChild) {
      setRight(newChild);
    }
  }

  @Override
  public boolean isAggregate() {
    // A missing operand counts as aggregate, so a node with no operands reports true.
    return (left == null || left.isAggregate()) && (right == null || right.isAggregate());
  }

  @Override
  public void accept(QueryExecutionContext exec) throws Exception {
    if (left != null) {
      left.accept(exec);
    }
    if (right != null) {
      right.accept(exec);
    }
  }

  @Override
  public List<FlagHolder> getChildren() {
    if (childrenCache != null) {
      return childrenCache;
    }
    // With neither operand set, the cache stays null and null is returned, not an empty list.
    if (left != null || right != null) {
      childrenCache = new ArrayList<FlagHolder>();
      if (left != null) {
        childrenCache.add(left);
      }
      if (right != null) {
        childrenCache.add(right);
      }
    }
    return childrenCache;
  }

  @Override
  protected TreeNode2 computeValue(ElementList header) throws Exception {
    Assertions.check(left != null && right != null);
    return operate(left.evaluate(header), right.evaluate(header));
  }

  @Override
  public TreeNode2 evaluateAll(ElementList header) throws Exception {
    Assertions.check(left != null && right != null);
    // Mirrors computeValue but combines each operand's evaluateAll result through operateAlt.
    return operateAlt(left.evaluateAll(header), right.evaluateAll(header));
  }

  /**
   * The subclass must implement this method to perform the operation.
   *
   * @param leftValue  the left value
   * @param rightValue the right value
   * @return the result of the operation
   */
  protected abstract TreeNode2 operate(TreeNode2 leftValue, TreeNode2 rightValue);

  protected abstract TreeNode2 operateAlt(TreeNode2 leftValue, TreeNode2 rightValue);
}
