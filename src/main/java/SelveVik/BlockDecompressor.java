package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decompresses one raw Snappy block (format_description.txt of the Snappy project): a varint
 * with the uncompressed length, then literals and back references (copies with 1, 2 or 4 byte
 * offsets).
 */
class BlockDecompressor {
	private InputStream in;
	private int uncompressedLength = -1;

	public BlockDecompressor(InputStream in) {
		this.in = in;
	}

	/** Reads the uncompressed length (little-endian base-128 varint, at most 32 bits). */
	public void readHeader() throws IOException {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			int b = readByte();
			value |= (b & 0x7f) << shift;
			if ((b & 0x80) == 0) {
				uncompressedLength = value;
				return;
			}
		}
		throw new ProtocolException("Snappy format error, bad length");
	}

	public int getUncompressedLength() {
		return uncompressedLength;
	}

	/** Decompresses the block into dest, which must hold the uncompressed length; returns it. */
	public int read(byte[] dest) throws IOException {
		if (uncompressedLength < 0) {
			readHeader();
		}
		int length = uncompressedLength;
		if (length > dest.length) {
			throw new ProtocolException("Snappy format error, block too large");
		}
		int pos = 0;
		while (pos < length) {
			int tag = readByte();
			int n;
			int offset;
			switch (tag & 3) {
				case 0:
					// Literal: length - 1 in the upper six bits, or in 1 to 4 following bytes.
					n = tag >>> 2;
					if (n >= 60) {
						int bytes = n - 59;
						n = 0;
						for (int i = 0; i < bytes; i++) {
							n |= readByte() << (8 * i);
						}
					}
					n += 1;
					if (n <= 0 || pos + n > length) {
						throw new ProtocolException("Snappy format error, bad literal");
					}
					readFully(dest, pos, n);
					pos += n;
					continue;
				case 1:
					n = 4 + ((tag >>> 2) & 7);
					offset = ((tag >>> 5) << 8) | readByte();
					break;
				case 2:
					n = (tag >>> 2) + 1;
					offset = readByte() | (readByte() << 8);
					break;
				default:
					n = (tag >>> 2) + 1;
					offset = readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
					break;
			}
			if (offset <= 0 || offset > pos || pos + n > length) {
				throw new ProtocolException("Snappy format error, bad copy");
			}
			// Byte by byte, since the copy may overlap what it writes.
			for (int i = 0; i < n; i++) {
				dest[pos] = dest[pos - offset];
				pos++;
			}
		}
		return length;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new ProtocolException("Snappy format error, unexpected end");
		}
		return b;
	}

	private void readFully(byte[] dest, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(dest, off, len);
			if (n <= 0) {
				throw new ProtocolException("Snappy format error, unexpected end");
			}
			off += n;
			len -= n;
		}
	}
}
