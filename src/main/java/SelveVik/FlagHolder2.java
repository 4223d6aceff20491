package SelveVik;

/**
 * Holds one flag that starts false.
 */
public final class FlagHolder2 {
  public boolean enabled = false;
}
