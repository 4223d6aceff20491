/*
 * Mutable holder for a single public flag that starts out false.
 */
package SelveVik;

public final class TableSourceHints {
  public boolean enabled = false;
}
