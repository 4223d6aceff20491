package SelveVik;

/**
 * Receives transfer log entries.
 */
public interface TransferSink {
	/**
	 * Logs an entry.
	 * 
	 * @param date
	 *            the {@code String} date.
	 * @param time
	 *            the {@code int} time.
	 * @param pageNo
	 *            the {@code int} page number.
	 * @param message
	 *            the {@code String} message.
	 */
	public void logEntry(String date, int time, int pageNo, String message);

	/**
	 * Logs a string value.
	 * 
	 * @param date
	 *            the {@code String} date.
	 * @param time
	 *            the {@code int} time.
	 * @param entry
	 *            the {@code String} entry.
	 */
	public void logPair(String date, int time, String entry);

	/**
	 * Logs a warning message.
	 * 
	 * @param date
	 *            the {@code String} date.
	 * @param time
	 *            the {@code int} time.
	 * @param pageNo
	 *            the {@code int} page number.
	 * @param message
	 *            the {@code String} message.
	 */
	public void logWarning(String date, int time, int pageNo, String message);

	/**
	 * Logs an indexed value.
	 * 
	 * @param entry
	 *            the {@code int} entry.
	 * @param message
	 *            the {@code String} message.
	 */
	public void logCode(int entry, String message);

	/**
	 * Logs a structured entry.
	 * 
	 * @param prefix
	 *            the {@code int} prefix.
	 * @param status
	 *            the {@code String} status.
	 * @param pageNo
	 *            the {@code int} page number.
	 * @param date
	 *            the {@code String} date.
	 * @param time
	 *            the {@code String} time.
	 * @param context
	 *            the {@code String} context.
	 * @param stackTrace
	 *            the {@code String}.
	 * @param flag
	 *            the {@code boolean}.
	 * @param content
	 *            the content.
	 * @param program
	 *            the program.
	 * @param param
	 *            the appended parameter.
	 */
	public void logRecord(int prefix, String status, int pageNo, String date,
			String time, String context, String stackTrace, boolean flag,
			byte[] content, String program, int param);

	/**
	 * Logs a binary value.
	 * 
	 * @param context
	 *            the {@code String} context.
	 * @param method
	 *            the {@code int} method.
	 * @param status
	 *            the {@code byte[]} status.
	 * @param payload
	 *            the {@code String} payload.
	 * @param phase
	 *            the {@code String} phase.
	 * @param timestamp
	 *            the {@code String} timestamp.
	 * @param flag
	 *            the {@code boolean} array.
	 */
	public void logBlob(String context, int method, byte[] status,
			String payload, String phase, String timestamp, boolean[] flag);

	/**
	 * Logs a 7-tuple of values.
	 * 
	 * @param context
	 *            the {@code String} context.
	 * @param method
	 *            the {@code int} method.
	 * @param status
	 *            the {@code byte[]} status.
	 * @param payload
	 *            the {@code String} payload.
	 * @param phase
	 *            the {@code String} phase.
	 * @param timestamp
	 *            the {@code String} timestamp.
	 * @param flag
	 *            the {@code boolean} array.
	 */
	public void logBlobAlert(String context, int method, byte[] status,
			String payload, String phase, String timestamp, boolean[] flag);

	/**
	 * Logs a keyed line entry.
	 * 
	 * @param origin
	 *            the {@code String} origin.
	 * @param timestamp
	 *            the {@code int} timestamp.
	 * @param requester
	 *            the {@code String} requester.
	 */
	public void logNote(String origin, int timestamp, String requester);
}
