package SelveVik;

/**
 * Callback taking two strings.
 */
interface StringPairConsumer {
  /**
   * Receives two strings in order.
   */
  void accept(String first, String second);
}
