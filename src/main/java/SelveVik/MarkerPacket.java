package SelveVik;

class MarkerPacket extends BasePacket
{
	public MarkerPacket()
	{
		setTag(10);
	}
}
