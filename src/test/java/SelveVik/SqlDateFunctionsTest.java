package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The date and time SQL functions as a query through the driver reaches them. */
class SqlDateFunctionsTest {

	@TempDir
	Path dir;

	/** one.dbf: a single record with one field N C(1), so each query yields one row. */
	private Connection connect() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {3, 124, 1, 31, 1, 0, 0, 0, 65, 0, 2, 0});
		out.writeBytes(new byte[20]);
		byte[] d = new byte[32];
		d[0] = 'N';
		d[11] = 'C';
		d[16] = 1;
		out.writeBytes(d);
		out.write(0x0D);
		out.writeBytes(" x".getBytes(StandardCharsets.ISO_8859_1));
		out.write(0x1A);
		Files.write(dir.resolve("one.dbf"), out.toByteArray());
		return DriverManager.getConnection("jdbc:xbase:DataSource=" + dir);
	}

	@Test
	void timePartsDifferencesTruncationAndFormatting() throws Exception {
		String t = "'2020-08-15 10:11:12'";
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT HOUR(" + t + "), MINUTE(" + t + "), SECOND(" + t + "), "
						+ "DATEDIFF('hour', '2020-01-01 00:00:00', '2020-01-02 03:00:00'), "
						+ "DATE_TRUNC(" + t + ", 'Q'), DATE_TRUNC(" + t + ", 'MI'), "
						+ "DATE_FORMAT(" + t + ", '%Y/%m/%d %H:%i %a'), DATEPART('weekday', " + t + ") FROM one")) {
			assertTrue(rs.next());
			assertEquals(10, rs.getInt(1));
			assertEquals(11, rs.getInt(2));
			assertEquals(12, rs.getInt(3));
			assertEquals(27, rs.getLong(4));
			assertEquals("2020-07-01 00:00:00.0", rs.getTimestamp(5).toString());
			assertEquals("2020-08-15 10:11:00.0", rs.getTimestamp(6).toString());
			assertEquals("2020/08/15 10:11 Sat", rs.getString(7));
			assertEquals(7, rs.getInt(8));
			assertFalse(rs.next());
		}
	}

	@Test
	void truncationToCenturyAndWeekStaysAtOrBeforeTheDate() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT DATE_TRUNC('2000-06-15 10:00:00', 'CC'), "
						+ "DATE_TRUNC('2020-08-17 10:00:00', 'WW') FROM one")) {
			assertTrue(rs.next());
			assertEquals("1901-01-01 00:00:00.0", rs.getTimestamp(1).toString());
			assertEquals("2020-08-12 00:00:00.0", rs.getTimestamp(2).toString());
		}
	}

	@Test
	void timesWithOffsetsOrderByTheirUtcInstant() throws Exception {
		// 10:00+02:00 is 08:00 UTC, so it comes before 09:00+00:00
		TimeValue east = TimeValue.parse("10:00:00+02:00");
		TimeValue utc = TimeValue.parse("09:00:00+00:00");
		assertEquals(-1, east.compareTo(utc));
		assertEquals(1, utc.compareTo(east));
	}

	@Test
	void twelveAmIsJustAfterMidnight() throws Exception {
		assertEquals(0, TimeValue.parse("12:30:00 AM").getHour());
	}

	@Test
	void timeDiffOfSixtyDaysCountsAllHours() throws Exception {
		// 60 days is 5,184,000,000 ms, past the int range
		assertEquals("+1440:00:00", new TimeDiffFunction(null).invoke(null, new Object[] {"2020-03-01 00:00:00", "2020-01-01 00:00:00"}));
	}
}
