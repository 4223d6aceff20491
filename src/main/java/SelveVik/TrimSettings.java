package SelveVik;

public class TrimSettings
{
	public enum Flag
	{
		FALSE,
		TRUE,
		LEADING,
		TRAILING
	}
}
