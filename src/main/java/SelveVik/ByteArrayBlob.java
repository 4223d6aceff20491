/*
 * Exposes an in-memory byte array through the JDBC Blob interface as a read-only value. length,
 * getBytes and both getBinaryStream forms read from the array, while searching, writing and
 * truncating always throw SQLException. Positions start at 1, as in JDBC, and checkRange validates
 * both ranged reads before the array is touched.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class ByteArrayBlob implements Blob {

	/**
	 * Holds the array given to the constructor itself, not a copy, so later changes the caller
	 * makes to it show through this blob.
	 */
	private byte[] data;

	public ByteArrayBlob(byte[] data) {
		this.data = data;
	}

	@Override
	public long length() throws SQLException {
		return data.length;
	}

	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		checkRange(pos, length);

		byte[] result = new byte[length];
		// The 1-based pos becomes a 0-based index: pos 1 with length 3 copies data[0] through
		// data[2].
		System.arraycopy(data, (int) pos - 1, result, 0, length);
		return result;
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(data);
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		throw SqlExceptionUtils.fromMessage("position() is not supported.");
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		throw SqlExceptionUtils.fromMessage("position() is not supported.");
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		throw SqlExceptionUtils.fromMessage("setBytes() is not supported.");
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		throw SqlExceptionUtils.fromMessage("setBytes() is not supported.");
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		throw SqlExceptionUtils.fromMessage("setBinaryStream() is not supported.");
	}

	@Override
	public void truncate(long len) throws SQLException {
		throw SqlExceptionUtils.fromMessage("truncate() is not supported.");
	}

	@Override
	public void free() throws SQLException {
		// nop
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		checkRange(pos, length);

		return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
	}

	/**
	 * Rejects a start outside the array and a span past its end: with 10 bytes, pos 8 and length 3
	 * give index 7 and end 10, which passes, while length 4 reaches 11 and throws.
	 */
	private void checkRange(long pos, long length) throws SQLException {
		int index = (int) pos - 1;
		if (index < 0 || index >= data.length) {
			throw SqlExceptionUtils.fromMessage(JdbcMessages.format("{0} out of range: The '{1}' must be between {2} and {3}.",
					"Index", "pos", 1, length()));
		}
		if (index + length > data.length) {
			throw SqlExceptionUtils.fromMessage(JdbcMessages.format("{0} out of range: The '{1}' must be less than {2}.",
					"Length", "length", data.length));
		}
	}
}
