/*
 * Adds to the log listener a setup call carrying connection, JSON path and flags.
 */
package SelveVik;

public interface MimeFileListener extends SmimeLogListener
{
	void configure(String connectionString, String jsonDataPath, boolean hasHiddenColumns, boolean disableRange, boolean identityEnabled);
}
