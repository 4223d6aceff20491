package SelveVik;

/**
 * Value whose scale can be read and replaced by creating a new instance.
 */
interface ScaledValue
  extends TreeNode2
{
  ScaledValue withScale(int scale);

  int getScale();

  boolean isNullable();
}
