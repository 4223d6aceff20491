/*
 * Holds shared long values for zero, minus one and one as non-final static fields.
 */
package SelveVik;

class LongConstants
{
  public static long ZERO = 0;
  public static long MINUS_ONE = -1;
  public static long ONE = 1;
}
