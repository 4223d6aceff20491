package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text of character and memo fields is decoded with the connection's CodePage (default UTF-8); the
 * code page byte of the header (offset 29) is not read by the driver.
 */
class DbfCodePageTest {

	@TempDir
	Path dir;

	/** A table with one 10-byte field (C or M) and one record per value, each value encoded with cs. */
	private void table(String name, int version, int codePageByte, char type, Charset cs, String... values)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) version, 124, 1, 31, (byte) values.length, 0, 0, 0, 65, 0, 11, 0});
		byte[] rest = new byte[20];
		rest[17] = (byte) codePageByte;
		out.writeBytes(rest);
		byte[] d = new byte[32];
		System.arraycopy(type == 'C' ? new byte[] {'N', 'A', 'M', 'E'} : new byte[] {'N', 'O', 'T', 'E'}, 0, d, 0, 4);
		d[11] = (byte) type;
		d[16] = 10;
		out.writeBytes(d);
		out.write(0x0D);
		for (String v : values) {
			byte[] field = new byte[10];
			Arrays.fill(field, (byte) ' ');
			byte[] b = v.getBytes(cs);
			// text left-aligned, a memo block number right-aligned
			System.arraycopy(b, 0, field, type == 'C' ? 0 : 10 - b.length, b.length);
			out.write(' ');
			out.writeBytes(field);
		}
		out.write(0x1A);
		Files.write(dir.resolve(name + ".dbf"), out.toByteArray());
	}

	private static List<String> query(Connection c, String sql, String... params) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				s.setString(i + 1, params[i]);
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next())
					rows.add(rs.getString(1).trim());
			}
		}
		return rows;
	}

	private String url() {
		return "jdbc:xbase:DataSource=" + dir;
	}

	@Test
	void characterFieldsDecodeAndMatchInTheConnectionCodePage() throws Exception {
		Charset cp1252 = Charset.forName("windows-1252");
		table("west", 0x03, 0x03, 'C', cp1252, "Müller", "€uro");
		try (Connection c = DriverManager.getConnection(url() + ";CodePage=windows-1252")) {
			assertEquals(List.of("Müller", "€uro"), query(c, "SELECT NAME FROM west"));
			assertEquals(List.of("Müller"), query(c, "SELECT NAME FROM west WHERE NAME = 'Müller'"));
			assertEquals(List.of("€uro"), query(c, "SELECT NAME FROM west WHERE NAME = ?", "€uro"));
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT NAME FROM west WHERE NAME LIKE 'Mü%'")) {
				assertTrue(rs.next());
				assertEquals("Müller    ", rs.getString(1));
				assertFalse(rs.next());
			}
		}

		// cp866 (0x65), the code page given as a Properties entry
		table("east", 0x03, 0x65, 'C', Charset.forName("IBM866"), "Жук", "Bob");
		Properties props = new Properties();
		props.setProperty("CodePage", "IBM866");
		try (Connection c = DriverManager.getConnection(url(), props)) {
			assertEquals(List.of("Жук"), query(c, "SELECT NAME FROM east WHERE NAME = ?", "Жук"));
		}

		// no code page byte and no CodePage property: UTF-8
		table("plain", 0x03, 0, 'C', StandardCharsets.UTF_8, "Grüße", "Bob");
		try (Connection c = DriverManager.getConnection(url())) {
			assertEquals(List.of("Grüße"), query(c, "SELECT NAME FROM plain WHERE NAME <> 'Bob'"));
		}

		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url() + ";CodePage=no-such-page"));
		assertTrue(e.getMessage().contains("Unsupported encoding"), e.getMessage());
	}

	@Test
	void memoTextDecodesInTheConnectionCodePage() throws Exception {
		String expected = "Привет, мир";
		byte[] text = expected.getBytes(Charset.forName("windows-1251"));
		// FoxPro .FPT: big-endian next free block and block size, block = type 1, length, data
		byte[] fpt = new byte[1024];
		fpt[3] = 2;
		fpt[6] = 2;
		fpt[512 + 3] = 1;
		fpt[512 + 7] = (byte) text.length;
		System.arraycopy(text, 0, fpt, 520, text.length);
		table("fox", 0xF5, 0, 'M', StandardCharsets.US_ASCII, "1");
		Files.write(dir.resolve("fox.fpt"), fpt);
		// dBASE III .DBT: text up to 0x1A 0x1A
		byte[] dbt3 = new byte[1024];
		dbt3[0] = 2;
		System.arraycopy(text, 0, dbt3, 512, text.length);
		dbt3[512 + text.length] = 0x1A;
		dbt3[513 + text.length] = 0x1A;
		table("db3", 0x83, 0, 'M', StandardCharsets.US_ASCII, "1");
		Files.write(dir.resolve("db3.dbt"), dbt3);
		// dBASE IV .DBT: FF FF 08 00, little-endian length counting the 8 header bytes
		byte[] dbt4 = new byte[1024];
		dbt4[0] = 2;
		dbt4[21] = 2;
		dbt4[512] = (byte) 0xFF;
		dbt4[513] = (byte) 0xFF;
		dbt4[514] = 8;
		dbt4[516] = (byte) (text.length + 8);
		System.arraycopy(text, 0, dbt4, 520, text.length);
		table("db4", 0x8B, 0, 'M', StandardCharsets.US_ASCII, "1");
		Files.write(dir.resolve("db4.dbt"), dbt4);

		try (Connection c = DriverManager.getConnection(url() + ";CodePage=windows-1251")) {
			assertEquals(List.of(expected), query(c, "SELECT NOTE FROM fox"));
			assertEquals(List.of(expected), query(c, "SELECT NOTE FROM db3 WHERE NOTE LIKE '%мир'"));
			assertEquals(List.of(expected), query(c, "SELECT NOTE FROM db4 WHERE NOTE = ?", expected));
		}
	}
}
