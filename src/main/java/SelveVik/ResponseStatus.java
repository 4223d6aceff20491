/*
 * Parses an OCSPResponse sequence from an AsnParser: first the status integer, then the optional
 * [0] responseBytes, which are handed to OcspResponseParser. It also keeps the raw encoded bytes
 * captured between beginRawData and endRawData. getStatusMessage turns the parsed status into
 * text.
 */
package SelveVik;

/**
 * Represents an OCSP Response Status.
 * OCSPResponse ::= SEQUENCE {
 *     responseStatus         OCSPResponseStatus,
 *     responseBytes          [0] EXPLICIT ResponseBytes OPTIONAL }
 */
/*package*/ class ResponseStatus {

    /**
     * Stays -1 until parse runs, and getStatusMessage reports -1 as unknown.
     */
    public int status = -1;
    public OcspResponseParser responseData = null;
    public byte[] rawBytes = AbstractStore.EMPTY_BYTES;

    public void parse(final AsnParser parser) {

        parser.beginRawData();
        parser.beginSequence(); // OCSPResponseStatus

        // responseStatus
        this.status = parser.readInteger();

        if (parser.hasMoreChildren()) {
            int nextTag = parser.getTag();
            // 0xA0 is the context-specific constructed tag [0]. Any other following tag is not
            // read here, and responseData stays null.
            if (nextTag == 0xA0) { // optional responseBytes
                parser.beginElement(nextTag);

                responseData = new OcspResponseParser();
                responseData.parse(parser);

                parser.endElement();
            }
        }

        parser.endSequence(); // OCSPResponseStatus

        // The raw bytes cover the whole sequence, including the responseBytes element when
        // present.
        rawBytes = parser.endRawData();
    }


    public String getStatusMessage() {
        String message = null;
        switch (status) {
        case 0:
            message = "OK";
            break;
        case 1:
            message = "Illegal confirmation request";
            break;
        case 2:
            message = "Internal error in issuer";
            break;
        case 3:
            message = "Try again later";
            break;
        case 5:
            message = "Must sign the request";
            break;
        case 6:
            message = "Request unauthorized";
            break;
        default:
            // Status 4 has no case above and ends up here, giving "Unknown response status: 4".
            message = "Unknown response status: " + status;
            break;
        }
        return message;
    }
}
