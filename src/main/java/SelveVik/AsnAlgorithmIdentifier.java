/*
 * Decodes and encodes an algorithm identifier, an element holding an OID string followed by
 * optional parameters. The parameters are kept as raw bytes, and for certain OIDs they are also
 * parsed into a typed object in parameterObject. For some OIDs, encoding regenerates the raw bytes
 * from that object before writing them.
 */
package SelveVik;

/**
 * Algorithm OID with optional, possibly decoded, parameters.
 */
class AsnAlgorithmIdentifier
{
	/**
	 * Dotted OID string, compared literally against the OIDs listed in decode and encode.
	 */
	public String algorithm = "";

	/** Encoded Parameters */
	public byte[] parameters = null;

	/**
	 * Typed form of the parameters, filled by decode for the recognised OIDs. When it is non-null,
	 * encode rebuilds parameters from it for the OIDs it handles.
	 */
	public Object parameterObject = null;

	public AsnAlgorithmIdentifier()
	{
	}

	/**
	 * Decode
	 */
	public void decode(AsnParser decoder) {
		decode(decoder, 48);
	}

	/**
	 * Decode
	 */
	public void decode(AsnParser decoder, int tag) {
		// Sequence
		decoder.beginElement(tag);
		this.algorithm = decoder.readOid();

		// ASN.1 Any Type (Optional)
		if (decoder.hasMoreChildren())
		{
			if (decoder.getTag() == 5)
			{
				decoder.readNull();
				// An explicit NULL is stored as an empty array so that encode writes NULL back. A
				// null field instead means the parameters were absent.
				this.parameters = AbstractStore.EMPTY_BYTES;
			}
			else
			{
				this.parameters = decoder.readRawElement();

				if (this.algorithm.equals("1.2.840.113549.1.1.10"))
				{
					FetchOptions oaepParams = new FetchOptions();
					// The raw bytes are parsed again with a fresh parser, so parameters still
					// keeps the undecoded copy.
					oaepParams.readFrom(new AsnParser(this.parameters));
					this.parameterObject = oaepParams;
				}
				else if (this.algorithm.equals("1.2.840.113549.1.5.13"))
				{
					SequenceCodec pbes2Params = new SequenceCodec();
					pbes2Params.decode(new AsnParser(this.parameters));
					this.parameterObject = pbes2Params;
				}
				else if ((this.algorithm.equals("1.2.840.113549.1.12.1.1")) || (this.algorithm.equals("1.2.840.113549.1.12.1.2")) || (this.algorithm.equals("1.2.840.113549.1.12.1.3")) || (this.algorithm.equals("1.2.840.113549.1.12.1.4")) || (this.algorithm.equals("1.2.840.113549.1.12.1.5")) || (this.algorithm.equals("1.2.840.113549.1.12.1.6")))
				{
					ByteSegment pbeParams = new ByteSegment();
					pbeParams.read(new AsnParser(this.parameters));
					this.parameterObject = pbeParams;
				}
				else if (this.algorithm.equals("1.2.840.10046.2.1"))
				{
					AuthPacketData dhParams = new AuthPacketData();
					dhParams.readFrom(new AsnParser(this.parameters));
					this.parameterObject = dhParams;
				}
			}
		}
		else
			this.parameters = null;
		decoder.endElement();
	}

	/**
	 * Encode
	 */
	public void encode(DerWriter encoder) {
		encode(encoder, 48);
	}

	/**
	 * Encode
	 */
	public void encode(DerWriter encoder, int tag) {
		encoder.beginElement(tag);
		encoder.writeOid(this.algorithm);

		if (this.parameterObject != null)
		{
			DerWriter paramEncoder = new DerWriter();

			if (this.algorithm.equals("1.2.840.113549.1.1.10"))
			{
				if ((this.parameterObject instanceof FetchOptions))
					((FetchOptions)this.parameterObject).writeTo(paramEncoder);
				this.parameters = paramEncoder.toByteArray();
			}
			else if (this.algorithm.equals("1.2.840.10046.2.1"))
			{
				if ((this.parameterObject instanceof AuthPacketData))
					((AuthPacketData)this.parameterObject).writeTo(paramEncoder);
				this.parameters = paramEncoder.toByteArray();
			}
			else if (this.algorithm.equals("1.2.840.113549.1.5.13"))
			{
				if ((this.parameterObject instanceof SequenceCodec))
					((SequenceCodec)this.parameterObject).encode(paramEncoder);
				this.parameters = paramEncoder.toByteArray();
			}
		}

		// Null parameters leave the field out, an empty array is written as NULL, and anything
		// else is copied through unchanged.
		if (this.parameters != null)
		{
			if (this.parameters.length == 0)
				encoder.writeNull();
			else
				encoder.writeRaw(this.parameters);
		}
		encoder.endElement();
	}
}
