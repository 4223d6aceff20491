/*
 * Implements MONTHNAME. Null or empty-string input yields null. A DateTime is used as it is, and
 * other values are converted through calendar, with null when conversion fails.
 */
package SelveVik;

public class MonthNameFunction
  extends SqlFunction
{
  private static String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
  
  public MonthNameFunction()
  {
    super("MONTHNAME", 12, 1, 1);
  }
  
  @Override
  public Object invoke(FunctionCallContext paramEvalContext2, Object[] paramArrayOfObject)
    throws Exception
  {
    if ((isNullValue(paramArrayOfObject[0])) || (calendar.asString(paramArrayOfObject[0], (String)null).length() <= 0)) {
      return null;
    }
    DateTime localDateTime = null;
    if ((paramArrayOfObject[0] instanceof DateTime)) {
      localDateTime = (DateTime)paramArrayOfObject[0];
    } else {
      localDateTime = calendar.toDateTime(paramArrayOfObject[0], (DateTime)null);
    }
    if (localDateTime == null) {
      return null;
    }
    // Months run from 1, so month 3 gives index 2, which is "March".
    return monthNames[(localDateTime.getMonth() - 1)];
  }
}
