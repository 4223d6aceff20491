package SelveVik;

/**
 * Looks up strings by key.
 */
public interface StringLookup {

  /**
   * @param message the key.
   * @return the string for the key.
   */
  public String lookup(String message);

  /**
   * @return the keys.
   */
  public String[] listKeys();
}
