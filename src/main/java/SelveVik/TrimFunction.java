/*
 * Trims leading and trailing spaces and control characters from value; args are ignored.
 */
package SelveVik;

public class TrimFunction extends BaseFunction3
   implements StringArrayFunction {
	
	@Override
	public String evaluate(String value, String[] args) throws CodedException2 {
		return value.trim();
	}
}
