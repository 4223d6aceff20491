/*
 * Forwards S/MIME log text, with an "SMIME: " prefix, to whichever of the two logger kinds it was
 * built with. Record callbacks are ignored.
 */
package SelveVik;

class SmimeLogAdapter implements SmimeLogListener
{
	private OftpConnection logger = null;
	private OftpSession stringLogger = null;

	public SmimeLogAdapter(OftpConnection _logger)
	{
		this.logger = _logger;
		this.stringLogger = null;
	}

	public SmimeLogAdapter(OftpSession _stringLogger)
	{
		this.logger = null;
		this.stringLogger = _stringLogger;
	}

	@Override
	public void logMessage(int level, String message)
	{
		// Each constructor sets exactly one target, so a message reaches a single logger.
		if (this.logger != null) this.logger.logMessage(level, "SMIME: " + message);
		if (this.stringLogger != null) this.stringLogger.logMessage(level, "SMIME: " + message);
	}

	@Override
	public void logRecord(String msgType, String msgDirection, String refCode, String data)
	{
	}

	@Override
	public void logRecordBytes(String msgType, String msgDirection, String refCode, byte[] data)
	{
	}
}
