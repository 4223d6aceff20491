package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/** Adapts an {@link SeekableInput} as an {@link java.io.InputStream}, within
 * an effective range of positions. */
class RangeInputStream extends InputStream
{
	public RangeInputStream(SeekableInput input, long start, long length)
	{
		this.source = input;
		this.position = start;
		// End is exclusive: start 10 with length 5 reads positions 10 to 14.
		this.end = start + length;
	}

	@Override
	public int available()
	{
		// Ranges over Integer.MAX_VALUE overflow this cast.
		return (int) (end - position);
	}

	@Override
	public int read()
		throws IOException
	{
		if (position == end)
			return -1;

		// Seeks for every byte, because other readers may move the shared source.
		source.seek(position++);
		return source.readByte() & 0xFF;
	}

	@Override
	public int read(byte[] buf, int off, int len)
		throws IOException
	{
		if (len > (end - position))
		{
			len = (int) (end - position);
			// -1 is returned only at the end; a request for 0 bytes in range still reads.
			if (len == 0)
				return -1;
		}

		source.seek(position);
		int read = source.readBytes(buf, off, len);
		// The position moves by read, so a short read leaves the remaining bytes for the next
		// read.
		if (read > 0)
			position += read;

		return read;
	}

	@Override
	public long skip(long n)
	{
		if (n < 0)
			return 0;

		// Skips stop at the end of the range, and a negative n skips nothing.
		if (n > (end - position))
		{
			n = end - position;
		}

		position += n;
		return n;
	}

	SeekableInput source;

	long position;
	long end;
}
