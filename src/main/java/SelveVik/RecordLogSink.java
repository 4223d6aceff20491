package SelveVik;

/**
 * Receives logged entries.
 */
public interface RecordLogSink {
	/**
	 * Logs an entry.
	 * 
	 * @param dat
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 * @param pageNumber
	 *            the {@code int}.
	 * @param entry
	 *            the {@code String}.
	 */
	public void logEntry(String dat, String spc, int pageNumber, String entry);

	/**
	 * Logs a string value.
	 * 
	 * @param dat
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 * @param entry
	 *            the {@code String}.
	 */
	public void logTriple(String dat, String spc, String entry);

	/**
	 * Flushes the contents.
	 */
	public void flush();

	/**
	 * Logs a warning message.
	 * 
	 * @param dat
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 * @param pageNumber
	 *            the {@code int}.
	 * @param warning
	 *            the {@code String}.
	 */
	public void logWarning(String dat, String spc, int pageNumber, String warning);

	/**
	 * Logs an indexed value.
	 * 
	 * @param pageNumber
	 *            the {@code int}.
	 * @param name
	 *            the {@code String}.
	 */
	public void logCode(int pageNumber, String name);

	/**
	 * Logs a keyed line entry.
	 * 
	 * @param dat
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 */
	public void logPair(String dat, String spc);

	/**
	 * Logs a 4-part line entry.
	 * 
	 * @param dat
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 * @param entry
	 *            the {@code String}.
	 * @param pageNumber
	 *            the {@code String}.
	 */
	public void logQuad(String dat, String spc, String entry, String pageNumber);

	/**
	 * Logs a keyed and mapped line entry.
	 * 
	 * @param dat
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 * @param entry
	 *            the {@code String}.
	 */
	public void logNote(String dat, String spc, String entry);

	/**
	 * Logs a detailed entry.
	 * 
	 * @param dat
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 * @param pageNumber
	 *            the {@code String}.
	 */
	public void logDetail(String dat, String spc, String pageNumber);

	/**
	 * Logs an unformatted message.
	 * 
	 * @param msg
	 *            the {@code String}.
	 */
	public void logLine(String msg);

	/**
	 * Logs a contextual alert.
	 * 
	 * @param spc
	 *            the {@code String}.
	 * @param dat
	 *            the {@code String}.
	 * @param msg
	 *            the {@code String}.
	 * @param context
	 *            the {@code String}.
	 */
	public void logAlert(String spc, String dat, String msg, String context);

	/**
	 * Logs a structured record.
	 * 
	 * @param dat
	 *            the {@code int}.
	 * @param mode
	 *            the {@code String}.
	 * @param pageNumber
	 *            the {@code int}.
	 * @param id
	 *            the {@code String}.
	 * @param entry
	 *            the {@code String}.
	 * @param state
	 *            the {@code String}.
	 * @param spc
	 *            the {@code String}.
	 * @param icon
	 *            the {@code int}.
	 */
	public void logRecord(int dat, String mode, int pageNumber, String id, String entry, String state, String spc,
			int icon);
}
