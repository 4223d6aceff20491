/*
 * Adds the arguments as BigDecimal values, with zero passed to parseBigDecimal as the fallback,
 * and formats the total; the second array is ignored. Example: "1.5" and "2" sum to 3.5, and no
 * arguments give zero.
 */
package SelveVik;

import java.math.BigDecimal;

public class SumDecimalFunction implements StringArrayFunction {
    
    @Override
    public String invokeMerged(String[] args, String[] junk)
        throws CodedException2 
    {
        
        BigDecimal sum = BigDecimal.ZERO;
        for(int i=0; i<args.length;i++){
            String a = args[i];
            BigDecimal b = NumericUtils.parseBigDecimal(a, BigDecimal.ZERO);
            
            sum = sum.add(b);
        }
        
        return NumericUtils.formatBigDecimal(sum);
    }

    
}
