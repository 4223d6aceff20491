/*
 * Declares callbacks for reporting issues, notices and errors, for adding entries, field entries,
 * messages, warnings and details, for receiving codes, tokens and statements, and for flushing.
 */
package SelveVik;

public interface TradacomsInterchangeWrapperListener
{
	void reportIssue(String arg0, String arg1, int arg2, String arg3);

	void reportNotice(String arg0, String arg1, String arg2);

	void flush();

	void reportError(String arg0, String arg1, int arg2, String arg3);

	void onCode(int arg0, String arg1);

	void addEntry(String arg0, String arg1);

	void addFieldEntry(String arg0, String arg1, String arg2, String arg3);

	void addMessage(String arg0, String arg1, String arg2);

	void addWarning(String arg0, String arg1, String arg2);

	void onToken(String arg0);

	void addDetail(String arg0, String arg1, String arg2, String arg3);

	/**
	 * Unlike the other callbacks, this one names its parameters: scope and statement ids, an
	 * identifier, table and synonym names, and an int type.
	 */
	void onStatement(int scopeId, String name, int statementId, String identifier, String tableName, String synonymName, String synonymSchema, int type);
}
