/*
 * Holds an object identifier and the raw bytes of the next element, read in that order from one
 * tagged element; both start empty.
 */
package SelveVik;

class CmsOtherRecipientInfo { 
    public String text; public byte[] data; 

    CmsOtherRecipientInfo() {
        this.text = "";
        this.data = CryptoConfigBase.EMPTY_BYTES;
    }

    public void readFrom(AsnParser parser, int expectedTag) {
        parser.beginElement(expectedTag);
        this.text = parser.readOid();
        this.data = parser.readRawElement();
        parser.endElement();
    }
}
