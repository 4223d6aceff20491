/*
 * Base for update-command query nodes: isConstant and getValue both call the subclass hooks with
 * false, so subclasses define canHandle, createAction and execute.
 */
package SelveVik;

public abstract class AbstractUpdateCommand extends AbstractNode implements QueryModelElement
{
  @Override
  protected void onChildAttached(AbstractNode child) {
  }

  /**
   * Constant when the condition folds in the non-strict mode.
   */
  @Override
  public boolean isConstant() {
    return canHandle(false);
  }

  @Override
  public TypedValue getValue() {
    return createAction(false);
  }

  public abstract boolean canHandle(boolean enabled);
  public abstract void execute(ExpressionVisitor visitor) throws Exception;
  public abstract TypedValue createAction(boolean enabled);
}
