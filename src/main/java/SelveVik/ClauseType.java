/*
 * Names the SQL clause kinds a rewrite can target, plus NONE.
 */
package SelveVik;

public enum ClauseType {
  NONE,
  COLUMNS,
  TABLE,
  CRITERIA,
  GROUPBY,
  WITH,
  HAVING,
  ORDERBY,
  NESTED_QUERY,
  OFFSET,
  LIMIT,
  VALUES
}
