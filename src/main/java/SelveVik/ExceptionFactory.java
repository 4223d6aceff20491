package SelveVik;

import java.sql.SQLException;

/**
 * Turns a chained driver error into the SQLException handed to JDBC callers.
 */
public interface ExceptionFactory {
  public SQLException createException(ErrorChainException error);
}
