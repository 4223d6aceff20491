/*
 * Holds an integer code with its message text, both fixed at construction.
 */
package SelveVik;

class CodeMessage
{

	public CodeMessage(int i, String s)
	{
		code = i;
		message = s;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}

	private String message;
	private int code;
}
