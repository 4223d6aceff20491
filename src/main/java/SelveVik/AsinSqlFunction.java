/*
 * Implements the SQL function ASIN, declared as returning DOUBLE and taking exactly one argument.
 * A null argument gives null.
 */
package SelveVik;

public class AsinSqlFunction extends SqlFunction {

    public AsinSqlFunction() {
        super("ASIN", java.sql.Types.DOUBLE, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        checkArgCount(args);
        
        Object v1 = args[0];
        if (isNullValue(v1))
        	return null;
        
        double r1 = calendar.toDouble(v1,0.0);
        // Math.asin yields NaN outside -1..1, for example for 2.0.
        double res = Math.asin(r1);
        
        return toValidNumber(res);
    }
}
