/*
 * Encoder that compresses everything read from the stream opened in setProp into the stream taken
 * in setStream, so both must be set before encode. encode copies the input in 1 MiB reads into an
 * EncoderStream whose output passes byte by byte through OutputBridge. It then finishes the stream
 * and records a one-byte header derived from the dictionary size.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SevenZipLzma2Encoder extends CoderBase
{

	public SevenZipLzma2Encoder()
	{
		super(33L);
		header = null;
		compressionLevel = 1;
	}

	@Override
	public void setProp(int i, ByteSource source)
	{
		super.setProp(i, source);
		input = source.openStream();
	}

	@Override
	public void setStream(int i, SeekableOutput sink)
	{
		super.setStream(i, sink);
		output = sink.getStream();
	}

	@Override
	public void encode()
		throws ProviderException
	{
		try
		{
			EncoderSettings settings = new EncoderSettings();
			configureBuffer(settings);
			EncoderStream stream = new EncoderStream(new OutputBridge(), settings);
			byte chunk[] = new byte[0x100000];
			int i = 0;
			while(true)
			{
				i++;
				int j = input.read(chunk, 0, chunk.length);
				if(j <= 0)
					break;
				stream.write(chunk, 0, j);
			}

			stream.finish();
			i++;
			header = new byte[1];
			// Empty input gives header 0. Otherwise the dictionary size, raised to at least 4096,
			// sets the value; for example, 0x1000000 gives 2^24 - 1, whose bit length is 24, so
			// the header is 1.
			if(settings.getInputSize() == 0L)
			{
				header[0] = 0;
				return;
			} else
			{
				int l = Math.max(settings.getDictionarySize(), 4096);
				header[0] = (byte)(BitMath.bitLength(l - 1) - 23);
				return;
			}
		}
		catch(IOException ioexception)
		{
			throw new ProviderException(ioexception);
		}
	}

	private void configureBuffer(EncoderSettings settings)
	{
		int i = 0;
		if(compressionLevel <= 1)
			i = 0x40000;
		else
		if(compressionLevel == 2)
			i = 0x100000;
		else
		if(compressionLevel == 3)
			i = 0x1000000;
		else
		if(compressionLevel == 4)
			i = 0x2000000;
		else
			i = 0x4000000;
		int j = 0x20000;
		try
		{
			// If the size is rejected, the exception is swallowed and the settings keep their
			// previous dictionary size.
			settings.setDictionarySize(i);
		}
		catch(UnsupportedOptionsException textexception)
		{ }
	}

	private byte header[];
	private int compressionLevel;
	public InputStream input;
	public OutputStream output;

	class OutputBridge extends FlushOutputStream
	{

		@Override
		public void write(int i)
			throws IOException
		{
			output.write(i);
		}

		OutputBridge()
		{
		}
	}


}
