package SelveVik;

/**
 * SQL function for the _ROW_NUMBER_ field; always evaluates to -1.
 */
public class RowNumberFunction extends SqlFunction {
  public RowNumberFunction() {
    // The name is _ROW_NUMBER_; the numeric arguments are passed through to SqlFunction unchanged.
    super("_ROW_NUMBER_",4,0,1);
  }
	@Override
	public boolean isDeterministic()
	{
    return false;
	}
	@Override
	public Object invoke(FunctionCallContext context,Object[] args) throws Exception
	{
		// Always -1, whatever the context or arguments.
		return -1;
	}
}
