/*
 * Encodes and decodes a constructed element. It holds three fixed segments, then an optional part
 * tagged 161, a body and an optional part tagged 162. The primitive flag on headerWriter and
 * trailerWriter records whether each optional part is present. When decoding, these flags are set
 * by peeking at the tag byte. When encoding, they decide whether the part is written. Decoding
 * returns the offset reached so far as soon as a part is not done. The firstFlagRead and
 * secondFlagRead fields remember that the presence check already happened.
 */
package SelveVik;

class MixedPacketCodec extends MessageCodec {
    BerSetOfAttributes headerWriter = new BerSetOfAttributes();
    ByteArrayWriter bodyWriter = new ByteArrayWriter();
    BerSetOfAttributes trailerWriter = new BerSetOfAttributes();

    private boolean firstFlagRead = false;
    private boolean secondFlagRead = false;

    public MixedPacketCodec() {
        // Both optional parts start marked absent. For them to be encoded, the flag must be set to
        // true by readFirstFlag or readSecondFlag, or by a caller.
        headerWriter.setPrimitive(false);
        headerWriter.expectedTag = 161;
        trailerWriter.setPrimitive(false);
        trailerWriter.expectedTag = 162;
    }

    public MixedPacketCodec(ByteRangeWriter contents) {
        super(contents);
        headerWriter.setPrimitive(false);
        headerWriter.expectedTag = 161;
        trailerWriter.setPrimitive(false);
        trailerWriter.expectedTag = 162;
    }

    @Override
    public void writeTo(BerBuffer output) throws ProtocolException {
        Asn1Parser contents = new Asn1Parser();
        headerSegment.writeTo(contents);
        bodySegment.writeTo(contents);
        trailerSegment.writeTo(contents);

        if (headerWriter.isPrimitive()) {
            headerWriter.setExpectedTag(161);
            headerWriter.writeTo(contents);
        }

        bodyWriter.writeTo(contents);

        if (trailerWriter.isPrimitive()) {
            trailerWriter.setExpectedTag(162);
            trailerWriter.writeTo(contents);
        }

        contents.setTagNo(expectedTag);
        output.append(contents.buildResult());
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        int i = headerSegment.decode(buffer, offset);
        if (!headerSegment.done)
            return i;

        i = bodySegment.decode(buffer, i);
        if (!bodySegment.done)
            return i;

        i = trailerSegment.decode(buffer, i);
        if (!trailerSegment.done)
            return i;

        // The tag byte at i is only inspected here, not consumed. If the buffer ends exactly after
        // the trailer segment, the method returns i without setting firstFlagRead, so the check is
        // repeated on a later call.
        if (!firstFlagRead) {
            if (i < buffer.length)
                readFirstFlag(buffer, i);
            else
                return i;
        }

        if (headerWriter.isPrimitive()) {
            i = headerWriter.decode(buffer, i);
            if (!headerWriter.done)
                return i;
        }

        i = bodyWriter.decode(buffer, i);
        if (!bodyWriter.done)
            return i;

        // The trailing optional part is read only when bytes remain after the body. Otherwise both
        // the flag check and the trailer decode are skipped before the end-of-contents step.
        if (i < buffer.length) {
            if (!secondFlagRead)
                readSecondFlag(buffer, i);
            if (trailerWriter.isPrimitive())
                i = trailerWriter.decode(buffer, i);
        }

        return skipEndOfContents(buffer, i);
    }

    protected void readFirstFlag(byte[] buffer, int offset) {
        // A value of 161 marks the optional header part as present; any other byte means decoding
        // moves straight on to the body.
        if (unsignedByte(buffer, offset) == 161)
            headerWriter.setPrimitive(true);
        else
            headerWriter.setPrimitive(false);
        firstFlagRead = true;
    }

    protected void readSecondFlag(byte[] buffer, int offset) {
        if (unsignedByte(buffer, offset) == 162)
            trailerWriter.setPrimitive(true);
        else
            trailerWriter.setPrimitive(false);
        secondFlagRead = true;
    }
}
