/*
 * Wraps an output stream so that everything written to it is encrypted with a CBC cipher with
 * PKCS7 padding. The cipher is set up with the given salt. Writes collect in an 8192-byte buffer.
 * Each time the buffer is full, or on flush, its contents are encrypted with done set to false and
 * written out. close encrypts the remainder with done set to true, then closes the wrapped stream.
 */
package SelveVik;

import java.io.OutputStream;

class CbcEncryptingOutputStream extends java.io.OutputStream
{
	private OutputStream out;
	private byte[] buffer;
	private int count;
	private SymmetricCipher cipher;

	public CbcEncryptingOutputStream( OutputStream out, byte[] salt)
	{
		this.out = out;
		cipher = new SymmetricCipher();
		cipher.setModeByName("CBC");
		cipher.setPaddingByName("PKCS7");
		cipher.setSalt(salt);
		cipher.transformString("IncludeIV=true");

		buffer = new byte[8192];
		count = 0;
	}

	private void flushBuffer( boolean done) throws java.io.IOException
	{
		byte[] toWrite;
		// A partial buffer is copied to an array of exactly count bytes so that stale bytes past
		// count are never encrypted.
		if( count < buffer.length)
		{
			toWrite = new byte[count];
			System.arraycopy(
			  buffer,
			  0,
			  toWrite,
			  0,
			  count);
			toWrite = cipher.encrypt( toWrite, done);
		}
		else
		{
			toWrite	= cipher.encrypt( buffer, done);
		}
		out.write( toWrite,0,toWrite.length);
		count =	0;
	}

	@Override
	public void write( byte[] data, int offset, int length) throws java.io.IOException
	{


		int toWrite	= 0;
	  while( toWrite < length)
		{
			// The buffer is flushed only when more data must go in, so a write that fills it
			// exactly leaves it for the next write, flush or close.
			if( count == buffer.length)
			{
				flushBuffer( false);
			}
			// Example: with count 8000 and length 500, 192 bytes go in, the full buffer is
			// flushed, and the remaining 308 start a new buffer.
			int	maxWrite = Math.min(buffer.length	- count,length -	toWrite);
			System.arraycopy( data, offset +	toWrite, buffer, count, maxWrite);
			count +=	maxWrite;
			toWrite	+= maxWrite;
		}
	}

	@Override
	public void flush() throws java.io.IOException
	{
		flushBuffer( false);
		out.flush();
		super.flush();
	}

	@Override
	public void close() throws java.io.IOException
	{
		flushBuffer( true);
		out.close();
		super.close();
	}

	@Override
	public void write(int b) throws java.io.IOException
	{
		byte[] bytes = new byte[1];
		bytes[0] = (byte)b;
		write(bytes,0,1);
	}



}
