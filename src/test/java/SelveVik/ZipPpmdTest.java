package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Zip entries compressed with PPMd (method 98), read through ZipArchive as the archive readers use
 * it. ppmd.zip (made by 7-Zip) holds big.txt, text(300000) at order 8 in 1 MB, so the model fills
 * its memory and restarts, and small.txt, text(2000) at order 4 in 16 MB.
 */
class ZipPpmdTest {

	/** Deterministic text with a growing vocabulary, so the model keeps meeting new contexts. */
	static String text(int length) {
		StringBuilder out = new StringBuilder();
		long seed = 12345;
		while (out.length() < length) {
			seed = (seed * 6364136223846793005L + 1442695040888963407L);
			int word = (int) ((seed >>> 33) % (out.length() / 64 + 50));
			out.append("w").append(Integer.toString(word, 36));
			out.append((seed >>> 20) % 11 == 0 ? ".\n" : " ");
		}
		return out.substring(0, length);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int r;
		while ((r = in.read(buf)) > 0) {
			out.write(buf, 0, r);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	void ppmdEntriesDecodeToTheirText() throws Exception {
		byte[] data;
		try (InputStream in = getClass().getResourceAsStream("/ppmd.zip")) {
			data = read(in);
		}
		ZipArchive zip = new ZipArchive(data, "", null, false);
		assertEquals(2, zip.entryCount);
		for (int i = 0; i < zip.entryCount; i++) {
			ZipEntryInfo entry = zip.getEntry(i);
			assertEquals(98, entry.getCompressionMethod(), entry.getPath());
			int length = entry.getPath().equals("big.txt") ? 300000 : 2000;
			assertEquals(text(length), new String(read(zip.getInputStream(i)), StandardCharsets.US_ASCII), entry.getPath());
		}
	}
}
