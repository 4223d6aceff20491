package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.Vector;
import javax.net.ssl.*;
import org.junit.jupiter.api.Test;

/** A TLS client connection to a local server with a self-signed certificate: refused, then accepted through SSLAcceptServerCert. */
class TlsServerCertTest {
	static final String CERT = "MIIBmzCCAUGgAwIBAgIUbwT/a0IyZmR9B3nEsZe8MS61RNowCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxMzAwNTkyNFoYDzIxMjYxMTE5"
		+ "MDA1OTI0WjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASC+6IcH5ZBJX5DIq8dzVlr33rrfDmdx7lPzpf7PfXiuY46EBP1KIUp"
		+ "A+GiScOLTvD1lFhfypSXBiGC3EHXxQWco28wbTAdBgNVHQ4EFgQUXN4D11VC1OUoKgpPnoz+VGawWIQwHwYDVR0jBBgwFoAUXN4D11VC1OUoKgpPnoz+VGawWIQwDwYD"
		+ "VR0TAQH/BAUwAwEB/zAaBgNVHREEEzARgglsb2NhbGhvc3SHBH8AAAEwCgYIKoZIzj0EAwIDSAAwRQIgOgPZQaEHmTFdPiH1ieg3NCfVDW8B9UkaYrkVRAFEhbMCIQCz"
		+ "+Z+B35AGDrgnIc85RmlNNY1OzRr5V1vIhuMsn1ihyA==";
	static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgvHFPGpeqa7pEqoky7cq/BC4Ad1n//d/Z4O1V/av60mGhRANCAASC+6IcH5ZBJX5DIq8dzVlr33rrfDmd"
		+ "x7lPzpf7PfXiuY46EBP1KIUpA+GiScOLTvD1lFhfypSXBiGC3EHXxQWc";

