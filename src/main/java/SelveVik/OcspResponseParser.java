/*
 * Reads an OCSP response body: a sequence holding a type OID and then, for the one supported type,
 * an element with tag 4 whose contents ParsedRecord parses. Any other type throws
 * ProviderException 446.
 */
package SelveVik;

class OcspResponseParser {
    public String responseType;
    public ParsedRecord responseData;

    public OcspResponseParser() {
        this.responseData = new ParsedRecord();
        this.responseType = "";
    }

    public void parse(AsnParser reader) {
        reader.beginSequence();
        responseType = reader.readOid();

        if (responseType.equals("1.3.6.1.5.5.7.48.1.1")) {
            reader.beginElement(4);
            responseData.parse(reader);
            // The element and the sequence are closed in the reverse order of opening.
            reader.endElement();
            reader.endSequence();
        } else {
            throw new ProviderException(446, "Unsupported OCSP response type: " + responseType);
        }
    }
}
