package SelveVik;

/**
 * The kind of service call a connection is about to make, which decides whether the
 * authentication tokens must be checked first (every kind but CALL_DISCONNECT).
 */
public enum ServiceCallType {
	CALL_CONNECT,
	CALL_DISCONNECT,
	CALL_OPERATION,
	CALL_TABLE_DATA,
	CALL_TABLE_META
}
