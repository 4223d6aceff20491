/*
 * Requires exactly one string argument and returns what a shared TrimEndFormatter's evaluate gives
 * for it with an empty extra-argument array.
 */
package SelveVik;

public class ScalarFunction extends ArrayJoiner implements StringArrayFunction {
	private final static TrimEndFormatter WRAPPER = new TrimEndFormatter();
	
	 @Override
	 public String invoke(String[] args) throws CodedException2 {
	  if (args.length != 1)
	   throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"You must set one parameter.", new Object[0]);
	  return WRAPPER.evaluate(args[0], new String[0]);
	 } // invoke
	 
} // ScalarFunction
