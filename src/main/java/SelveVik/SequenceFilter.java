package SelveVik;

/**
 * Decodes a SEQUENCE (tag 48) holding a prefix, a data part and an optional trailer. The trailer
 * is present only if the next element is also a SEQUENCE.
 */
class SequenceFilter extends AsnDecoder
{
    CiAdapter prefixCodec = new CiAdapter();
    ContentInfoParser dataCodec = new ContentInfoParser();
    PacketCodec trailerCodec = new PacketCodec();

    /*
     * Whether the check for an optional trailer has been done.
     */
    private boolean started = false;

    /**
     * Initializes a new instance of the SequenceFilter class.
     */
    public SequenceFilter()
    {
        this.expectedTag = 48;
    }

    /**
     * Encodes the root object.
     *
     * @param buffer The buffer to write to.
     */
    @Override
    public void writeTo(BerBuffer buffer) throws ProtocolException
    {
        BerBuffer content = new BerBuffer();

        prefixCodec.encode(content);
        dataCodec.encode(content);

        if (trailerCodec.isPresent())
            trailerCodec.encode(content);

        // The trailer is written only when it was found while decoding or was set present.
        content.setTagNo(expectedTag);
        buffer.writeChild(content.buildResult());
    }

    /**
     * Parses the contents of a constructed block
     *
     * @param buffer The buffer containing the data.
     * @param offset The offset in the buffer at which to read.
     * @return The first byte after the block.
     */
    @Override
    protected int decodeContent(byte[] buffer, int offset)
    {
        offset = prefixCodec.decode(buffer, offset);
        // Decoding stops at the first part that is not valid, and the offset reached so far is
        // returned.
        if (!prefixCodec.done)
            return (offset);

        offset = dataCodec.decode(buffer, offset);
        if (!dataCodec.done)
            return (offset);

        // The trailer check runs once per instance. Later decodes reuse the first decision.
        if (!started)
        {
            if (offset >= buffer.length)
                trailerCodec.setPresent(false);
            else
                checkStart(buffer, offset);
        }

        if (trailerCodec.isPresent())
            offset = trailerCodec.decode(buffer, offset);

        return (skipEndOfContents(buffer, offset));
    }

    /**
     * Checks the tag for the start of the trailer.
     *
     * @param buffer The buffer to decode.
     * @param offset The buffer offset at which to read.
     */
    private void checkStart(final byte buffer[], int offset)
    {
        if (unsignedByte(buffer, offset) == 48)
            trailerCodec.setPresent(true);

        started = true;
    }
}
