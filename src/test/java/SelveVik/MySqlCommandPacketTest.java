package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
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

	@Test
	void executeWithoutNewTypesKeepsTheTypesOfTheLastExecute() throws Exception {
		OperationContext update = new OperationContext(false);
		update.setSecondaryItems(new SqlParameter[] {new SqlParameter("1", null)});
		update.setPrimaryItems(new ResultColumnInfo[0]);
		HandleRegistry handles = new HandleRegistry();
		SchemaEntry entry = handles.register(33, "INFORMATION_SCHEMA", update);
		List<Object> got = new ArrayList<>();
		InformationSchemaProvider database = new InformationSchemaProvider();
		database.setDriver(new ConnectionWrapper(null, "", "") {
			@Override
			public ResultRowCursor executePrepared(OperationContext context, SqlParameterList params) {
				got.add(params.get(0).getValue());
				return new ListResultSet(null, null, null);
			}
		});
		CompositeRegistry databases = new CompositeRegistry();
		databases.register(database);
		ColumnPair user = new ColumnPair();
		user.second = new HostPort("bob", new AccountPrivileges("bob", ""));
		ScopeContext scope = new ScopeContext();
		scope.localStore = new SessionVariables(null);
		ColumnMetadata session = new ColumnMetadata(user, scope, "", null, null, null);
		session.setWriter(databases);
		PreparedExecutor executor = new PreparedExecutor(session, (c, t, d, a) -> {}, handles);
		byte id = (byte) entry.handle;
		// flags, iteration count, null bitmap, new-params flag, then (type LONGLONG) and the value
		executor.create(CommandPacket.readPacket(packet(23, new byte[] {id, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 8, 0,
				5, 0, 0, 0, 0, 0, 0, 0}), StandardCharsets.UTF_8));
		executor.create(CommandPacket.readPacket(packet(23, new byte[] {id, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0,
				7, 0, 0, 0, 0, 0, 0, 0}), StandardCharsets.UTF_8));
		assertEquals(List.of(5L, 7L), got);
	}

	@Test
	void userTableShowsTheSelectPrivilegeApartFromGrant() throws Exception {
		AccountPrivileges reader = new AccountPrivileges("reader", "");
		reader.apply(Privilege.Select_priv);
		CompositeRegistry accounts = new CompositeRegistry();
		accounts.addOption(reader);
		ResultColumnInfo selectPriv = new ResultColumnInfo(0, null, null, "User", null, "Select_priv", "Select_priv",
				Types.VARCHAR, 0, 1, 0, 0, false, false, false, true, true, false, false, null, null, null);
		ResultRowCursor rows = new PrivilegeDumpJob(accounts, new ResultColumnInfo[] {selectPriv}).buildResult();
		assertTrue(rows.isAfterLast());
		assertEquals("Y", rows.getValueAt(0, Types.VARCHAR));
	}
}
