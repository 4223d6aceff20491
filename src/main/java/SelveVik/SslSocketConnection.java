/*
 * Adds TLS to an already connected socket through a JSSE SSLContext. The key managers serve the
 * one configured certificate, and the trust managers wrap the platform's own managers so their
 * verdicts can be adjusted and reported. connectSocket drives the flow: it decides whether a
 * previous SSLSession may be reused and builds and initialises a context when needed, with
 * resetCipherState and awaitReady filling the managers lazily. It then wraps the socket and may
 * seed the session cache by reflection. applyCipherSuites restricts the enabled protocol versions
 * and sets ALPN. Most failures are passed to setException, and are not thrown at the point where
 * they happen.
 */
package SelveVik;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

// Encapsulates SSL/TLS socket connections.
class SslSocketConnection
	extends SslSocketWrapper
{
	/**
	 * Context used to create SSL sockets. createSessionHandle returns it as the session handle,
	 * bindSession restores it and closeSession clears it.
	 */
	private SSLContext sslContext;
	/**
	 * Null until resetCipherState runs. connectSocket calls it only when the array is still null.
	 */
	private KeyManager []keyManagers;
	/**
	 * Null until awaitReady succeeds, so a failed build is retried on the next connectSocket.
	 */
	private X509TrustManager[] trustManagers;

	SslSocketConnection(ScriptSession parent, Object syncObject)
		throws Exception
	{
		super(parent, syncObject);

		try
		{
			// Both fields get the TrustManagerFactory default algorithm. If that lookup fails they
			// keep their inherited values.
			defaultKeyManagerAlgorithm = keyManagerAlgorithmCopy = TrustManagerFactory.getDefaultAlgorithm();
		}
		catch(Exception ex)
		{
		}

		// initialize a throwaway context for the protocol, failures are ignored
		try
		{
			SSLContext tctx = SSLContext.getInstance(protocol);
			tctx.init(null, null, null);
		}
		catch(Throwable ex)
		{
		}
	}

	@Override
	protected void resetCipherState()
	{
		// A single SelfKeyManager reads keyManager each time it is asked. Null lets
		// SSLContext.init fall back to its provider defaults.
		if (keyManager != null)
			keyManagers = new X509KeyManager[] {new SelfKeyManager()};
		else
			keyManagers = null;
	}

	@Override
	protected void awaitReady()
		throws ProviderException
	{
		try
		{
			// Cleared first so that a failure part-way through leaves no partial array behind.
			trustManagers = null;
			// A non-empty peerName is passed as the provider name, and keyManagerAlgorithmCopy
			// supplies the algorithm.
			TrustManagerFactory tf = (peerName.length() == 0)
					?TrustManagerFactory.getInstance(keyManagerAlgorithmCopy)
					:TrustManagerFactory.getInstance(keyManagerAlgorithmCopy, peerName);

			// A null KeyStore makes the factory load the platform's default trust store.
			tf.init((KeyStore)null);

 		    TrustManager[] tms = tf.getTrustManagers();
		    trustManagers = new X509TrustManager[tms.length];
		    for (int i = 0; i < tms.length; i++)
		        trustManagers[i] = new ValidatingTrustManager((X509TrustManager)tms[i]);
		}
		catch(Exception ex)
		{
			throw new ProviderException(ex);
		}
	}

	@Override
	protected void closeSession()
	{
		sslContext = null;
	}

	@Override
	protected Object createSessionHandle()
	{
		return sslContext;
	}

	@Override
	protected void bindSession(Object handle)
	{
		sslContext = (SSLContext)handle;
	}

    @Override
	protected void connectSocket(Socket socket, String host, boolean loopBack, Object handle, boolean autoClose)
            throws ProviderException
    {
    	try
    	{
    		// reuse the previous SSL session only if it is valid and belongs to the same host
    		if (handle != null && handle instanceof SSLSession)
    		{
    			SSLSession session = (SSLSession)handle;
    			if (session.isValid() == false)
    			{
    				handle = null;
    				logMessage("Skip reusing the previous SSLSession, the previous session is invalid");
    			}
    			else if (!loopBack)
    			{
    				SocketAddress address = socket.getRemoteSocketAddress();
        			if (address instanceof InetSocketAddress)
        			{
        				InetSocketAddress inetSocketAddress = (InetSocketAddress)address;
        				// Falls back to the literal IP address when no host name is known, and to
        				// an empty string after that, so equals never sees null.
        				String inetHost = inetSocketAddress.getHostName();
        				if (inetHost == null || inetHost.length() == 0)
        				    inetHost = inetSocketAddress.getAddress().getHostAddress();
        				if (inetHost == null)
        				    inetHost = "";

        				if (!inetHost.equals(session.getPeerHost()))
        				{
        				    // if current server address is different then previous, reuse is not possible
        				    handle = null;
							logMessage("Skip reusing the previous SSLSession, the previous session is for \"" + session.getPeerHost() + "\", the current session is for \"" + inetHost + "\"");
        				}
        			}
    			}
    		}

	        // When a handle survives and a context already exists, the old context and its
	        // managers are kept.
	        if (handle == null || sslContext == null)
	        {
	        	// An empty or "*" value means the default provider, or BCJSSE in FIPS mode. Any
	        	// other value is passed as the provider name to SSLContext.getInstance.
	        	if (keyManagerAlgorithm.length() == 0 || keyManagerAlgorithm.equals("*"))
	        	{
	        	    if (AbstractStore.fipsCompliantApi)
                    {
                        try
                        {
                            sslContext = SSLContext.getInstance(protocol, "BCJSSE");
                        }
                        catch (NoSuchProviderException nspe)
                        {
                            throw new ProviderException("The required FIPS SSL provider 'BCJSSE' could not be found.");
                        }
                    }
                    else
                    {
                        sslContext = SSLContext.getInstance(protocol);
                    }
	        	}
	        	else
	        	{
	        		// use the explicitly configured provider
	        		sslContext = SSLContext.getInstance(protocol, keyManagerAlgorithm);
	        	}

	        	if (keyManagers == null)
                    resetCipherState();

	        	if (trustManagers == null)
	        	    awaitReady();

                // In FIPS mode randomness comes from the BCFIPS "DEFAULT" SecureRandom. Null lets
                // init choose its default source.
                SecureRandom rnd = ((AbstractStore.fipsCompliantApi) ? SecureRandom.getInstance("DEFAULT", "BCFIPS"): null);
                sslContext.init(keyManagers, trustManagers, rnd);
	        }

            // Without a usable host the peer's IP literal is used as the host passed to
            // createSocket.
            if (host == null || host.trim().length() == 0)
                host = socket.getInetAddress().getHostAddress();
			int port = socket.getPort();

        	logMessage("Creating SSL socket.");
    		// Layers TLS over the connected socket. autoClose decides whether closing the SSL
    		// socket also closes the underlying one.
    		sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);

    		// Seeds the platform session cache by reflection through the private field
    		// sessionHostPortCache of the session context. Any reflection failure is only logged,
    		// and the connection goes on without seeding.
    		if (handle != null && handle instanceof SSLSession)
    		{

    			try
                {
                    SSLSession session = (SSLSession) handle;

                    SSLSessionContext sessionContext = session.getSessionContext();
                    sessionContext.setSessionCacheSize(100);

                    Field sessionHostPortCacheField = sessionContext.getClass().getDeclaredField("sessionHostPortCache");
                    sessionHostPortCacheField.setAccessible(true);
                    Object sessionHostPortCache = sessionHostPortCacheField.get(sessionContext);

                    // With cipher mask 12288 the session to store is fetched again from the cache
                    // under the old session's "host:port" key. If it is absent the method returns
                    // early.
                    if (getCipherMask() == 12288)
                    {
                        String peerHost = session.getPeerHost();
                        int peerPort = session.getPeerPort();

                        Method getMethod = sessionHostPortCache.getClass().getDeclaredMethod("get", Object.class);
                        getMethod.setAccessible(true);

                        // look up the cached session by the peer host and port of the previous session
                        String key = String.format("%s:%s", peerHost, String.valueOf(peerPort));
                        session = (SSLSession) getMethod.invoke(sessionHostPortCache, key);

                        if (session == null) {
                            logMessage("Failed to load session cache, sessionHostPortCache doesnot contain key: " + key);
                            return;
                        }
                    }

                    Method putMethod = sessionHostPortCache.getClass().getDeclaredMethod("put", Object.class, Object.class);
                    putMethod.setAccessible(true);

                    // The session is stored under two keys built from the current socket. For port
                    // 443 these are the IP literal plus ":443" and the lower-cased host name plus
                    // ":443".
                    String canonicalKey = String.format("%s:%s", socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()));
                    String hostNameKey = String.format("%s:%s", socket.getInetAddress().getHostName(), String.valueOf(socket.getPort())).toLowerCase();

                    putMethod.invoke(sessionHostPortCache, canonicalKey, session);
                    putMethod.invoke(sessionHostPortCache, hostNameKey, session);
                }
                catch(java.lang.NoSuchFieldException ex)
                {
                    logMessage("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");
                }
                catch(Exception ex)
                {
                    logMessage("Failed to add session cache: " + ex.getMessage());
                }
    		}
        }
        catch(Exception e)
        {
        	// Exceptions are recorded rather than thrown here. throwPendingError runs next.
        	setException(new ProviderException(e));
        }

        throwPendingError();
    }

    @Override
    protected void applyCipherSuites(boolean backup)
    {
        super.applyCipherSuites(backup);

        String []supportedProtocols = sslSocket.getSupportedProtocols();

        Vector einpv = new Vector();
        StringBuilder sb = new StringBuilder();
        // cipherStrengthBits and protocolNames are parallel arrays. Each bit set in cipherMask
        // selects the protocol name at the same index.
        for (int pi = 0; pi < cipherStrengthBits.length; pi++)
        {
        	if ((cipherMask & cipherStrengthBits[pi]) == 0)
        		continue;

        	// The builder's length before the inner loop shows whether this protocol was found
        	// among the supported ones.
        	int prevsz = sb.length();

        	for (int i = 0; i < supportedProtocols.length; i++)
        	{
        		if (protocolNames[pi].equals(supportedProtocols[i]))
        		{
        			einpv.addElement(protocolNames[pi]);
        			sb.append((sb.length() > 0)?("; " + protocolNames[pi]):protocolNames[pi]);
        			break;
        		}
        	}

        	// For example, if the mask selects two versions and the runtime supports one, only
        	// that one is enabled and the other is logged.
        	if (prevsz == sb.length())
        	    logMessage(protocolNames[pi] + " is not supported in the current JRE.");
        }

        // If no requested version is supported, nothing is enabled, an exception is recorded and
        // ALPN is not set.
        if (sb.length() == 0)
        {
			Exception ex = new Exception("The specified TLS versions are not supported in this runtime environment.");
			setException(ex);

            logMessage(ex.getMessage());
        }
        else
        {
            logMessage("Enabling requested protocols [" + sb.toString() + "]");

            sslSocket.setEnabledProtocols((String[]) einpv.toArray(new String[einpv.size()]));

            if (alpnProtocols.length() <= 0)
                return;

            // setApplicationProtocols is reached by reflection so this code also loads on runtimes
            // that lack it. Its absence records error 702. alpnProtocols is a comma-separated
            // list.
            try
            {
                SSLParameters params = sslSocket.getSSLParameters();
                Class<?> clazz = Class.forName("javax.net.ssl.SSLParameters");

                Method m = clazz.getDeclaredMethod("setApplicationProtocols", String[].class);
                m.invoke(params, new Object[] {StringUtil.split(alpnProtocols, ",", true, false)});

                sslSocket.setSSLParameters(params);
            }
            catch(NoSuchMethodException e)
            {
                logMessage("Error on set ALPN extension: " + e.getMessage());
                setException(new ProviderException(702, "javax.net.ssl.SSLParameters.setApplicationProtocols is not supported in the current Java version"));
            }
            catch(Exception e)
            {
                logMessage("Error on set ALPN extension: " + e.getMessage());
                setException(e);
            }
        }
    }

    /**
     * Returns true when the default context, or the BCJSSE one in FIPS mode, lists TLSv1.3 in any
     * letter case. Failures yield false, except a missing provider in FIPS mode, which throws
     * ProviderException 202.
     */
    public static boolean enabledCiphers()
    {
	    try
	    {
		    SSLContext ctx;

		    if (AbstractStore.fipsCompliantApi)
		        ctx = SSLContext.getInstance("Default", "BCJSSE");
		    else
                ctx = SSLContext.getDefault();

			SSLParameters sslParameters = ctx.getSupportedSSLParameters();

			String []protocols = sslParameters.getProtocols();

			for(int i = 0; i < protocols.length; i++)
			{
				if (StringUtil.equalsIgnoreCase(protocols[i], "TLSv1.3"))
					return true;
			}
	    }
	    catch (Exception ex)
        {
            if (AbstractStore.fipsCompliantApi && ex instanceof NoSuchProviderException)
                throw new ProviderException(202, "TLS 1.3 is not supported with the platform SSL provider (BCJSSE could not be loaded).");
        }

		return false;
    }

    /**
     * Wraps one platform trust manager. The platform verdict is only a starting point: later
     * checks and the user callback may overturn it.
     */
    class ValidatingTrustManager
            implements X509TrustManager
    {
        private X509TrustManager delegate;

        public ValidatingTrustManager(X509TrustManager delegate)
        {
            this.delegate = delegate;
        }

        /**
         * The delegate check sets ex and comment. Then, in order: a server certificate equal to
         * trustManager clears a failure, an enabled OCSP/CRL check replaces the verdict, and
         * additional trusted certificates may clear a remaining server failure. A host-name check
         * may then fail an accepted server. Finally the result is reported through a callback,
         * which may change it.
         */
        private void validateChain(X509Certificate[] chain, String authType, boolean isServer)
                throws CertificateException
        {
            CertificateException ex = null;
            String comment;

            String serverFingerprint;
            String subjectDn;
            String issuerDn;

            // A delegate failure does not end the check here. It is kept in ex for the later steps
            // to confirm or clear.
            try
            {
                if (isServer)
                {
                    delegate.checkServerTrusted(chain, authType);
                }
                else
                {
                    delegate.checkClientTrusted(chain, authType);
                }
                comment = "Certificate is trusted by the system";
            }
            catch (CertificateException e)
            {
                ex = e;
                comment = "Certificate is not trusted by the system because \"" + e.getMessage() + "\"";
            }

            if (chain != null && chain.length > 0)
            {
                X509Certificate cert = chain[0];

                serverFingerprint = fingerprint(cert);
                subjectDn = cert.getSubjectDN().getName();
                issuerDn = cert.getIssuerDN().toString();

                if (isServer && ex != null && cert.equals(trustManager))
                {
                    comment = "Certificate is trusted by the user";
                    ex = null;
                }

                // validate ocsp/crl, if require
                String chainFingerprint = "";
                // Fingerprints of every certificate after the leaf, each followed by CRLF. A chain
                // of three gives two lines.
                for (int i = 1; i < chain.length; i++)
                    chainFingerprint += fingerprint(chain[i]) + "\r\n";

                CertificateEntry certificateEntry = null;
                // When an OCSP or CRL check is on (writeMode, readMode), the revocation result
                // replaces any earlier verdict, in either direction.
                if (sslParameters.writeMode > 0 || sslParameters.readMode > 0)
                {
                    int ctFlags = sslParameters.getFlags();

                    String []subject = new String [1];
                    String []issuer = new String [1];
                    if (certificateEntry == null)
                        certificateEntry = new CertificateEntry(7, serverFingerprint, "", "*");
                    // A result of 0 means the revocation check passed.
                    int res = CertUtil.validate(certificateEntry, chainFingerprint, "", "", 0, subject, issuer, ctFlags);
                    if (res == 0)
                    {
                        comment = "OCSP/CRL check OK.";
                        ex = null;
                    }
                    else
                    {
                        comment = "OCSP/CRL check failed.";
                        ex = new CertificateException(comment);
                    }
                }

                // Runs only for a server chain that is still rejected and a non-empty userName. A
                // failure here updates the comment but keeps the earlier exception.
                if (isServer && ex != null && !StringUtil.isNullOrEmpty(userName))
                {
                    String []subject = new String [1];
                    String []issuer = new String [1];
                    if (certificateEntry == null)
                        certificateEntry = new CertificateEntry(7, serverFingerprint, "", "*");
                    int res = CertUtil.validate(certificateEntry, chainFingerprint, userName, "", 0, subject, issuer, 0);
                    if (res == 0)
                    {
                        comment = "Certificate is trusted by the additional trusted certificates.";
                        ex = null;
                    }
                    else
                    {
                        comment = "No certificate chain can be built with the additional trusted certificates.";
                    }
                }

                String serverName = !StringUtil.isNullOrEmpty(host)?host:rawSocket.getInetAddress().getHostAddress();
                // The check runs only on an accepted server chain whose serverName counts as a
                // host name. CertUtil.checkServerName receives host, and a non-zero result fails
                // the chain with the message left in name[0].
                if (ex == null && isServer && SslContextConfig.isHostName(serverName))
                {
                    String []name = new String [1];
                    if (certificateEntry == null)
                        certificateEntry = new CertificateEntry(7, serverFingerprint, "", "*");
                    if (CertUtil.checkServerName(host, certificateEntry, name) != 0)
                    {
                        comment = name[0];
                        ex = new CertificateException(comment);
                    }
                }

                if (parent instanceof SecureTcpClient && ((SecureTcpClient)parent).getRaiseSslNegotiated())
                {
                    // The reported fingerprint becomes the leaf followed by the rest of the chain,
                    // separated by CRLF.
                    for (int i = 1; i < chain.length; i++)
                        serverFingerprint += "\r\n" + fingerprint(chain[i]);
                }
            }
            else
            {
                // With an empty or null chain the callback gets empty strings, and any delegate
                // failure remains in ex.
                serverFingerprint = subjectDn = issuerDn = "";
            }

            // A one-element array lets the callback overturn the verdict. It starts true only when
            // ex is null.
            boolean[] feedback = new boolean[] {ex == null};

            sessionId = authType;
            if (isServer)
            {
                byte []serverFingerprintBytes = StringUtil.toBytes(serverFingerprint);
                // For server checks the fingerprint bytes are also kept in secondaryKeyManager.
                secondaryKeyManager = new CertificateEntry(serverFingerprintBytes);
            	onRecordSent(serverFingerprintBytes, subjectDn, issuerDn, comment, feedback);
            }
            else
            {
            	onRecordReceived(StringUtil.toBytes(serverFingerprint), subjectDn, issuerDn, comment, feedback);
            }

            // The original exception is rethrown when there is one. If the callback rejected a
            // chain that had been accepted, a generic exception is thrown instead.
            if (!feedback[0]) {
                throw (ex != null) ? ex : new CertificateException("Server not trusted by the user");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            validateChain(chain, authType, true);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
        	validateChain(chain, authType, false);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return delegate.getAcceptedIssuers();
        }
    }

	/**
	 * Exposes the single inherited keyManager to JSSE. Aliases are ignored when keys and chains
	 * are fetched, and the alias it returns is keyManager.getPrivateKeyInfo().
	 */
	class SelfKeyManager
		implements X509KeyManager
	{
		@Override
		public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
		{
		    // syncObject guards the reads of keyManager.
		    synchronized (syncObject)
			{
				if (keyManager == null)
					return null;

				String algorithm = keyManager.getKeyAlgorithmName();
				// Offers the key for the first requested key type that the key algorithm name ends
				// with, and returns null when no type matches.
				for (int i = 0; i < keyTypes.length; ++i)
				{
					if (!algorithm.endsWith(keyTypes[i]))
						continue;
					return keyManager.getPrivateKeyInfo();
				}
			}

			return null;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
		{
		    synchronized (syncObject)
			{
				if (keyManager == null)
					return null;

				if (keyManager.getSignatureAlgorithmOid().endsWith(keyType))
					return keyManager.getPrivateKeyInfo();
			}

			return null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias)
		{
			X509Certificate[] xcerts = null;
			try
			{
			    // A null keyManager yields an empty array. A failure is recorded and yields null.
			    Certificate []certs = (keyManager != null)?keyManager.getCertificateChain():null;

			    xcerts = new X509Certificate[certs != null?certs.length:0];
			    for(int i = 0; i < xcerts.length; i++)
			    	xcerts[i] = (X509Certificate)certs[i];
			}
			catch(Exception ex)
			{
				setException(new ProviderException(ex));
				xcerts = null;
			}

		    return xcerts;
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public PrivateKey getPrivateKey(String alias)
		{
			try
			{
				return (keyManager != null)?keyManager.getPrivateKey():null;
			}
			catch(Exception ex)
			{
				setException(new ProviderException(ex));
			}

		    return null;
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}
	}

}

// EOF
