/*
 * Writes its children as one tagged group and supplies PkixAlgorithmIdentifier objects as the
 * children when decoding.
 */
package SelveVik;

/**
 * An RDN sequence whose children must all be PkixAlgorithmIdentifier items.
 */
class RdnSequence extends ElementGroup
{
	public RdnSequence()
	{
		// constructed SEQUENCE tag
		this.expectedTag = 48;
	}

	/**
	 * Children are encoded into a separate buffer, which is then tagged and written as one result;
	 * a child of any other type throws error 222 before anything reaches output.
	 */
	@Override
	public void writeTo(BerBuffer output) throws ProtocolException
	{
		BerBuffer group = new BerBuffer();

		for (int i = 0; i < this.children.size(); i++)
		{
			Object item = this.children.get(i);

			if (item instanceof PkixAlgorithmIdentifier)
			{
				((PkixAlgorithmIdentifier) item).writeTo(group);
			}
			else
			{
				throw new ProtocolException(222,
						"Type validation error in RDNSequence.");
			}
		}

		group.setTagNo(this.expectedTag);
		output.writeResult(group.buildResult());
	}

	/**
	 * Each decoded child starts as a PkixAlgorithmIdentifier.
	 */
	@Override
	protected AsnDecoder createChild()
	{
		return new PkixAlgorithmIdentifier();
	}
}
