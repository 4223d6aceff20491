package SelveVik;

/**
 * Usage reporter that the licence module hands out (LicenseChecker.getLicenseInfo); callers skip
 * reporting when there is none.
 */
public interface RemoteCheckReporter {
	/**
	 * Sets one reported connection setting, by slot.
	 */
	void setConfig(int slot, String value);

	/**
	 * Counts an operation of a kind for a connection.
	 */
	void record(Object connection, int kind, int count);

	void addCount(Object config, int kind, int count);

	void report(Object config, int kind, int count);

	void sendByMode(Object connection, int mode);
}
