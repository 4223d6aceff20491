/*
 * Subpacket whose bytes are hash algorithm ids; toString lists them by name.
 */
package SelveVik;

/**
 * @exclude
 */
class PreferredHashAlgorithmsSubpacket extends AttributeValue
{
	public PreferredHashAlgorithmsSubpacket()
	{
		setTypedValueFlag(21, 4, false);
		this.indent = 3;
	}

	@Override
	public String toString()
	{
		// Called for its effect on text; each byte then appends ", <algorithm name>".
		super.toString();
		byte[] data = this.getBytes();

		for (int i = 0; i < getBytesLength(); i++)
		{
			this.text.append(", ");
			this.text.append(PgpUtils.getHashAlgorithmName(data[i]));
		}

		return this.text.getText();
	}
}
