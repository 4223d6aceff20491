/*
 * Decodes one element made of an OID and one following element, kept undecoded in data.
 */
package SelveVik;

class RawValue
{
	public String name = "";

	public byte[] data = AbstractStore.EMPTY_BYTES;

	public void decode(AsnParser decoder, int tag)
	{
		decoder.beginElement(tag);
		this.name = decoder.readOid();
		this.data = decoder.readRawElement();
		decoder.endElement();
	}
}
