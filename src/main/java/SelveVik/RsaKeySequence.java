package SelveVik;

/**
 * A SEQUENCE of nine fields in fixed order plus an optional trailing field. It decodes step by
 * step and returns early while any field is still incomplete.
 */
class RsaKeySequence extends Asn1Object {
    private boolean sawTerminator = false;

    IntegerValue tagField = new IntegerValue();
    ParamIntItem flagsField = new ParamIntItem();
    ParamIntItem sizeField = new ParamIntItem();
    ParamIntItem typeField = new ParamIntItem();
    ParamIntItem nameField = new ParamIntItem();
    ParamIntItem valueField = new ParamIntItem();
    ParamIntItem extraField = new ParamIntItem();
    ParamIntItem checksumField = new ParamIntItem();
    ParamIntItem trailerField = new ParamIntItem();
    OtherPrimeInfosSeq paddingField = new OtherPrimeInfosSeq(); // actually [0] OtherPrimeInfos but IMPLICIT

    public RsaKeySequence() {
        expectedTag = 0x30;
    }

    /**
     * Writes the fields in order; the trailing optional field only when present.
     */
    @Override
    public void writeTo(BerBuffer dos) throws ProtocolException {
        Asn1Parser bytes = new Asn1Parser();
        tagField.writeTo(bytes);
        flagsField.writeTo(bytes);
        sizeField.writeTo(bytes);
        typeField.writeTo(bytes);
        nameField.writeTo(bytes);
        valueField.writeTo(bytes);
        extraField.writeTo(bytes);
        checksumField.writeTo(bytes);
        trailerField.writeTo(bytes);
        if (paddingField.isPresent()) {
            // the [0] IMPLICIT tag needs to be context-specific and constructed
            paddingField.setExpectedTag(0xA0); // NOT 0x80 !
            paddingField.writeTo(bytes);
        }
        // The fields are written first and then wrapped in the SEQUENCE tag.
        bytes.setTagNo(expectedTag);
        dos.writeResult(bytes.buildResult());
    }

    @Override
    protected int decodeContent(byte buffer[], int decodePoint) {
        int nowPoint = decodePoint;
        nowPoint = tagField.decode(buffer, nowPoint);
        if (!tagField.done)
            return nowPoint;
        nowPoint = flagsField.decode(buffer, nowPoint);
        if (!flagsField.done)
            return nowPoint;
        nowPoint = sizeField.decode(buffer, nowPoint);
        if (!sizeField.done)
            return nowPoint;
        nowPoint = typeField.decode(buffer, nowPoint);
        if (!typeField.done)
            return nowPoint;
        nowPoint = nameField.decode(buffer, nowPoint);
        if (!nameField.done)
            return nowPoint;
        nowPoint = valueField.decode(buffer, nowPoint);
        if (!valueField.done)
            return nowPoint;
        nowPoint = extraField.decode(buffer, nowPoint);
        if (!extraField.done)
            return nowPoint;
        nowPoint = checksumField.decode(buffer, nowPoint);
        if (!checksumField.done)
            return nowPoint;
        nowPoint = trailerField.decode(buffer, nowPoint);
        if (!trailerField.done)
            return nowPoint;
        // the trailing optional field is only looked for when more content follows
        if (!sawTerminator) {
            if (nowPoint >= buffer.length)
                return skipEndOfContents(buffer, nowPoint);
            else
                detectPadding(buffer, nowPoint);
        }
        if (paddingField.isPresent())
            nowPoint = paddingField.decode(buffer, nowPoint);

        return skipEndOfContents(buffer, nowPoint);
    }

    /**
     * Relies on the sequential/recursive order of decoding and detects only
     * fields in the correct position.
     */
    private void detectPadding(byte buffer[], int decodePoint) {
        // The optional field is detected by a leading 0x30 byte at the current position, or by
        // the 0xA0 tag that writeTo gives it.
        int lead = unsignedByte(buffer, decodePoint);
        if (lead == 0x30 || lead == 0xA0) {
            paddingField.setExpectedTag(lead);
            paddingField.setPresent(true);
        }
        sawTerminator = true;
    }
}
