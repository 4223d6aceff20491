package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The FTP client's data connection (LocalFileSession under FtpClientEngine) over localhost sockets. */
class FtpDataConnectionTest {

	private final List<String> events = new ArrayList<>();
	private final CountDownLatch ended = new CountDownLatch(1);

	private FtpClientEngine session() {
		FtpClientListener owner = new FtpClientListener() {
			public void onConnectionStatus(String e, int c, String d) {}
			public void onDirectoryEntry(String entry, String name, boolean dir, long size, String time) {
				synchronized (events) { events.add(name + "|" + dir + "|" + size + "|" + time); }
			}
			public void onTransferEnd(int direction) { ended.countDown(); }
			public void logMessage(int code, String text) { synchronized (events) { events.add("error " + code + " " + text); } }
			public void onProtocolTrail(int direction, String text) {}
			public void onTransferStart(int direction) {}
			public void onTransferProgress(int direction, long bytes, int percent, byte[] data) {}
			public void onServerCertificate(byte[] d, String n, String o, String t, boolean[] a) {}
			public void onTlsStatus(String text) {}
		};
		return new FtpClientEngine(owner, new Object());
	}

	@Test
	void listingOverActiveConnectionGivesDirListEntries() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write(("drwxr-xr-x   2 user group   4096 Jan  1 12:00 some dir\r\n"
						+ "-rw-r--r-- 1 user 123 Feb  2  2024 file.txt\r\n"
						+ "01-01-24  12:00PM       <DIR>          dosdir\r\n").getBytes("US-ASCII"));
				} catch (Exception ex) {
					// the assertions below report a missing listing
				}
			});
			peer.start();
			FtpClientEngine session = session();
			LocalFileSession data = new LocalFileSession(session, session.syncObject);
			data.setRemoteHost("127.0.0.1");
			data.setRemotePort(server.getLocalPort());
			data.setState(5);
			data.startTransfer();
			data.onEnd();
			assertTrue(ended.await(10, TimeUnit.SECONDS), "no EndTransfer");
			peer.join(5000);
			synchronized (events) {
				assertEquals(Arrays.asList("some dir|true|4096|Jan 1 12:00", "file.txt|false|123|Feb 2 2024",
					"dosdir|true|-1|01-01-24 12:00PM"), events);
			}
		}
	}

	@Test
	void uploadOverListeningConnectionSendsTheInput() throws Exception {
		byte[] payload = new byte[200000];
		new Random(7).nextBytes(payload);
		FtpClientEngine session = session();
		LocalFileSession data = new LocalFileSession(session, session.syncObject);
		data.setState(2);
		data.setInput(new ByteArrayInputStream(payload));
		data.setListening(true);
		int port = data.getLocalPort();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		Thread peer = new Thread(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.getInputStream().transferTo(received);
			} catch (Exception ex) {
				// the assertions below report what did not arrive
			}
		});
		peer.start();
		data.onEnd();
		peer.join(10000);
		assertTrue(ended.await(10, TimeUnit.SECONDS), "no EndTransfer");
		assertArrayEquals(payload, received.toByteArray());
		assertFalse(data.isListening());
	}
}
