/*
 * Remembers one socket factory together with the verify flag and certificate store config it was
 * made for, so a caller can reuse it when both match.
 */
package SelveVik;

import javax.net.ssl.SSLSocketFactory;

class SslSocketFactoryCache
{
	private SSLSocketFactory socketFactory = null;
	private CertStoreConfig context = null;
	private boolean verify = false;

	public SslSocketFactoryCache()
	{
		super();
	}

	public SSLSocketFactory getSocketFactory()
	{
		return socketFactory;
	}

	public boolean matches(boolean xverify, CertStoreConfig xcontext)
	{
		// The config is compared by identity, so an equal but distinct config object does not
		// match; an empty cache never matches.
		return socketFactory != null && verify == xverify && context == xcontext;
	}

	public void store(SSLSocketFactory factory, boolean xverify, CertStoreConfig xcontext)
			throws CloneNotSupportedException
	{
		socketFactory = factory;
		verify = xverify;
		context = xcontext;
	}

}
