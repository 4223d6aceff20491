package SelveVik;

class DefaultLimitedRecord extends BasePacket
{
	public DefaultLimitedRecord()
	{
		setTag(10);
	}
}
