package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import org.junit.jupiter.api.Test;

/** Part 06: ClientSession hands a received line back on its connection while dispatching. */
public class ClientSessionTest
{
	@Test
	public void dispatchingSessionSendsTheLineBackAndEndsTheResponse() throws Exception
	{
		SessionServer owner = new SessionServer() {
			@Override
			public void waitRemaining()
			{
			}

			@Override
			public void relay(String sessionId, String conid, String filter)
			{
			}
		};
		ClientSession session = new ClientSession(owner, new Object());
		session.connect("127.0.0.1", 0);
		session.setDispatching(true);
		try (Socket s = new Socket("127.0.0.1", session.getLocalPort())) {
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET /status HTTP/1.0\r\n".getBytes());
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; ) {
				got.write(b);
			}
			assertEquals("GET /status HTTP/1.0", got.toString());
		} finally {
			session.onEnd();
		}
		assertFalse(session.isListening());
		assertTrue(session.getConnections().isEmpty());
	}
}
