package SelveVik;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS side of one server connection, run by the platform's SSLEngine: the records the client
 * sends go in through receive, what the engine must send goes out through onCipherData, the
 * decrypted data through onPlainData (or waits for read in pull mode). A client certificate is
 * offered to onDecrypted, which accepts it by setting its flag.
 */
final class ServerTlsEngine {
	private final BlockCallback events;

	private boolean pullMode = false;

	private boolean clientMode = false;

	private boolean authenticateClients = false;

	/** The TLS versions, as the bit mask of SslSocketWrapper.cipherStrengthBits. */
	private int protocols = 4032;

	/** Cipher suite names separated by ';'; "*" keeps the platform's choice. */
	private String cipherSuites = "*";

	private CertificateEntry certificate;

	private SSLEngine engine;

	private ByteBuffer netIn;

	private ByteBuffer appIn;

	private final BufferedByteSink pending = new BufferedByteSink();

	public ServerTlsEngine(BlockCallback events) {
		this.events = events;
	}

	public void setPullMode(boolean pullMode) {
		this.pullMode = pullMode;
	}

	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	/** Whether the client must present a certificate. */
	public void setClientAuthentication(boolean required) {
		this.authenticateClients = required;
	}

	/** The certificate the server presents: store type, store file, its password and the subject. */
	public void setCredentials(int storeType, String store, String password, String subject) {
		this.certificate = new CertificateEntry(storeType, store, password, subject);
	}

	/** The enabled TLS versions as a bit mask (the SslProtocols option). */
	public void setPacketSize(int protocols) {
		this.protocols = protocols;
	}

	/** The enabled cipher suites (the SslCipherSuites option). */
	public void setDatabaseFilter(String cipherSuites) {
		this.cipherSuites = cipherSuites == null ? "*" : cipherSuites;
	}

