package SelveVik;

/**
 * Wraps a string in an anchor whose href is the first parameter
 */
public class HrefFunction extends BaseFunction3 implements StringArrayFunction {	
    @Override
    public String evaluate(String value, String[] parameters) throws CodedException2 {
        // At least one parameter is required; any further parameters are ignored.
        if (parameters.length < 1) throw new FunctionException(StringUtil.getClassName(this), "You must set one parameter.");
        
        // Neither the value nor the href is escaped, so markup characters pass through as they
        // are.
        return "<a href=\"" + parameters[0] + "\">" + value + "</a>";
	}
}
