/*
 * Requires exactly two parameters and otherwise throws. It passes the first parameter to a shared
 * IfFunction, along with the second parameter and the constants "1" and "0".
 */
package SelveVik;

/**
 * SysDecrypt function.
 */
public class SysDecryptFunction extends ArrayJoiner implements StringArrayFunction {

    private static final IfFunction DECRYPTOR = new IfFunction();

	@Override
	public String invoke(final String[] parms) throws CodedException2 {
		if (parms.length != 2) {
            throw 
            FunctionErrorMessages.newException(StringUtil.getClassName(this), 
                    "Two parameters are required.");
		}
        
        return DECRYPTOR.evaluate(parms[0], new String[]{parms[1], "1", "0"});
	}
}
