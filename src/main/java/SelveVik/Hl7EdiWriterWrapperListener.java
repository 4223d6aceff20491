package SelveVik;

/**
 * Receives what Hl7EdiWriterWrapper passes on from its EDI writer: a status line, each block
 * of written data, and detailed validation events.
 */
public interface Hl7EdiWriterWrapperListener {
	void log(int prefix, String msg);

	void logBytes(byte[] trace);

	void logDetailed(int prefix, String suffix, int protocolCode, String msg, String sql, String source, int sequence);
}
