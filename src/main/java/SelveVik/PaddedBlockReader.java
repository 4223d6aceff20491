package SelveVik;

class PaddedBlockReader extends AsnDecoder
{
    /**
     * Constructor initializes the expected tag
     */
    public PaddedBlockReader()
    {
        // This reader expects tag 4.
        expectedTag = 4;
    }

    /**
     * Marks decoding as done and returns the offset just past the content.
     * 
     * @param buffer The buffer being parsed
     * @param start Offset in the buffer where the content starts
     * @return Offset following the content
     */
    protected int decodeContent(byte[] buffer, int start)
    {
        done = true;
        // The content is skipped unread; the returned offset is start plus the decoded length.
        return start + length;
    }
}
