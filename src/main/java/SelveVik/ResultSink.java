package SelveVik;

/**
 * Callback interface; each method receives one kind of result.
 */
public interface ResultSink {

	void onFlags(int count, boolean[] flags);

	void onCount(int count);

	void onEntry(String name, int first, int second, String value,
			boolean[] flags);

	void onNames(String[] names, boolean[] flags);

	void onBlob(byte[] data, String name, long length, int offset);

}
