/*
 * Declares a DelimitedFieldFunction subclass that adds no members of its own.
 */
package SelveVik;

public class ExtendedNode extends DelimitedFieldFunction
{
}
