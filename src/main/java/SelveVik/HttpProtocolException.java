/*
 * Provider exception subclass that passes an error type, a message and an optional cause straight
 * to its superclass.
 */
package SelveVik;

class HttpProtocolException extends ProviderException
{
	HttpProtocolException(int errorType, String message)
	{
		super(errorType, message);
	}

	HttpProtocolException(Throwable cause, int errorType, String message)
	{
		super(cause, errorType, message);
	}
}
