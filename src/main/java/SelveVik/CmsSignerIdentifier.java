/*
 * Reads a CMS signer identifier: tag 0x80 stores the raw content bytes, and any other tag parses
 * an issuer and serial number.
 */
package SelveVik;

class CmsSignerIdentifier
{
	public CmsIssuerAndSerialNumber value = null;
	public byte[] rawBytes = null;
	
    public void read(AsnParser rd)
    {
        if(rd.getTag() == 0x80)
            rawBytes = rd.readContentBytes();
        else
        {
            value = new CmsIssuerAndSerialNumber();
            value.readFrom(rd);
        }
    }
}
