package SelveVik;

import java.sql.SQLException;

/**
 * Turns this exception into a java.sql.SQLException with the same message, SQL state and cause.
 */
public class SqlExceptionConverter extends SqlStateException {
	@Override
	public SQLException toSqlException() {
		return new SQLException(this.getMessage(), this.getSqlState(), this.getCause());
	}
}
