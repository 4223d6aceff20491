/*
 * Writes its children inside a single element tagged with expectedTag, and supplies an
 * EmptyAdapter for each new child.
 */
package SelveVik;

class DigestAlgorithmIdentifiers extends ElementGroup
{
	public DigestAlgorithmIdentifiers()
	{
		expectedTag = 49; // 0x31
	}

	@Override
	public void writeTo(BerBuffer output) throws ProviderException
	{
		final BerBuffer content = new BerBuffer();

		// A child of any other type stops the write with error 222, before anything reaches
		// output.
		for (int i = 0; i < children.size(); i++)
		{
			if (!(children.get(i) instanceof EmptyAdapter))
			{
				throw new ProviderException(222, "Type validation error in DigestAlgorithmIdentifiers.");
			}
			((EmptyAdapter) children.get(i)).writeTo(content);
		}
		content.setTagNo(expectedTag);
		output.writeResult(content.buildResult());
	}

	@Override
	protected Asn1Object createChild()
	{
		return new EmptyAdapter();
	}
}
