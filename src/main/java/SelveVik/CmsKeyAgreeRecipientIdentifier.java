package SelveVik;

class CmsKeyAgreeRecipientIdentifier {
    public CmsIssuerAndSerialNumber primaryReply = null;
    public CmsRecipientKeyIdentifier secondaryReply = null;

    /**
     * A tag of 0xA0 is read as a CmsRecipientKeyIdentifier into secondaryReply, and any other tag as a
     * CmsIssuerAndSerialNumber into primaryReply. The reply field that is not filled keeps its earlier value.
     */
    public void readReply(AsnParser reader) {
        int tag = reader.getTag();
        if (tag == 0xA0) {
            secondaryReply = new CmsRecipientKeyIdentifier();
            secondaryReply.read(reader, tag);
        } else {
            primaryReply = new CmsIssuerAndSerialNumber();
            primaryReply.readFrom(reader);
        }
    }
}
