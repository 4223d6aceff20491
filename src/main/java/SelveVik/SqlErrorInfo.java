package SelveVik;

/**
 * Information about a SQL error.
 */
public class SqlErrorInfo {

    /**
     * Formatted error info.
     */
    private String message;

    /**
     * the error code.
     */
    private int errorCode;

    /**
     * the SQLState.
     */
    private String sqlState;

    /**
     * the inner-most cause.
     */
    private Throwable cause;

    public SqlErrorInfo() {
        this(null, null, 0, null);
    }

    public SqlErrorInfo(String sqlState, String message, int errorCode, Throwable cause) {
        this.sqlState = sqlState;
        this.message = message;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    /**
     * Gets the SQLState.
     *
     * @return the SQLState.
     */
    public String getSqlState() {
        return sqlState;
    }

    /**
     * Gets the inner-most cause.
     *
     * @return the inner-most cause.
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * Gets the error message.
     *
     * @return the error message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the error code.
     *
     * @return the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
