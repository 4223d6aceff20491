/*
 * Implements JSON_EXTRACT: the first argument, either a JsonParser or JSON text, is queried with
 * the path string given as the second argument.
 */
package SelveVik;

public class JsonExtractFunction extends SqlFunction
{
    public JsonExtractFunction ( )
    {
        super ( "JSON_EXTRACT", 12, 2, 2 );
    }

    @Override
    public Object invoke ( FunctionCallContext p, Object[] argv )
        throws Exception
    {

        checkArgCount( argv );

        // Any failure, including an argument that is not a string, returns null. The error is
        // logged at level 3 when the bindings carry a connection logger.
        try
        {
            JsonPathQuery reader = null;
            if( argv[0] instanceof JsonParser ) {
                reader = JsonPathQuery.forParser((JsonParser)argv[0]);
            } else if( argv[0] == null ) {
                return null;
            } else {
               reader = JsonPathQuery.forJson((String)argv[0]);
            }
            return reader.query((String)argv[1]);
        }
        catch ( Exception ex )
        {
            if( p.getBindings () != null &&
                p.getBindings ().getConnectionLogger() != null )
            {
                p.getBindings ().getConnectionLogger().logMessage (
                    3, Messages.FUNC_ERRMSG, "{0}: {1}",
                    "JSON_EXTRACT", CodedException.messageOf ( ex ) );
            }
            return null;
        }
    }
}
