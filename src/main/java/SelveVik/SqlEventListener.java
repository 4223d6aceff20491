/*
 * Extends TlsEventListener with twelve callbacks that pass an implementer warnings, notices,
 * counts, names, pairs and triples of values, flag arrays, column and table details, a size limit,
 * and a raw byte block with its position and bit count.
 */
package SelveVik;

/**
 * Receives typed events.
 */
public interface SqlEventListener extends TlsEventListener
{
	void onWarning(int code, String msg);
	void onRelation(String atCode, int valueType, String value);
	void onNotice(int code, String s);
	void onCount(int value);
	void onName(int valueType, String value);
	void onPair(String atCode, String text);
	void onTriple(int valueType, String encoding, String name);
	void onFlags(String atCode, boolean[] flags);
	void onColumn(String numberCode, String path, String key, String value, String label, boolean flag);
	void onTable(String name, int valueType, String value);
	void onLimit(int size);
	void onBlock(int code, long newPos, int newBits, byte[] buf);
}
