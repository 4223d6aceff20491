package SelveVik;

/**
 * Message helpers for the script engine's error reports.
 */
final class ExceptionUtils {
	private ExceptionUtils() {
	}

	/**
	 * The message of an exception, or its class name when it has none.
	 */
	static String messageOf(Throwable e) {
		return StringUtil.getMessage(e);
	}
}
