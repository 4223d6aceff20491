/*
 * Encodes its children into one nested element tagged with expectedTag, requiring each child to be
 * a HandshakeMessage, the same type createChild supplies.
 */
package SelveVik;

class SignerInfosSequenceType
	extends ElementGroup
{
	public SignerInfosSequenceType()
	{
		this.expectedTag = 49;
	}

	@Override
	public void writeTo(BerBuffer buffer)
		throws ProviderException
	{
		// Each child is encoded here first, so a non-HandshakeMessage child at any index raises
		// error 222 before the outer buffer changes.
		BerBuffer child = new BerBuffer();

		for (int i = 0; i < this.children.size(); i++)
		{
			if (this.children.get(i) instanceof HandshakeMessage == false)
			{
				throw new ProviderException(
					222, "Type validation error in SignerInfos.");
			}

			((HandshakeMessage)this.children.get(i)).writeTo(child);
		}

		child.setTagNo(this.expectedTag);
		buffer.writeChild(child.buildResult());
	}

	@Override
	protected AsnDecoder createChild()
	{
		return new HandshakeMessage();
	}
}
