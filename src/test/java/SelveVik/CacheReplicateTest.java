package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * REPLICATE as a user runs it: the driver copies a .dbf table into its default cache database
 * (embedded Derby under CacheLocation), records the run in its status table, and the copy is read
 * back through the cache database's own JDBC driver.
 */
class CacheReplicateTest {

	@TempDir
	Path dir;

	@Test
	void replicateCopiesLiveRowsIntoDerbyCache() throws Exception {
		DriverJobsTest.writePeople(dir);
		// floats.dbf: people.dbf with AGE an F (float) field, which the cache creates as REAL
		byte[] floats = Files.readAllBytes(dir.resolve("people.dbf"));
		floats[75] = 'F';
		Files.write(dir.resolve("floats.dbf"), floats);
		// memos.dbf (dBase III, memos.dbt): people.dbf with NAME a memo (LONGVARCHAR) field; Alice's memo
		// (block 1) is over 512 bytes with a CR LF, Bob's is empty
		byte[] memos = Files.readAllBytes(dir.resolve("people.dbf"));
		memos[0] = (byte) 0x83;
		memos[43] = 'M';
		System.arraycopy(("          1 34" + "            27").getBytes(StandardCharsets.US_ASCII), 0, memos, 97, 28);
		Files.write(dir.resolve("memos.dbf"), memos);
		String memo = "first line\r\n" + "x".repeat(600);
		byte[] dbt = new byte[1536];
		dbt[0] = 3;
		System.arraycopy(memo.getBytes(StandardCharsets.US_ASCII), 0, dbt, 512, memo.length());
		dbt[512 + memo.length()] = dbt[513 + memo.length()] = 0x1A;
		Files.write(dir.resolve("memos.dbt"), dbt);
		System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());

		try (Connection c = DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + ";CacheLocation=" + dir.resolve("c"));
				Statement s = c.createStatement()) {
			assertFalse(s.execute("REPLICATE people"));
			assertEquals(2, s.getUpdateCount());
			assertFalse(s.execute("REPLICATE floats"));
			assertFalse(s.execute("REPLICATE memos"));
			assertEquals(2, s.getUpdateCount());
		}
		// Offline=true: queries read the cached copy, the .dbf is no longer needed.
		Files.delete(dir.resolve("people.dbf"));
		Files.delete(dir.resolve("floats.dbf"));
		Files.delete(dir.resolve("memos.dbf"));
		Files.delete(dir.resolve("memos.dbt"));
		try (Connection c = DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + ";CacheLocation=" + dir.resolve("c") + ";Offline=true");
				ResultSet rs = c.createStatement().executeQuery("SELECT * FROM people WHERE age > 20 ORDER BY age DESC")) {
			assertTrue(rs.next());
			assertEquals("Alice 34 Bob false", rs.getString("NAME").trim() + " " + rs.getInt("AGE") + " " + (rs.next() ? rs.getString(1).trim() : "") + " " + rs.next());
			// Columns named by their table alias over a join, and a function without an alias.
			ResultSet j = c.createStatement().executeQuery("SELECT a.NAME, UPPER(b.NAME) FROM people a JOIN people b ON a.NAME = b.NAME ORDER BY a.NAME DESC");
			assertEquals("Bob BOB", j.next() ? j.getString(1).trim() + " " + j.getString(2).trim() : "");
			ResultSet f = c.createStatement().executeQuery("SELECT MAX(AGE) FROM floats");
			assertEquals(34.0, f.next() ? f.getDouble(1) : 0);
			ResultSet m = c.createStatement().executeQuery("SELECT NAME FROM memos WHERE AGE = 34");
			assertEquals(memo, m.next() ? m.getString(1) : null);
		}

		String derby = "jdbc:derby:" + dir.resolve("c").resolve("cache");
		try (Connection d = DriverManager.getConnection(derby); Statement s = d.createStatement()) {
			StringBuilder rows = new StringBuilder();
			try (ResultSet rs = s.executeQuery("SELECT NAME, AGE FROM XBASE.PEOPLE ORDER BY NAME")) {
				while (rs.next())
					rows.append(rs.getString(1).trim()).append(' ').append(rs.getInt(2)).append(';');
			}
			assertEquals("Alice 34;Bob 27;", rows.toString());
			try (ResultSet rs = s.executeQuery("SELECT STATUS, AFFECTEDROWS FROM CDATA.CDATA_SYNC_STATUS")) {
				assertTrue(rs.next());
				assertEquals("S 2", rs.getString(1) + " " + rs.getInt(2));
			}
		}
		// Derby keeps its files open until the database is shut down (SQLState 08006 says it was).
		SQLException down = assertThrows(SQLException.class, () -> DriverManager.getConnection(derby + ";shutdown=true"));
		assertEquals("08006", down.getSQLState());
	}

	@Test
	void aHeldTableLockMakesTheNextReplicateBusy() throws Exception {
		ProtocolHandler first = ProtocolHandler.create("held", ProtocolHandler.PROCESS);
		first.handle(50);
		try {
			assertThrows(ReplicationBusyException.class, () -> ProtocolHandler.create("held", ProtocolHandler.PROCESS).handle(50));
		} finally {
			first.close();
		}
	}

	@Test
	void replicateLeavesTheCacheSessionsAutoCommitOff() throws Exception {
		DriverJobsTest.writePeople(dir);
		System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
		try (Connection c = DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + ";CacheLocation=" + dir.resolve("c"));
				Statement s = c.createStatement()) {
			AbstractDbDataAccess cache = (AbstractDbDataAccess) ((AbstractConnection) c).getSession().openSession(false);
			cache.setAutoCommit(false);
			assertFalse(s.execute("REPLICATE people"));
			assertEquals(2, s.getUpdateCount());
			assertFalse(cache.getAutoCommit());
		}
		SQLException down = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:derby:" + dir.resolve("c").resolve("cache") + ";shutdown=true"));
		assertEquals("08006", down.getSQLState());
	}
}
