/*
 * Decoder whose expected tag is 160, the constructed context-specific ASN.1 tag [0].
 */
package SelveVik;

class ContextTagDecoder extends AsnDecoder {
    public ContextTagDecoder() {
        expectedTag = 160;
    }
}
