/*
 * Implements SQL ROUND on doubles. The first argument is first rounded to the number of digits
 * after '.' in its own string form. It is then rounded half away from zero to the requested
 * precision, or truncated toward zero when a non-zero third argument is given. A precision of
 * zero, a positive one or a negative one picks the branch in both helpers.
 */
package SelveVik;

/**
 * Native function for round()
 */
public class RoundSqlFunction extends SqlFunction {

    public RoundSqlFunction() {
        super("ROUND", 8, 1, 3);
    }

    @Override
    public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
        checkArgCount(args);
        // A SQL null first argument gives null before any conversion.
        if (isNullValue(args[0])) return null;

        String tmp = calendar.asString(args[0], (String) null);
        int scale = 0;
        // Counts the digits after the first '.' in the argument's text. For example, "2.345" gives
        // scale 3, and a value with no '.' keeps scale 0.
        int firstDecimal = tmp.indexOf('.');
        if (firstDecimal > -1) {
            scale = tmp.substring(firstDecimal + 1).length();
        }

        //... convert the first argument to double...
        double n =  calendar.toDouble(args[0], 0.0);

        //... precision...
        int newPrecision = 0;
        // Precision and the truncate flag are optional. Missing or unconvertible values become 0,
        // which means round to a whole number.
        if (args.length > 1) newPrecision = calendar.toInt(args[1], 0);

        boolean truncate = (args.length > 2 && calendar.toInt(args[2], 0) != 0);
        n = roundToPrecision(scale, n);
        if (truncate) return Double.valueOf(truncateToPrecision(newPrecision, n));

        return Double.valueOf(roundToPrecision(newPrecision, n));
    }

    /**
     * Negative precision rounds to tens, hundreds and so on. If the scaled value falls in [0.5, 1)
     * it throws. For example, 57 at precision -2 scales to 0.57 and fails, while 40 scales to 0.4
     * and rounds to 0.
     */
    private double roundToPrecision(int precision, double n) throws Exception {
        if (precision == 0) return roundHalfUp(n);
        else
        if (precision > 0) {
            double fraction = Math.pow(10, precision);
            return roundHalfUp(n * fraction) / fraction;
        }
        else {
            double fraction = Math.pow(10, precision);
            n = n * fraction;
            if (n < 1 && n >= 0.5) {
                throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Precision parameter is not valid."), new Object[0]);
            }
            return roundHalfUp(n) / fraction;
        }
    }

    /**
     * Rounds half away from zero by rounding the magnitude. For example, -2.5 has magnitude 2.5,
     * floor(3.0) gives 3, and the result is -3.
     */
    private double roundHalfUp(double n) {
        int sign = n < 0 ? -1 : 1;
        return sign * (Math.floor(Math.abs(n) + 0.5));
    }

    /**
     * Truncates the magnitude and then restores the sign, so results move toward zero. For
     * example, precision -1 on 157.8 gives floor(15.78) × 10, which is 150.
     */
    private double truncateToPrecision(int precision, double n) {
        int sign = n < 0 ? -1 : 1;
        n = Math.abs(n);
        if (precision == 0) {
            return sign *  Math.floor(n);
        }
        else
        if (precision > 0) {
            double fraction = Math.pow(10, precision);
            return sign * Math.floor(n * fraction) / fraction;
        }
        else {
            double fraction = Math.pow(10, Math.abs(precision));
            return sign *  Math.floor(n / fraction) * fraction;
        }
    }

}
