package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SftpClient uploads a file to SftpServer on localhost; with FilePermissions set, the upload ends
 * with a SETSTAT whose ATTRS carry that mode, which the server reports to its owner.
 */
class SftpUploadModeTest {

	@TempDir
	Path dir;

	@Test
	void uploadSetsFileMode() throws Exception {
		Path root = Files.createDirectories(dir.resolve("root"));
		Path keyStore = dir.resolve("host.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=host",
				"-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-keypass", "secret", "-validity", "2").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());

		// the owner accepts every login (base path "/") and records the mode of each attribute change
		List<String> modes = new CopyOnWriteArrayList<>();
		CatalogVisitor owner = (CatalogVisitor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CatalogVisitor.class }, (proxy, method, args) -> {
					if (method.getName().equals("addProcedureEntry")) {
						((boolean[]) args[5])[0] = true;
						((String[]) args[8])[0] = "/";
					} else if (method.getName().equals("addTableRow")) {
						modes.add(args[2] + " " + Integer.toOctalString((Integer) args[7] & 07777));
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
		Path local = dir.resolve("up.txt");
		String body = "uploaded over sftp\n".repeat(4000);
		Files.writeString(local, body, StandardCharsets.US_ASCII);
		SftpClient client = new SftpClient(null, new Object());
		try {
			client.setHost("127.0.0.1");
			client.setPort(port);
			client.setUsername("user");
			client.setPassword("pass");
			client.setAcceptAnyServerHostKey(true);
			client.setTimeout(20);
			client.setFilePermissions("0750");
			client.setActive(true);
			client.setLocalFile(local.toString());
			client.setRemoteFile("up.txt");
			client.execute(4);
			client.setActive(false);
			assertEquals(body, Files.readString(root.resolve("up.txt"), StandardCharsets.US_ASCII));
			assertFalse(modes.isEmpty());
			assertTrue(modes.stream().allMatch(m -> m.equals("/up.txt 750")), modes.toString());
		} finally {
			server.setListening(false);
		}
	}
}
