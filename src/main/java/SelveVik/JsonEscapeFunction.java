/*
 * Implements the SQL function JSON_ESCAPE. After the argument count check, a null first argument
 * returns null, a String is escaped by StringUtil.toJsonString with a false flag, and any other
 * type raises an invalid-parameter exception.
 */
package SelveVik;

public class JsonEscapeFunction extends SqlFunction
{
  public JsonEscapeFunction()
  {
    super("JSON_ESCAPE", 12, 1, 1);
  }

  @Override
  public Object invoke(FunctionCallContext context, Object[] args) throws Exception
  {
    this.checkArgCount(args);

    if (isNullValue(args[0]))
    {
      return null;
    }
    else if (args[0] instanceof String)
    {
      String value = (String)args[0];
      return StringUtil.toJsonString(value, false);
    }
    else
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The parameter is not a valid value."), new Object[0]);
    }
  }
}
