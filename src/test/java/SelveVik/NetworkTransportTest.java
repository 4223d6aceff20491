package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

/** Part 18: reliable UDP delivery and the MLLP listener's acknowledgement, over localhost. */
public class NetworkTransportTest
{
	@Test
	public void reliableUdpDeliversSegmentedDataInOrder() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		RudpServer server = new RudpServer(null, new Object()) {
			@Override
			public void onData(String id, byte[] data)
			{
				synchronized (received) {
					received.write(data, 0, data.length);
				}
			}
		};
		server.setLocalPort(port);
		server.setActive(true);
		RudpClientAdapter client = new RudpClientAdapter(null, new Object());
		try {
			client.connect("127.0.0.1", port);
			for (int i = 0; i < 50 && !client.isConnected(); i++) {
				Thread.sleep(100);
			}
			assertTrue(client.isConnected());
			byte[] big = new byte[5000];
			for (int i = 0; i < big.length; i++) {
				big[i] = (byte)('a' + i % 26);
			}
			client.sendBytes("hello".getBytes());
			client.sendBytes(big);
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			expected.write("hello".getBytes());
			expected.write(big);
			for (int i = 0; i < 50 && received.size() < expected.size(); i++) {
				Thread.sleep(100);
			}
			synchronized (received) {
				assertArrayEquals(expected.toByteArray(), received.toByteArray());
			}
		} finally {
			client.requestDisconnect();
			server.setActive(false);
		}
	}

	@Test
	public void mllpListenerAcknowledgesAFramedMessage() throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ProtocolServer server = new ProtocolServer(null, new Object());
		server.setLocalPort(port);
		server.setListening(true);
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(3000);
			OutputStream out = s.getOutputStream();
			out.write(0x0b);
			out.write("MSH|^~\\&|A|B\r".getBytes());
			out.write(new byte[] { 0x1c, 0x0d });
			out.flush();
			InputStream in = s.getInputStream();
			byte[] ack = new byte[4];
			for (int n = 0; n < 4; ) {
				int r = in.read(ack, n, 4 - n);
				assertTrue(r > 0);
				n += r;
			}
			assertArrayEquals(new byte[] { 0x0b, 0x06, 0x1c, 0x0d }, ack);
		} finally {
			server.setListening(false);
		}
	}
}
