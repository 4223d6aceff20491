package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Statements and result sets as a JDBC user drives them: row limits, execute and its results one
 * after another, prepared parameters of each type, result metadata and the JDBC escapes.
 */
class StatementJobsTest {

	@TempDir
	Path dir;

	/** ev.dbf: NAME C(6), DT D(8), OK L(1), AMT N(8,2); three records. */
	@BeforeEach
	void writeTable() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {3, 124, 1, 31, 3, 0, 0, 0, (byte) 161, 0, 24, 0});
		out.writeBytes(new byte[20]);
		for (String[] f : new String[][] {{"NAME", "C", "6", "0"}, {"DT", "D", "8", "0"}, {"OK", "L", "1", "0"}, {"AMT", "N", "8", "2"}}) {
			byte[] d = new byte[32];
			System.arraycopy(f[0].getBytes(StandardCharsets.US_ASCII), 0, d, 0, f[0].length());
			d[11] = (byte) f[1].charAt(0);
			d[16] = (byte) Integer.parseInt(f[2]);
			d[17] = (byte) Integer.parseInt(f[3]);
			out.writeBytes(d);
		}
		out.write(0x0D);
		out.writeBytes(" Ann   20240131T   12.50 Ben   20230615F    3.25 Cy    20221201T   40.00".getBytes(StandardCharsets.ISO_8859_1));
		out.write(0x1A);
		Files.write(dir.resolve("ev.dbf"), out.toByteArray());
	}

	private Connection connect(String more) throws Exception {
		return DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + more);
	}

	private static String names(ResultSet rs) throws SQLException {
		List<String> names = new ArrayList<>();
		while (rs.next())
			names.add(rs.getString(1).trim());
		return String.join(",", names);
	}

	@Test
	void rowLimitsCapPlainQueriesOnly() throws Exception {
		try (Connection c = connect(""); Statement s = c.createStatement()) {
			s.setMaxRows(2);
			assertEquals("Ann,Ben", names(s.executeQuery("SELECT NAME FROM ev")));
			try (PreparedStatement p = c.prepareStatement("SELECT NAME FROM ev WHERE AMT > ? ORDER BY AMT DESC")) {
				p.setMaxRows(1);
				p.setInt(1, 5);
				assertEquals("Cy", names(p.executeQuery()));
			}
		}
		// the MaxRows property leaves aggregation and GROUP BY whole
		try (Connection c = connect(";MaxRows=1"); Statement s = c.createStatement()) {
			assertEquals("Ann", names(s.executeQuery("SELECT NAME FROM ev")));
			assertEquals("Ann,Ben,Cy", names(s.executeQuery("SELECT NAME, COUNT(*) FROM ev GROUP BY NAME")));
		}
	}

	@Test
	void executeHandsItsResultsOneAfterAnother() throws Exception {
		try (Connection c = connect(""); Statement s = c.createStatement()) {
			assertTrue(s.execute("SELECT NAME FROM ev WHERE OK = true; SELECT NAME FROM ev WHERE AMT < 5"));
			ResultSet first = s.getResultSet();
			assertEquals(-1, s.getUpdateCount());
			assertEquals("Ann,Cy", names(first));
			assertTrue(s.getMoreResults());
			assertEquals("Ben", names(s.getResultSet()));
			assertFalse(s.getMoreResults());
			assertEquals(-1, s.getUpdateCount());
		}
	}

	@Test
	void preparedParametersOfEachTypeFilterRows() throws Exception {
		try (Connection c = connect("")) {
			String[][] cases = {{"DT = ?", "Ben"}, {"DT > ?", "Ann"}, {"OK = ?", "Ben"}, {"AMT = ?", "Ann"}, {"AMT < ?", "Ben"},
					{"AMT > ?", "Cy"}, {"NAME = ?", "Cy"}, {"DT = ?", "Ann"}, {"AMT = ? OR ? IS NULL", "Ann,Ben,Cy"}};
			for (int i = 0; i < cases.length; i++) {
				try (PreparedStatement p = c.prepareStatement("SELECT NAME FROM ev WHERE " + cases[i][0])) {
					switch (i) {
						case 0 -> p.setDate(1, java.sql.Date.valueOf("2023-06-15"));
						case 1 -> p.setTimestamp(1, Timestamp.valueOf("2024-01-30 12:00:00"));
						case 2 -> p.setBoolean(1, false);
						case 3 -> p.setBigDecimal(1, new BigDecimal("12.5"));
						case 4 -> p.setDouble(1, 4.5);
						case 5 -> p.setLong(1, 20L);
						case 6 -> p.setString(1, "Cy");
						case 7 -> p.setObject(1, java.time.LocalDate.of(2024, 1, 31));
						default -> { p.setNull(1, Types.DECIMAL); p.setNull(2, Types.DECIMAL); }
					}
					assertEquals(cases[i][1], names(p.executeQuery()), cases[i][0]);
				}
			}
			// cleared parameters are not bound again; new values are
			try (PreparedStatement p = c.prepareStatement("SELECT NAME FROM ev WHERE AMT > ?")) {
				p.setInt(1, 10);
				assertEquals("Ann,Cy", names(p.executeQuery()));
				p.clearParameters();
				assertTrue(assertThrows(SQLException.class, p::executeQuery).getMessage().contains("Parameters not assigned"));
				p.setInt(1, 20);
				assertEquals("Cy", names(p.executeQuery()));
			}
			// text against a number compares as a number: column and literal, setString, two constants
			try (PreparedStatement p = c.prepareStatement("SELECT NAME FROM ev WHERE '10' > 9 AND (AMT > '5' OR AMT < ?)")) {
				p.setString(1, "4");
				assertEquals("Ann,Ben,Cy", names(p.executeQuery()));
				p.setString(1, "3");
				assertEquals("Ann,Cy", names(p.executeQuery()));
			}
		}
	}

	@Test
	void metadataAndEscapesDescribeAndRunTheQuery() throws Exception {
		try (Connection c = connect(""); Statement s = c.createStatement()) {
			assertTrue(c.isReadOnly() && c.isValid(1));
			assertFalse(c.getCatalog().isEmpty() || c.getSchema().isEmpty());
			try (ResultSet rs = s.executeQuery("SELECT NAME AS N, DT, OK, AMT FROM ev")) {
				ResultSetMetaData m = rs.getMetaData();
				List<String> cols = new ArrayList<>();
				for (int i = 1; i <= m.getColumnCount(); i++)
					cols.add(m.getColumnName(i) + "/" + m.getColumnLabel(i) + " " + m.getColumnTypeName(i) + "(" + m.getPrecision(i) + ","
						+ m.getScale(i) + ")" + m.isNullable(i));
				assertEquals(List.of("NAME/N VARCHAR(6,0)1", "DT/DT DATE(10,0)1", "OK/OK BIT(1,0)1", "AMT/AMT DECIMAL(8,2)1"), cols);
				assertEquals(4, rs.findColumn("amt"));
				assertThrows(SQLException.class, () -> rs.findColumn("NAME"));
			}
			String sql = c.nativeSQL("SELECT {fn UCASE(NAME)} FROM ev WHERE DT < {d '2024-01-01'} AND {fn RTRIM(NAME)} <> 'Cy'"
				+ " AND {fn TIMESTAMPDIFF(SQL_TSI_DAY, DT, {ts '2023-06-20 00:00:00'})} = 5");
			assertEquals("BEN", names(s.executeQuery(sql)));
		}
	}

	@Test
	void selectWithoutFromGivesOneRow() throws Exception {
		try (Connection c = connect(""); Statement s = c.createStatement()) {
			assertEquals("1", names(s.executeQuery("SELECT 1")));
			assertEquals("1.50,12.50,3.25,40.00", names(s.executeQuery("SELECT 1.5 UNION SELECT AMT FROM ev")));
			// a bare CURRENT_DATE is the call of that name, and its text is the date alone
			assertEquals(java.time.LocalDate.now().toString(), names(s.executeQuery("SELECT CURRENT_DATE")));
			// a time's text is the clock alone
			assertEquals("12:34:56.000", names(s.executeQuery("SELECT {t '12:34:56'}")));
		}
	}

	@Test
	void advertisedLeftRightAndCurtimeRunAsCallsAndEscapes() throws Exception {
		try (Connection c = connect(""); Statement s = c.createStatement()) {
			assertTrue(c.getMetaData().getStringFunctions().contains("LEFT,"));
			assertEquals("Be", names(s.executeQuery("SELECT {fn LEFT(NAME, 2)} FROM ev WHERE RIGHT(RTRIM(NAME), 2) = 'en'")));
			assertTrue(names(s.executeQuery("SELECT {fn CURTIME()}")).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		}
	}

	@Test
	void timeBoundWithACalendarKeepsItsClock() throws Exception {
		try (Connection c = connect(""); PreparedStatement p = c.prepareStatement("SELECT ?")) {
			p.setTime(1, java.sql.Time.valueOf("12:34:56"), java.util.Calendar.getInstance());
			assertEquals("12:34:56.000", names(p.executeQuery()));
		}
	}

	@Test
	void db2AlterColumnWithoutSetDataTypeIsReadFromAlter() throws Exception {
		AlterTableStatement alter = new AlterTableStatement(new SqlTokenReader("TABLE t ALTER COLUMN c INTEGER NOT NULL"), new Db2SqlDialect());
		assertInstanceOf(AlterColumnCommand.class, alter.getAction());
	}

	@Test
	void queryLimitHoldsAgainAfterThePeriodTurns() throws Exception {
		// a count file from an earlier day: the first stop starts a new day at today's date
		Path f = dir.resolve("limit.txt");
		Files.writeString(f, "2000-01-01\n0");
		QueryLimiter limiter = new QueryLimiter(f.toString(), 2, DateGranularity.DAY);
		for (int i = 0; i < 2; i++) {
			limiter.start();
			limiter.stop();
		}
		limiter.start();
		Exception e = assertThrows(Exception.class, limiter::stop);
		assertTrue(e.getMessage().contains("Query limit exceeded"), e.getMessage());
	}

	@Test
	void oracleRenameColumnAndIdentityAreReadAndPrinted() throws Exception {
		OracleDialect oracle = new OracleDialect();
		AlterTableStatement alter = new AlterTableStatement(new SqlTokenReader("TABLE t RENAME COLUMN a TO b"), oracle);
		String printed = oracle.printLimit(alter.getAction());
		assertTrue(printed.endsWith(" TO [B]"), printed);
		String column = oracle.printTable(oracle.visitTable(new SqlTokenReader("ID NUMBER GENERATED ALWAYS AS IDENTITY")));
		assertTrue(column.endsWith("GENERATED ALWAYS AS IDENTITY"), column);
	}
}
