/*
 * Declares twelve callbacks that take strings, indices and counts, plus a flush with no arguments.
 */
package SelveVik;

public interface ParserHandlerProxyListener
{
	void recordEntry(String key, String value, int index, String extra);
	void recordLink(String from, String to, String type);
	void flush();
	/**
	 * Takes the same four parameters as recordEntry.
	 */
	void recordEntryEnd(String key, String value, int index, String extra);
	void recordCount(int count, String extra);
	void recordPair(String prefix, String uri);
	void recordQuad(String ns, String prefix, String elementForm, String attributeForm);
	void recordTriple(String ns, String tagName, String typeOverride);
	/**
	 * Takes the same four parameters as recordQuad.
	 */
	void recordQuadEnd(String ns, String prefix, String elementForm, String attributeForm);
	void recordName(String type);
	void recordFull(int index, String value, int priority, String description, String createProc, String updateProc, String deleteProc, int type);
	void recordReference(String refer, String name, String expression);
}
