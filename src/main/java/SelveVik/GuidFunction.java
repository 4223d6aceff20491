package SelveVik;

/**
 * Creates a random GUID.
 *  The dashes are kept only when the first argument is true.
 *
 */
public class GuidFunction extends BaseFunction3 implements StringArrayFunction
{

   public String evaluate( String name, String[] args ) throws CodedException2
   {
      boolean dashes = false;

      // With no argument the dashes are removed.
      if( args != null && args.length > 0 )
         dashes = StringUtil.parseBooleanStrict( args[ 0 ], false );

      String uuid = StringUtil.randomUuid( );
      if( !dashes )
         uuid = uuid.replaceAll( "-", "" );

      return uuid;
   }

}
