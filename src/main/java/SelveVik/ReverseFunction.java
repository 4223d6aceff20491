/*
 * Reverses its single string parameter, returns null for a null parameter, and throws a coded
 * error unless exactly one parameter is given.
 */
package SelveVik;

public class ReverseFunction extends ArrayJoiner implements StringArrayFunction
{

  @Override
  public String invoke(String[] params) throws CodedException2
  {
  if(params.length != 1)
  {
  throw FunctionErrorMessages.newException(
  "reverse", "You must set one parameter.",
      new Object[0]);
  }

  if(params[0] == null)
  {
  return null;
  }

  return new StringBuffer(params[0]).reverse().toString();
  }
}
