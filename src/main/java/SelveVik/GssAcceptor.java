/*
 * Accepts GSS-API security tokens on the server side. It creates one acceptor context lazily on
 * first use and reuses it across calls, so a handshake of several rounds can continue. Each token
 * is processed inside Subject.doAs with the login context's subject, and any failure reaches the
 * caller as a ProtocolException.
 */
package SelveVik;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

class GssAcceptor {
	private GSSContext gssContext = null;
	private LoginContext loginContext = null;
	private String principal = "";
	private String credentials = "";
	private String serviceName = "";
	private String hostName = "";

	public void setServiceName(String name)
	{
		this.serviceName = name;
	}
	
	public void setHostName(String host) 
	{
		this.hostName = host;
	}

	/** @return byte[] holding tokens generated while processing pToken, or null if none */
	public byte[] acceptToken(final byte[] pToken)
	{
		try {

			class GssAuthenticate implements PrivilegedAction {
				Exception error = null;
				byte[] result = null;
	
				@Override
				public Object run() {
					try {
						acceptContext();
					}
					catch (Exception e) {
						error = new ProtocolException(e);
					}
					return result;
				}
	
				public void acceptContext()
				{
					try {
						if (gssContext == null) {
							GSSManager manager = GSSManager.getInstance();
							// A null credential is passed here, so the context is created without
							// an explicitly supplied acceptor credential.
							gssContext = manager.createContext((GSSCredential) null);
						}
						result = gssContext.acceptSecContext(pToken, 0, pToken.length);
					}
					catch (Exception e) {
						error = new ProtocolException(e);
					}
				}
			}

			GssAuthenticate authenticate = new GssAuthenticate();
			// This needs a non-null loginContext. Errors raised inside the action are stored on it
			// and rethrown here instead of escaping doAs.
			Object result = Subject.doAs(loginContext.getSubject(), authenticate);
			if (authenticate.error != null) {
				throw authenticate.error;
			}
	
			else return (byte[])result;
		}
		catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	public boolean isEstablished()
	{
		// Returns true before any token has been accepted, because no context exists yet.
		return (gssContext == null) ? true : gssContext.isEstablished();
	}
}
