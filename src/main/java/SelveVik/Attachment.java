/*
 * Builds a MIME body part with an attachment disposition from an optional path, name, content
 * stream and encoding, where an empty string or null leaves that property unset. setFileName
 * stores the path, which getFileName returns, while the MIME filename follows the name once
 * content exists.
 */
package SelveVik;

import java.io.InputStream;

public class Attachment extends MimeBodyPart
{
	/*
	 * constructor
	 */
	public Attachment()
	{
		this("", "", null, "");
	}

	public Attachment(String path, String name, InputStream input, String encoding)
	{
		if (encoding.length() > 0)
		{
			setEncoding(encoding);
		}

		//set the original file path
		if (path.length() > 0)
		{
			setFileName(path);
		}

		if (name.length() > 0)
		{
			setName(name);
		}

		if (input != null)
		{
			setContent(input);
		}

		parseDisposition("attachment");
	}

//===============================================================================================

	/*
	 * Returns the original file path
	 */
	@Override
	public String getFileName()
	{
		return (filePath);
	}

	@Override
	public void setName(String name)
	{
		super.setName(name);

		// Mirrors setContent, so the MIME filename tracks the name whichever of the two is set
		// first.
		if (getInputStreamValue() != null)
		{
			super.setFileName(name);
		}
	}

	@Override
	public void setFileName(String path)
	{
		setFilePath(path);
	}

	public void setContent(InputStream input)
	{
		if (input != null)
		{
			super.setFileName(getName());
		}

		setInputStream(input);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return(super.clone());
	}
}
