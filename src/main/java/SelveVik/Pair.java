/*
 * Holds two integers, first and second, set by the package-private constructor.
 */
package SelveVik;

/** Integer pair */
public class Pair
{
  int first;
  int second;
  
  Pair(int value1, int value2) {
    first = value1;
    second = value2;
  }
};
