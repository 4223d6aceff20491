/*
 * Implements the one-argument SQL DATE function: a DateTime argument, or a value the calendar
 * converts to one, is cut down to year, month and day, and a failed conversion yields null.
 */
package SelveVik;

public class DateFunction extends SqlFunction 
{
  public DateFunction() 
  {
    super("DATE", 91, 1, 1);
  }

  @Override
  public Object invoke(FunctionCallContext eval_context, Object[] args) throws Exception 
  {
    checkArgCount(args);

    DateTime dt = null;
    if ((args[0] instanceof DateTime)) 
    {
      dt = (DateTime)args[0];
    } 
    else 
    {
      try 
      {
        dt = calendar.toDateTime(args[0], (DateTime)null);
      } 
      catch (Exception e) {}
    }

    if (dt == null) 
    {
      return null;
    }

    DateTime result = new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
    result.setTag(1);
    return result;
  }
}
