/*
 * String function that compares arg0 numerically with params[0]. It returns params[1] (default
 * "true") when arg0 is greater, and params[2] (default "false") otherwise; zero is passed to each
 * parse as the fallback.
 */
package SelveVik;

import java.math.BigDecimal;

public class IfFunction4 extends BaseFunction3 implements StringArrayFunction
{

    public IfFunction4()
    {
    }

    @Override
    public String evaluate(String arg0, String[] params) throws CodedException2
    {
        if (params.length < 1) throw new CodedException2(StringUtil.getClassName(this), "You must set one parameter.");
        
        String trueRes = params != null && params.length > 1 ? params[1] : "true";
        String falseRes = params != null && params.length > 2 ? params[2] : "false";
        
        BigDecimal v0 = NumericUtils.parseBigDecimal(arg0, BigDecimal.ZERO);
        BigDecimal v1 = NumericUtils.parseBigDecimal(params[0], BigDecimal.ZERO);
        
        // Example: arg0 "5" with params {"3"} gives "true"; arg0 "3" with params {"3"} gives
        // "false", because equal values are not greater.
        return v0.compareTo(v1) > 0 ? trueRes : falseRes;
    }
    
}
