package SelveVik;

/**
 * Like an int supplier, but it may throw checked exceptions.
 */
interface ThrowingIntSupplier {
  /**
   * Gets a result.
   *
   * @return a result
   */
  int getAsInt() throws Exception;
}
