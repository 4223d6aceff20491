package SelveVik;

/**
 * Content information holder.
 *
 */
class CmsRecipientIdentifier
{
    public CmsIssuerAndSerialNumber keyInfo = null;
    public byte[] rawBytes = null;

    public void parse(AsnParser parser)
    {
        // Tag 0x80 content is stored as raw bytes. Any other tag is parsed as a CmsIssuerAndSerialNumber, so
        // only one of the two fields is set per call.
        if (parser.getTag() == 0x80)
        {
            // Tag 0x80: keep the raw content bytes.
            rawBytes = parser.readContentBytes();
        }
        else
        {
            keyInfo = new CmsIssuerAndSerialNumber();
            keyInfo.readFrom(parser);
        }
    }
}
