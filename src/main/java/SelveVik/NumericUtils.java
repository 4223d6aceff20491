package SelveVik;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * This class contains utility methods for managing numbers.
 *
 */
class NumericUtils {
    /** Parses a string value to return BigDecimal value.
     * @param value the string value
     * @param defaultValue value returned when the string is empty
     * @return the parsed BigDecimal value.
     * @throws CodedException2 an error has occurred
     */
    public static BigDecimal parseBigDecimal(String value,
                                             BigDecimal defaultValue)
            throws CodedException2 {
        // Null or empty input returns defaultValue unchanged.
        BigDecimal decimalValue = defaultValue;
        if (!StringUtil.isEmpty(value)) {
            try {
                // Try parsing with the BigDecimal constructor.
                decimalValue = new BigDecimal(value);
            } catch (Exception ex) {
                // Try parsing with a number format of the default locale.
                try {
                    // Falls back to the default locale's format, so separators depend on the JVM
                    // locale, e.g. "1,234.5" in an English locale.
                    Number n = NumberFormat.getInstance().parse(value);
                    decimalValue = new BigDecimal(n.toString());
                } catch (Exception pex) {
                    throw new ClientException("Error parsing BigDecimal value [" + value + "].");
                }
            }
        }
        return decimalValue;
    }

    /** Formats a BigDecimal as a string.
     * @param value BigDecimal to format
     * @return a string representation of the big decimal number.
     */
    public static String formatBigDecimal(BigDecimal value) {
        String format = StringUtil.toPlainStringWithoutTrailingZeros(value);
        return format;
    }
}
