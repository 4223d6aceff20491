/*
 * Fixed set of error categories; no behaviour is attached to them here.
 */
package SelveVik;

public enum ErrorCategory {
	HTTP,
	TCP,
	TLS,
	SQL,
	STMT,
	OAUTH,
	METADATA,
	CLUSTER,
	STORAGE,
	DATA_SOURCE,
	RSB,
	BULK,
	CORE;

}
