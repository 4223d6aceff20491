package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
		FtpServer server = startServer();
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

	@Test
	void activeModeConnectsOnlyBackToTheClientsOwnAddress() throws Exception {
		FtpServer server = startServer();
		try (Socket control = new Socket("127.0.0.1", server.getLocalPort());
				ServerSocket data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			control.setSoTimeout(10000);
			data.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = control.getOutputStream();
			String port = "," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 0xFF);
			assertTrue(reply(in, out, null).startsWith("220"));
			assertTrue(reply(in, out, "USER user").startsWith("331"));
			assertTrue(reply(in, out, "PASS pass").startsWith("230"));
			// Client on 127.0.0.1 naming another (mistyped) host: refused.
			String refused = reply(in, out, "PORT 127,0,0,2" + port);
			assertTrue(refused.startsWith("501"), refused);
			// Its own address: the server connects back.
			assertTrue(reply(in, out, "PORT 127,0,0,1" + port).startsWith("200"));
			data.accept().close();
		} finally {
			server.setListening(false);
		}
	}

	/**
	 * The container gets the server's events; the authentication event accepts user/pass and
	 * sets the account's home directory.
	 */
	private FtpServer startServer() throws Exception {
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
		return server;
	}

	/** Sends a command (none: just reads) and returns the final line of its reply. */
	private static String reply(BufferedReader in, OutputStream out, String command) throws Exception {
		if (command != null) {
			out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
		String line;
		while (!(line = in.readLine()).matches("\\d{3} .*")) { }
		return line;
	}
}
