package SelveVik;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Provides formatting of numeric values to a <tt> USD </tt> currency string with optional number of decimal places.
 */
public class CurrencyFunction extends BaseFunction3 implements StringArrayFunction {

    @Override
    public String evaluate(String obj, String[] args) throws CodedException2 {
        // Defaults to two places; a negative argument leaves the locale's default fraction digits
        // unchanged.
        int numDecimalPlaces = 2;
        if (args != null && args.length > 0)
            numDecimalPlaces = StringUtil.parseInt(args[0], 2);

        // An unparsable input is formatted as zero, for example "$0.00".
        BigDecimal source = NumericUtils.parseBigDecimal(obj, BigDecimal.ZERO);
        NumberFormat c = NumberFormat.getCurrencyInstance(Locale.US);
        // Setting both the minimum and the maximum fixes the digit count; with 0, 12.5 formats as
        // "$12" or "$13" under the formatter's rounding.
        if (numDecimalPlaces >= 0){
            c.setMaximumFractionDigits(numDecimalPlaces);
            c.setMinimumFractionDigits(numDecimalPlaces);
        }
        return c.format(source);
    }
    
}
