package SelveVik;

/**
 * Receives what an LDAP connection reports: protocol traces, results, entries and errors.
 */
public interface LdapEventListener {

	void logMessage(int messageId, String message);

	void logWithCode(String protocol, int code, String server);

	void logWarning(int messageId, String message);

	void logError(int messageId, String message);

	void logSized(int messageId, String matchedDn, int resultCode, String message);

	void logInfo(int messageId, String oid);

	void logDebug(int messageId, String referral);

	void logSizedWarning(int messageId, String matchedDn, int resultCode, String message);

	void logFlagged(int messageId, String matchedDn, int resultCode, String message, boolean[] flags);

	void logBytes(int messageId, String matchedDn, int resultCode, String message, String name, byte[] value);

	void logEvent(int source, String title, String data);

	void logTriple(String group, String name, String address);

	void logQuery(String user, String description, String lastLogon, String groups, String dn);

	void logQueryTyped(String computer, String os, String lastLogon, int logons, String dn);

	void storeEntry(byte[] status, String text, String displayText, String plainText, boolean[] flags);

	void notifyMessage(String message);
}
