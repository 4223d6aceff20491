package SelveVik;

/**
 * Command-line values as the parser keeps them.
 */
final class ArgumentValues {
  private ArgumentValues() {
  }

  /**
   * Drops one pair of double quotes around the whole value, which a launcher may pass on
   * unstripped.
   */
  static String parse(String arg) {
    if (arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\"") && arg.indexOf('"', 1) == arg.length() - 1)
      return arg.substring(1, arg.length() - 1);
    return arg;
  }
}
