/*
 * Decodes a DER SEQUENCE whose content starts with five mandatory fields, each decoder starting
 * where the previous one ended, followed by optional fields recognised by their leading tag byte.
 */
package SelveVik;

class DerDecoder extends AsnDecoder {
    IntegerValue firstReader = new IntegerValue();
    ObjectIdentifier secondReader = new ObjectIdentifier();
    PaddedCipher thirdReader = new PaddedCipher();
    ParamIntItem fourthReader = new ParamIntItem();
    Asn1Time fifthReader = new Asn1Time();
    LabeledRecord sequenceReader;
    /**
     * Stays false when no BOOLEAN field is present; the readers below stay null until their tag is
     * seen.
     */
    boolean booleanValue = false;
    ParamIntItem integerReader;
    ContextTagDecoder contextReader0;
    ContextTag contextReader1;

    public DerDecoder() {
        // 48 is 0x30, the DER tag of a constructed SEQUENCE.
        this.expectedTag = 48;
    }

    @Override
    protected int decodeContent(byte[] source, int startIndex) {
        int pos = this.firstReader.decode(source, startIndex);
        int pos1 = this.secondReader.decode(source, pos);
        int pos2 = this.thirdReader.decode(source, pos1);
        int pos3 = this.fourthReader.decode(source, pos2);
        int pos4 = this.fifthReader.decode(source, pos3);
        // Optional fields are tried once each in a fixed order: SEQUENCE (0x30), BOOLEAN (0x01),
        // INTEGER (0x02), context [0] (0xA0) and context [1] (0xA1).
        if (hasMore(source, pos4) && unsignedByte(source, pos4) == 48) {
            this.sequenceReader = new LabeledRecord();
            pos4 = this.sequenceReader.decode(source, pos4);
        }

        if (hasMore(source, pos4) && unsignedByte(source, pos4) == 1) {
            // skip tag and length; a DER true is the byte 0xFF
            pos4 += 2;
            this.booleanValue = source[pos4] == -1;
            ++pos4;
        }

        if (hasMore(source, pos4) && unsignedByte(source, pos4) == 2) {
            this.integerReader = new ParamIntItem();
            pos4 = this.integerReader.decode(source, pos4);
        }

        if (hasMore(source, pos4) && unsignedByte(source, pos4) == 160) {
            this.contextReader0 = new ContextTagDecoder();
            pos4 = this.contextReader0.decode(source, pos4);
        }

        if (hasMore(source, pos4) && unsignedByte(source, pos4) == 161) {
            this.contextReader1 = new ContextTag();
            pos4 = this.contextReader1.decode(source, pos4);
        }

        return this.skipEndOfContents(source, pos4);
    }
}
