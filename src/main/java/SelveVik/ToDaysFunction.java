/*
 * Implements TO_DAYS for one argument. The argument is converted to a date, null input returns
 * null, and dates from 1582-10-15 count from 578101 for that day.
 */
package SelveVik;

public class ToDaysFunction extends SqlFunction 
{
  private static DateTime dt_15821015 = new DateTime( 1582, 10, 15, 0, 0, 0 ); 
  private static int total_days_15821015 = 578101;

  public ToDaysFunction() {
    super( "TO_DAYS", 4, 1, 1 );
  }
  
  @Override
  public Object invoke( FunctionCallContext ctx, Object[] args ) throws Exception {
    checkArgCount( args );
    
    DateTime dt = calendar.toDate( args[0], (DateTime)null );
    if( dt == null ){
      return null;
    }
    
    // Dates before 1582-10-15 throw instead of returning a number.
    if( dt.getTicks() >= dt_15821015.getTicks() ) {
      long diff = dt.diff( dt_15821015, 0 );
      return (int)diff + total_days_15821015;
    } else {
      throw SqlFunctionMessages.newException( "Function",
      "The parameter '{0}' shouldn't be earlier than 1582-10-15," 
      + " since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.",
       new Object[] { dt.toString() } );
    }
  }
}
