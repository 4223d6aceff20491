/*
 * Declares no members and behaves as RegexFunction under another type.
 */
package SelveVik;

public class SnowflakeExtension
	extends RegexFunction
{
}

// EOF
