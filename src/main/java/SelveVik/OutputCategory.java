/*
 * Enumerates the five output categories in their declared order.
 */
package SelveVik;

public enum OutputCategory
  {
    INFO, ACTION, WARNING, SLICE, COMMENTS
  }
