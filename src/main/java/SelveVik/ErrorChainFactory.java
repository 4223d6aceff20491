package SelveVik;

import java.sql.SQLFeatureNotSupportedException;

/**
 * Static helpers that build, wrap and classify the driver's errors. Errors are carried as
 * {@link ErrorChainException}s; the work is shared with {@link SqlExceptions}.
 */
public class ErrorChainFactory {

	/** Value of the "exception.code" property of an error for a feature the driver lacks. */
	public static final String NOT_SUPPORTED_CODE = "Not Supported Exception";

	/** Value of the "exception.code" property of an error for a table or key that is not there. */
	public static final String NOT_FOUND_CODE = "404";

	protected ErrorChainFactory() {
	}

	/**
	 * Translates a message and fills its {0}-style placeholders.
	 */
	public static String format(String message, Object... args) {
		return FunctionErrorMessages.format(message, args);
	}

	public static String formatMessage(String message) {
		return format(message);
	}

	public static String localize(String message) {
		return format(message);
	}

	public static ErrorChainException create(String message, Object... args) {
		return create(new ErrorDetails.Builder().setMessage(format(message, args)).buildWithDefaultCategory());
	}

	public static ErrorChainException create(ErrorDetails details) {
		return SqlExceptions.newChain(details);
	}

	public static CodedException2 create(Throwable cause) {
		return wrap(cause);
	}

	public static ErrorChainException createError(String message, Object... args) {
		return create(message, args);
	}

	public static ErrorChainException createException(String message, Object... args) {
		return create(message, args);
	}

	public static ErrorChainException unsupported(String message, String detail) {
		return create(new ErrorDetails.Builder().setMessage(format(message)).setDetail(detail)
				.putProperty("exception.code", NOT_SUPPORTED_CODE).buildWithDefaultCategory());
	}

	/**
	 * A coded exception is returned as it is; anything else is wrapped with its own message.
	 */
	public static CodedException2 wrap(Throwable cause) {
		return SqlExceptions.asCodedException(cause);
	}

	public static ErrorChainException wrap(Exception cause, ErrorDetails details) {
		return SqlExceptions.wrapPlain(details, cause);
	}

	public static ErrorChainException toSqlException(ErrorDetails details) {
		return SqlExceptions.newChain(details);
	}

	public static ErrorChainException toSqlException(Exception cause, ErrorDetails details) {
		return SqlExceptions.wrapException(details, cause);
	}

	public static CodedException2 toSqlException(Exception cause, ErrorCategory category) {
		return SqlExceptions.asCodedException(cause, category);
	}

	/**
	 * The SQL state error that one entry of a chain maps to, or null when it maps to none.
	 */
	public static SqlStateException toSqlException(ErrorDetails details, ErrorChainException chain) {
		return SqlExceptions.toSqlException(details, chain);
	}

	public static String messageOf(Exception e) {
		return SqlExceptions.getExceptionMessage(null, e);
	}

	/**
	 * The authorization error (SQL state 42506) within the chain of e, or null; such an error is
	 * worth a retry with a new token.
	 */
	public static SqlStateException fromException(Exception e) {
		if (e instanceof ErrorChainException) {
			ErrorChainException chain = (ErrorChainException) e;
			for (ErrorDetails details : chain.getEntries()) {
				SqlStateException sce = SqlExceptions.toSqlException(details, chain);
				if (sce != null && "42506".equals(sce.getSqlState()))
					return sce;
			}
		}
		return null;
	}

	/**
	 * The first exception in the cause chain of e that reports a key or table not found, or null.
	 */
	public static Exception findCause(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof Exception && hasCode(t, NOT_FOUND_CODE))
				return (Exception) t;
			if (t.getCause() == t)
				break;
		}
		return null;
	}

	public static boolean isTableNotFound(Exception e) {
		return hasCode(e, NOT_FOUND_CODE);
	}

	public static boolean isNotSupportedError(Exception e) {
		if (e instanceof SQLFeatureNotSupportedException || e instanceof UnsupportedOperationException)
			return true;
		String code = SqlExceptions.getExceptionCode(null, e);
		return NOT_SUPPORTED_CODE.equals(code) || code.endsWith("No Support Exception");
	}

	/**
	 * Errors after which a metadata listing ends with no rows instead of failing.
	 */
	public static boolean isIgnorable(Exception e) {
		return isTableNotFound(e) || isNotSupportedError(e);
	}

	private static boolean hasCode(Throwable e, String code) {
		return code.equals(SqlExceptions.getExceptionCode(null, e));
	}
}
