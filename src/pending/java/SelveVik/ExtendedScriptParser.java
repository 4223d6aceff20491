package SelveVik;

/**
 * Adds nothing to ScriptParser.
 */
public class ExtendedScriptParser extends ScriptParser
{
}
