/*
 * Builds a time string from five integer parameters: hour, minute, second, fraction and precision.
 * Bad or out-of-range parameters throw. The result is hour:minute:second, followed by the fraction
 * fitted to precision digits when any digits remain.
 */
package SelveVik;

public class TimeLiteralFunction
extends ArrayJoiner
implements StringArrayFunction {

  public TimeLiteralFunction() {
    super();
  }
  
  @Override
  public String invoke(String[] params)
  throws CodedException2 {
    int hour, minute, second, fraction, precision;
    
    // Each parameter is parsed on its own, so the error message names the first one that fails.
    if ( params.length != 5 )
      throw FunctionErrorMessages.newException(
        StringUtil.getClassName(this), "You must set five parameters.");
    try {
      hour = Integer.parseInt(params[0]);
    }
    catch ( Exception e ) {
      throw FunctionErrorMessages.newException(
        StringUtil.getClassName(this), "Hour is not a valid value.");
    }
    try {
      minute = Integer.parseInt(params[1]);
    }
    catch ( Exception e ) {
      throw FunctionErrorMessages.newException(
        StringUtil.getClassName(this), "Minutes is not a valid value.");
    }
    try {
      second = Integer.parseInt(params[2]);
    }
    catch ( Exception e ) {
      throw FunctionErrorMessages.newException(
        StringUtil.getClassName(this), "Seconds is not a valid value.");
    }
    try {
      fraction = Integer.parseInt(params[3]);
    }
    catch ( Exception e ) {
      throw FunctionErrorMessages.newException(
      StringUtil.getClassName(this), "Fraction is not valid.");
    }
    try {
      precision = Integer.parseInt(params[4]);
    }
    catch ( Exception e ) {
      throw FunctionErrorMessages.newException(
      StringUtil.getClassName(this), "Precision parameter is not valid.");
    }
    if ( hour < 0 || hour > 23 )
      throw new CodedException2(StringUtil.getClassName(this),
        "Value of hour does not fall into the valid range.");
    if ( minute < 0 || minute > 59 )
      throw new CodedException2(StringUtil.getClassName(this),
        "Value of minute does not fall into the valid range.");
    if ( second < 0 || second > 59 )
      throw new CodedException2(StringUtil.getClassName(this),
        "Value of seconds does not fall into the valid range.");
    if ( precision < 0 || precision > 7 )
      throw new CodedException2(StringUtil.getClassName(this),
        "Value of precision does not fall into the valid range.");
    
    // Fields are not zero-padded, so 9, 5 and 3 give 9:5:3.
    String sFraction = hour + ":" + minute + ":" + second;
    
    // The fraction's decimal digits are padded with trailing zeros or cut to precision. Fraction 5
    // with precision 3 gives .500, fraction 123456 with precision 2 gives .12, and precision 0
    // gives no fraction part.
    String part = "" + fraction;
    if ( precision > part.length() ) {
      int len = precision - part.length();
      while ( len > 0 ) {
        len--;
        part = part + "0";
      }
    }
    else if ( precision <= 0 )
      part = "";
    else
      part = part.substring(0, precision);

    if ( part.length() > 0 )
      sFraction = sFraction + "." + part;
    
    return sFraction;
  }
}
