/*
 * Mutable settings holder: the error level starts at None and the upper-case flag starts false.
 */
package SelveVik;

class ModeHolder
{

	ModeHolder()
	{
		errorLevel = ErrorLevel.None;
		upperCase = false;
	}

	public ErrorLevel errorLevel;
	public boolean upperCase;
}
