package SelveVik;

/**
 * Formats the current date with the given format, "G" by default.
 */
public class CurrentDateFormatter extends ArrayJoiner implements StringArrayFunction
    {
    @Override
    public String invoke( String[] data )
        throws CodedException2
        {
        // This is checked before the null test below, so a null data array throws here.
        if ( data.length > 1 )
            throw FunctionErrorMessages.newException( "current_date", "You must set one parameter." );

        DateTime current = DateTime.now();

        // With no argument, the format defaults to "G".
        return current.format( data != null && data.length > 0 ? data[0] : "G"  );
        }
    }
