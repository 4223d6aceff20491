/*
 * Computes an HMAC-SHA256 of the input, handing the parameters to the base class routine.
 */
package SelveVik;

public class HmacFunction extends HmacFunctionBase
  implements StringArrayFunction
{
  @Override
  public String evaluate(String input, String[] params)
    throws CodedException2
  {
    return computeHmac(input, params, HmacFunctionBase.Algorithm.HmacSHA256);
  }
}
