/*
 * Converts an ErrorChainException into a JDBC SQLException by wrapping it in a DriverSqlException.
 */
package SelveVik;

import java.sql.SQLException;

public class SqlExceptionFactory
  implements ExceptionFactory
{
  @Override
  public SQLException createException(ErrorChainException paramErrorChainException)
  {
    return new DriverSqlException(paramErrorChainException);
  }
}
