/*
 * Encodes and decodes one GeneralName entry of a subject alternative name, keeping its type number
 * and a text form of its value. writeTo supports email, DNS and URI names as encoded strings and
 * dotted IPv4 addresses as four bytes. decode also accepts otherName and extracts text for the
 * user principal name OID. Both pick the branch from the low four bits of a tag.
 */
package SelveVik;

/**
 * <pre>
 * SubjectAltName ::= GeneralNames
 *
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 *
 * GeneralName ::= CHOICE {
 *      otherName                       [0]     OtherName,
 *      rfc822Name                      [1]     IA5String,
 *      dNSName                         [2]     IA5String,
 *      x400Address                     [3]     ORAddress,
 *      directoryName                   [4]     Name,
 *      ediPartyName                    [5]     EDIPartyName,
 *      uniformResourceIdentifier       [6]     IA5String,
 *      iPAddress                       [7]     OCTET STRING,
 *      registeredID                    [8]     OBJECT IDENTIFIER}
 *
 * OtherName ::= SEQUENCE {
 *      type-id    OBJECT IDENTIFIER,
 *      value      [0] EXPLICIT ANY DEFINED BY type-id }
 *
 * EDIPartyName ::= SEQUENCE {
 *      nameAssigner            [0]     DirectoryString OPTIONAL,
 *      partyName               [1]     DirectoryString }
 *
 * </pre>
 */
class SubjectAltNameExtension extends Asn1Object {

    /**
     * Text form: the name string, or for type 7 a dotted address such as 10.0.0.1.
     */
    String value = "";
    int type = 0;

    public SubjectAltNameExtension() {
        expectedTag = 160;
    }

    @Override
    public void writeTo(BerBuffer berBuffer) throws ProviderException {

        BerBuffer writer = new BerBuffer();
        writer.setTagNo(expectedTag);

        // type is overwritten from expectedTag, so callers pick the choice through the tag, for
        // example 0x82 gives 2.
        type = expectedTag & 0x0f;
        switch (type) {
            case 1: // rfc822Name
            case 2: // dNSName
            case 6: // uniformResourceIdentifier
                writer.writeBytes(StringUtil.encodeString(value));
                break;

            case 7: // iPAddress
                String[] arr = StringUtil.split(value, ".");
                // Exactly four dot-separated parts are required. parseInt throws on non-digits,
                // and & 0xFF keeps the low 8 bits, so 300 becomes 44.
                if (arr.length == 4) {
                    byte[] ip = new byte[4];
                    ip[0] = (byte)(Integer.parseInt(arr[0]) & 0xFF);
                    ip[1] = (byte)(Integer.parseInt(arr[1]) & 0xFF);
                    ip[2] = (byte)(Integer.parseInt(arr[2]) & 0xFF);
                    ip[3] = (byte)(Integer.parseInt(arr[3]) & 0xFF);
                    writer.writeBytes(ip);
                }
                else throw new ProviderException(value + " not supported");
                break;

            default:
                throw new ProviderException("SubjectAltName:" + expectedTag + " not supported.");
        }

        berBuffer.writeResult(writer.buildResult());
    }


    @Override
    public int decode(byte[] buffer, int offset) {

        // At or past the end nothing is read and the offset comes back unchanged.
        if (offset >= buffer.length) {
            return offset;
        }

        int startPos = offset;
        AsnDecoder valueDecoder = null;

        type = (unsignedByte(buffer, offset) & 0x0F);
        switch (type) {
            case 0: // otherName
                valueDecoder = new PKCS7ContentInfo();
                break;

            case 1: // rfc822Name
                valueDecoder = new ValueTypeDescriptor();
                break;

            case 2: // dNSName
                valueDecoder = new ValueTypeDescriptor();
                break;

            case 6: // uniformResourceIdentifier
                valueDecoder = new ValueTypeDescriptor();
                break;

            case 7: // iPAddress
                valueDecoder = new ByteArrayWriter();
                break;

            default:
                throw new ProviderException("SubjectAltName:" + type + " not supported.");
        }

        // expectedTag records the 0x80 form for the type, while the value decoder is given the tag
        // byte as it was read.
        expectedTag = 0x80 | type;
        valueDecoder.setExpectedTag(unsignedByte(buffer, offset));
        offset = valueDecoder.decode(buffer, offset);
        // An incomplete value returns the start offset, so nothing counts as consumed and value
        // stays unchanged.
        if (!valueDecoder.done) {
            return startPos;
        }

        // For the OID that the code marks as user principal name, the text runs from the start of
        // the inner content to the first zero byte or the end.
        if (type == 0 && ((PKCS7ContentInfo) valueDecoder).contentInfo.oid.equals("1.3.6.1.4.1.311.20.2.3")) { // user principal name
            byte[] buf = ((PKCS7ContentInfo) valueDecoder).signerInfos.delegate.content;
            int vend = 0;
            while (vend < buf.length && buf[vend] != 0) {
                vend++;
            }
            value = StringUtil.decodeString(buf, 0, vend);
        }
        else if (type == 7) {
            // Only 4-byte addresses are turned into text; any other length, such as 16, throws.
            if (valueDecoder.content.length == 4) {
                value = (valueDecoder.content[0] & 0xFF) + "." +
                        (valueDecoder.content[1] & 0xFF) + "." +
                        (valueDecoder.content[2] & 0xFF) + "." +
                        (valueDecoder.content[3] & 0xFF);
            }
            else throw new ProviderException(446, "Error decoding.");
        }
        else {
            // Other names, including otherName with another OID, take the content bytes as text.
            value = StringUtil.bytesToText(valueDecoder.content);
        }

        headerLength = valueDecoder.headerLength;
        length = valueDecoder.length;

        // The length fields come from the value decoder, and skipEndOfContents sets the final
        // offset.
        offset = skipEndOfContents(buffer, offset);
        return offset;
    }
}
