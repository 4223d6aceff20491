package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/** PortForwarder: a reliable-UDP peer's bytes reach a local TCP echo server and its reply comes back. */
public class PortForwarderTest
{
	@Test
	public void forwardsToTheLocalPortAndBack() throws Exception
	{
		try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = echo.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; )
						out.write(buf, 0, n);
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			int port;
			try (DatagramSocket probe = new DatagramSocket(0)) {
				port = probe.getLocalPort();
			}
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			// A stuck forwarder fails the test instead of hanging the run.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				PortForwarder forwarder = new PortForwarder(echo.getLocalPort());
				forwarder.setLocalPort(port);
				forwarder.setActive(true);
				RudpClientAdapter client = new RudpClientAdapter(null, new Object()) {
					@Override
					public void onDataDelivered(byte[] data)
					{
						synchronized (received) {
							received.write(data, 0, data.length);
						}
					}
				};
				// The forwarder moves data when traffic reaches it; keep-alives give it some each second.
				client.setKeepAliveTime(1);
				client.setKeepAliveEnabled(true);
				try {
					client.connect("127.0.0.1", port);
					for (int i = 0; i < 50 && !client.isConnected(); i++)
						Thread.sleep(100);
					assertTrue(client.isConnected());
					client.sendBytes("hello through the forwarder".getBytes());
					for (int i = 0; i < 100 && received.size() < 27; i++)
						Thread.sleep(100);
				} finally {
					client.requestDisconnect();
					forwarder.setActive(false);
				}
			});
			synchronized (received) {
				assertEquals("hello through the forwarder", received.toString());
			}
		}
	}
}
