package SelveVik;

public class GreatestSqlFunction
  extends SqlFunction
{
  public GreatestSqlFunction()
  {
    // Accepts one or more arguments.
    super( "GREATEST", -99, 1, -1 );
  }

  @Override
  public Object invoke( FunctionCallContext a_Context, Object[] a_Values ) throws Exception
  {
    checkArgCount( a_Values );
    // A single argument is returned as is, even when it is null.
    if ( a_Values.length == 1 )
      return a_Values[0];
    Object _result = a_Values[0];
    if ( _result == null )
      return null;
    Callback2 _comparer = a_Context.getSourceInfo();
    for ( int i = 1; i < a_Values.length; i++ )
    {
      Object _value = a_Values[i];
      // Any null argument makes the whole result null.
      if ( isNullValue( _value ) )
        return null;
      Object _cmp = _comparer.compare( _value, _result, CompareOp.BIGGER );
      // A value replaces the current maximum only on a true comparison; a null comparison result
      // keeps the current one.
      if ( _cmp != null && ( (Boolean)_cmp ).booleanValue() == true )
        _result = _value;
    }
    return _result;
  }

}
