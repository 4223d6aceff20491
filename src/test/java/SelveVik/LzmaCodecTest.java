package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** Part 11: the LZMA decoder reads a stream made by liblzma, and the encoder's output decodes back. */
public class LzmaCodecTest
{
	@Test
	public void decodesAnLzmaAloneStreamWithEndMarker() throws Exception
	{
		// "xBase tables keep their rows in .dbf files; " * 40, compressed by Python's lzma (FORMAT_ALONE, 64 KiB).
		byte[] file = HexFormat.of().parseHex("5d00000100ffffffffffffffff003c1088276d3321919632426a4c196da5a2c4f188a51ea7c0e2b9f60b86"
			+ "2728c877992fe5c08ff7f3c2b0d389267fb9c3bf9ea6efc90be8949af5ddffffeeadc000");
		LzmaDecoder decoder = new LzmaDecoder();
		assertTrue(decoder.setDecoderProperties(Arrays.copyOf(file, 5)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(decoder.code(new ByteArrayInputStream(file, 13, file.length - 13), out, -1));
		assertEquals("xBase tables keep their rows in .dbf files; ".repeat(40), out.toString("US-ASCII"));
	}

	@Test
	public void encodedDataDecodesBackAcrossTheDictionary() throws Exception
	{
		Random random = new Random(1);
		byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (i % 3 == 0) ? (byte)random.nextInt() : (byte)"the quick brown fox ".charAt(i % 20);
		}
		LzmaStreamEncoder engine = new LzmaStreamEncoder();
		engine.setDictionarySize(1 << 16);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		engine.encodeStream(new ByteArrayInputStream(data), packed, -1, -1, null);
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		engine.writeTo(props);
		assertTrue(packed.size() < data.length);
		LzmaDecoder decoder = new LzmaDecoder();
		assertTrue(decoder.setDecoderProperties(props.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(decoder.code(new ByteArrayInputStream(packed.toByteArray()), out, data.length));
		assertArrayEquals(data, out.toByteArray());
	}
}
