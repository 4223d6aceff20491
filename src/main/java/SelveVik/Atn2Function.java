/*
 * Implements the ATN2 SQL function. When both arguments are non-null it converts each to a double,
 * using 0.0 as the fallback, and returns their Math.atan2 result passed through toValidNumber.
 */
package SelveVik;

public class Atn2Function extends SqlFunction
{
        public Atn2Function()
        {
                super( "ATN2", 8, 2, 2 );
        }


         @Override
         public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception
        {
        checkArgCount( args );

                // A null in either argument gives SQL null, not an angle.
                if ( isNullValue( args[ 0 ] ) || isNullValue( args[ 1 ] ) )
                        return null;

                double n1 = calendar.toDouble( args[0], 0.0 );
                double n2 = calendar.toDouble( args[1], 0.0 );
                // The first argument is y and the second is x, so ATN2(1, 1) gives about 0.785 and
                // ATN2(1, -1) gives about 2.356.
                return toValidNumber( Math.atan2( n1, n2 ) );
        }
}
