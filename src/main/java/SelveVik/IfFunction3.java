/*
 * Maps the source to the first parameter (default "true") when it is non-empty and passes the
 * existence check, else to the second (default "false").
 */
package SelveVik;

public class IfFunction3 extends BaseFunction3 implements StringArrayFunction {

	public IfFunction3() {
		super();
	}
	
	@Override
	public String evaluate(String source, String[] parms) throws CodedException2 {
		String trueResult = "true";
		String falseResult = "false";
		
		if (parms != null && parms.length > 0)
			trueResult = parms[0];
		if (parms != null && parms.length > 1)
			falseResult = parms[1];
		
		if (StringUtil.isEmpty(source) || !StringUtil.exists(source))
			return falseResult;
		else
			return trueResult;
		

	}

}
