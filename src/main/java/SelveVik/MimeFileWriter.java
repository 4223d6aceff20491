package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/*
 *  Writes one MIME part to a file or stream, decoding its transfer encoding
 */
public class MimeFileWriter extends OutputStream
{
	/**
	 * rawOutput receives the undecoded bytes unless raw is set, in which case it gets the decoded
	 * bytes; output always gets the decoded bytes.
	 */
	private	OutputStream rawOutput = null;
	private OutputStream output = null;
	private int bufferLength = 0;
	/**
	 * Input is decoded in blocks of at most 65536 bytes each time the buffer fills, and on flush.
	 */
	private byte[] buffer = new byte[65536];

	//with blank params
	private String contentType = "";
	private String filePath = "";
	private String fileName = "";

	private Base64Decoder base64Encoder = null;
	private QuotedPrintableDecoder quotedPrintableEncoder = null;

	private byte[] content = new byte[0];
	private boolean raw = false;

	/*
	 * constructor
	 * name may have path
	 */
	public MimeFileWriter(String path, String rawContentHeaders, boolean concat, OutputStream raw2, OutputStream content2, SmimeLogListener params, String nestedMimePart, int typeDisposition)
	{
		rawOutput = raw2;

		Vector<String[]> parts = new Vector<String[]>();

		HeaderParser.parseHeaders(parts, rawContentHeaders);

		String contentTransferEncoding = SmimeProcessor.joinHeaders(parts, "Content-Transfer-Encoding").toLowerCase();

		if (contentTransferEncoding.equals("base64"))
		{
			base64Encoder = new Base64Decoder();
		}
		else if (concat && contentTransferEncoding.equals("quoted-printable"))
		{
			quotedPrintableEncoder = new QuotedPrintableDecoder();
		}

		contentType = SmimeProcessor.joinHeaders(parts, "Content-Type");

		String originalName = "";
		String fixedName = "";

		boolean storedByDefaultForDir = false;

		//stored for calling configure
		boolean path_changed = false;
		boolean name_changed = false;

		//try to get the fileName from the Content-Disposition header
		originalName = extractFilename(SmimeProcessor.joinHeaders(parts, "Content-Disposition"));
		boolean valid = StringUtil2.isNonEmpty(originalName);

		//try to recognize the fileName from the Content-Type header
		if (!valid)
		{
			if ((typeDisposition == 2) || (typeDisposition == -1))
			{
				try
				{
					originalName = extractFilename(SmimeProcessor.joinHeaders(parts, "Content-Type"));

					if (!StringUtil2.isNonEmpty(originalName))
					{
						originalName = extractParam(SmimeProcessor.joinHeaders(parts, "Content-Type"), "name");
					}

					valid = StringUtil2.isNonEmpty(originalName);
				}
				catch(Throwable t)
				{
					//the fileName is optional here
				}
			}
		}

		//try to recognize the fileName from the nested mime part
		if ((!valid) && (StringUtil2.isNonEmpty(nestedMimePart)) && ((typeDisposition == 1) || (typeDisposition == -1)))
		{
			try
			{
				Vector<String[]> nextedParts = new Vector<String[]>();

				HeaderParser.parseHeaders(nextedParts, nestedMimePart);

				originalName = extractFilename(SmimeProcessor.joinHeaders(nextedParts, "Content-Disposition"));

				if (!StringUtil2.isNonEmpty(originalName))
				{
					originalName = extractParam(SmimeProcessor.joinHeaders(nextedParts, "Content-Type"), "name");
				}

				valid = StringUtil2.isNonEmpty(originalName);
			}
			catch(Throwable t)
			{
				//the fileName is optional here
			}
		}

		// The unsanitized name is kept so a change made by sanitizing can be reported as
		// name_changed.
		fixedName = originalName;

		//strip the path and forbidden characters from the fileName
		originalName = sanitizeFilename(originalName);

		String pathNameOnly = "";
		String removedPathSegment = "";

		if (!valid)
		{
			name_changed = !(fixedName.equals(originalName));
		}

		if (path.length() > 0)
		{
			//create the directory, if needed
			(new File(path)).mkdirs();
		}

		//pick the file extension from the content-type
		String subfix = ".edi";
		int posRemovedPathSegment = 0;

		if (contentType.toLowerCase().indexOf("x12") > -1)
		{
			subfix = ".x12";
		}
		else if (contentType.toLowerCase().indexOf("edifact") > -1)
		{
			subfix = ".edifact";
		}
		else if (contentType.toLowerCase().indexOf("xml") > -1)
		{
			subfix = ".xml";
		}

		if ((originalName != null) && !(originalName.equals("")))
		{
			//the extension of the given name replaces the one from the content-type
			if ((posRemovedPathSegment = originalName.indexOf(".")) != -1)
			{
				removedPathSegment = PathJoiner.join(path, originalName.substring(0, posRemovedPathSegment));
				subfix = originalName.substring(posRemovedPathSegment);
			}
			else
			{
				removedPathSegment = PathJoiner.join(path, originalName);
				subfix = "";
			}
		}
		else
		{
			//without a name the current date-time is used
			removedPathSegment = PathJoiner.join(path, DateUtil.formatNow("yyyy-MM-dd-HH-mm-ss-SSS"));
		}

		//value set to fileName
		this.fileName = originalName;

		//certificate exchange content is kept in memory and not reported
		if (contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1)
		{
			this.fileName = "";
			path = "";
			params = null;
			content2 = null;
		}

		//set to where the content will be written out to
		if (content2 != null)
		{
			output = content2;
		}
		else
		{
			//without a given stream the content goes to disk, or to memory when no path is set
			if (!(path.equals("")))
			{
				try
				{
					String proposalFile = createUniqueFile(removedPathSegment, subfix);
					output = new FileOutputStream(proposalFile);

					//check for any concerns regarding uniqueness of path and filename
					path_changed = !(proposalFile.equals(removedPathSegment + subfix));

					filePath = proposalFile;
				}
				catch(Exception e)
				{
					throw(new ProviderException(304, ProviderException.describe(e)));
				}
			}
			else
			{
				output = new ByteArrayOutputStream();
			}
		}

		try
		{
			// A ProviderException from configure closes the output and rethrows after the cleanup
			// below.
			if (params != null && params instanceof MimeFileListener)
				((MimeFileListener)params).configure(this.fileName, contentType, valid, name_changed, path_changed);
		}
		catch(ProviderException pe)
		{
			//rethrow this exception AFTER doing some cleanup...
			try
			{
				output.close();
			}
			catch(IOException ex)
			{
				//chew...
			}

			try
			{
				if (!(StringUtil2.isNonEmpty(filePath)))
				{
					File fileObject = new File(filePath);

					if (fileObject.exists())
					{
						fileObject.delete();
					}
				}
			}
			catch(Exception ex)
			{
			}

			throw(pe);
		}
	}


