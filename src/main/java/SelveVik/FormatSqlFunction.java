package SelveVik;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * FORMAT(value, format)
 * FORMAT(value, culture, format)
 * <p/>
 * Supports numbers, dates or anything else that can be parsed out of a String.
 *
 */
public class FormatSqlFunction extends SqlFunction {

    public FormatSqlFunction() {
        super("FORMAT", 12, 2, 3);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        checkArgCount(args);
        Object expressionItem = args[0];
        if (isNullValue(expressionItem))
            return null;
        String cultureString = null;
        String formatByteSequence = null;
        if (args.length > 2) {
            cultureString = calendar.asString(args[1], (String) null);
            formatByteSequence = calendar.asString(args[2], (String) null);
        } else
            formatByteSequence = calendar.asString(args[1], (String) null);
        // A string is tried as a date first. If parsing or formatting fails, it falls through and
        // is handled as a number.
        if (expressionItem instanceof String) {
            try {
                DateTime date = null;
                if (cultureString != null)
                    date = DateTime.parse((String) expressionItem, cultureString);
                else
                    date = DateTime.parse((String) expressionItem);
                return date.format(formatByteSequence);
            } catch (Exception ex) {
            }
        } else if (expressionItem instanceof DateTime) {
            return ((DateTime) expressionItem).format(formatByteSequence);
        } else if (expressionItem instanceof TimeValue) {
            return ((TimeValue) expressionItem).format(formatByteSequence);
        }
        // handle as number
        String valueString = expressionItem.toString();
        try {
            // Parses using the default locale's number format, so the decimal separator depends on
            // that locale, and the culture argument is not used here.
            Number value = NumberFormat.getNumberInstance().parse(valueString);
            return new DecimalFormat(formatByteSequence).format(value);
        } catch (Exception ex) {
        }
        // Values that can be neither parsed nor formatted are returned unchanged.
        return expressionItem;
    }
}
