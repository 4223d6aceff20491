package SelveVik;

public class FunctionEvaluator extends AbstractTextFunction
  implements ScalarFunction
{
  @Override
  public String evaluate(String value, String[] args)
    throws FunctionException
  {
    // Ignores args and returns the value quoted for CSV.
    return Utilities.quoteCsv(value);
  }
}
