/*
 * Wraps an input stream so that, when passthrough is set, every block read through read(byte[],
 * int, int) updates a Crc32Calc. On close, the running value is compared with the expected
 * checksum, and a mismatch throws ProviderException 127. Single-byte read and available are
 * rejected with IOException.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class ChecksumInputStream extends InputStream
{
	InputStream stream;
	Crc32Calc crc;
	int checksum;
	
	public ChecksumInputStream(InputStream stream, int checksum, boolean passthrough)
	{
		super();
		
		this.stream = stream;
		
		if (passthrough)
		{
			crc = new Crc32Calc();
			this.checksum = checksum;
		}
	}

	@Override
	public int available() throws IOException 
	{
		throw new IOException("Method not supported");
	}

    @Override
	public int read() throws IOException 
    {
		throw new IOException("Method not supported");
	}

    @Override
    public long skip(long amount) throws IOException
    {
        return this.stream.skip(amount);
    }

    @Override
	public int read(byte[] data, int start, int length) throws IOException 
	{
		int count = this.stream.read(data, start, length);

		if (crc != null)
            crc.update(data, start, count);
		
		return count;
	}

	@Override
	public void close() throws IOException
	{
		this.stream.close();

		// The wrapped stream is closed before the comparison, so it ends up closed even when the
		// check fails.
		if ((crc != null) && (checksum != crc.getValue()))
			throw new ProviderException(127, "The CRC checksum is incorrect.");
	}
}
