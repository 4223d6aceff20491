package SelveVik;

/**
 * Callback interface; each method receives one kind of result.
 */
public interface ResultSink {

	void writeFlags(int count, boolean[] flags);

	void writeCount(int count);

	void writeCell(String name, int first, int second, String value,
			boolean[] flags);

	void writeRow(String[] names, boolean[] flags);

	void writeData(byte[] data, String name, long length, int offset);

}
