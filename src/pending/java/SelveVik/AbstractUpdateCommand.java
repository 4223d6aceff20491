package SelveVik;

/**
 * Base for update commands. Attaching a child node does nothing.
 */
public abstract class AbstractUpdateCommand extends AbstractNode implements Marker4
{
  @Override
  protected void onChildAttached(AbstractNode child) {
  }

  public abstract boolean canHandle(boolean enabled);
  public abstract void execute(ExpressionVisitor visitor) throws Exception;
  public abstract TypedValue createAction(boolean enabled);
}
