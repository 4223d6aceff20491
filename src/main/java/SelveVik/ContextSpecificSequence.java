package SelveVik;

/**
 * Sequence with three optional context-tagged fields [0], [1] and [2]; the first two hold defaults
 * until decoded.
 */
class ContextSpecificSequence extends ObjectIdentifier
{
	
	
    // Member variables

    PkixAlgorithmIdentifier algorithmIdentifiers;
    Sha1Mgf1Params extensions;
    PkixAlgorithmIdentifier content2;

	
	// Constructors

	public ContextSpecificSequence()
	{
        // Initialise member variables.
	    algorithmIdentifiers = new PkixAlgorithmIdentifier();
	    extensions = new Sha1Mgf1Params();
	    content2 = new PkixAlgorithmIdentifier();
		// Set the tag number.
		expectedTag = 0x30;
		// Set the default algorithm in the DigestAlgorithms set.
		algorithmIdentifiers.algorithm.oid = "1.3.14.3.2.26";
	}
	
	
	// Overridden methods

	protected void onComplete()
	{
	}
	
	/**
	 * Each tagged field is read only if its tag comes next, so absent fields keep their defaults;
	 * fields must appear in tag order.
	 */
	protected int decodeContent(byte[] buffer, int position)
    {
        // Check for the context-specific tagged values.
        if (unsignedByte(buffer, position) == 0xA0)
        {
            AsnDecoder decoder = new AsnDecoder();
            decoder.setExpectedTag(0xA0);
            position = decoder.decode(buffer, position);
            algorithmIdentifiers = new PkixAlgorithmIdentifier();
            algorithmIdentifiers.setEncoded(decoder.content);
        }
        if (unsignedByte(buffer, position) == 0xA1)
        {
            AsnDecoder decoder = new AsnDecoder();
            decoder.setExpectedTag(0xA1);
            position = decoder.decode(buffer, position);
            extensions = new Sha1Mgf1Params();
            extensions.setEncoded(decoder.content);
        }
        if (unsignedByte(buffer, position) == 0xA2)
        {
            AsnDecoder decoder = new AsnDecoder();
            decoder.setExpectedTag(0xA2);
            position = decoder.decode(buffer, position);
            content2 = new PkixAlgorithmIdentifier();
            content2.setEncoded(decoder.content);
        }
        // We've finished reading the sequence.
        done = true;
        return position;
    }
	
	public void writeTo(BerBuffer buffer) throws ProviderException
    {
	    // Declare the buffer for building the set.
	    BerBuffer encoder = new BerBuffer();
        
        // If this is not the default object identifier.
        if (!algorithmIdentifiers.algorithm.oid.equals("1.3.14.3.2.26"))
        {
            // Now write the content.
            BerBuffer buffer2 = new BerBuffer();
            algorithmIdentifiers.writeTo(buffer2);
            // Give the buffer a raw tag.
            buffer2.setTagNo(0xA0);
            // Decorate the identifier and add it to the output set buffer.
            encoder.writeResult(buffer2.buildResult());
        }
        
        // If this is not the default digest identifier.
        if (!extensions.digestParams.algorithm.oid.equals("1.3.14.3.2.26"))
        {
            // Now write the content.
            BerBuffer buffer2 = new BerBuffer();
            extensions.writeTo(buffer2);
            // Give the buffer a raw tag.
            buffer2.setTagNo(0xA1);
            // Decorate the identifier and add it to the output set buffer.
            encoder.writeResult(buffer2.buildResult());
        }
        
        // Now write the content.
        BerBuffer buffer2 = new BerBuffer();
        content2.writeTo(buffer2);
        // Give the buffer a raw tag.
        buffer2.setTagNo(0xA2);
        // Decorate the identifier and add it to the output set buffer.
        encoder.writeResult(buffer2.buildResult());
	    
        // Now update the tag value.
        encoder.setTagNo(expectedTag);
        // Add the set buffer to the encoder.
        buffer.writeResult(encoder.buildResult());
    }

}
