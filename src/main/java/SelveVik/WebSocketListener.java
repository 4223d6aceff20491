package SelveVik;

/**
 * Listener callbacks; key identifies the item an event belongs to.
 */
public interface WebSocketListener extends ProxyEventListener {
	void onStatement(int key, String text);

	void onCursor(String name, int index, String value);

	void onBlob(int key, byte[] data, boolean type1, boolean type2);

	void onBytes(byte[] data, boolean type);

	void onClose(int key, String reason);

	void onError(int key, String message);

	void onPair(String name, String value);

	void onDone();

	void onFlags(String name, boolean[] flags);

	void onRecord(String id, String name, String type, String owner, String value, boolean enabled);

	void onRow(int key, String name, String value);
}
