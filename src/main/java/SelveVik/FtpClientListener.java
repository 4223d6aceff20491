package SelveVik;

/**
 * The events of the file-transfer engine (FtpClientEngine) that its owners receive, in the order the
 * owners declare them: connection status, a directory listing entry, end of transfer, error,
 * protocol trail line, the TLS server certificate and status (TlsEventListener's onServerCertificate
 * and onTlsStatus), start of transfer, and transfer progress.
 */
public interface FtpClientListener extends TlsEventListener
{
	/** Connection status: the event name, a status code and its description. */
	void onConnectionStatus(String event, int statusCode, String description);

	/** A directory listing entry: the raw entry, file name, directory flag, size and time. */
	void onDirectoryEntry(String entry, String fileName, boolean isDirectory, long size, String time);

	/** A transfer ended (direction). */
	void onTransferEnd(int direction);

	/** An error: code and description. */
	void logMessage(int code, String description);

	/** A protocol trail line: direction and text. */
	void onProtocolTrail(int direction, String text);

	/** A transfer started (direction). */
	void onTransferStart(int direction);

	/** Transfer progress: direction, bytes so far, percent done, the data. */
	void onTransferProgress(int direction, long bytes, int percentDone, byte[] data);
}
