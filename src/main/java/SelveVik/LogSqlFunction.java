package SelveVik;

public class LogSqlFunction
  extends SqlFunction
{
  public LogSqlFunction()
  {
    // Takes one or two arguments, the second being the base.
    super( "LOG", 8, 1, 2 );
  }

  @Override
  public Object invoke( FunctionCallContext a_Context, Object[] a_Values ) throws Exception
  {
    checkArgCount( a_Values );
    if ( isNullValue( a_Values[0] ) )
      return null;
    // Defaults to the natural logarithm.
    double _base = Math.E;
    double _result = calendar.toDouble( a_Values[0], 1.0 );
    if ( a_Values.length > 1 )
    {
      _base = calendar.toDouble( a_Values[1], Math.E );
    }
    // Uses the change-of-base rule; for example 8 in base 2 gives ln 8 / ln 2 = 3.
    _result = Math.log( _result ) / Math.log( _base );
    // toValidNumber handles results such as NaN or infinity from non-positive inputs.
    return toValidNumber( _result );
  }
}
