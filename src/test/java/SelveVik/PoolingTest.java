package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.xbase.xBaseConnectionPoolDataSource;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The driver's pooling jobs: a ConnectionPoolDataSource for an outside pool, and UseConnectionPooling. */
class PoolingTest {

	@TempDir
	Path dir;

	private static String names(Connection c) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT NAME FROM people ORDER BY AGE")) {
			while (rs.next())
				sb.append(rs.getString(1).trim()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void pooledConnectionHandsOutLogicalConnections() throws Exception {
		DriverJobsTest.writePeople(dir);
		xBaseConnectionPoolDataSource ds = new xBaseConnectionPoolDataSource();
		ds.setURL("jdbc:xbase:DataSource=" + dir);
		PooledConnection pc = ds.getPooledConnection();
		List<String> events = new ArrayList<>();
		pc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent e) {
				events.add("closed " + (e.getSource() == pc));
			}

			public void connectionErrorOccurred(ConnectionEvent e) {
				events.add("error " + e.getSQLException());
			}
		});
		Connection c = pc.getConnection();
		assertEquals("Bob Alice", names(c));
		c.close();
		assertTrue(c.isClosed());
		c.close(); // a second close hands nothing back to the pool again
		assertEquals(List.of("closed true"), events);
		assertThrows(java.sql.SQLException.class, () -> c.createStatement());
		Connection again = pc.getConnection();
		assertFalse(again.isClosed());
		assertEquals("Bob Alice", names(again));
		again.close();
		pc.close();
	}

	@Test
	void useConnectionPoolingReusesThePhysicalConnection() throws Exception {
		DriverJobsTest.writePeople(dir);
		String connStr = "DataSource=" + dir + ";UseConnectionPooling=true;PoolMaxSize=1;PoolWaitTime=1";
		String url = "jdbc:xbase:" + connStr;
		Object first;
		try (Connection c = DriverManager.getConnection(url)) {
			first = ((AbstractConnection) c.unwrap(AbstractConnection.class)).session;
			assertEquals("Bob Alice", names(c));
		}
		try (Connection c = DriverManager.getConnection(url)) {
			assertSame(first, ((AbstractConnection) c.unwrap(AbstractConnection.class)).session);
			assertEquals("Bob Alice", names(c));
			// PoolMaxSize=1: a second caller waits PoolWaitTime and gets an error
			assertTrue(assertThrows(java.sql.SQLException.class, () -> DriverManager.getConnection(url)).getMessage().contains("Timeout"));
		}
		try (Connection c = DriverManager.getConnection(url)) {
			assertSame(first, ((AbstractConnection) c.unwrap(AbstractConnection.class)).session);
			c.close(); // closed twice: the pooled connection must stay usable
			assertTrue(c.isClosed());
		}
		try (Connection c = DriverManager.getConnection(url)) {
			assertSame(first, ((AbstractConnection) c.unwrap(AbstractConnection.class)).session);
			assertEquals("Bob Alice", names(c));
		}
		PoolRegistry.getInstance().closePool(connStr);
	}
}
