package SelveVik;

public interface MessageHandler2 
{
	public void handleMessage(int severity, String message);
	public void handleCount(long count, int countType);
}
