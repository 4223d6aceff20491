/*
 * Callback interface through which a protocol client reports code and message pairs, string pairs,
 * row data with a long value and flag, field data with three strings and a flag array, plain text,
 * integers and counts.
 */
package SelveVik;

public abstract interface ProtocolClientListener {
	public abstract void onCodeMessage(int code, String message);

	public abstract void onStringPair(String first, String second);

	public abstract void onIntString(int number, String text);

	public abstract void onRowData(int first, long value, int second, byte[] data,
			boolean flag);

	public abstract void onFieldData(byte[] data, String first, String second,
			String third, boolean[] flags);

	public abstract void onText(String text);

	public abstract void onInt(int value);

	public abstract void onStringIntString(String first, int number, String second);

	public abstract void onCount(int count);

	public abstract void onIntStringInt(int first, String text, int second);
}
