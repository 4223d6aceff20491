/*
 * Encodes and decodes a BER structure made of a header, a body and a meta block, two optional
 * context-tagged blocks and a trailer. writeTo builds the content in a fresh buffer and wraps it
 * in this object's tag. decodeContent can resume across calls: each part records whether it is
 * done, and the method returns the current index whenever a part needs more bytes. The primitive
 * flag of each optional block also serves as its presence marker, set by looking once at the next
 * tag byte.
 */
package SelveVik;

// SEQUENCE whose fourth and fifth fields are optional and context tagged (0xA0 and 0xA1)
class ExtensionBlockWriter extends AsnDecoder
{
	CiAdapter headerBlock = new CiAdapter();
	DigestAlgorithmIdentifiers bodyBlock = new DigestAlgorithmIdentifiers();
	ContentInfoParser metaBlock = new ContentInfoParser();
	CertificateSetEncoder option160 = new CertificateSetEncoder();
	TaskHandler option161 = new TaskHandler();

	SignerInfosSequenceType trailerBlock = new SignerInfosSequenceType();
	private boolean option160Written = false, option161Written = false;

	public ExtensionBlockWriter()
	{
		this.expectedTag = 48;
		option160.expectedTag = 160;
		// option161 starts out marked absent, so writeTo skips it until decoding or a caller marks
		// it present.
		option161.setPrimitive(false);
	}	

	public ExtensionBlockWriter(ByteRangeWriter adapter)
	{
		// Same setup as the default constructor, except that the meta block is built around the
		// given adapter.
		metaBlock = new ContentInfoParser(adapter);
		this.expectedTag = 48;
		option160.expectedTag = 160;
		option161.setPrimitive(false);
	}	
	
	@Override
	public void writeTo(BerBuffer xb) throws ProviderException
	{
		BerBuffer buf = new BerBuffer();
		// The header always writes the value 1, overwriting whatever was decoded.
		headerBlock.decodedValue = 1;
		headerBlock.writeTo(buf);
		bodyBlock.writeTo(buf);

		metaBlock.writeTo(buf);

		// Optional blocks are written only when marked present, and their tag is set again just
		// before writing so it is 160 or 161 whatever it held before.
		if (option160.isPrimitive())
		{
			option160.setExpectedTag(160);
			option160.writeTo(buf);
		}
		if (option161.isPrimitive())
		{
			option161.setExpectedTag(161);
			option161.writeTo(buf);
		}

		trailerBlock.writeTo(buf);
		buf.setTagNo(this.expectedTag);
		// Content goes into its own buffer first so that the outer tag and length can wrap it as
		// one result.
		xb.writeResult(buf.buildResult());
	}

	@Override
	protected int decodeContent(byte[] xbytes, int xindex)
	{
		// Parts are decoded in order; returning while a part is not done lets the next call resume
		// at that same part once more bytes are available.
		if (!headerBlock.done)
		{
			xindex = headerBlock.decode(xbytes, xindex);
			if (!headerBlock.done)
			{
				return xindex;
			}
		}
		if (!bodyBlock.done)
		{
			xindex = bodyBlock.decode(xbytes, xindex);
			if (!bodyBlock.done)
			{
				return xindex;
			}
		}
		if (!metaBlock.done)
		{
			xindex = metaBlock.decode(xbytes, xindex);
			if (!metaBlock.done)
			{
				return xindex;
			}
		}

		if (!option160Written)
		{
			// With no byte left to look at, presence is not decided yet and is tested on a later
			// call.
			if (xindex >= xbytes.length)
			{
				return xindex;
			}
			applyOption160(xbytes, xindex);
		}
		// An absent block is skipped, so the same byte is offered to the next part.
		if (option160.isPrimitive() && !option160.done)
		{
			xindex = option160.decode(xbytes, xindex);
			if (!option160.done)
			{
				return xindex;
			}
		}
		if (!option161Written)
		{
			if (xindex >= xbytes.length)
			{
				return xindex;
			}
			applyOption161(xbytes, xindex);
		}
		if (option161.isPrimitive() && !option161.done)
		{
			xindex = option161.decode(xbytes, xindex);
			if (!option161.done)
			{
				return xindex;
			}
		}
		if (!trailerBlock.done)
		{
			xindex = trailerBlock.decode(xbytes, xindex);
			if (!trailerBlock.done)
			{
				return xindex;
			}
		}
		return skipEndOfContents(xbytes, xindex);
	}

	private void applyOption160(byte[] xbytes, int index)
	{
		// Reads the unsigned tag byte without consuming it; the decode that follows starts at the
		// same index.
		if (this.unsignedByte(xbytes, index) == 160)
		{
			option160.setPrimitive(true);
		}
		else
		{
			option160.setPrimitive(false);
		}
		option160Written = true;
	}

	private void applyOption161(byte[] xbytes, int index)
	{
		if (this.unsignedByte(xbytes, index) == 161)
		{
			option161.setPrimitive(true);
		}
		else
		{
			option161.setPrimitive(false);
		}
		option161Written = true;
	}
}
