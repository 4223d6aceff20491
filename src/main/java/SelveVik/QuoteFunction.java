/*
 * Ignores its input string and returns the current date and time, formatted by the first parameter
 * or by a null format when no parameter is given.
 */
package SelveVik;

public class QuoteFunction extends BaseFunction3 implements StringArrayFunction
{

  @Override
  public String evaluate(String aliasName, String[] origin) throws CodedException2
  {
	  DateTime today = DateTime.now();
	  String dateFormat = (origin != null && origin.length > 0) ? origin[0] : null;
	  
	  String formattedDate = today.format(dateFormat);
	  
	  return formattedDate;
	  
  }
}
