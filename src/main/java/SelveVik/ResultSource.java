package SelveVik;

/**
 * Callbacks of a cloud storage client, under the names its owners implement. The client reports
 * through S3ClientListener; each of those methods is passed to the callback at the same place.
 */
public interface ResultSource extends S3ClientListener
{
	void onTransferEnd(int p1);

	void onError(int p1, String p2);

	void onFragment(int p1, int p2, boolean[] p3);

	void onHeader(String p1, String p2);

	void onLog(int p1, String p2, String p3);

	void onListItem(int p1, String p2, String p3, long p4, String p5, String p6, String p7);

	void onProgress(int p1, long p2, long p3, int p4);

	void onCertificate(byte[] p1, String p2, String p3, String p4, boolean[] p5);

	void onStatus(String s);

	void onTransferStart(int p1);

	void onTransfer(int p1, long p2, int p3, byte[] p4);

	default void reportTransferEnd(final int p0) { onTransferEnd(p0); }

	default void reportError(final int p0, final String p1) { onError(p0, p1); }

	default void reportFragment(final int p0, final int p1, final boolean[] p2) { onFragment(p0, p1, p2); }

	default void reportHeader(final String p0, final String p1) { onHeader(p0, p1); }

	default void reportLog(final int p0, final String p1, final String p2) { onLog(p0, p1, p2); }

	default void reportListItem(final int p0, final String p1, final String p2, final long p3, final String p4, final String p5, final String p6) { onListItem(p0, p1, p2, p3, p4, p5, p6); }

	default void reportProgress(final int p0, final long p1, final long p2, final int p3) { onProgress(p0, p1, p2, p3); }

	default void reportServerCertificate(final byte[] p0, final String p1, final String p2, final String p3, final boolean[] p4) { onCertificate(p0, p1, p2, p3, p4); }

	default void reportTlsStatus(final String p0) { onStatus(p0); }

	default void reportTransferStart(final int p0) { onTransferStart(p0); }

	default void reportTransfer(final int p0, final long p1, final int p2, final byte[] p3) { onTransfer(p0, p1, p2, p3); }
}
