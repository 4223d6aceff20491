/*
 * Writes its children, each of which must be a FrameCodec, as one nested element tagged with
 * expectedTag.
 */
package SelveVik;

class RdnSequenceType
	extends ElementGroup
{
	public RdnSequenceType()
	{
		this.expectedTag = 49;
	}

	@Override
	public void writeTo(BerBuffer buffer)
		throws ProviderException
	{
		// Children go into this temporary buffer first, so a failing child leaves the outer buffer
		// untouched.
		BerBuffer child = new BerBuffer();

		for (int i = 0; i < this.children.size(); i++)
		{
			if (this.children.get(i) instanceof FrameCodec == false)
			{
				throw new ProviderException(
					222, "Type validation error in RDNSequence.");
			}

			((FrameCodec)this.children.get(i)).writeTo(child);
		}

		child.setTagNo(this.expectedTag);
		buffer.writeChild(child.buildResult());
	}

	@Override
	protected AsnDecoder createChild()
	{
		return new FrameCodec();
	}
}
