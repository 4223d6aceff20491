package SelveVik;

import java.sql.SQLException;

/**
 * toString prefers the SQL state and falls back to the numeric class code when the state is empty.
 */
public abstract class SqlStateException extends CodedException2 {

	protected int errorCode;
	protected String sqlState;

	public String getSqlState() {
		return this.sqlState;
	}

	public abstract SQLException toSqlException();

	@Override
	public String toString() {
		if (!StringUtil.isEmpty(this.sqlState)) {
			return "SQLState " + this.sqlState + ": " + getMessage();
		}
		return "Class " + this.errorCode + " error: " + getMessage();
	}
}
