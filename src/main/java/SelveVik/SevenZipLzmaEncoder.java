/*
 * Wraps LzmaStreamEncoder as a coder with id 0x30101. setProp supplies the input stream and
 * setStream supplies the output stream, so both must be called before encode. encode passes the
 * positions of property 0 and stream 0 with both streams to encodeStream. It then keeps the bytes
 * the encoder writes through writeTo in result.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SevenZipLzmaEncoder extends CoderBase
{
	private InputStream input;
	private OutputStream output;
	private byte[] result = null;
	private int level = 1;

	public SevenZipLzmaEncoder()
	{
		super(0x30101L);
	}

	public void setProp(int index, ByteSource source)
	{
		super.setProp(index, source);
		input = source.openStream();
	}

	public void setStream(int index, SeekableOutput source)
	{
		super.setStream(index, source);
		output = source.getStream();
	}

	public void encode()
	{
		long start = getProp(0).getPosition();
		long stream = getStream(0).getPosition();

		// A zero output position is passed on as -1.
		if (stream == 0)
			stream = -1;

		try
		{
			LzmaStreamEncoder encoder = new LzmaStreamEncoder();
			configureStream(encoder);
			encoder.encodeStream(input, output, start, stream, null);

			try
			{
				ByteArrayOutputStream o = new ByteArrayOutputStream();

				encoder.writeTo(o);
				result = o.toByteArray();
			}
			catch (IOException e)
			{
				throw new ProviderException(e);
			}
		}
		catch (IOException e)
		{
			throw new ProviderException(e);
		}
	}

	private void configureStream(LzmaStreamEncoder ds)
	{
		// Dictionary size and fast bytes grow with level: 1 or lower gives 2^18 and 32, 2 gives
		// 2^20, 3 gives 2^24, 4 gives 2^25 with 64, and higher gives 2^26 with 64. With level left
		// at 1, the dictionary is 2^18.
		int e = 1 << 17;
		int db = 32;

		if (level <= 1)
			e = 1 << 18;
		else if (level == 2)
			e = 1 << 20;
		else if (level == 3)
			e = 1 << 24;
		else if (level == 4)
		{
			db = 64;
			e = 1 << 25;
		}
		else
		{
			db = 64;
			e = 1 << 26;
		}

		ds.setDictionarySize(e);
		ds.setFastBytes(db);
	}
}
