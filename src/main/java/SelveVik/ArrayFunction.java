/*
 * Reduces an array of doubles to one double, and may throw.
 */
package SelveVik;

interface ArrayFunction
{
  double apply(double[] values)
    throws Exception;
}
