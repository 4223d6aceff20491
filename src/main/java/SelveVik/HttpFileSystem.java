/*
 * ResourceProvider that can only resolve a URI path and open input; every other file operation
 * throws IOException. openInput drives a ClientConfigWrapper with this object as its status
 * listener, collects bytes delivered through onPacket into a temporary buffer and returns them as
 * an in-memory stream. Other listener callbacks do nothing, except onBlob, which sets its result
 * flag.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

class HttpFileSystem implements ResourceProvider, StatusListener6
{
	/****************************************
	* Instance Variables
	****************************************/

	private ClientConfigWrapper connection;
	/**
	 * Non-null only inside openInput, so onPacket drops packets arriving at any other time.
	 */
	private ByteArrayOutputStream output;

	HttpFileSystem()
	{
	}

	/****************************************
	* Interface
	****************************************/

	@Override
	public String resolve(String name) throws IOException
	{
		// Keeps only the path component, dropping scheme, host and query; a malformed name makes
		// URI.create throw IllegalArgumentException rather than IOException.
		return URI.create(name).getPath();
	}

	@Override
	public long getLength(String name) throws IOException
	{
		throw new IOException(
			"getLastModified() not supported for HTTP access");
	}

	@Override
	public InputStream openInput(String dir, String name, boolean binary) throws IOException
	{
		InputStream input = null;

		try
		{	
			// A new wrapper each call, replacing the field; the timeout is set unless the
			// UseManagedSecurityAPI setting reads TRUE.
			connection = new ClientConfigWrapper(this);
			connection.resolve("useragent=Sample Fetcher");
			connection.setLimit(1);
			
			if (!"TRUE".equalsIgnoreCase(connection.resolve("UseManagedSecurityAPI")))
				connection.setTimeout(1);

			output = new ByteArrayOutputStream();
			
			// Only bytes written through onPacket before toByteArray below, that is during
			// setOwner(dir), end up in the returned stream; the buffer is then closed and the
			// field cleared so later packets are ignored.
			connection.setOwner(dir);
			input = new ByteArrayInputStream(output.toByteArray());
			output.close();
			output = null;
		}
		catch (ErrorCodeException e)
		{
			throw new IOException(e.getMessage());
		}

		return input;
	}

	@Override
	public OutputStream openOutput(String dir, String name, 
		boolean binary) throws IOException
	{
		throw new IOException(
			"openWrite() not supported for HTTP access");
	}

	/****************************************
	* StatusListener Interface
	****************************************/

	@Override
	public void onText(String t)
	{
	}

	@Override
	public void onMessage(int status, String text)
	{
	}

	@Override
	public void onWarning(int level, String text)
	{
	}

	@Override
	public void onEvent(String id, int status, String text)
	{
	}

	@Override
	public void onNamed(String id, int status, String text)
	{
	}

	@Override
	public void onRecord(String i1, String i2, String i3, String i4, String text, boolean i5)
	{
	}

	@Override
	public void onDetail(int status, String text)
	{
	}

	@Override
	public void onStatus(int code)
	{
	}

	@Override
	public void onCount(int count)
	{
	}

	@Override
	public void onFlags(String id, boolean[] values)
	{
	}

	@Override
	public void onPair(String id, String values)
	{
	}

	@Override
	public void onTriple(int status, String id, String values)
	{
	}

	@Override
	public void onBlob(byte [] data, String id, String info, String link, 
		boolean [] result)
	{
		// Sets the first element of the caller's array, which must have at least one element.
		result[0] = true;
	}

	@Override
	public void onPacket(int offset, long previous, int length, byte [] data)
	{
		// Appends the whole data array; a write failure is ignored.
		if (output != null)
			try
			{
				output.write(data);
			}
			catch (IOException e)
			{
			}
	}

	/****************************************
	* DirectoryHandler Interface
	****************************************/

	@Override
	public FileListEntry[] listEntries(String dir, String pattern, String filters)
		throws IOException, CodedException2
	{
		throw new IOException(
			"listDir() not supported for HTTP access");
	}

	@Override
	public boolean hasEntry(String dir, String name)
		throws IOException, CodedException2
	{
		throw new IOException(
			"exists() not supported for HTTP access");
	}

	@Override
	public String readEntry(String dir, String name) 
		throws IOException, CodedException2
	{
		throw new IOException(
			"fileordir() not supported for HTTP access");
	}

	@Override
	public String getParentDirName(String absolutePath) 
		throws IOException, CodedException2
	{
		throw new IOException(
			"getParentDirName() not supported for HTTP access");
	}
}
