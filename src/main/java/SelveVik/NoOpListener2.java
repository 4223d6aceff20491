package SelveVik;

class NoOpListener2 implements TlsEventListener
{
	@Override
	public void notifyMessage(String msg)
	{
	}

	@Override
	public void storeEntry(byte[] bodyData, String subject, String schema, String description, boolean[] pgpcontenttype)
	{
	}
}
