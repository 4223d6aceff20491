/*
 * Raises e to the power of its single argument, parsed as a float, and returns the result as text.
 */
package SelveVik;

public class ExpFormatter extends ArrayJoiner implements StringArrayFunction
{
  @Override
  public String invoke(String[] values) throws CodedException2
  {
    if (values.length != 1) throw FunctionErrorMessages.newException("EXP", "You must set one parameter.");
    float value[] = new float[1];
    if (!MathUtils.tryParseFloat(values[0], value)) MathUtils.failFloatCast("EXP", values[0]);
    return "" + Math.pow(Math.E, value[0]);
  }
}
