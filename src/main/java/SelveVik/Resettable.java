package SelveVik;

/**
 * Defines an object that has a reset method.
 */
public interface Resettable
{
  /**
   * Resets the object.
   */
  void reset();
}
