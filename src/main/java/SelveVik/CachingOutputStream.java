/*
 * Tees each write to a primary output stream and an optional cache stream, so the bytes sent out
 * are also captured. Every write and flush goes to output first, then to the cache. Cache write
 * failures are logged through the context's writer and dropped unless swallowCacheErrors is false.
 * closeCache lets a caller stop capturing while output keeps working, and after close or
 * closeCache the nulled stream is skipped by later calls.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

class CachingOutputStream extends OutputStream
{
	private Context context = null;
	/**
	 * Defaults to true; when false, a cache write exception propagates to the caller even though
	 * output has already received the same bytes.
	 */
	public boolean swallowCacheErrors = true;
	private OutputStream output = null;
	private ServiceFileStream cache = null;

	public CachingOutputStream(OutputStream output, ServiceFileStream cache, Context context) throws IOException
	{
		this.output = output;
		this.cache = cache;
		this.context = context;
	}

	public void close() throws IOException
	{
		if (this.output != null)
		{
			this.output.close();
			this.output = null;
		}
		if (this.cache != null)
		{
			this.cache.close();
			this.cache = null;
		}
	}
	
	public void closeCache() throws IOException
	{
		if (this.cache != null)
		{
			this.cache.close();
			this.cache = null;
		}
	}
	public ServiceFileStream getCache()
	{
		return this.cache;
	}

	public void flush() throws IOException
	{
		if (this.output != null) output.flush();
		if (this.cache != null) cache.flush();
	}

	public void write(byte[] bytes) throws IOException
	{
		if (this.output != null) this.output.write(bytes);
		if (this.cache != null)
		{
			if (!this.swallowCacheErrors) { this.cache.write(bytes); }
			else
			{
				try { this.cache.write(bytes); }
				catch (Exception e) { this.context.writer.logException("Could not write to cache stream.", e); }
			}
		}
	}

	public void write(int i) throws IOException
	{
		if (this.output != null) this.output.write(i);
		if (this.cache != null)
		{
			if (!this.swallowCacheErrors) { this.cache.write(i); }
			else
			{
				try { this.cache.write(i); }
				catch (Exception e) { this.context.writer.logException("Could not write to cache stream.", e); }
			}
		}
	}
}
