package SelveVik;

/**
 * Functional interface for row value evaluation
 */
public interface ValueEvaluator
  {
  /**
   * Returns a value computed from the row and the given aliases.
   */
  String evaluate(ResultRow a_resultRow, String[] a_aliases) throws CodedException2;
  }
