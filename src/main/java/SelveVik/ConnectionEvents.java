/*
 * Declares the connection operations callers drive: debug and option setup, flag filling,
 * credentials, auto-commit, and queries on closed, read-only, connected and secure state.
 */
package SelveVik;

interface ConnectionEvents {
	void setDebug(boolean debug);
	int getErrorCode();
	void addOption(String key,int value);
	void fillFlags(int flagType,int control,boolean[] data);

	boolean isClosed();
	boolean isReadOnly();

	void setAutoCommit(boolean autocommit);

	boolean isConnected();
	String getUrl();

	boolean isSecure();
	void setPassword(String pwd);
	void setUserName(String userName);
}
