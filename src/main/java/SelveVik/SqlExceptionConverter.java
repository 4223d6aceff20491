package SelveVik;

import java.sql.SQLException;

/**
 * Turns this exception into a java.sql.SQLException with the same message, SQL state and cause.
 */
public class SqlExceptionConverter extends SqlStateException {
	public SqlExceptionConverter(int kind, String sqlState, int errorCode, String message) {
		super(kind, sqlState, errorCode, message);
	}

	@Override
	public SQLException toSqlException() {
		return new SQLException(this.getMessage(), this.getSqlState(), this.getCause());
	}
}
