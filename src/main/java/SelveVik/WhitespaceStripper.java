/*
 * Returns the input with every whitespace run removed, ignoring parameters; " a b " gives "ab".
 */
package SelveVik;

public class WhitespaceStripper extends BaseFunction3
    implements StringArrayFunction
{

    @Override
    public String evaluate( String input, String[] parameters ) throws
        CodedException2
    {
        return input.replaceAll( "\\s+", "" ) ;
    }

}
