package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver's jobs as its users run them: DriverManager finds the driver through its services
 * file, connects to a folder of .dbf files, runs queries and answers metadata; the jar's daemon
 * starts from its main.
 */
class DriverJobsTest {

	@TempDir
	Path dir;

	@BeforeEach
	void writeTable() throws Exception {
		writePeople(dir);
	}

	/** people.dbf: NAME C(10), AGE N(3); two live records and one marked deleted. */
	static void writePeople(Path dir) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {3, 124, 1, 31, 3, 0, 0, 0, 97, 0, 14, 0});
		out.writeBytes(new byte[20]);
		for (String[] f : new String[][] {{"NAME", "C", "10"}, {"AGE", "N", "3"}}) {
			byte[] d = new byte[32];
			System.arraycopy(f[0].getBytes(StandardCharsets.US_ASCII), 0, d, 0, f[0].length());
			d[11] = (byte) f[1].charAt(0);
			d[16] = (byte) Integer.parseInt(f[2]);
			out.writeBytes(d);
		}
		out.write(0x0D);
		out.writeBytes(" Alice      34 Bob        27*Gone       99".getBytes(StandardCharsets.ISO_8859_1));
		out.write(0x1A);
		Files.write(dir.resolve("people.dbf"), out.toByteArray());
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:xbase:DataSource=" + dir);
	}

	@Test
	void queriesFilterRowsAndBindParameters() throws Exception {
		try (Connection c = connect()) {
			List<String> rows = new ArrayList<>();
			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT NAME, AGE FROM srv." + c.getCatalog() + ".xBase.people WHERE AGE > 30")) {
				while (rs.next())
					rows.add(rs.getString(1).trim() + " " + rs.getInt(2));
			}
			assertEquals(List.of("Alice 34"), rows);

			rows.clear();
			try (Statement s = c.createStatement()) {
				assertTrue(s.execute("SELECT NAME, AGE FROM people ORDER BY AGE DESC OFFSET 1"));
				ResultSet rs = s.getResultSet();
				while (rs.next())
					rows.add(rs.getString(1).trim() + " " + rs.getInt(2));
			}
			assertEquals(List.of("Bob 27"), rows);

			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT NAME AS N, CASE WHEN true = 'true' THEN 1 ELSE 0 END AS T, AGE * 2 AS D FROM people WHERE AGE > 30 ORDER BY N")) {
				assertTrue(rs.next());
				assertEquals("Alice", rs.getString("N").trim());
				assertEquals(1, rs.getInt("T"));
				assertEquals(68, rs.getInt("D"));
			}

			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT *, NAME AS A, NAME AS B FROM people ORDER BY 2")) {
				assertTrue(rs.next());
				assertEquals("Bob 27 Bob Bob", rs.getString(1).trim() + " " + rs.getInt(2) + " " + rs.getString("A").trim() + " " + rs.getString("B").trim());
			}

			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT NAME FROM people UNION SELECT NAME FROM people WHERE AGE < 30")) {
				assertTrue(rs.next() && rs.next() && !rs.next());
			}

			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT p.NAME FROM people p WHERE UPPER(p.NAME) = 'BOB' AND RTRIM(NAME) = 'Bob' AND AGE + 1 = 28")) {
				assertTrue(rs.next() && rs.getString(1).startsWith("Bob") && !rs.next());
			}

			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT NAME FROM people p WHERE AGE < 30")) {
				assertTrue(rs.next() && rs.getString(1).startsWith("Bob") && !rs.next());
			}

			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT * FROM (SELECT NAME FROM people WHERE AGE > 30) t")) {
				assertTrue(rs.next() && rs.getString(1).startsWith("Alice") && !rs.next());
			}

			try (Statement s = c.createStatement()) {
				assertTrue(assertThrows(java.sql.SQLException.class, () -> {
					try (ResultSet rs = s.executeQuery("SELECT LENGTH(NAME) FROM people")) {
						rs.next();
					}
				}).getMessage().contains("'LENGTH' is not supported"));
			}

			try (PreparedStatement p = c.prepareStatement("SELECT NAME FROM people WHERE AGE < ?")) {
				assertEquals("NAME", p.getMetaData().getColumnLabel(1));
				p.setInt(1, 30);
				try (ResultSet rs = p.executeQuery()) {
					assertTrue(rs.next());
					assertEquals("Bob", rs.getString(1).trim());
					assertFalse(rs.next());
				}
			}
		}
	}

	@Test
	void joinsMatchEveryLeftRow() throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT a.NAME, b.AGE FROM people a JOIN people b ON a.NAME = b.NAME ORDER BY b.AGE")) {
			while (rs.next())
				rows.add(rs.getString(1).trim() + " " + rs.getInt(2));
		}
		assertEquals(List.of("Bob 27", "Alice 34"), rows);
		// RIGHT JOIN keeps the right rows no left row matched
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT a.AGE, b.NAME FROM people a RIGHT JOIN people b ON a.NAME = b.NAME AND a.AGE > 30")) {
			rows.clear();
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getString(2).trim());
		}
		assertEquals(List.of("34 Alice", "null Bob"), rows);
		// unqualified columns in a join are found in the one table that has them
		byte[] ages = Files.readAllBytes(dir.resolve("people.dbf"));
		System.arraycopy("YRS".getBytes(StandardCharsets.US_ASCII), 0, ages, 64, 3);
		Files.write(dir.resolve("ages.dbf"), ages);
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT AGE FROM people p JOIN ages g ON p.NAME = g.NAME WHERE YRS > 30")) {
			assertTrue(rs.next() && rs.getInt(1) == 34 && !rs.next());
		}
		// also in the select list when the column is the joined table's
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT AGE, YRS FROM people JOIN ages ON people.NAME = ages.NAME WHERE YRS > 30")) {
			assertTrue(rs.next() && rs.getInt(1) == 34 && rs.getInt(2) == 34 && !rs.next());
		}
		// arithmetic in the ON
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT a.NAME, b.NAME FROM people a JOIN people b ON a.AGE = b.AGE + 7")) {
			assertTrue(rs.next() && "Alice Bob".equals(rs.getString(1).trim() + " " + rs.getString(2).trim()) && !rs.next());
		}
		// a join after a LEFT JOIN takes the left join's rows: Bob's null-extended row joins h, Alice's match has none
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT p.NAME, g.YRS, h.YRS FROM people p LEFT JOIN ages g ON g.NAME = p.NAME AND g.YRS > 30 JOIN ages h ON h.NAME = p.NAME AND h.YRS < 30")) {
			assertTrue(rs.next() && "Bob null 27".equals(rs.getString(1).trim() + " " + rs.getString(2) + " " + rs.getInt(3)) && !rs.next());
		}
		// likewise after a FULL JOIN (its null-extended Bob row joins h), and a RIGHT JOIN's unmatched rows come at the end
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT p.NAME, g.NAME, h.NAME FROM people p FULL JOIN ages g ON g.NAME = p.NAME AND g.YRS > 30 RIGHT JOIN ages h ON h.NAME = p.NAME AND h.YRS < 30")) {
			rows.clear();
			while (rs.next())
				rows.add((rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)).replaceAll(" +", " ").trim());
		}
		assertEquals(List.of("Bob null Bob", "null null Alice"), rows);
	}

	@Test
	void aggregatesWorkOverTheRowsTheConditionKeeps() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			try (ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(AGE), AVG(AGE), MIN(AGE) FROM people")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				assertEquals(61, rs.getInt(2));
				assertEquals(30.5, rs.getDouble(3), 1e-9);
				assertEquals(27, rs.getInt(4));
				assertFalse(rs.next());
			}
			try (ResultSet rs = s.executeQuery("SELECT COUNT(DISTINCT NAME), COUNT(DISTINCT 'x') FROM people")) {
				assertTrue(rs.next());
				assertEquals("2 1", rs.getInt(1) + " " + rs.getInt(2));
			}
			try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM people WHERE NOT (AGE > 30)")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
			try (ResultSet rs = s.executeQuery(
					"SELECT NAME, SUM(AGE) FROM people GROUP BY NAME HAVING SUM(AGE) > 30 ORDER BY SUM(AGE) DESC")) {
				assertTrue(rs.next());
				assertEquals("Alice", rs.getString(1).trim());
				assertEquals(34, rs.getInt(2));
				assertFalse(rs.next());
			}
			try (ResultSet rs = s.executeQuery("SELECT UPPER(NAME), SUM(AGE + 1) FROM people GROUP BY UPPER(NAME)")) {
				List<String> groups = new ArrayList<>();
				while (rs.next())
					groups.add(rs.getString(1).trim() + " " + rs.getInt(2));
				assertEquals(List.of("ALICE 35", "BOB 28"), groups);
			}
			try (ResultSet rs = s.executeQuery("SELECT NAME, COUNT(*) FROM people GROUP BY NAME ORDER BY UPPER(NAME) DESC")) {
				assertTrue(rs.next() && rs.getString(1).startsWith("Bob") && rs.next() && rs.getString(1).startsWith("Alice"));
			}
			try (ResultSet rs = s.executeQuery("SELECT NAME, COUNT(*) FROM people GROUP BY NAME HAVING UPPER(NAME) = 'BOB'")) {
				assertTrue(rs.next() && rs.getString(1).startsWith("Bob") && rs.getInt(2) == 1 && !rs.next());
			}
			// an aggregate inside arithmetic in the HAVING / ORDER BY reads its group's value (Bob's group: 2 rows, SUM 61)
			List<String> rows = new ArrayList<>();
			for (String tail : new String[] {"HAVING COUNT(*) * 2 = 2", "ORDER BY SUM(q.AGE) + 0 DESC"}) {
				try (ResultSet rs = s.executeQuery("SELECT p.NAME FROM people p JOIN people q ON q.AGE >= p.AGE GROUP BY p.NAME " + tail)) {
					while (rs.next())
						rows.add(rs.getString(1).trim());
				}
			}
			assertEquals(List.of("Alice", "Bob", "Alice"), rows);
			// DISTINCT, and a GROUP BY with no aggregate, give each value once (the join gives Bob twice)
			rows.clear();
			for (String query : new String[] {"SELECT DISTINCT p.NAME FROM people p JOIN people q ON q.AGE >= p.AGE",
					"SELECT p.NAME FROM people p JOIN people q ON q.AGE >= p.AGE GROUP BY p.NAME"}) {
				try (ResultSet rs = s.executeQuery(query)) {
					while (rs.next())
						rows.add(rs.getString(1).trim());
				}
			}
			assertEquals(List.of("Alice", "Bob", "Alice", "Bob"), rows);
		}
	}

	@Test
	void gettersConvertFloatLogicalAndIntegerFields() throws Exception {
		// vals.dbf: Q I(4) (binary little-endian), F F(8), OK L(1), W T(8) (Julian day, ms); one record
		// 5, 1000.000, T, 2024-01-31 12:34:56
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {3, 124, 1, 31, 1, 0, 0, 0, (byte) 161, 0, 22, 0});
		out.writeBytes(new byte[20]);
		for (String[] f : new String[][] {{"Q", "I", "4"}, {"F", "F", "8"}, {"OK", "L", "1"}, {"W", "T", "8"}}) {
			byte[] d = new byte[32];
			System.arraycopy(f[0].getBytes(StandardCharsets.US_ASCII), 0, d, 0, f[0].length());
			d[11] = (byte) f[1].charAt(0);
			d[16] = (byte) Integer.parseInt(f[2]);
			out.writeBytes(d);
		}
		out.writeBytes(new byte[] {0x0D, ' ', 5, 0, 0, 0});
		out.writeBytes("1000.000T".getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(new byte[] {(byte) 181, (byte) 138, 37, 0, (byte) 128, 41, (byte) 179, 2});
		out.write(0x1A);
		Files.write(dir.resolve("vals.dbf"), out.toByteArray());
		try (Connection c = connect(); Statement s = c.createStatement()) {
			try (ResultSet rs = s.executeQuery("SELECT F, OK, W FROM vals")) {
				assertTrue(rs.next());
				// the T field's text keeps the time of day
				assertEquals(rs.getTimestamp(3).toLocalDateTime(), java.time.LocalDateTime.parse(rs.getString("W").substring(0, 23)));
				assertEquals(0, new java.math.BigDecimal(1000).compareTo(rs.getBigDecimal("F")));
				assertEquals(0, java.math.BigDecimal.ONE.compareTo(rs.getBigDecimal(2)));
			}
			try (ResultSet rs = s.executeQuery("SELECT AVG(Q), SUM(F) FROM vals")) {
				assertTrue(rs.next());
				assertEquals(5.0, rs.getDouble(1), 1e-9);
				assertEquals(0, new java.math.BigDecimal(1000).compareTo(rs.getBigDecimal(2)));
			}
		}
	}

	@Test
	void commaJoinsSubqueriesTopUnionOrderAndKeywordCallsRun() throws Exception {
		// ages.dbf: people.dbf with AGE named YRS N(3,1), Bob deleted and Gone not
		byte[] ages = Files.readAllBytes(dir.resolve("people.dbf"));
		System.arraycopy("YRS".getBytes(StandardCharsets.US_ASCII), 0, ages, 64, 3);
		ages[81] = 1;
		ages[111] = '*';
		ages[125] = ' ';
		Files.write(dir.resolve("ages.dbf"), ages);
		try (Connection c = connect(); Statement s = c.createStatement()) {
			for (String[] q : new String[][] {
					{"SELECT p.NAME, YRS FROM people p, ages g WHERE p.NAME = g.NAME", "Alice 34"},
					{"SELECT NAME, AGE FROM people WHERE NAME IN (SELECT NAME FROM ages)", "Alice 34"},
					{"SELECT NAME, AGE FROM people WHERE NAME NOT IN (SELECT NAME FROM ages WHERE YRS > 50)", "Alice 34|Bob 27"},
					{"SELECT NAME, AGE FROM people WHERE AGE > 1 AND NAME IN (SELECT NAME FROM ages WHERE YRS > 30) AND AGE < 99", "Alice 34"},
					{"SELECT NAME, AGE FROM people p WHERE NOT EXISTS (SELECT YRS FROM ages g WHERE g.NAME = p.NAME)", "Bob 27"},
					{"SELECT NAME, AGE FROM people WHERE AGE = (SELECT MAX(AGE) FROM people)", "Alice 34"},
					{"SELECT NAME, (SELECT YRS FROM ages g WHERE g.NAME = p.NAME) AS Y FROM people p WHERE AGE > 30", "Alice 34"},
					{"SELECT NAME, AGE FROM people WHERE AGE < ALL (SELECT YRS FROM ages)", "Bob 27"},
					{"SELECT TOP 1 NAME, AGE FROM people ORDER BY AGE", "Bob 27"},
					{"SELECT NAME FROM ages UNION SELECT NAME FROM people ORDER BY NAME DESC", "Gone|Bob|Alice"},
					{"SELECT AGE FROM people UNION SELECT YRS FROM ages ORDER BY AGE", "27.0|34.0|99.0"},
					{"SELECT 1.5 FROM people UNION SELECT 2 FROM people UNION SELECT AGE FROM people WHERE AGE < 30 ORDER BY 1", "1.5|2.0|27.0"},
					{"SELECT CASE WHEN AGE > 30 THEN AGE ELSE 0 END, GREATEST(AGE, 30) FROM people", "34 34|0 30"},
					{"SELECT TRIM(NAME) || '.', CAST(AGE AS VARCHAR), EXTRACT(YEAR FROM CAST('2020-05-06' AS DATE)) FROM people WHERE AGE < 30",
						"Bob. 27 2020"}}) {
				List<String> rows = new ArrayList<>();
				try (ResultSet rs = s.executeQuery(q[0])) {
					while (rs.next()) {
						List<String> values = new ArrayList<>();
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
							values.add(rs.getString(i).trim());
						rows.add(String.join(" ", values));
					}
				}
				assertEquals(q[1], String.join("|", rows), q[0]);
			}
			// an IN under OR, or under NOT over an AND, is no semi/anti join: refused rather than wrong rows
			for (String q : new String[] {"SELECT NAME FROM people WHERE NAME IN (SELECT NAME FROM ages) OR AGE < 30",
					"SELECT NAME FROM people WHERE NOT (NAME IN (SELECT NAME FROM ages) AND AGE > 30)"})
				assertThrows(java.sql.SQLException.class, () -> s.executeQuery(q), q);
		}
	}

	@Test
	void writingStatementsAreRefusedAndLeaveTheFileAsItWas() throws Exception {
		byte[] before = Files.readAllBytes(dir.resolve("people.dbf"));
		try (Connection c = connect(); Statement s = c.createStatement()) {
			java.sql.SQLException e = assertThrows(java.sql.SQLException.class,
					() -> s.executeUpdate("DELETE FROM people WHERE AGE < 30"));
			assertTrue(e.getMessage().contains("Unable to perform 'DELETE' operation"), e.getMessage());
			// a column type at the end of the text
			e = assertThrows(java.sql.SQLException.class, () -> s.executeUpdate("ALTER TABLE people ADD c INTEGER"));
			assertTrue(e.getMessage().contains("Provider doesn't support query"), e.getMessage());
		}
		try (Connection c = DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + ";ProviderPermissions=-delete");
				Statement s = c.createStatement()) {
			java.sql.SQLException e = assertThrows(java.sql.SQLException.class,
					() -> s.executeUpdate("DELETE FROM people WHERE AGE < 30"));
			assertTrue(e.getMessage().contains("The operation DELETE is not permitted"), e.getMessage());
		}
		assertArrayEquals(before, Files.readAllBytes(dir.resolve("people.dbf")));
	}

	@Test
	void metadataListsTheTablesAndTheirFields() throws Exception {
		try (Connection c = connect()) {
			DatabaseMetaData md = c.getMetaData();
			assertFalse(md.getDatabaseProductName().isEmpty());
			List<String> tables = new ArrayList<>();
			try (ResultSet rs = md.getTables(null, null, "%", null)) {
				while (rs.next())
					tables.add(rs.getString("TABLE_NAME"));
			}
			assertTrue(tables.stream().anyMatch(t -> t.startsWith("people")), tables.toString());

			Map<String, String> columns = new HashMap<>();
			try (ResultSet rs = md.getColumns(null, null, "people", "%")) {
				while (rs.next())
					columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME") + "(" + rs.getInt("COLUMN_SIZE") + ") #"
						+ rs.getInt("ORDINAL_POSITION") + " " + rs.getString("IS_NULLABLE") + rs.getInt("NULLABLE"));
			}
			assertEquals(Map.of("NAME", "VARCHAR(10) #1 YES1", "AGE", "DECIMAL(3) #2 YES1"), columns);
			assertFalse(md.getVersionColumns(null, null, "people").next());
		}
		Path views = Files.writeString(dir.resolve("views.json"), "{\"Young\": {\"query\": \"SELECT NAME FROM people WHERE AGE < ?\"}}");
		try (Connection c = DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + ";UserDefinedViews=" + views);
				ResultSet rs = c.getMetaData().getColumns(null, "UserViews", "Young", "%")) {
			assertTrue(rs.next() && "NAME".equals(rs.getString("COLUMN_NAME")) && !rs.next());
		}
	}

	@Test
	void metadataListsCatalogsSchemasAndTypesAndAnswersFromTheSystemTables() throws Exception {
		// ReportMetadataExceptions=All: a failing system table lookup throws instead of giving no rows
		try (Connection c = DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + ";ReportMetadataExceptions=All")) {
			DatabaseMetaData md = c.getMetaData();
			String cat = c.getCatalog(), schema = c.getSchema();
			Statement s = c.createStatement();
			Object[][] lists = {
				{md.getCatalogs(), "TABLE_CAT", cat},
				{md.getSchemas(), "TABLE_SCHEM", schema},
				{md.getSchemas(cat, schema.charAt(0) + "%"), "TABLE_CATALOG", cat},
				{md.getSchemas("NoSuchCatalog", null), "TABLE_SCHEM", ""},
				{md.getTableTypes(), "TABLE_TYPE", "TABLE|VIEW"},
				{md.getTables(cat, schema, "peo%", new String[] {"TABLE"}), "TABLE_NAME", "people.dbf"},
				{md.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_NAME", ""},
				{md.getPrimaryKeys(cat, schema, "people"), "COLUMN_NAME", ""},
				{md.getIndexInfo(cat, schema, "people", false, true), "INDEX_NAME", ""},
				{md.getImportedKeys(cat, schema, "people"), "FK_NAME", ""},
				{md.getExportedKeys(cat, schema, "people"), "FK_NAME", ""},
				{md.getFunctions(null, null, "%"), "FUNCTION_NAME", ""},
				{md.getProcedures(null, null, "%"), "PROCEDURE_NAME", ""},
				{md.getProcedureColumns(null, null, "%", "%"), "COLUMN_NAME", ""},
				{s.executeQuery("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'people.dbf' ORDER BY Ordinal DESC"), "ColumnName", "AGE|NAME"}};
			for (Object[] list : lists) {
				List<String> values = new ArrayList<>();
				try (ResultSet rs = (ResultSet) list[0]) {
					while (rs.next())
						values.add(rs.getString((String) list[1]));
				}
				assertEquals(list[2], String.join("|", values), (String) list[1]);
			}
			// a .dbf folder has no procedures: a call is refused as EXEC is
			Exception call = assertThrows(Exception.class, () -> {
				PreparedStatement p = c.prepareCall("{call X(?)}");
				p.setInt(1, 1);
				p.executeQuery();
			});
			assertTrue(call.getMessage().contains("doesn't support query"), call.getMessage());
			// the SQL capabilities come from sys_sqlinfo
			assertFalse(md.supportsTransactions());
			assertTrue(md.supportsSubqueriesInExists() && md.getNumericFunctions().contains("ABS"));
		}
	}

	@Test
	void systemTableColumnsHaveTheirOwnOrdinalPositions() throws Exception {
		Map<String, Integer> positions = new HashMap<>();
		try (Connection c = connect(); ResultSet rs = c.getMetaData().getColumns(null, null, "sys_tablecolumns", "Is%")) {
			while (rs.next())
				positions.put(rs.getString("COLUMN_NAME"), rs.getInt("ORDINAL_POSITION"));
		}
		assertEquals(List.of(16, 18, 19), List.of(positions.get("IsKey"), positions.get("IsHidden"), positions.get("IsArray")));
	}

	@Test
	void daemonInformationSchemaColumnsGiveTheSizeOfACharacterField() throws Exception {
		DatabaseDriverRegistry registry = new DatabaseDriverRegistry();
		AbstractDatabaseDriver db = new MySqlConnectionFactory().createKeyBundle("DataSource=" + dir, "MySQL", "people", null);
		registry.putEntry("people", db);
		ColumnDescriptor[] columns = new ColumnDescriptor[3];
		String[] names = {"COLUMN_NAME", "CHARACTER_OCTET_LENGTH", "COLUMN_TYPE"};
		for (int i = 0; i < names.length; i++)
			columns[i] = new ColumnDescriptor(i, null, null, "COLUMNS", names[i], java.sql.Types.VARCHAR, 0, 64, 0, 0, false, false, false,
				true, true, false, false, null, null, (List<String>) null);
		ResultRowCursor rows = new ColumnsMetadataQuery(registry, columns).buildResult();
		assertTrue(rows.isAfterLast()); // steps onto the first row
		assertEquals("NAME 10 varchar(10)", rows.getObject(0) + " " + rows.getObject(1) + " " + rows.getObject(2));
		db.close();
	}

	@Test
	void daemonStopsAtTheLicenceCheckBeforeListening() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			assertThrows(Exception.class, () -> RemotingDaemon2.main(new String[] {
					"-c", "DataSource=" + dir, "-d", "xbase", "-u", "scott", "-p", "tiger", "-P", "0"}));
		} finally {
			System.setOut(stdout);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("Connection test successful."), text);
		assertTrue(text.contains("No valid license"), text);
	}

	@Test
	void checkCacheWithNoClauseIsParsed() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			java.sql.SQLException e = assertThrows(java.sql.SQLException.class, () -> s.execute("CHECKCACHE people"));
			assertTrue(e.getMessage().contains("primary key"), e.getMessage());
		}
	}

	@Test
	void mergedRangeBoundsKeepTheOtherConditions() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT NAME FROM people WHERE AGE > 1 AND AGE > 2 AND NOT (NAME = 'Alice')")) {
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getString(1).trim());
			assertEquals(List.of("Bob"), rows);
		}
	}

	@Test
	void decimalLiteralsKeepTheirFractionOnANonUsCulture() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:xbase:DataSource=" + dir + ";Culture=de-DE");
				Statement s = c.createStatement()) {
			for (String where : new String[] {"AGE > 30.5", "AGE > 33.9999"}) {
				try (ResultSet rs = s.executeQuery("SELECT NAME FROM people WHERE " + where)) {
					assertTrue(rs.next(), where);
					assertEquals("Alice", rs.getString(1).trim());
					assertFalse(rs.next(), where);
				}
			}
		}
	}

	@Test
	void twoNullTestsOnOneValueStillHold() throws Exception {
		SelectItem value = new AliasedTable(NamedValueRef.getNullInstance(), null, null);
		ComparisonTerm isNull = new ComparisonTerm(new RowKey(value, null), CompareOp.IS, PropagationMode.ValuePropagation);
		ComparisonTerm again = new ComparisonTerm(new RowKey(new AliasedTable(NamedValueRef.getNullInstance(), null, null), null), CompareOp.IS, PropagationMode.ValuePropagation);
		assertEquals(1, isNull.combine(again, value.getDepth(), null).length);
	}

	@Test
	void fullJoinRewriteKeepsLimitAndOffsetOnTheUnion() throws Exception {
		SqlStatement q = SqlStatement.parse("SELECT a.NAME, b.AGE FROM people a FULL JOIN people b ON a.NAME = b.NAME LIMIT 2 OFFSET 1");
		q.applyNormalization(NormalizeOptions.of(new String[] {"FullOuterJoin"}), null);
		String sql = q.getTree().toString();
		assertTrue(sql.endsWith(") AS [q0] LIMIT 2 OFFSET 1") && sql.indexOf("LIMIT") == sql.lastIndexOf("LIMIT"), sql);
	}

	@Test
	void metaQueryWithoutACacheStoreGivesAnEmptyResult() throws Exception {
		MetadataQuery q = new MetadataQuery();
		q.session = new CacheConnectionBase() {
			@Override
			public boolean supports(String capability) {
				return false;
			}

			@Override
			public CacheManager getCacheManager() {
				return new CacheManager(this) {
					@Override
					public LazyValue getCacheDb() {
						return new LazyValue(null);
					}
				};
			}
		};
		assertEquals(0, q.executeQuery().getColumns().length);
	}

	@Test
	void eachQueryModelKeepsTheCacheSizeOfItsOwnConnection() throws Exception {
		DefaultSource first = new DefaultSource("first"), second = new DefaultSource("second");
		first.setProperty("SQLEngineCacheSize", "100");
		second.setProperty("SQLEngineCacheSize", "200");
		ExecModel model = new ExecModel(first, new NullMetadataConnection());
		new ExecModel(second, new NullMetadataConnection());
		assertEquals(100, model.getConfig().getTimeout());
	}

	@Test
	void aDialectCopyKeepsTheOptionsSetOnIt() throws Exception {
		for (DatabaseDriver dialect : new DatabaseDriver[] {new MySqlDatabaseDriver(), new OracleDatabaseDriver(), new SqliteType(), DatabaseDriver.create(null)}) {
			dialect.setOptions(new DatabaseInfo("<%s>", "?", false, false, false, false, false));
			assertEquals("<%s>", dialect.copy().getOptions().getQuoteFormat(), dialect.getDriverName());
		}
	}

	@Test
	void rollingTheLogLeavesAnotherLogWhoseNameSharesItsPrefix() throws Exception {
		Path other = Files.writeString(dir.resolve("app2.log"), "other");
		other.toFile().setLastModified(0);
		RollingFileWriter writer = new RollingFileWriter("", dir.resolve("app.log").toString(), 10, 2, new java.util.Vector());
		writer.init();
		for (int i = 0; i < 3; i++)
			writer.processItem(0, "a line past the size", true);
		writer.close();
		assertTrue(Files.exists(other));
		assertEquals(1, dir.toFile().list((d, name) -> name.startsWith("app_")).length);
	}
}
