package SelveVik;

/**
 * Represents an expression node.
 */
public interface ExpressionNode extends HeaderField {

  /**
   * Clears the values held by this node.
   */
  public void clearValues();

  @Override
  public int size();

  @Override
  public int hashCode();

  public HeaderField getParent();

  public void setParent(HeaderField headerAttributes);
}
