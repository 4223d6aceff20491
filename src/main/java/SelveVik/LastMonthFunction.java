/*
 * SQL function LAST_MONTH: builds a date from today's year, month and day and moves it back one
 * month.
 */
package SelveVik;

public class LastMonthFunction extends SqlFunction
{
  public LastMonthFunction()
  {
    super("LAST_MONTH", 93, 0, 0);
  }
  
  @Override
  public Object invoke(FunctionCallContext context, Object[] argValues)
    throws Exception
  {
    checkArgCount(argValues);
    DateTime currentDate = DateTime.now();
    DateTime lastMonth = new DateTime(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth());
    lastMonth.addMonths(-1);
    return lastMonth;
  }
}
