package SelveVik;

/**
 * The events an HTTP-based feed component (RssFeed) raises to the object that owns it; the
 * wrapper RssFeedAdapter passes each on to its ProtocolWriter.
 */
public interface MessageEventHandler {

	void onStatusLine(int statusCode, String reason);

	void onNamedPart(String headerName, int headerLen, String header);

	void onRemoveLine(int positions, String contents);

	void onRemoveIndex(int index);

	void onReplaceLine(int start, String replacement);

	void onPair(String key, String value);

	void onTriple(int position, String key, String value);

	void onFlagsPart(String methodLine, boolean[] errors);

	void onFullEntry(String headers, String content, String location, String b_boundary, String t_boundary, boolean isfinal);

	void onBinaryEntry(byte[] binary, String type, String remoteId, String platformId, boolean[] postedDate);

	void onText(String text);

	void onIndex(int index);

	void onRemoveNamedPart(String keyword, int start, String end);

	void onBlock(int currentSize, long grandTotal, int lengthOfName, byte[] blobData);
}
