package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .dbf/memo storage as XbaseConnection opens it: PathRegistry.create, openDataSource(directory),
 * openTable(table, readOnly), then rewind/fetchRow until isAtEnd() reports the end.
 */
class DbfStorageTest {

	@TempDir
	Path dir;

	/** One field: name, type, width, decimals. */
	private record Field(String name, char type, int width, int decimals) {}

	/** A table file laid out as the dBASE header, field descriptors, 0x0D, records and 0x1A. */
	private static byte[] table(int version, List<Field> fields, List<String> records) {
		int recordLength = 1 + fields.stream().mapToInt(Field::width).sum();
		int headerLength = 32 + 32 * fields.size() + 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(version);
		out.writeBytes(new byte[] {124, 1, 31});
		int n = records.size();
		out.writeBytes(new byte[] {(byte) n, (byte) (n >> 8), 0, 0});
		out.writeBytes(new byte[] {(byte) headerLength, (byte) (headerLength >> 8)});
		out.writeBytes(new byte[] {(byte) recordLength, (byte) (recordLength >> 8)});
		out.writeBytes(new byte[20]);
		for (Field f : fields) {
			byte[] d = new byte[32];
			byte[] name = f.name().getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(name, 0, d, 0, name.length);
			d[11] = (byte) f.type();
			d[16] = (byte) f.width();
			d[17] = (byte) f.decimals();
			out.writeBytes(d);
		}
		out.write(0x0D);
		for (String r : records) {
			assertEquals(recordLength, r.length());
			out.writeBytes(r.getBytes(StandardCharsets.ISO_8859_1));
		}
		out.write(0x1A);
		return out.toByteArray();
	}

	private List<List<Object>> readAll(String tableName) throws Exception {
		PathRegistry env = PathRegistry.create(null, false);
		SessionHandle dataSource = env.openDataSource(dir.toString());
		DbfTableCursor t = dataSource.openTable(tableName, true);
		List<List<Object>> rows = new ArrayList<>();
		try {
			t.setReadOnly(true); // the deleted-row filter
			t.rewind();
			while (!t.isAtEnd()) {
				TableRow row = t.fetchRow();
				List<Object> values = new ArrayList<>();
				for (int i = 0; i < row.size2(); i++) {
					values.add(row.getColumn(i).getValue());
				}
				rows.add(values);
				t.moveNext();
			}
		} finally {
			t.release();
			dataSource.release();
			env.release();
		}
		return rows;
	}

	@Test
	void readsTypedColumnsAndSkipsDeletedRows() throws Exception {
		List<Field> fields = List.of(new Field("NAME", 'C', 6, 0), new Field("QTY", 'N', 6, 2),
				new Field("BORN", 'D', 8, 0), new Field("OK", 'L', 1, 0));
		Files.write(dir.resolve("items.dbf"), table(0x03, fields, List.of(
				" Apple  12.5020240131T",
				"*Gone    1.0019991231F",
				" Pear   -3.0020000229F")));

		List<List<Object>> rows = readAll("items");
		assertEquals(2, rows.size());
		List<Object> apple = rows.get(0);
		assertEquals("Apple ", apple.get(0));
		assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) apple.get(1)));
		DateTime born = (DateTime) apple.get(2);
		assertEquals(2024, born.getYear());
		assertEquals(1, born.getMonth());
		assertEquals(31, born.getDayOfMonth());
		assertEquals(Boolean.TRUE, apple.get(3));
		assertEquals("Pear  ", rows.get(1).get(0));
		assertEquals(0, new BigDecimal("-3").compareTo((BigDecimal) rows.get(1).get(1)));
		assertEquals(29, ((DateTime) rows.get(1).get(2)).getDayOfMonth());
		assertEquals(Boolean.FALSE, rows.get(1).get(3));
	}

	@Test
	void readsFoxProMemoBlocks() throws Exception {
		List<Field> fields = List.of(new Field("ID", 'N', 3, 0), new Field("NOTES", 'M', 10, 0));
		Files.write(dir.resolve("notes.dbf"), table(0xF5, fields, List.of(
				"   1         8",
				"   2         9")));
		// .FPT: next free block and block size are big-endian; the 512-byte header fills blocks 0-7
		int blockSize = 64;
		byte[] fpt = new byte[512 + 2 * blockSize];
		fpt[3] = 10;
		fpt[7] = (byte) blockSize;
		putMemo(fpt, 512, "first note");
		putMemo(fpt, 512 + blockSize, "second, longer note");
		Files.write(dir.resolve("notes.fpt"), fpt);

		List<List<Object>> rows = readAll("notes.dbf");
		assertEquals(2, rows.size());
		assertEquals("first note", String.valueOf(rows.get(0).get(1)));
		assertEquals("second, longer note", String.valueOf(rows.get(1).get(1)));
	}

	@Test
	void fileLocksForTwoRowsAreEachReleased() throws Exception {
		DataCursor cursor = new DataCursor(NamedItem.ItemKind.TABLE, "t", "t", null, null, null, null) {
			@Override
			protected DataFileHeader createHeader(int mode, CharsetSpec format, DataCursor parent) {
				return null;
			}

			@Override
			public void lockRange(long position, int count) {
			}

			@Override
			public void unlockRange(long position, int count) {
			}
		};
		LockTable locks = new LockTable(cursor, new ClearableMap());
		assertTrue(locks.acquire(1, LockTable.LockType.FILE));
		assertTrue(locks.acquire(2, LockTable.LockType.FILE));
		locks.unlock(1, LockTable.LockType.FILE, false);
		locks.unlock(2, LockTable.LockType.FILE, false);
		assertTrue(locks.isEmpty());
	}

	@Test
	void pageCacheReadsARangeOverTwoBlocks() throws Exception {
		byte[] bytes = new byte[1024];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		try (RandomAccessFile file = new RandomAccessFile(Files.write(dir.resolve("blocks.bin"), bytes).toFile(), "r")) {
			byte[] got = new byte[100];
			assertEquals(100, new PageCache(file, 512).transfer(0, 480, got, 100, false));
			assertArrayEquals(Arrays.copyOfRange(bytes, 480, 580), got);
		}
	}

	private static void putMemo(byte[] fpt, int at, String text) {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		fpt[at + 3] = 1; // text memo
		fpt[at + 7] = (byte) data.length;
		System.arraycopy(data, 0, fpt, at + 8, data.length);
	}
}
