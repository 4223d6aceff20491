package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH job end to end on localhost: SftpServer (curve25519 key exchange, RSA host key from a
 * PKCS#12 file) serves a folder, SftpClient connects, downloads a file and uploads one whose
 * FilePermissions travel in the closing SETSTAT, which the server reports to its owner.
 */
class SftpJobTest {

	@TempDir
	Path dir;

	@Test
	void clientDownloadsAndUploadsWithMode() throws Exception {
		Path root = Files.createDirectories(dir.resolve("root"));
		Files.write(root.resolve("hello.txt"), "hello over sftp\n".getBytes(StandardCharsets.US_ASCII));
		Path keyStore = hostKeyStore(dir.resolve("host.p12"));

		// the owner accepts every login, with "/" (the root directory) as its base path, and records
		// the mode of each attribute change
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
			Path up = dir.resolve("up.txt");
			String body = "uploaded over sftp\n".repeat(4000);
			Files.writeString(up, body, StandardCharsets.US_ASCII);
			client.setFilePermissions("0750");
			client.setLocalFile(up.toString());
			client.setRemoteFile("up.txt");
			client.execute(4);
			assertEquals(body, Files.readString(root.resolve("up.txt"), StandardCharsets.US_ASCII));
			assertFalse(modes.isEmpty());
			assertTrue(modes.stream().allMatch(m -> m.equals("/up.txt 750")), modes.toString());
			client.execute(26);
			// version 4 sets the attributes by handle (FSETSTAT), which must go before the close
			server.setProtocolVersion(4);
			client.config("ProtocolVersion=4");
			client.execute(1);
			client.setRemoteFile("up4.txt");
			client.execute(4);
			assertEquals(body, Files.readString(root.resolve("up4.txt"), StandardCharsets.US_ASCII));
			client.execute(26);
		} finally {
			server.setListening(false);
		}
	}

	/** Under UsePlatformCryptoAPI the key exchange's DH private value is as long as its group. */
	@Test
	void platformDhPrivateValueHasTheGroupLength() throws Exception {
		BigInteger prime = BigInteger.probablePrime(1024, new SecureRandom());
		int mode = AbstractStore.platformCryptoMode;
		AbstractStore.platformCryptoMode = 1;
		try {
			assertTrue(CryptoFacade.generateDhKeyPair(BigInteger.TWO, prime, 1024)[0].bitLength() > 512);
		} finally {
			AbstractStore.platformCryptoMode = mode;
		}
	}

	/** CloseStdIn sends EOF first, so a command that reads its input to the end can exit. */
	@Test
	void closeStdInLetsACommandReadingToEofExit() throws Exception {
		Path keyStore = hostKeyStore(dir.resolve("exec.p12"));
		SshServerConfig[] server = new SshServerConfig[1];
		// the server accepts everything, answers an exec with some output and closes the channel at
		// the client's EOF (ShutdownChannelOutputOnEOF), as a command reading stdin to the end does
		SshServerEventListener events = (SshServerEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { SshServerEventListener.class }, (proxy, method, args) -> {
					for (int i = 0; args != null && i < args.length; i++) {
						if (args[i] instanceof boolean[] flag && !(method.getName().equals("writeConstraint") && i == 6)) {
							flag[0] = true;
						}
					}
					if (method.getName().equals("writeKey") && "exec".equals(args[2])) {
						server[0].getChannel((String) args[1]).sendData("ready\n".getBytes(StandardCharsets.US_ASCII));
					}
					return null;
				});
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		server[0] = new SshServerConfig(events, new Object());
		server[0].setSshCert(new CertStoreConfig(2, keyStore.toString(), "secret", "*"));
		server[0].getConfigValueByName("ShutdownChannelOutputOnEOF=true");
		server[0].setLocalPort(port);
		server[0].setListening(true);
		ProcessStreamHandler[] client = new ProcessStreamHandler[1];
		// another thread closes standard input once the command has started
		Thread closer = new Thread(() -> client[0].getConfigValueByName("CloseStdIn"));
		SshShellListener owner = (SshShellListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { SshShellListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendChunk")) {
						closer.start();
					}
					return null;
				});
		client[0] = new ProcessStreamHandler(owner, new Object());
		try {
			client[0].setHost("127.0.0.1");
			client[0].setPort(port);
			client[0].setUsername("user");
			client[0].setPassword("pass");
			client[0].setAcceptAnyServerHostKey(true);
			client[0].setTimeout(10);
			client[0].execute("cat");
			closer.join(10000);
			assertEquals("true", client[0].getConfigValueByName("CommandHasExited"));
		} finally {
			server[0].setListening(false);
		}
	}

	/** A PKCS12 store with an RSA host key (alias host, password secret), made by keytool. */
	private static Path hostKeyStore(Path keyStore) throws Exception {
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=host",
				"-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-keypass", "secret", "-validity", "2").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		return keyStore;
	}
}
