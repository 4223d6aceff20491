package SelveVik;

/**
 * Adds nothing to InfoParser (the script parser).
 */
public class ExtendedScriptParser extends InfoParser
{
	public ExtendedScriptParser(Object listener, Object owner)
	{
		super(listener, owner);
	}
}
