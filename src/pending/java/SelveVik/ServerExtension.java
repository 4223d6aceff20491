package SelveVik;

/**
 * Declares no members of its own.
 */
public class ServerExtension extends ExtensionBase implements StringArrayFunction
{
}