	static SSLContext serverContext() throws Exception {
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("s", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))),
			new char[0], new Certificate[] {cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(ks, new char[0]);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@Test
	void selfSignedServerIsRefusedUnlessItsCertificateIsAccepted() throws Exception {
		try (SSLServerSocket server = (SSLServerSocket) serverContext().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Thread.ofVirtual().start(() -> {
				while (true) {
					try (Socket s = server.accept()) {
						String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
						s.getOutputStream().write(("echo " + line + "\r\n").getBytes(StandardCharsets.UTF_8));
					} catch (Exception e) {
						if (server.isClosed()) return;
					}
				}
			});
			assertFalse(connect(server.getLocalPort(), null, new StringBuilder()).isConnected());
			SecureTcpClient any = connect(server.getLocalPort(), new CertificateEntry("*"), new StringBuilder());
			assertTrue(any.isConnected());
			any.disconnectClient();
			StringBuilder got = new StringBuilder();
			SecureTcpClient client = connect(server.getLocalPort(), new CertificateEntry(CERT), got);
			assertTrue(client.isConnected());
			client.sendLine("hello");
			for (int i = 0; i < 50 && got.indexOf("\n") < 0; i++) Thread.sleep(100);
			synchronized (got) { assertEquals("echo hello\r\n", got.toString()); }
			client.disconnectClient();
			SecureTcpClient internal = connect(server.getLocalPort(), new CertificateEntry(CERT), new StringBuilder(), "SSLProvider=InternalThisInstance");
			assertTrue(internal.isConnected());
			internal.disconnectClient();
		}
	}

	/** The same through the HTTP component: an https GET to the self-signed server. */
	@Test
	void httpsGetIsRefusedUnlessTheServerCertificateIsAccepted() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		try {
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/x";
			HttpClient http = new HttpClient(null, new Object());
			assertThrows(ProviderException.class, () -> http.get(url));
			http.setSslAcceptServerCert(new CertificateEntry(CERT));
			http.get(url);
			assertEquals("ok", new String(http.getResponseBody(), StandardCharsets.UTF_8));
			// The certificate among the extra trusted certificates (SSLServerCACerts) is trusted too.
			HttpClient trusting = new HttpClient(null, new Object());
			trusting.applyConfig("SSLServerCACerts=" + CERT);
			trusting.get(url);
			assertEquals(200, trusting.getStatusCode());
		} finally {
			server.stop(0);
		}
	}

	/** The X509Algorithm setting gives the selected certificate's key algorithm. */
	@Test
	void x509AlgorithmIsTheKeyAlgorithm() throws Exception {
		CertificateProvider provider = new CertificateProvider(null, new Object());
		provider.setCertificate(new CertificateEntry(CERT));
		assertEquals("ECC", provider.getConfigValueByName("X509Algorithm"));
	}

	/** A leaf (in a JKS store, and as base64) whose CRL is on a local server: the CRL signed by the issuer is read, one signed by another key is refused. */
	@Test
	void crlNotSignedByTheIssuerIsRefused() throws Exception {
		KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair(), other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		byte[] caName = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 4, 3}), der(0x0c, "Test CA".getBytes()))));
		byte[] validity = der(0x30, der(0x17, "261201000000Z".getBytes()), der(0x18, "21260101000000Z".getBytes()));
		byte[][] crl = new byte[1][];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/crl", exchange -> {
			exchange.sendResponseHeaders(200, crl[0].length);
			exchange.getResponseBody().write(crl[0]);
			exchange.close();
		});
		server.start();
		try {
			byte[] url = ("http://127.0.0.1:" + server.getAddress().getPort() + "/crl").getBytes(StandardCharsets.US_ASCII);
			byte[] leaf = signed(ca.getPrivate(), der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, new byte[] {2}), RSA, caName, validity,
				der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 4, 3}), der(0x0c, "leaf".getBytes())))), other.getPublic().getEncoded(),
				der(0xa3, der(0x30, der(0x30, der(0x06, new byte[] {0x55, 0x1d, 0x1f}),
					der(0x04, der(0x30, der(0x30, der(0xa0, der(0xa0, der(0x86, url)))))))))));
			Vector known = new Vector();
			known.add(new CertificateEntry(Base64.getEncoder().encodeToString(
				signed(ca.getPrivate(), der(0x30, der(0x02, new byte[] {1}), RSA, caName, validity, caName, ca.getPublic().getEncoded())))));
			byte[] crlBody = der(0x30, RSA, caName, der(0x17, "261201000000Z".getBytes()));
			KeyStore jks = KeyStore.getInstance("JKS");
			jks.load(null, null);
			jks.setCertificateEntry("leaf", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(leaf)));
			ByteArrayOutputStream store = new ByteArrayOutputStream();
			jks.store(store, new char[0]);
			CertificateEntry peer = new CertificateEntry(5, store.toByteArray(), "", "*");
			crl[0] = signed(ca.getPrivate(), crlBody);
			CertificateChainVerifier.verifyChain(peer, known);
			CertificateChainVerifier.verifyChain(new CertificateEntry(Base64.getEncoder().encodeToString(leaf)), known);
			crl[0] = signed(other.getPrivate(), crlBody);
			assertEquals("Failed to verify CRL.", assertThrows(ProviderException.class, () -> CertificateChainVerifier.verifyChain(peer, known)).getMessage());
		} finally {
			server.stop(0);
		}
	}

	/** A self-signed RSA certificate whose signature is RSASSA-PSS with SHA-256, MGF1 SHA-256 and a 32-byte salt verifies. */
	@Test
	void pssSignedCertificateVerifies() throws Exception {
		KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		byte[] sha256 = der(0x30, der(0x06, new byte[] {0x60, (byte) 0x86, 0x48, 1, 0x65, 3, 4, 2, 1}), new byte[] {5, 0});
		byte[] pss = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0a}), der(0x30, der(0xa0, sha256),
			der(0xa1, der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 8}), sha256)), der(0xa2, der(0x02, new byte[] {32}))));
		byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 4, 3}), der(0x0c, "PSS CA".getBytes()))));
		byte[] tbs = der(0x30, der(0x02, new byte[] {1}), pss, name,
			der(0x30, der(0x17, "261201000000Z".getBytes()), der(0x18, "21260101000000Z".getBytes())), name, ca.getPublic().getEncoded());
		Signature sig = Signature.getInstance("RSASSA-PSS");
		sig.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		sig.initSign(ca.getPrivate());
		sig.update(tbs);
		byte[] cert = der(0x30, tbs, pss, der(0x03, new byte[1], sig.sign()));
		assertTrue(CertUtil.verifyPfxSignature(cert, cert));
	}

	static final byte[] RSA = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b}), new byte[] {5, 0});

	private static byte[] signed(PrivateKey key, byte[] tbs) throws Exception {
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(key);
		sig.update(tbs);
		return der(0x30, tbs, RSA, der(0x03, new byte[1], sig.sign()));
	}

	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) body.writeBytes(p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (body.size() > 255) { out.write(0x82); out.write(body.size() >> 8); } else if (body.size() > 127) out.write(0x81);
		out.write(body.size());
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	private static SecureTcpClient connect(int port, CertificateEntry accept, StringBuilder got, String... config) throws Exception {
		SecureTcpClient client = new SecureTcpClient(null, new Object()) {
			@Override
			void onDataReceived(byte[] data, boolean lineEnd) {
				synchronized (got) { got.append(new String(data, StandardCharsets.UTF_8)); }
			}
		};
		client.setSslEnabled(true);
		client.setSslAcceptServerCert(accept);
		for (String c : config) client.getConfigValueByName(c);
		client.connectTo("127.0.0.1", port);
		for (int i = 0; i < 50 && !client.isConnected() && client.exception == null; i++) Thread.sleep(100);
		return client;
	}
}
