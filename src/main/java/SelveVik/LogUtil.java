package SelveVik;

/**
 * Writes one plain message to a connection's logger.
 */
final class LogUtil {

	private LogUtil() {
	}

	/**
	 * Logs the message at the given level under the general category; a null logger logs nothing.
	 */
	static void write(int level, String message, ConnectionLogger logger) {
		if (logger != null) {
			logger.logMessage(level, LogCategory.GENERAL, message);
		}
	}
}
