package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Lzma2Decoder extends CoderBase
{
	private byte[] properties;
	private InputStream input;
	private OutputStream output;

	/**
	 * Creates a Lzma2Decoder.
	 */
	public Lzma2Decoder()
	{
		super(33L);
	}

	/**
	 * Decodes the input stream into the output stream.
	 */
	@Override
	public void encode()
		throws ProviderException
	{
		try
		{
			// The property must be exactly one byte no greater than 37; anything else is rejected
			// before a decoder is built.
			if (properties.length != 1 || (properties[0] & 0xFF) > 37)
			{
				throw new UnsupportedOptionsException("Unsupported LZMA2 properties");
			}

			// Dictionary size encoded in the LZMA2 property byte.
			int dictionarySize = (2 | (properties[0] & 0x1)) <<
				(properties[0] >>> 1) + 11;

			LzmaInputStream lzmaIn = new LzmaInputStream(input, dictionarySize);

			int bufferSize = 1024 * 1024;
			byte[] buffer = new byte[bufferSize];

			int count;

			// Copies until read returns zero or less; each chunk is at most one megabyte.
			while ((count = lzmaIn.read(buffer, 0, bufferSize))
				>
				0)
			{
				output.write(buffer, 0, count);
			}

			output.flush();
		}
		catch (IOException ex)
		{
			// Wraps I/O failures so callers only see ProviderException.
			throw new ProviderException(ex);
		}
	}

	/**
	 * Sets data for the coder.
	 * @param data the data buffer to set.
	 */
	@Override
	public void setData(byte[] data)
	{
		this.properties = data;
	}

	/**
	 * Assigns a stream to an indexed property.
	 * @param index the property index.
	 * @param value the value to assign.
	 * @exception ProviderException.
	 */
	@Override
	public void setProp(int index, ByteSource value)
		throws ProviderException
	{
		super.setProp(index, value);
		// The input stream is opened when the property is assigned, so setProp must precede
		// encode.
		input = value.openStream();
	}

	/**
	 * Assigns a stream to an indexed property.
	 * @param index the property index.
	 * @param target the value to assign.
	 * @exception ProviderException.
	 */
	@Override
	public void setStream(int index, SeekableOutput target)
		throws ProviderException
	{
		super.setStream(index, target);
		output = target.getStream();
	}
}
