/*
 * Decodes the content of a compressed-data structure from BER bytes and streams each content chunk
 * to a ByteRangeWriter. decode can be resumed: it returns the position it reached and keeps its
 * length and progress between calls. Encoding is not supported.
 */
package SelveVik;

class CompressedContent extends ByteArrayWriter {

    public CompressedContent() {
        expectedTag = 4;
    }

    public CompressedContent(ByteRangeWriter writer) {
        expectedTag = 4;
        output = writer;
        bytesWritten = 0;
    }

    @Override
    public int decode(byte data[], int i)
        throws ProviderException {
        if (done)
            return i;
        AsnParser parser = new AsnParser(data, i);
        // -2 means the length has not been read yet. If it cannot be read, i is returned so the
        // caller can call again with more data.
        if (compressedLength == -2L)
            try {
                parser.getLengthByte();
                compressedLength = parser.readLength();
            }
            catch (Exception e) {
                return i;
            }
        if (compressedLength == -1L) {
            // Indefinite length: chunks are read until the end-of-contents marker. A failed chunk
            // returns its own start, so it is read again on the next call.
            while (!parser.isEndOfContents())
                try {
                    i = parser.getPosition();
                    byte content[] = parser.readContentBytes();
                    bytesWritten += content.length;
                    output.writeBytes(content, 0, content.length);
                }
                catch (Exception e) {
                    return i;
                }
            done = true;
            // The 2 steps past the two bytes of the end-of-contents marker.
            return parser.getPosition() + 2;
        }
        while (bytesRead < compressedLength)
            try {
                i = parser.getPosition();
                byte content[] = parser.readContentBytes();
                // bytesRead counts encoded bytes, headers included, against the definite length,
                // while bytesWritten counts only content bytes.
                bytesRead += parser.getPosition() - i;
                bytesWritten += content.length;
                output.writeBytes(content, 0, content.length);
            }
            catch (Exception e) {
                return i;
            }
        done = true;
        return parser.getPosition();
    }

    @Override
    public void writeTo(BerBuffer buffer)
        throws ProviderException {
        throw new ProviderException(702, "CompressedDataContent.append() is not supported.");
    }

    ByteRangeWriter output = null;
    int bytesWritten = 0;
    // -2: length not read yet, -1: indefinite length
    private long compressedLength = -2L;
    private long bytesRead = 0L;
}
