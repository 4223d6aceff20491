/*
 * Decodes a stream of blocks, each preceded by a length line that ends in CR, and returns the
 * block bytes one at a time. read loops over two states. State 0 parses the length and buffers up
 * to 65536 bytes of the block. State 1 hands out bytes until blockLength is used up, then drops
 * two bytes and returns to state 0. A zero length or the end of the source sets eof. A non-numeric
 * or negative length throws an IOException.
 */
package SelveVik;

class LengthPrefixedInputStream extends java.io.InputStream
{
	private static final int BLOCK_BUFFER_SIZE = 65536;

	private int state = 0;
	private java.io.InputStream source = null;
	private long blockLength = 0;
	private long blockPos = 0;
	private boolean eof = false;
	private byte[] block = null;

	public LengthPrefixedInputStream(java.io.InputStream source)
	{
		this.source = source;

	}

	private int nextByte() throws java.io.IOException
	{
		// Bytes come from the buffered block while blockPos is inside it, and from the source
		// after that.
		if (block != null && blockPos < block.length)
		{
			return ((int) block[(int) blockPos]) & 0xff;
		}

		block = null;
		return source.read();
	}


	@Override
	public int read() throws java.io.IOException
	{
		if (eof)
			return -1;
		
		int b = -1;
		String lengthString = null;
		int recordCount = 0;

		
		for (;;)
		{

			switch (state)
			{
				case 0:
					lengthString = "";
					b = nextByte();
					for (;;)
					{
						
						if (b == -1)
						{
							eof = true;
							return -1;
						}
						else if (b == '\r')
						{
							// The byte after CR is consumed whether or not it is LF; a bare LF in
							// the length line is ignored.
							b = nextByte();
							if (b == '\n')
								;
							break; //got length
						}
						else if (b == '\n')
						{
							
						}
						else
							lengthString += (char) b;
						b = nextByte();
					}
					blockLength = StringUtil.parseIntOrDefault(lengthString, -1);
					if (blockLength < 0)
					{
						eof = true;
						block = null;
						throw new java.io.IOException("Invalid chunk length: " + lengthString);
					}
					if (blockLength == 0)
					{
						eof = true;
						block = null;
						return -1;
					}
					blockPos = 0;

					// bytes beyond the buffered part of the block are read directly from the source
					block = new byte[(int) Math.min(blockLength, (long) BLOCK_BUFFER_SIZE)];
					recordCount = source.read(block);
					if (recordCount <= 0)
					{
						block = null;
					}
					else if (recordCount != block.length)
					{
						
						// A short read trims the buffer, so nextByte switches to the source at the
						// right offset. Example: for a 100-byte block whose first read returns 40,
						// bytes 40 to 99 come straight from the source.
						block = StringUtil2.copyRange(block, 0, recordCount);
						
						
					}

					state = 1;
					break; //go to state 1

				case 1:
					//read the block
					if (blockPos >= blockLength)
					{
						// The two bytes after a block are read and discarded, normally its
						// trailing CRLF.
						block = null;
						b = nextByte();
						b = nextByte(); //pick up the stray \r\n
						state = 0; //we have to implicitly roll into state 0
						break;
					}
					b = nextByte();

					if (b < 0)
					{
						eof = true;
						return b;
					}

					blockPos++;
					return b;


				default:
					return -1;
			}
		}
	}

	@Override
	public void close() throws java.io.IOException
	{
		block = null;
		source.close();
	}

	@Override
	public int available() throws java.io.IOException
	{
		if (eof)
			return 0;
		return source.available();
	}
}
