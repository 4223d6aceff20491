package SelveVik;

/**
 * Events of the cloud storage client that S3ClientFacade passes on; ResultSource hands each one
 * to the callback of the same event name (reportError to onError, and so on).
 */
public interface S3ClientListener
{
	void reportTransferEnd(final int p0);
	
	void reportError(final int p0, final String p1);
	
	void reportFragment(final int p0, final int p1, final boolean[] p2);
	
	void reportHeader(final String p0, final String p1);
	
	void reportLog(final int p0, final String p1, final String p2);
	
	void reportListItem(final int p0, final String p1, final String p2, final long p3, final String p4, final String p5, final String p6);
	
	void reportProgress(final int p0, final long p1, final long p2, final int p3);
	
	void reportServerCertificate(final byte[] p0, final String p1, final String p2, final String p3, final boolean[] p4);
	
	void reportTlsStatus(final String p0);
	
	void reportTransferStart(final int p0);
	
	void reportTransfer(final int p0, final long p1, final int p2, final byte[] p3);
}
