/*
 * Reads a sequence of an OID, an algorithm identifier and optional content, and gathers the
 * content's octet strings into one ByteBuilder.
 */
package SelveVik;

class EncryptedContentInfo
{
	public String oid = "";

	public AsnAlgorithmIdentifier pageData = new AsnAlgorithmIdentifier();

	public ByteBuilder content = null;

	public boolean valid = true;

	public void parse(AsnParser parser)
	{
		parser.beginSequence();
		oid = parser.readOid();
		pageData.decode(parser);
		// content stays null when the sequence ends after the algorithm identifier.
		if (parser.hasMoreChildren())
		{
			content = new ByteBuilder();

			// constructed encoding: collect every octet string
			if ((parser.getTag() & 0x20) == 0x20)
			{
				parser.beginElement(0xA0);
				while (parser.hasMoreChildren())
				{
					content.append(parser.readOctets());
				}
				parser.endElement();
			}
			else
			{
				content.append(parser.readOctets());
			}
		}
		parser.endSequence();
	}
}
