/*
 * Captures a SPNEGO token. generateToken creates an instance, points its log at the caller's
 * buffer and lets KerberosTokenProvider.fetchKerberosToken drive it. The token arrives through
 * initToken, which keeps a copy, and generateToken returns it if it is non-empty and throws an
 * ErrorCodeException otherwise.
 */
package SelveVik;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Subclass of KerberosTokenProvider that uses the SPNEGO mechanism
 */
class SpnegoTokenGenerator extends KerberosTokenProvider
{
	private byte[] token2 = null;
	private StringBuffer log = null;

	@Override
	public Oid getSpnegoOid() 
	{
		return SPNEGO_OID; 
	}

	/**
	 * Returns the SPNEGO OID as well, so both mechanism getters agree.
	 */
	@Override
	public Oid getKerberosOid()
	{
		return SPNEGO_OID; 
	}

	@Override
	public byte[] initToken(byte[] token)
	{
		this.token2 = StringUtil2.copyBytes(token);
		return null;
	}

	@Override
	public void log(String message)
	{
		// Without a caller-supplied buffer, log messages are dropped.
		if (log != null)
		{
			log.append(message).append("\r\n"); 
		}
	}

	private static Oid SPNEGO_OID = null;

	static
	{
		try 
		{
			// If construction fails, SPNEGO_OID stays null and both getters return null.
			SPNEGO_OID = new Oid("1.3.6.1.5.5.2");
		} 
		catch (GSSException e) 
		{
			// do nothing
		}
	}

        public static byte[] generateToken(String mech,
                String server,
                String kdc,
                String name,
                String pwd,
                String plugin,
                String plugout,
                boolean debug, StringBuffer buffer)
        {
                SpnegoTokenGenerator stg = new SpnegoTokenGenerator();
                stg.log = buffer;
                KerberosTokenProvider.fetchKerberosToken(stg, mech, server, kdc, name, pwd, plugin, plugout, debug);
                byte[] token2 = stg.token2;
                // A null or empty token means initToken was never given usable data.
                if (token2 != null && token2.length > 0)
                        return token2;
                else
                        throw new ErrorCodeException(0, "Cannot get SPNEGO/Kerberos authentication token.");
        }
}
