/*
 * Decodes a content-info structure from an AsnParser: an object identifier, then an explicit [0]
 * element whose body is parsed by that identifier into raw content bytes, signed data, enveloped
 * data or encrypted data. Each branch fills one result field; any other identifier throws
 * ProviderException 446.
 */
package SelveVik;

class ContentInfo
{
	public String contentType = "";
	public byte[] content = null;
	public CmsSignedData signedData = null;
	public CmsEnvelopedData envelopedData = null;
	public PacketSection encryptedData = null;

	public void decode(AsnParser r) {
		r.beginSequence();
		contentType = r.readOid();
		r.beginElement(160);
		if (contentType.equals("1.2.840.113549.1.7.1")) {
			// Tag 36 is a constructed OCTET STRING, whose child chunks are joined in order;
			// otherwise the content is read as one primitive value.
			if (r.getTag() == 36) {
				ByteBuilder buffer2 = new ByteBuilder();
				r.beginElement(36);
				while (r.hasMoreChildren())
					buffer2.append(r.readContent());
				r.endElement();
				content = buffer2.toBytes();
			}
			else
				content = r.readContent();
		}
		else if (contentType.equals("1.2.840.113549.1.7.2")) {
			signedData = new CmsSignedData();
			signedData.read(r);
		}
		else if (contentType.equals("1.2.840.113549.1.7.3")) {
			envelopedData = new CmsEnvelopedData();
			envelopedData.readFrom(r);
		}
		else if (contentType.equals("1.2.840.113549.1.7.6")) {
			encryptedData = new PacketSection();
			encryptedData.readFrom(r);
		}
		else {
			throw new ProviderException(446, "Unsupported ContentInfo.contentType " + contentType);
		}
		r.endElement();
		r.endSequence();
	}
}
