package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A directory (a file over several 512-byte blocks, an empty file, a subdirectory) written by
 * TarArchiveWriter as a gzip compressed tar and extracted again by a second TarArchiveWriter.
 */
class TarRoundTripTest {

	private static String writeArchive(Path dir, Path src) throws Exception {
		String archive = dir.resolve("t.tar.gz").toString();
		TarArchiveWriter writer = new TarArchiveWriter(null, new Object());
		writer.processAllEntries(true);
		writer.setArchiveName(archive);
		writer.addNames(src.toString() + File.separator + "*");
		writer.writeArchive();
		return archive;
	}

	@Test
	void gzipTarExtractsToTheSameFiles(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src"));
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 + i / 7);
		}
		Files.write(src.resolve("a.bin"), data);
		Files.write(src.resolve("empty.txt"), new byte[0]);
		Files.createDirectories(src.resolve("sub"));
		Files.write(src.resolve("sub").resolve("b.txt"), "tar entry in a subdirectory\n".getBytes("US-ASCII"));
		String archive = writeArchive(dir, src);

		TarArchiveWriter reader = new TarArchiveWriter(null, new Object());
		reader.processAllEntries(true);
		reader.setArchiveName(archive);
		reader.setRootPath(dir.resolve("out").toString() + File.separator);
		reader.processAll();

		Path out = dir.resolve("out");
		assertArrayEquals(data, Files.readAllBytes(out.resolve("a.bin")));
		assertEquals(0, Files.size(out.resolve("empty.txt")));
		assertEquals("tar entry in a subdirectory\n", new String(Files.readAllBytes(out.resolve("sub").resolve("b.txt")), "US-ASCII"));
	}

	@Test
	void headerChecksumSumsNonAsciiNameBytesUnsigned(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src"));
		Files.write(src.resolve("caf\u00e9.txt"), "x".getBytes("US-ASCII"));
		String archive = writeArchive(dir, src);

		byte[] header = new byte[512];
		try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(archive)))) {
			in.readFully(header);
		}
		long sum = 0;
		for (int i = 0; i < 512; i++)
			sum += i >= 148 && i < 156 ? ' ' : header[i] & 0xFF;
		assertEquals(sum, Long.parseLong(new String(header, 148, 6, "US-ASCII").trim(), 8));
	}
}
