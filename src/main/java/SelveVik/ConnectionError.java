/*
 * ErrorCodeException subtype carrying a numeric code and message, optionally with a cause.
 */
package SelveVik;

class ConnectionError
				extends ErrorCodeException
{
	ConnectionError(int code, String message)
	{
		super(code, message);
	}

	ConnectionError(Throwable t, int code, String message)
	{
		super(t, code, message);
	}
}
