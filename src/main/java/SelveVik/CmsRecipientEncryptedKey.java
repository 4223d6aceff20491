/*
 * Decodes a sequence of a recipient identifier followed by a byte string; data holds the shared
 * empty array until readFrom assigns it.
 */
package SelveVik;

class CmsRecipientEncryptedKey
{
    public CmsKeyAgreeRecipientIdentifier header;
    public byte[] data;
    
    public CmsRecipientEncryptedKey() {
        this.header = new CmsKeyAgreeRecipientIdentifier();
        this.data = AbstractStore.EMPTY_BYTES;
    }
    
    public void readFrom(final AsnParser asnParser) {
        asnParser.beginSequence();
        this.header.readReply(asnParser);
        this.data = asnParser.readContentBytes();
        asnParser.endSequence();
    }
}
