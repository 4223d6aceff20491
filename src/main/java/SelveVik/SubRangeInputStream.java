/*
 * Exposes the bytes from start to start+count of a seekable input as an InputStream and as a
 * ByteSource, whose position and length are relative to the range start.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over a byte range of a seekable input.
 */
class SubRangeInputStream extends InputStream implements ByteSource
{
	SeekableInput file;
	long position;
	long end;
	long start;
	/**
	 * When false, every read seeks to the tracked position first, so other users of the same input
	 * cannot shift where this stream reads; when true, reads rely on the input already being
	 * positioned.
	 */
	boolean lazySeek = false;

	/**
	 * Constructs a %SubRangeInputStream.
	 *
	 * @param input the input to read.
	 * @param start start byte of the range.
	 * @param count number of bytes in the range.
	 */
	public SubRangeInputStream(SeekableInput input, long start, long count)
	{
		file = input;
		this.start = start;
		position = start;
		end = start + count;
		lazySeek = false;
		try {
			file.seek(position);
		} catch (IOException ex) {
			throw new ProviderException(ex);
		}
	}

	public void setLazySeek(boolean x)
	{
		lazySeek = x;
	}

	@Override
	public int available()
	{
		return (int)(end - position);
	}

	@Override
	public int read() throws IOException
	{
		if (position == end) {
			return -1;
		}
		if (!lazySeek) {
			file.seek(position);
		}
		position++;
		return file.readByte() & 0xff;
	}

	@Override
	public int read(byte[] buf, int ofs, int length)
	{
		// Requests are clipped to the bytes left: with 10 left, a request for 50 reads at most 10,
		// and with 0 left it returns -1.
		if (length > end - position) {
			length = (int)(end - position);
			if (length == 0) {
				return -1;
			}
		}
		try {
			if (!lazySeek) {
				file.seek(position);
			}
			int n = file.readBytes(buf, ofs, length);
			if (n > 0) {
				position += n;
			}
			return n;
		} catch (IOException ex) {
			throw new ProviderException(ex);
		}
	}

	@Override
	public long skip(long length)
	{
		if (length < 0) {
			return 0;
		}
		if (length > end - position) {
			length = end - position;
		}
		position += length;
		// Skipping only advances the counter; the seek is needed only in lazy mode, where reads do
		// not seek on their own.
		if (lazySeek) {
			try {
				file.seek(position);
			} catch (IOException ex) {
				throw new ProviderException(ex);
			}
		}
		return length;
	}

	@Override
	public long getPosition()
	{
		return position - start;
	}

	@Override
	public void close()
	{
	}

	@Override
	public long getLength()
	{
		return end - start;
	}

	@Override
	public InputStream openStream()
	{
		return this;
	}
}
