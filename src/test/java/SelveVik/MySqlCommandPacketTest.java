package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** Client command packets as the MySQL server of the remoting daemon reads them. */
class MySqlCommandPacketTest {

	/** Header (payload length int<3>, sequence id), then the command byte and its payload. */
	private static byte[] packet(int command, byte[] payload) {
		int length = 1 + payload.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), 0, (byte) command});
		out.writeBytes(payload);
		return out.toByteArray();
	}

	@Test
	void queryTextIsTheRestOfThePacket() throws Exception {
		CommandPacket p = CommandPacket.readPacket(packet(3, "SELECT * FROM items".getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
		assertEquals(3, p.getCommandType());
		assertEquals("SELECT * FROM items", p.getQuery());
	}

	@Test
	void statementIdsAreFourByteLittleEndian() throws Exception {
		// COM_STMT_EXECUTE: statement id, flags, iteration count
		CommandPacket execute = CommandPacket.readPacket(packet(23, new byte[] {4, 3, 2, 1, 0, 1, 0, 0, 0}),
				StandardCharsets.UTF_8);
		assertEquals(0x01020304L, execute.getStatementId());
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, execute.getPayload());
		// COM_STMT_CLOSE with an id above 2^31 stays positive
		CommandPacket close = CommandPacket.readPacket(packet(25, new byte[] {1, 0, 0, (byte) 0x80}), StandardCharsets.UTF_8);
		assertEquals(0x80000001L, close.getStatementId());
	}
}
