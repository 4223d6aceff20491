package SelveVik;

public class DayFunction
  extends SqlFunction
{
  public DayFunction()
  {
    super( "DAY", 4, 1, 1 );
  }

  @Override
  public Object invoke( FunctionCallContext a_Context, Object[] a_Values ) throws Exception
  {
    checkArgCount( a_Values );
    if ( isNullValue( a_Values[0] ) )
      return null;
    // Null input gives null; otherwise returns the day of the month.
    return calendar.toDate( a_Values[0], new DateTime() ).getDayOfMonth();
  }
}
