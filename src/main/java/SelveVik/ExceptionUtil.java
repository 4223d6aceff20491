package SelveVik;

import java.sql.SQLWarning;

/**
 * Tests on the exceptions the metadata calls raise.
 */
final class ExceptionUtil {
  private ExceptionUtil() {
  }

  /**
   * A warning (java.sql.SQLWarning) rather than an error; metadata calls log it at a lower level.
   */
  static boolean isWarning(Throwable e) {
    return e instanceof SQLWarning;
  }
}
