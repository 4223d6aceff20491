/*
 * Database error exception that also implements the driver's IDriverSQLException interface.
 */
package SelveVik;

import cdata.jdbc.xbase.IDriverSQLException;

public class DriverSqlException extends DbErrorException implements IDriverSQLException {
    public DriverSqlException(ErrorChainException message) {
        super(message);
    }
}
