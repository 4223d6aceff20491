/*
 * Holds a start and end integer pair, both zero initially.
 */
package SelveVik;

class Range {

  int start = 0;
  int end = 0;

}
