/*
 * Callbacks for coded error events, optionally with system detail, and per-entry notices carrying
 * paths, attributes and bytes.
 */
package SelveVik;

public interface ArchiveListener {
	void onEvent(int errorCode, String errorDescription);

	void onEventWithInfo(int errorCode, String errorDescription, String systemInfo);

	void onEntry(String entryTitle, String comment, String action, String path);

	void onEntryData(String operation, String path, String attributes, byte[] details);
}
