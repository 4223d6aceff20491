/*
 * Callbacks that all return void, so implementers can only react to connection, data, close, error
 * and log events; it also carries whatever ProxyEventListener declares.
 */
package SelveVik;

/**
 * Receives the events of a WebSocketClient.
 */
public interface WebSocketListener extends ProxyEventListener {
	void onConnected(int statusCode, String description);

	void onConnectionStatus(String connectionEvent, int statusCode, String description);

	void onBlob(int opcode, byte[] data, boolean type1, boolean type2);

	void onBytes(byte[] data, boolean type);

	void onClose(int code, String reason);

	void onError(int code, String message);

	void onPair(String name, String value);

	void onDone();

	void onFlags(String name, boolean[] flags);

	void onRecord(String id, String name, String type, String owner, String value, boolean enabled);

	void onLog(int level, String message, String logType);
}
