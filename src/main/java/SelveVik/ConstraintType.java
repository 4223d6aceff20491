/*
 * Names four table constraint kinds: unique, primary key, foreign key, check.
 */
package SelveVik;

public enum ConstraintType
{
  UNIQUE,
  PRIMARY_KEY,
  FOREIGN_KEY,
  CHECK;
}
