/*
 * Base for window functions in queries: a factory checks where the call sits and builds the
 * matching window operator, and subclasses evaluate from the values computed by the child nodes.
 * Children are bound in bindColumn and evaluated in order, either per item or over the whole
 * sequence.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public abstract class WindowFunction extends NodeBinding {
  public static FlagHolder createWindowFunction(FunctionCallExpr sourceExpression, SqlExpression node) throws Exception {
    // For a constant node the walk goes up to the root. If the root is not distinct the call is
    // refused, naming the HAVING clause when the root is nested and the WHERE clause otherwise.
    if (node != null && node.isConstant()) {
      SqlExpression root = node;
      while (root.getParent() != null) {
        root = root.getParent();
      }
      if (!root.isDistinct()) {
        throw SqlExceptions.create(new ErrorDetails(393217, "Window function is not allowed in " + (
              (root.isNested()) ? "HAVING clause" : "WHERE clause")));
      }
    } 

    // Names are matched ignoring case; any name other than TumblingWindow or HoppingWindow is an
    // error.
    if (StringUtils.equalsIgnoreCase(sourceExpression.getName(), "TumblingWindow")) {
      return new TumblingWindowOperator(sourceExpression, node);
    }
    if (StringUtils.equalsIgnoreCase(sourceExpression.getName(), "HoppingWindow")) {
      return new HoppingWindow(sourceExpression, node);
    }
    
    throw SqlExceptions.create(new ErrorDetails(393220, "Unsupported windowing function " + sourceExpression
          .getName()));
  }

  protected abstract TreeNode2 evaluateWithArgs(List<TreeNode2> paramList, Object paramObject) throws Exception;

  protected abstract TreeNode2 evaluateWithoutArgs(List<TreeNode2> paramList) throws Exception;

  private FunctionCallExpr spec;

  public FunctionCallExpr getSpec() {
    return this.spec;
  }

  /** The window function's name as written in the call, e.g. HoppingWindow. */
  @Override
  public String getName() {
    return this.spec.getLocalName();
  }

  protected WindowFunction(FunctionCallExpr spec, String name, SqlExpression group) {
    super(spec, name, group);
    this.spec = spec;
  }

  @Override
  protected ResultColumnInfo bindColumn(QueryExecutionContext connection) throws Exception {
    for (FlagHolder cursor : getChildren()) {
      cursor.accept(connection);
    }
    // No column information is produced; binding only visits the children.
    return null;
  }

  @Override
  protected TreeNode2 evaluateWithState(ElementList sequence, ResultColumnInfo state) throws Exception {
    List<TreeNode2> values = new ArrayList<TreeNode2>();
    for (FlagHolder cursor : getChildren()) {
      values.add(cursor.evaluate(sequence));
    }
    // Per-item evaluation passes null as the extra argument.
    return evaluateWithArgs(values, null);
  }

  @Override
  protected TreeNode2 evaluateDirectWithState(ElementList sequence, ResultColumnInfo state) throws Exception {
    List<TreeNode2> values = new ArrayList<TreeNode2>();
    for (FlagHolder cursor : getChildren()) {
      values.add(cursor.evaluateAll(sequence));
    }
    return evaluateWithoutArgs(values);
  }
}
