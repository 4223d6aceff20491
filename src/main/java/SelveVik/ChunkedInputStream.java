/*
 * Serves an InputStream view of bytes that the handler encodes into a PacketBuffer on demand,
 * copying at most 131072 bytes at a time into chunk.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream
{
	private PacketBuffer buffer = new PacketBuffer();
	private byte[] chunk = new byte[131072];
	private int readPos = 0;
	private int chunkLength = 0;
	private DataHandler handler;

	ChunkedInputStream(DataHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public int read() throws IOException
	{
		int value;

		if (readPos >= chunkLength)
		{
			fillChunk();

			// An empty encode result after the buffer ran dry ends the stream.
			if (chunkLength == 0)
				return -1;
		}

		value = (0xFF & chunk[readPos++]);

		return value;
	}

	@Override
	public int read(byte[] b, int off, int len)
		throws IOException
	{
		// The first byte comes from read(), so an empty stream yields -1; a later failed refill
		// returns the count copied so far.
		int value = read();

		if (value == -1)
			return value;

		b[off] = (byte) value;
		int index = 1;
		int part = 0;
		len--;

		while (len > 0)
		{
			if (readPos >= chunkLength)
			{
				fillChunk();

				if (chunkLength == 0)
					return index;
			}

			part = len < (chunkLength - readPos) ? len : (chunkLength - readPos);

			ArrayUtil.copyBytes(chunk, readPos, b, index + off, part);

			len -= part;
			readPos += part;
			index += part;
		}

		return index;
	}

	@Override
	public int available() throws IOException
	{
		return 0;
	}

	void fillChunk()
	{
		readPos = 0;
		chunkLength = 0;

		if (buffer.length() <= 0)
		{
			handler.encode(buffer);
		}

		if (buffer.length() > 0)
		{
			chunkLength = buffer.length();

			// The excess stays in buffer for the next fill: 200000 pending bytes give a
			// 131072-byte chunk and leave 68928, which are served without calling encode.
			if (chunkLength >= 131072)
				chunkLength = 131072;

			ArrayUtil.copyBytes(buffer.getBuffer(), 0, chunk, 0, chunkLength);
			buffer.consume(chunkLength);
		}
	}
}
