/*
 * The stuffing is applied as the bytes are read. A line start is only the stream's beginning or
 * the byte after '\n'.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

// Doubles every '.' found at the start of a line while reading from the source stream.
class DotStuffingInputStream extends InputStream
{
	private byte[] buffer = new byte[0];
	
	private int bufferPos = 0;
	
	private int bufferCount = 0;
	
	private boolean atLineStart = true;
	
	InputStream source;
	DotStuffingInputStream(InputStream source)
	{
		this.source = source;
	}
	
	public int read() throws IOException
	{
		// Delegates to the buffered read, so single-byte reads share the same line-start state.
		byte[] temp = new byte[1];
		return (read(temp, 0, 1) == -1) ? -1 : (temp[0] & 0xff);
	}
	
	public int read(byte[] target, int off, int len) throws IOException
	{
		// Refills only when the caller asks for more than is buffered; the new buffer is len
		// bytes, with leftover bytes moved to its front.
		if (len > bufferCount)
		{
			byte[] old = this.buffer;
			this.buffer = new byte[len];
			
			System.arraycopy(old, this.bufferPos, this.buffer, 0, bufferCount);
			int bytes = source.read(this.buffer, bufferCount, len - bufferCount);
			if (bytes == -1)
			{
				// Returns -1 only when the source is exhausted and nothing is buffered; otherwise
				// buffered bytes are still handed out.
				if (this.bufferCount == 0) return -1;
			}
			else this.bufferCount += bytes;
			this.bufferPos = 0;
		}

		int n = 0;
		int end = this.bufferPos + this.bufferCount;
		while (n < len && this.bufferPos < end)
		{
			// The extra '.' is written without advancing bufferPos, so the next pass copies the
			// real '.'. For ".a" with len 2 the result is "..", and 'a' stays buffered for the
			// next call.
			if (this.buffer[this.bufferPos] == '.' && this.atLineStart)
			{
				this.atLineStart = false;
				target[off + n++] = '.';
				continue;
			}
			this.atLineStart = (this.buffer[this.bufferPos] == '\n');
			target[off + n++] = this.buffer[this.bufferPos++];
		}

		this.bufferCount = end - this.bufferPos;
		return n;
	}

	public void close() throws IOException
	{
		this.source.close();
	}
}
