package SelveVik;

/**
 * Pairs a numeric error code with a SQLSTATE; several codes share "42000".
 */
public class ErrorCode2 {
	public static ErrorCode2 generalError = new ErrorCode2(1003, "HY000", "");
	public static ErrorCode2 unknownError = new ErrorCode2(1037, "HY001", "");
	public static ErrorCode2 connectionLost = new ErrorCode2(1043, "08S01", "");
	public static ErrorCode2 syntaxError = new ErrorCode2(1064, "42000", "");
	public static ErrorCode2 disallowedCommand = new ErrorCode2(1148, "42000", "");
	public static ErrorCode2 serverGone = new ErrorCode2(1047, "08S01", "");
	public static ErrorCode2 unsupportedOperation = new ErrorCode2(1314, "0A000", "");
	public static ErrorCode2 accessDenied = new ErrorCode2(1045, "28000", "");
	public static ErrorCode2 invalidStatement = new ErrorCode2(2001, "42000", "");
	public static ErrorCode2 disallowedStatement = new ErrorCode2(1149, "42000", "");

	private int code;
	private String sqlState;
	private String message;

	public ErrorCode2(int code, String sqlState, String message) {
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
	public ErrorCode2 withMessage(String message) {
		return new ErrorCode2(code, sqlState, message);
	}
}
