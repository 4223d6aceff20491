package SelveVik;

import java.sql.SQLException;

/**
 * toString prefers the SQL state and falls back to the numeric class code when the state is empty.
 */
public abstract class SqlStateException extends CodedException2 {

	/**
	 * Which java.sql exception class the state maps to (see SqlExceptionUtils.mapError).
	 */
	protected int kind;
	protected int errorCode;
	protected String sqlState;

	protected SqlStateException(int kind, String sqlState, int errorCode, String message) {
		super(String.valueOf(errorCode), message);
		this.kind = kind;
		this.sqlState = sqlState;
		this.errorCode = errorCode;
	}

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
