package SelveVik;

/**
 * Padding packet (tag 21, RFC 9580 5.15): random bytes that carry no meaning, held as the raw body.
 */
class RandomChallenge extends BasePacket
{
	public RandomChallenge()
	{
		setTag(21);
	}
}
