package SelveVik;

/**
 * Declares no members of its own; behaves as DefaultJoinFunction.
 */
public class ServerExtension extends DefaultJoinFunction implements StringArrayFunction
{
}
