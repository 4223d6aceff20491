/*
 * Implements CONCAT: it joins the text form of every argument in order, but returns SQL null as
 * soon as any argument is null, so CONCAT('a', NULL, 'b') gives null.
 */
package SelveVik;

public class ConcatSqlFunction
  extends SqlFunction
{
  public ConcatSqlFunction() {
    super("CONCAT", 12, 1, -1);
  }

  @Override
  public Object invoke(FunctionCallContext ctx, Object[] values) throws Exception {
    checkArgCount(values);

    StringBuilder result = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      Object value = values[i];
      if (isNullValue(value)) {
        return null;
      }
      result.append(calendar.asString(value, ""));
    } 

    return result.toString();
  }
}
