package SelveVik;

/**
 * Receives the feed component's events from RssFeedAdapter, one member for each event of
 * MessageEventHandler.
 */
public interface ProtocolWriter {

	void writeError(int statusCode, String reason);

	void writeNamedField(String headerName, int headerLen, String header);

	void writeWarning(int positions, String contents);

	void writeSequence(int index);

	void writeStatus(int start, String replacement);

	void writeString(String key, String value);

	void writeFieldPair(int position, String key, String value);

	void writeBooleanArray(String methodLine, boolean[] errors);

	void writeColumnDefinition(String headers, String content, String location, String b_boundary, String t_boundary, boolean isfinal);

	void writeBinaryRow(byte[] binary, String type, String remoteId, String platformId, boolean[] postedDate);

	void writeText(String text);

	void writeCount(int index);

	void writeTableRef(String keyword, int start, String end);

	void writeLongBlock(int currentSize, long grandTotal, int lengthOfName, byte[] blobData);
}
