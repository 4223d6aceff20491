package SelveVik;

public class ClientException extends CodedException2
{
	public ClientException(String message)
	{
		// The code is passed as an empty string.
		super("", message);
	}

	public ClientException(Exception e)
	{
		super("", e.getMessage(), e);
	}
}