	/** Creates the engine; as a server it then waits for the client hello. */
	public void start() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers(), new TrustManager[] { new ClientCertificateCheck() }, null);
			this.engine = context.createSSLEngine();
			this.engine.setUseClientMode(this.clientMode);
			SSLParameters params = this.engine.getSSLParameters();
			params.setProtocols(enabledProtocols(this.engine.getSupportedProtocols()));
			String[] suites = enabledSuites(this.engine.getSupportedCipherSuites());
			if (suites != null)
				params.setCipherSuites(suites);
			if (!this.clientMode)
				params.setNeedClientAuth(this.authenticateClients);
			this.engine.setSSLParameters(params);
			this.netIn = ByteBuffer.allocate(this.engine.getSession().getPacketBufferSize());
			this.appIn = ByteBuffer.allocate(this.engine.getSession().getApplicationBufferSize());
			this.events.onStart();
			this.engine.beginHandshake();
			drive(this.engine.getHandshakeStatus());
		} catch (Exception e) {
			throw new RuntimeException(CodedException.messageOf(e), e);
		}
	}

	/** Records read from the client. */
	public void receive(byte[] data, int offset, int length) throws CodedException {
		try {
			if (this.netIn.remaining() < length) {
				ByteBuffer larger = ByteBuffer.allocate(this.netIn.position() + length + this.engine.getSession().getPacketBufferSize());
				this.netIn.flip();
				larger.put(this.netIn);
				this.netIn = larger;
			}
			this.netIn.put(data, offset, length);
			this.netIn.flip();
			try {
				while (this.netIn.hasRemaining()) {
					SSLEngineResult result = this.engine.unwrap(this.netIn, this.appIn);
					if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
						deliver();
						this.appIn = ByteBuffer.allocate(Math.max(this.appIn.capacity() * 2, this.engine.getSession().getApplicationBufferSize()));
						continue;
					}
					if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
						break;
					deliver();
					if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
						this.events.onEnd();
						break;
					}
					drive(result.getHandshakeStatus());
					if (result.bytesConsumed() == 0 && result.bytesProduced() == 0)
						break;
				}
			} finally {
				this.netIn.compact();
			}
		} catch (Exception e) {
			this.events.onStatus(1, CodedException.messageOf(e));
			throw new CodedException(CodedException.messageOf(e));
		}
	}

	/** Encrypts plaintext for the client; the last argument is the caller's write mode. */
	public void write(byte[] data, int offset, int length, int mode) throws CodedException {
		try {
			ByteBuffer source = ByteBuffer.wrap(data, offset, length);
			while (source.hasRemaining())
				wrap(source);
		} catch (SSLException e) {
			throw new CodedException(CodedException.messageOf(e));
		}
	}

	/** Pull mode: takes up to length decrypted bytes; 0 when none wait. */
	public int read(byte[] buffer, int offset, int length) throws Exception {
		byte[] waiting = this.pending.toByteArray();
		int count = Math.min(length, waiting.length);
		System.arraycopy(waiting, 0, buffer, offset, count);
		this.pending.reset();
		if (count < waiting.length)
			this.pending.write(waiting, count, waiting.length - count);
		return count;
	}

	private void deliver() throws Exception {
		this.appIn.flip();
		if (this.appIn.hasRemaining()) {
			byte[] plain = new byte[this.appIn.remaining()];
			this.appIn.get(plain);
			if (this.pullMode)
				this.pending.write(plain, 0, plain.length);
			else
				this.events.onPlainData(plain, 0, plain.length);
		}
		this.appIn.clear();
	}

	private void drive(SSLEngineResult.HandshakeStatus status) throws SSLException {
		while (true) {
			if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				Runnable task;
				while ((task = this.engine.getDelegatedTask()) != null)
					task.run();
				status = this.engine.getHandshakeStatus();
			} else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
				SSLEngineResult result = wrap(ByteBuffer.allocate(0));
				if (result.getStatus() == SSLEngineResult.Status.CLOSED)
					return;
				status = result.getHandshakeStatus();
			} else {
				if (status == SSLEngineResult.HandshakeStatus.FINISHED)
					this.events.onStatus(0, "TLS handshake finished: " + this.engine.getSession().getProtocol() + ", "
							+ this.engine.getSession().getCipherSuite() + ".");
				return;
			}
		}
	}

	private SSLEngineResult wrap(ByteBuffer source) throws SSLException {
		ByteBuffer out = ByteBuffer.allocate(this.engine.getSession().getPacketBufferSize());
		while (true) {
			SSLEngineResult result = this.engine.wrap(source, out);
			if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
				out = ByteBuffer.allocate(out.capacity() * 2);
				continue;
			}
			out.flip();
			if (out.hasRemaining())
				this.events.onCipherData(out.array(), 0, out.remaining());
			return result;
		}
	}

	/** The server certificate and its key, from the store set by setCredentials. */
	private javax.net.ssl.KeyManager[] keyManagers() throws Exception {
		if (this.certificate == null)
			return null;
		PrivateKey key = this.certificate.getPrivateKey();
		X509Certificate leaf = this.certificate.getX509Certificate();
		if (key == null || leaf == null)
			throw new CodedException("The server certificate has no private key.");
		Vector<X509Certificate> chain = new Vector<X509Certificate>();
		chain.add(leaf);
		CertificateEntry[] stored = this.certificate.getChain();
		if (stored != null) {
			for (int i = 0; i < stored.length; i++) {
				X509Certificate c = stored[i].getX509Certificate();
				if (c != null && !c.equals(leaf))
					chain.add(c);
			}
		}
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		char[] none = new char[0];
		store.setKeyEntry("server", key, none, chain.toArray(new X509Certificate[chain.size()]));
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, none);
		return factory.getKeyManagers();
	}

	private String[] enabledProtocols(String[] supported) {
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < SslSocketWrapper.cipherStrengthBits.length; i++) {
			if ((this.protocols & SslSocketWrapper.cipherStrengthBits[i]) == 0)
				continue;
			for (int j = 0; j < supported.length; j++) {
				if (SslSocketWrapper.protocolNames[i].equals(supported[j]))
					names.add(supported[j]);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private String[] enabledSuites(String[] supported) {
		if (this.cipherSuites.trim().length() == 0 || this.cipherSuites.indexOf('*') != -1)
			return null;
		Vector<String> suites = new Vector<String>();
		String[] names = StringUtil.split(this.cipherSuites, ";", true);
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < supported.length; j++) {
				if (supported[j].equalsIgnoreCase(names[i]))
					suites.add(supported[j]);
			}
		}
		return suites.toArray(new String[suites.size()]);
	}

	/** Hands the client's certificate to the callback, which accepts it by setting the flag. */
	class ClientCertificateCheck implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			boolean[] accept = new boolean[] { false };
			X509Certificate leaf = chain[0];
			events.onDecrypted(leaf.getEncoded(), leaf.getSubjectX500Principal().getName(),
					leaf.getIssuerX500Principal().getName(), authType, accept);
			if (!accept[0])
				throw new CertificateException("The client certificate was not accepted.");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("The server side does not check server certificates.");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
