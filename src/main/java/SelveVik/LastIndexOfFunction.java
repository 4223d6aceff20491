/*
 * Returns, as a formatted integer, the last index of the first parameter in the input, searching
 * backward from the optional second parameter clamped to the input; for example, "abcabc" with "b"
 * and "3" gives 1.
 */
package SelveVik;

public class LastIndexOfFunction extends BaseFunction3
    implements StringArrayFunction
{

    @Override
    public String evaluate( String input, String[] parameters ) throws
        CodedException2
    {
        if( parameters.length < 1 )
            throw new CodedException2( StringUtil.getClassName( this ),
                "You must set at least one parameter." ) ;
        int startIndex = input.length() - 1 ;
        if( parameters.length > 1 )
            startIndex = StringUtil.parseInt( parameters[1], startIndex ) ;
        startIndex = Math.min( startIndex, input.length() - 1 ) ;
        startIndex = Math.max( startIndex, 0 ) ;
        return StringUtil.formatInt( input.lastIndexOf( parameters[0], startIndex ) ) ;
    }

}