	public void setRaw(boolean status)
	{
	    this.raw = status;
	}

	@Override
	public void write(int singleByte) throws IOException
	{
		if (bufferLength >= buffer.length)
		{
			flushBuffer();
		}

		buffer[bufferLength++] = (byte)singleByte;
	}

	@Override
	public void write(byte[] data) throws IOException
	{
		write(data, 0, data.length);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		int remaining = 0;

		// Copies in pieces no larger than the free buffer space, flushing when full, so writes of
		// any length are accepted.
		for(remaining = 0; remaining < length;)
		{
			if (bufferLength >= buffer.length)
			{
				flushBuffer();
			}

			int min = Math.min(buffer.length - bufferLength, length - remaining);
			System.arraycopy(data, offset, buffer, bufferLength, min);
			bufferLength += min;
			offset += min;
			remaining += min;
		}
	}

	private void flushBuffer() throws IOException
	{
		byte[] oldBuffer = null;
		int oldBufferLength = 0;

		if (base64Encoder != null)
		{
			oldBuffer = base64Encoder.decode(buffer, 0, bufferLength);
			oldBufferLength = oldBuffer.length;
		}
		else if (quotedPrintableEncoder != null)
		{
			oldBuffer = quotedPrintableEncoder.decode(buffer, 0, bufferLength);
			oldBufferLength = oldBuffer.length;
		}
		else
		{
			oldBuffer = buffer;
			oldBufferLength = bufferLength;
		}

		if (rawOutput != null)
		{
			if (raw)
			{
				rawOutput.write(oldBuffer, 0, oldBufferLength);
			}
			else
			{
				rawOutput.write(buffer, 0, bufferLength);
			}
		}

		// After a flush the buffer array is reused and only its length is reset.
		output.write(oldBuffer, 0, oldBufferLength);

		//On second and subsequent flush, the buffer isn't reinitialized but bufferLen is reset.
		bufferLength = 0;
	}


