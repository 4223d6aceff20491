package SelveVik;

/**
 * Creates a random GUID.
 *  The dashes are kept only when the first argument is true.
 *
 */
public class GuidFunction extends BaseFunction2 implements ScalarFunction
{

   public String generateGuid( String name, String[] args ) throws CodedException2
   {
      boolean dashes = false;

      if( args != null && args.length > 0 )
         dashes = Utilities.parseBoolean2( args[ 0 ], false );

      String uuid = Utilities.randomUuid( );
      if( !dashes )
         uuid = uuid.replaceAll( "-", "" );

      return uuid;
   }

}
