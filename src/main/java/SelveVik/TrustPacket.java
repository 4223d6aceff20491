package SelveVik;

/**
 * Trust packet (tag 12): implementation-defined trust data kept in keyrings, held as the raw body.
 */
class TrustPacket extends BasePacket
{
	public TrustPacket()
	{
		setTag(12);
	}
}
