package SelveVik;

class DefaultFrameType extends RecordSet 
{
	public DefaultFrameType()
	{
		// The row size is fixed at 8.
		super(DEFAULT_TYPE, 8);
	}
}
