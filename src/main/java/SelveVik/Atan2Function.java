package SelveVik;

public class Atan2Function
  extends SqlFunction
{
  /**
   * All evaluation is forwarded to the delegate; this class only registers the name and argument
   * counts.
   */
  private Atn2Function delegate = new Atn2Function();

  public Atan2Function()
  {
    // Takes exactly two arguments.
    super( "ATAN2", 8, 2, 2 );
  }

  @Override
  public Object invoke( FunctionCallContext a_Context, Object[] a_Values ) throws Exception
  {
    return delegate.invoke( a_Context, a_Values );
  }
}
