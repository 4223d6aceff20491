package SelveVik;

class ParamIntItem extends Asn1Object
{
    public ParamIntItem() {
        parseIndex = 2;
    }

    @Override
    public void writeTo(BerBuffer buffer) throws ProtocolException {
        // Writes the content as integer bytes under the tag kept in parseIndex.
        buffer.writeIntegerBytesWithTag(content, parseIndex);
    }
}
