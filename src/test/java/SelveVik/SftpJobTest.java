package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH job end to end on localhost: SftpServer (curve25519 key exchange, RSA host key from a
 * PKCS#12 file) serves a folder, SftpClient connects and downloads a file over SFTP.
 */
class SftpJobTest {

	@TempDir
	Path dir;

	@Test
	void clientDownloadsFileFromServer() throws Exception {
		Path root = Files.createDirectories(dir.resolve("root"));
		Files.write(root.resolve("hello.txt"), "hello over sftp\n".getBytes(StandardCharsets.US_ASCII));
		Path keyStore = dir.resolve("host.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=host",
				"-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-keypass", "secret", "-validity", "2").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());

		// the owner accepts every login, with "/" (the root directory) as its base path
		CatalogVisitor owner = (CatalogVisitor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CatalogVisitor.class }, (proxy, method, args) -> {
					if (method.getName().equals("addProcedureEntry")) {
						((boolean[]) args[5])[0] = true;
						((String[]) args[8])[0] = "/";
					}
					return null;
				});
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		SftpServer server = new SftpServer(owner, new Object());
		server.setSshCert(new CertStoreConfig(2, keyStore.toString(), "secret", "*"));
		server.setRootDirectory(root.toString());
		server.setLocalPort(port);
		server.setListening(true);
		SftpClient client = new SftpClient(null, new Object());
		try {
			client.setHost("127.0.0.1");
			client.setPort(port);
			client.setUsername("user");
			client.setPassword("pass");
			client.setAcceptAnyServerHostKey(true);
			client.setTimeout(20);
			client.execute(1);
			Path local = dir.resolve("got.txt");
			client.setRemoteFile("hello.txt");
			client.setLocalFile(local.toString());
			client.execute(3);
			assertEquals("hello over sftp\n", Files.readString(local, StandardCharsets.US_ASCII));
			client.execute(26);
		} finally {
			server.setListening(false);
		}
	}
}
