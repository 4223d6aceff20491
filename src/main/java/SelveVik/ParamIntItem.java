package SelveVik;

class ParamIntItem extends Asn1Object
{
    public ParamIntItem() {
        expectedTag = 2;
    }

    @Override
    public void writeTo(BerBuffer buffer) throws ProtocolException {
        // Writes the content as integer bytes under the tag kept in expectedTag.
        buffer.writeIntegerBytesWithTag(content, expectedTag);
    }
}
