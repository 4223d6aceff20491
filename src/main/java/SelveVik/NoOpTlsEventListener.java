/*
 * Implements the TLS event listener with methods that ignore every event.
 */
package SelveVik;

class NoOpTlsEventListener implements TlsEventListener
{
	@Override
	public void onTlsStatus(String msg)
	{
	}

	@Override
	public void onServerCertificate(byte[] bodyData, String subject, String schema, String description, boolean[] pgpcontenttype)
	{
	}
}
