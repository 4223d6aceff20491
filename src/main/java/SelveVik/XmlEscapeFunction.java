package SelveVik;

public class XmlEscapeFunction extends SqlFunction
{

  public XmlEscapeFunction()
  {
    super("XML_ESCAPE", 12, 1, 1);
  }

  @Override
  public Object invoke(FunctionCallContext ctx, Object args[])
    throws Exception
  {
    checkArgCount(args);
    if (isNullValue(args[0]))
    {
      return null;
    }
    if (args[0] instanceof String)
    {
      return StringUtil.escapeXml((String) args[0]);
    } else
    {
      throw SqlFunctionMessages.newException("Function", 
        SqlFunctionMessages.getString("The parameter is not a valid value."), new Object[0]);
    }
  }
}
