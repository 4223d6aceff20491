/*
 * Kinds of schema change: column edits, table renames, and constraints.
 */
package SelveVik;

public enum CommandType {
  ADD_COLUMN,
  ALTER_COLUMN,
  DROP_COLUMN,
  RENAME_COLUMN,
  RENAME_TABLE,
  ADD_FOREIGN_KEY,
  DROP_CONSTRAINT,
  ADD_CONSTRAINT
}
