/*
 * Carries three parse flags, all true until a caller changes them.
 */
package SelveVik;

class ParseOptions
{
  public boolean allowNulls, trimValues, caseSensitive;
  
  public ParseOptions()
  {
    super();
    allowNulls = true;
    trimValues = true;
    caseSensitive = true;
  }
}
