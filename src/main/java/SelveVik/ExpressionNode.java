/*
 * Expression element with a settable parent and a way to clear its values.
 */
package SelveVik;

/**
 * Represents an expression node.
 */
public interface ExpressionNode extends ElementList {

  public void clearValues();

  @Override
  public int size();

  @Override
  public int hashCode();

  public ElementList getParent();

  public void setParent(ElementList headerAttributes);
}
