package SelveVik;

/**
 * Pairs a numeric error code with a SQLSTATE; several codes share "42000".
 */
public class MySqlErrorCode {
	public static MySqlErrorCode generalError = new MySqlErrorCode(1003, "HY000", "");
	public static MySqlErrorCode unknownError = new MySqlErrorCode(1037, "HY001", "");
	public static MySqlErrorCode connectionLost = new MySqlErrorCode(1043, "08S01", "");
	public static MySqlErrorCode syntaxError = new MySqlErrorCode(1064, "42000", "");
	public static MySqlErrorCode disallowedCommand = new MySqlErrorCode(1148, "42000", "");
	public static MySqlErrorCode serverGone = new MySqlErrorCode(1047, "08S01", "");
	public static MySqlErrorCode unsupportedOperation = new MySqlErrorCode(1314, "0A000", "");
	public static MySqlErrorCode accessDenied = new MySqlErrorCode(1045, "28000", "");
	public static MySqlErrorCode invalidStatement = new MySqlErrorCode(2001, "42000", "");
	public static MySqlErrorCode disallowedStatement = new MySqlErrorCode(1149, "42000", "");

	private int code;
	private String sqlState;
	private String message;

	public MySqlErrorCode(int code, String sqlState, String message) {
		this.code = code;
		this.sqlState = sqlState;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getSqlState() {
		return sqlState;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Returns a copy, so the shared static instances are never changed.
	 */
	public MySqlErrorCode withMessage(String message) {
		return new MySqlErrorCode(code, sqlState, message);
	}
}
