/*
 * Encodes a BER element with tag 49 whose children must all be CompositeSerializer instances. Each
 * child is written into a scratch buffer, which is then tagged and added as one child of the
 * output.
 */
package SelveVik;

class RelativeDistinguishedName extends ElementGroup
{
	public RelativeDistinguishedName()
	{
		expectedTag = 49;
	}

	public void writeTo(BerBuffer o) throws ProviderException
	{
		BerBuffer s = new BerBuffer();

		for (int i = 0; i < children.size(); i++)
		{
			if (!(children.get(i) instanceof CompositeSerializer))
				throw new ProviderException(222, "Type validation error in RDNSequence.");

			((CompositeSerializer)children.get(i)).writeTo(s);
		}

		s.setTagNo(expectedTag);
		o.writeChild(s.buildResult());
	}

	protected AsnDecoder createChild()
	{
		return new CompositeSerializer();
	}
}
