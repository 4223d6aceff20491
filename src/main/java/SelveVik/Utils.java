package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Text and stream helpers of Engine: binary values given or returned as text are Base64
 * (RFC 4648), the form its base64Output option names.
 */
class Utils
{
	/** Replaces out with the Base64 text of the first len bytes of data (data may be out's own bytes). */
	static void encode(byte[] data, int len, TextBuffer out)
	{
		out.setString(Base64.getEncoder().encodeToString(Arrays.copyOf(data, len)));
	}

	/** Replaces out with the bytes of the Base64 text; line breaks in the text are skipped. */
	static void decode(String text, TextBuffer out)
	{
		out.setBytes(Base64.getMimeDecoder().decode(text));
	}

	/** True for a character of the Base64 alphabet, padding included. */
	static boolean isEncodedChar(char c)
	{
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/'
			|| c == '=';
	}

	/** Reads the stream to its end into out. */
	static void readAll(InputStream in, TextBuffer out)
	{
		out.clear();
		byte[] buffer = new byte[8192];
		try
		{
			int n;
			while ((n = in.read(buffer)) > 0)
				out.appendBytes(buffer, n);
		}
		catch (IOException exc)
		{
			throw new ProviderException(104, "An I/O exception has occurred: " + ProviderException.describe(exc));
		}
	}
}
