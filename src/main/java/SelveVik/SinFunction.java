/*
 * Computes SIN of one numeric text argument with Math.sin, so in radians, returning the result as
 * a string; unparsable text goes to MathUtils.failNumberCast.
 */
package SelveVik;

public class SinFunction extends ArrayJoiner implements StringArrayFunction
{
 @Override
 public String invoke(String[] parameters) throws CodedException2
 {
  if (parameters.length != 1)
   throw FunctionErrorMessages.newException("SIN", "You must set one parameter.", new Object[0]);

  // One-element array serving as the out parameter of tryParseDouble.
  double[] result = new double[1];

  if (!MathUtils.tryParseDouble(parameters[0], result))
   MathUtils.failNumberCast("SIN", parameters[0]);

  return "" + Math.sin(result[0]);
 }
}
