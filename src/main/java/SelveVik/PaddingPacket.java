package SelveVik;

/**
 * Padding packet (tag 21, RFC 9580 5.15): random bytes that carry no meaning, held as the raw body.
 */
class PaddingPacket extends BasePacket
{
	public PaddingPacket()
	{
		setTag(21);
	}

	/** Fills the body with 16 to 31 random bytes; the length itself is random too. */
	public void init()
	{
		byte[] padding = RandomBytes.generate(16 + (RandomBytes.generate(1)[0] & 0x0F));
		appendData(padding, padding.length);
	}
}
