package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * StringUtil's byte helpers under the name some callers use, plus readAll and the byte-prefix
 * test of ByteBuilder.
 */
class ByteUtil extends StringUtil
{
	/** The whole stream; a read failure is raised unchecked. */
	static byte[] readAll(InputStream in)
	{
		try
		{
			return readFully(in);
		}
		catch (IOException e)
		{
			throw new ProviderException(e);
		}
	}

	static boolean startsWith(byte[] data, byte[] prefix)
	{
		return ByteBuilder.startsWith(data, prefix);
	}
}
