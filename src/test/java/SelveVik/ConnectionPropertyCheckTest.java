package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ClientInfoStatus;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connection properties as DriverManager hands them to the driver: names are taken without case, spaces or
 * underscores (and act: MaxRows, ExcludeFileExtensions), unknown names are refused from the URL and from
 * Properties unless the URL says novalidation:.
 */
class ConnectionPropertyCheckTest {

	@Test
	void knownNamesAreNormalisedAndUnknownOnesRefused(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream dbf = new ByteArrayOutputStream();
		dbf.writeBytes(new byte[] {3, 124, 1, 31, 3, 0, 0, 0, 65, 0, 11, 0});
		dbf.writeBytes(new byte[20]);
		byte[] field = new byte[32];
		System.arraycopy("NAME".getBytes(StandardCharsets.US_ASCII), 0, field, 0, 4);
		field[11] = 'C';
		field[16] = 10;
		dbf.writeBytes(field);
		dbf.write(0x0D);
		dbf.writeBytes(" Alice      Bob        Carol     ".getBytes(StandardCharsets.ISO_8859_1));
		dbf.write(0x1A);
		Files.write(dir.resolve("people.dbf"), dbf.toByteArray());
		String url = "jdbc:xbase:DataSource=" + dir;

		assertEquals(3, rows(url));
		assertEquals(2, rows(url + ";Max Rows=2"));
		assertEquals(1, rows(url + ";max_rows=1"));
		// ExcludeFileExtensions lists people_dbf and towns_tab (a .dbf-format file named .tab); each opens its file.
		Files.write(dir.resolve("towns.tab"), dbf.toByteArray());
		assertEquals(3, rows(url + ";ExcludeFileExtensions=true", "people_dbf"));
		assertEquals(3, rows(url + ";ExcludeFileExtensions=true;IncludeFiles=tab", "towns_tab"));

		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";MaxRowz=1"));
		assertEquals("'maxrowz' is not a valid connection property.", e.getMessage());
		Properties props = new Properties();
		props.setProperty("Foo", "1");
		SQLClientInfoException info = assertThrows(SQLClientInfoException.class, () -> DriverManager.getConnection(url, props));
		assertEquals("08001", info.getSQLState());
		assertEquals(ClientInfoStatus.REASON_UNKNOWN_PROPERTY, info.getFailedProperties().get("foo"));
		DriverManager.getConnection("jdbc:xbase:novalidation:DataSource=" + dir + ";MaxRowz=1").close();
	}

	private static int rows(String url) throws SQLException {
		return rows(url, "people");
	}

	private static int rows(String url, String table) throws SQLException {
		int n = 0;
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery("SELECT NAME FROM " + table)) {
			while (rs.next()) n++;
		}
		return n;
	}
}