	@Override
	public void flush() throws IOException
	{
		flushBuffer();

		if (rawOutput != null)
		{
			rawOutput.flush();
		}

		output.flush();
	}


	@Override
	public void close() throws IOException
	{
		// A failed final flush is reported after close has closed both streams.
		Exception flushError = null;
		try
		{
			flush();
		}
		catch(Exception e)
		{
			flushError = e;
		}

		if (output instanceof ByteArrayOutputStream)
		{
			// For output held in memory, the collected bytes are kept in content once closed.
			content = ((ByteArrayOutputStream) output).toByteArray();
		}


		if (rawOutput != null)
		{
			rawOutput.close();
		}

		output.close();

		if (flushError instanceof IOException)
		{
			throw (IOException) flushError;
		}
		if (flushError instanceof RuntimeException)
		{
			throw (RuntimeException) flushError;
		}
	}

	// Extract a filename in a Content-Disposition or Content-Type header.
	private String extractFilename(String str)
	{
		return extractParam(str, "filename");
	}

	private String extractParam(String str, String key)
	{
		int pos;
		Vector<HeaderParameter> hp;

		// Parameters are read after the first semicolon; a header starting with ';' keeps the
		// whole string.
		if ((pos=str.indexOf(";")) > 0)
		{
			str = str.substring(pos+1);
		}

		hp = HeaderParameter.parseHeaderParameters(str);

		return(HeaderParameter.getParameterValue(hp, key));
	}

	private String createUniqueFile(String base, String type) throws IOException
	{
		String filename = base + type;
		File file = new File(filename);

		if (!file.exists())
		{
			if (file.createNewFile()) return filename;
		}

		int suffix_num = 1;

		// Tries base-duplicate-1, -2 and so on until createNewFile succeeds, so an existing file
		// is never overwritten.
		for (;;)
		{
			filename = base + "-duplicate-" + suffix_num++ + type;
			file = new File(filename);

			if (!file.exists())
			{
				if (file.createNewFile())
				{
					break;
				}
			}
		}

		return filename;
	}

	private String sanitizeFilename(String filename)
	{
		PacketBuffer outfn = new PacketBuffer();
		outfn.setText(filename);

		int pos1 = filename.lastIndexOf('\\');
		int pos2 = filename.lastIndexOf('/');
		// Removes everything up to the last slash or backslash, then the characters ? < > : * |
		// and the double quote.
		int pos = pos1 > pos2 ? pos1 : pos2;

		if (pos >= 0) outfn.removeBefore(pos + 1);

		outfn.replace("?", "");
		outfn.replace("<", "");
		outfn.replace(">", "");
		outfn.replace(":", "");
		outfn.replace("*", "");
		outfn.replace("|", "");
		outfn.replace("\"", "");

		return(outfn.toText());
	}
}
