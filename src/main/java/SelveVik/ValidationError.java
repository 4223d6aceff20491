/*
 * ProtocolException subtype built from a severity and a message, with or without a cause.
 */
package SelveVik;

class ValidationError extends ProtocolException
{
	ValidationError(int severity, String message)
	{
		super(severity, message);
	}

	ValidationError(Throwable cause, int severity, String message)
	{
		super(cause, severity, message);
	}
}
