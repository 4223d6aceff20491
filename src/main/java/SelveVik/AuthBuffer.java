package SelveVik;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Buffered transfer-encoding coder for MIME text (RFC 2045): mode 1 is Base64, mode 2 is
 * quoted-printable (also the RFC 2047 "Q" form once underscores are read as spaces).
 * Bytes are gathered with setInput/append; process(1) decodes them, process(2) encodes them.
 */
class AuthBuffer
{
	private static final byte[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	// RFC 2045 6.7: encoded lines hold at most 76 chars
	private static final int QP_LINE_LENGTH = 76;

	// receiver of status events, kept for the owners that pass themselves
	private final Object owner;
	private final Object lock;
	private int mode = 1;
	private boolean padding = true;
	private ByteBuilder input = new ByteBuilder();
	private ByteBuilder output = new ByteBuilder();

	AuthBuffer(Object owner, Object lock)
	{
		this.owner = owner;
		this.lock = (lock == null ? this : lock);
	}

	void setMode(int mode)
	{
		this.mode = mode;
	}

	// whether Base64 output ends with '=' padding
	void setPadding(boolean padding)
	{
		this.padding = padding;
	}

	void setInput(byte[] data)
	{
		input = new ByteBuilder();
		append(data);
	}

	void append(byte[] data)
	{
		if (data != null)
			input.append(data);
	}

	/** Decodes (1) or encodes (2) all gathered input; the result replaces the output. */
	void process(int direction) throws ProtocolException
	{
		synchronized (lock)
		{
			byte[] data = input.toBytes();
			input = new ByteBuilder();
			byte[] result;
			if (mode == 1)
			{
				if (direction == 1)
				{
					try
					{
						result = Base64.getMimeDecoder().decode(data);
					}
					catch (IllegalArgumentException e)
					{
						throw new ProtocolException(e);
					}
				}
				else
					result = (padding ? Base64.getEncoder() : Base64.getEncoder().withoutPadding()).encode(data);
			}
			else if (mode == 2)
				result = (direction == 1 ? decodeQuotedPrintable(data) : encodeQuotedPrintable(data));
			else
				throw new ProtocolException("Unknown transfer encoding mode: " + mode);
			output = new ByteBuilder();
			output.append(result);
		}
	}

	byte[] getOutput()
	{
		return output.toBytes();
	}

	// Stream form: encode() or decode() reads the whole input stream and writes the result to the
	// output stream.
	private java.io.InputStream inputStream = null;
	private java.io.OutputStream outputStream = null;

	void setInput(java.io.InputStream stream)
	{
		inputStream = stream;
	}

	void setOutput(java.io.OutputStream stream)
	{
		outputStream = stream;
	}

	void encode() throws java.io.IOException
	{
		transcode(2);
	}

	void decode() throws java.io.IOException
	{
		transcode(1);
	}

	private void transcode(int direction) throws java.io.IOException
	{
		byte[] chunk = new byte[4096];
		int read;
		input = new ByteBuilder();
		while ((read = inputStream.read(chunk)) > 0)
			input.append(chunk, 0, read);
		process(direction);
		outputStream.write(takeOutput());
		outputStream.flush();
	}

	// the output so far; the buffer starts empty again
	byte[] takeOutput()
	{
		byte[] result = output.toBytes();
		output = new ByteBuilder();
		return result;
	}

	private static int hexValue(byte b)
	{
		return Character.digit((char) (b & 0xff), 16);
	}

	private static byte[] decodeQuotedPrintable(byte[] data) throws ProtocolException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		for (int i = 0; i < data.length; i++)
		{
			byte b = data[i];
			if (b != '=')
			{
				out.write(b);
				continue;
			}
			// soft line break: '=' then optional blanks and a line end
			int j = i + 1;
			while (j < data.length && (data[j] == ' ' || data[j] == '\t'))
				j++;
			if (j == data.length || data[j] == '\r' || data[j] == '\n')
			{
				if (j < data.length && data[j] == '\r' && j + 1 < data.length && data[j + 1] == '\n')
					j++;
				i = j;
				continue;
			}
			if (i + 2 >= data.length || hexValue(data[i + 1]) < 0 || hexValue(data[i + 2]) < 0)
				throw new ProtocolException("Bad quoted-printable escape at offset " + i);
			out.write(hexValue(data[i + 1]) << 4 | hexValue(data[i + 2]));
			i += 2;
		}
		return out.toByteArray();
	}

	// RFC 2045 6.7; ContentSource encodes its parts with it too
	static byte[] encodeQuotedPrintable(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
		int lineLength = 0;
		for (int i = 0; i < data.length; i++)
		{
			int b = data[i] & 0xff;
			// line breaks of the text stay hard line breaks
			if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n')
			{
				out.write('\r');
				out.write('\n');
				i++;
				lineLength = 0;
				continue;
			}
			boolean lineEnd = (i + 1 == data.length || data[i + 1] == '\r');
			// blanks are literal except at a line end; '=' and non-printables are escaped
			boolean literal = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd);
			int width = (literal ? 1 : 3);
			if (lineLength + width > QP_LINE_LENGTH - 1)
			{
				out.write('=');
				out.write('\r');
				out.write('\n');
				lineLength = 0;
			}
			if (literal)
				out.write(b);
			else
			{
				out.write('=');
				out.write(HEX[b >> 4]);
				out.write(HEX[b & 0x0f]);
			}
			lineLength += width;
		}
		return out.toByteArray();
	}

	// Conversion by format code (StringUtil.encode/decode: 1 Base64, 8 hex, 14 Base64URL...)
	// between plain and encoded data, as the JOSE and key helpers use it.
	private int format = 1;
	private boolean strict = false;
	private boolean validate = true;
	private byte[] plainData = new byte[0];
	private byte[] encodedData = new byte[0];

	void setFormat(int format)
	{
		this.format = format;
	}

	void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	void setPlainData(byte[] data, int offset, int length)
	{
		plainData = StringUtil.copyRange(data, offset, length);
	}

	void setEncodedData(byte[] data, int offset, int length)
	{
		encodedData = StringUtil.copyRange(data, offset, length);
	}

	byte[] getPlainData()
	{
		return plainData;
	}

	byte[] getEncodedData()
	{
		return encodedData;
	}

	/**
	 * 1 encodes the plain data, 2 decodes the encoded data. With neither strict nor validate,
	 * line breaks and spaces in the encoded data are skipped.
	 */
	void convert(int direction) throws ProviderException
	{
		synchronized (lock)
		{
			try
			{
				if (direction == 1)
				{
					encodedData = StringUtil.encode(format, plainData);
				}
				else
				{
					byte[] data = encodedData;
					if (!strict && !validate)
						data = StringUtil.toBytes(StringUtil.bytesToString(data).replaceAll("\\s", ""));
					plainData = StringUtil.decode(format, data);
				}
			}
			catch (IllegalArgumentException ex)
			{
				throw new ProviderException(500, "Cannot convert the data: " + ex.getMessage());
			}
		}
	}
}
