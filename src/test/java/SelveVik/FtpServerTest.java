package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FtpServer with the JDK's FTP URL client (passive mode): login, STOR, RETR and LIST. */
class FtpServerTest {

	@TempDir
	Path root;

	@Test
	void clientStoresListsAndRetrievesAFile() throws Exception {
		// The container gets the server's events; the authentication event accepts user/pass and
		// sets the account's home directory.
		Object container = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SchemaEventSink.class },
			(proxy, method, args) -> {
				if (args != null && args.length == 8 && args[7] instanceof boolean[]) {
					((boolean[]) args[7])[0] = "user".equals(args[3]) && "pass".equals(args[4]);
					((String[]) args[5])[0] = root.toString();
				}
				return null;
			});
		FtpServer server = new FtpServer(container, new Object());
		server.setSslStartMode(3);
		server.setLocalPort(0);
		server.setListening(true);
		try {
			String base = "ftp://user:pass@127.0.0.1:" + server.getLocalPort() + "/";
			byte[] payload = new byte[600000];
			new Random(5).nextBytes(payload);

			try (OutputStream out = new URI(base + "up.bin;type=i").toURL().openConnection().getOutputStream()) {
				out.write(payload);
			}
			byte[] back;
			try (InputStream in = new URI(base + "up.bin;type=i").toURL().openStream()) {
				back = in.readAllBytes();
			}
			String listing;
			try (InputStream in = new URI(base + ";type=d").toURL().openStream()) {
				listing = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
			}

			assertArrayEquals(payload, Files.readAllBytes(root.resolve("up.bin")));
			assertArrayEquals(payload, back);
			assertTrue(listing.matches("-rw\\S* .* 600000 .* up\\.bin\\s*"), listing);
		} finally {
			server.setListening(false);
		}
	}
}
