package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Common I/O routines for wire protocols, such as integer and string parsing.
 */
public class WireIo {
	/** Largest 24-bit value. */
	public static long MAX_24_BIT = ((1 << 24) - 1);

	/**
	 * Read a string from the input stream. First the length of the string
	 * is read, then the string is read using that length.
	 *
	 * @param reader The stream to read from.
	 * @param charset The character set to use.
	 * @return The string that was read.
	 */
	public static String readString(PacketInput reader,
			Charset charset) throws Exception {
		// The text runs to the end of the packet (string<EOF> in the MySQL protocol); no
		// terminator is expected after it.
		int length = reader.available();
		return reader.readString(length, charset);
	}

	/**
	 * Write a string followed by a null terminator.
	 * @param writer The output stream.
	 * @param value The string to write.
	 * @param charset The character set to use.
	 */
	public static void writeString(BinaryWriter writer,
			String value, Charset charset) throws Exception {
		// The terminator is appended as a char, so it is encoded by the given charset and may take
		// more than one byte.
		String text = value + '\0';
		writer.write(text, charset);
	}

	/**
	 * Reads an unsigned 32-bit little-endian integer from the input stream.
	 * The result is returned in a long variable so that values above the
	 * signed int range stay positive.
	 *
	 * @param input The stream to read from.
	 * @return An unsigned integer value.
	 */
	public static long readUInt32(PacketInput input) throws IOException {
		long b0 = input.readByte();
		long b1 = input.readByte();
		long b2 = input.readByte();
		long b3 = input.readByte();

		// Each byte is shifted into place so the first byte read is the least significant, e.g.
		// bytes 01 02 00 00 give 0x0201 = 513.
		long b3b2 = (b3 << 24) | (b2 << 16);
		long b1b0 = (b1 << 8) | b0;
		// The parts are combined with OR, so the result relies on readByte returning values in
		// 0..255.
		return b3b2 | b1b0;
	}

	/**
	 * Reads a length-encoded integer: a first byte below 0xfb is the value; 0xfc, 0xfd and 0xfe
	 * are followed by a 2-, 3- and 8-byte little-endian value; 0xfb (NULL) gives -1.
	 */
	public static long readLengthEncodedInt(PacketInput input) throws IOException {
		int first = input.readUnsignedByte();
		if (first < 0xfb)
			return first;
		switch (first) {
			case 0xfb: return -1L;
			case 0xfc: return input.readUnsignedShort();
			case 0xfd: return input.readUnsignedInt24();
			case 0xfe: return input.readLong();
			default: throw new IOException("Invalid length-encoded integer.");
		}
	}

	/**
	 * Reads a nul-terminated C-string from the stream.
	 *
	 * @param input The stream to read from.
	 * @param charset The character set to use.
	 * @param multiByteSize The number of bytes to consider for multi-byte
	 * strings. If multi-byte characters may be present in the text, set this
	 * to the number of bytes that are required contain the terminating null
	 * sequence (usually just one). Otherwise, set it to 1 to consider only
	 * one null character to terminate.
	 */
	public static String readCString(PacketInput input, Charset charset,
			int multiByteSize) throws IOException {

		// Bytes are collected raw and decoded once at the end, so multi-byte characters are never
		// split.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		while (input.hasRemaining()) {
			int b = input.readByte();
			if (b == 0) {
				/* Verify remaining bytes are null to consider it terminal */
				boolean isTerminated = true;
				// With a multiByteSize of 1 or less this loop does not run, and a single zero byte
				// ends the string.
				for (int i = 1; i < multiByteSize; i++) {
					int next = input.readByte();
					if (next != 0) {
						isTerminated = false;
						buffer.write(new byte[i], 0, i);
						b = next;
						break;
					}
				}

				if (isTerminated) {
					break;
				}
			}
			// If input runs out before a terminator, the bytes gathered so far are still decoded
			// and returned.
			buffer.write(b);
		}

		byte[] bytes = buffer.toByteArray();
		return PacketInput.decodeString(bytes, 0, bytes.length, charset);
	}
}
