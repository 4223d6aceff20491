/*
 * Rejects a connection property name that is not in a given set by throwing a
 * SQLClientInfoException.
 */
package SelveVik;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Connection property validator utility class.
 */
public class ConnectionPropertyValidator
{
  protected ConnectionPropertyValidator()
  {
  }

  protected void checkProperty(HashSet pNames, String propName) throws SQLException
  {
    // The match is exact and case-sensitive; the exception carries SQL state "08001" and maps the
    // name to REASON_UNKNOWN_PROPERTY.
    if (!pNames.contains(propName))
    {
      String msg = MessageFormatter.format(JdbcMessages.INSTANCE, "'{0}' is not a valid connection property.", new String[]{propName});
      Hashtable reasons = new Hashtable();
      reasons.put(propName, ClientInfoStatus.REASON_UNKNOWN_PROPERTY);
      throw new SQLClientInfoException(msg, "08001", reasons);
    }
  }
}
