/*
 * Implements STR(number [, length [, decimals]]). It formats the number as text within a length
 * that defaults to 10. The result is a row of stars when the whole part does not fit. Otherwise
 * the fraction is rounded half-up to the requested decimals, capped at 16, and cut to the space
 * left after the decimal point.
 */
package SelveVik;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StrFunction extends SqlFunction
{
    public StrFunction()
    {
        super("STR", 12, 1, 3);
    }

    @Override
    public Object invoke(FunctionCallContext ec, Object[] args)
            throws Exception
    {
        double number = 0.0D;

        checkArgCount(args);

        try
        {
            // Any failure converting the first argument is replaced by an error asking for a
            // number.
            number = StrFunction.calendar.toDouble(args[0], 0.0D);
        }
        catch (Exception e)
        {
            throw SqlFunctionMessages.newException(
                    "Function",
                    SqlFunctionMessages.format("You must provide a number to convert."),
                    new Object[0]
            );
        }

        int length = 10;
        if (args.length > 1)
        {
            int decimals = -1;

            length = StrFunction.calendar.toInt(args[1], 0);
            if (length < 0)
            {
                throw SqlFunctionMessages.newException(
                        "Function",
                        SqlFunctionMessages.format("You must specify a positive number for the length."),
                        new Object[0]
                );
            }
        }

        // A length of 0 returns null.
        if (length == 0)
        {
            return null;
        }

        // Stays -1 when absent, so no fraction is printed.
        int decimals = -1;
        if (args.length > 2)
        {
            decimals = StrFunction.calendar.toInt(args[2], 0);
            if (decimals < 0)
            {
                throw SqlFunctionMessages.newException(
                        "Function",
                        SqlFunctionMessages.format("You must provide a positive number for the decimal parameter."),
                        new Object[0]
                );
            }
            if (decimals > 16)
            {
                decimals = 16;
            }
        }

        String negative = "";
        // The sign is held aside and counted against the length. For example, -12.5 with length 4
        // leaves length 3 for the digits.
        if (number < 0.0D)
        {
            negative = "-";
            number = Math.abs(number);
            length--;
        }

        long wholePart = toLong(Math.floor(number));

        String result = "";
        // A whole part longer than the remaining length yields one star per remaining character.
        // For example, 12345 with length 3 gives "***".
        if (toText(wholePart).length() > length)
        {
            while (length-- > 0)
            {
                result = result + "*";
            }

            return result;
        }
        String wholePartStr = toText(wholePart);

        int spaceLeft = length - wholePartStr.length();

        if (decimals <= 0)
        {
            result = negative + wholePartStr;
            return result;
        }
        // With at most one character left there is no room for a point and a digit, so only the
        // whole part is returned.
        if (spaceLeft <= 1)
        {
            result = negative + wholePartStr;
            return result;
        }

        spaceLeft--;
        result = wholePartStr + ".";

        // The fraction is rounded to the full requested decimals before it is cut to the space
        // that fits.
        double partOnly = number % 1.0D;

        double power = roundTo(decimals, partOnly);
        // A fraction that rounds up to 1 carries into the whole part.
        if (power >= 1.0D)
        {
            power = 0.0D;
            wholePartStr = toText(wholePart + 1);
            // For example, 9.96 with length 3 and 1 decimal rounds the fraction to 1. The new
            // whole part "10" uses length - 1 = 2 characters, so "10" is returned.
            if (wholePartStr.length() >= length - 1)
            {
                return negative + wholePartStr;
            }
            spaceLeft = length - wholePartStr.length() - 1;
            result = wholePartStr + ".";
        }

        int bestDecimals = Math.min(spaceLeft, decimals);

        // Adding 1 before scaling keeps leading zeros, and substring(1) drops that 1. For example,
        // 0.0625 with 4 decimals gives 10625, which becomes "0625".
        result = result + toText(
                toLong((power + 1.0D) * Math.pow(10.0D, bestDecimals))
        ).substring(1);

        return negative + result;
    }

    private static long toLong(double value)
    {
        // longValue truncates toward zero. The inputs here are never negative.
        return new Double(value).longValue();
    }

    private static String toText(long value)
    {
        return "" + value;
    }

    private static double roundTo(int decimals, double value)
    {
        // The BigDecimal is built from the double's exact binary value, so HALF_UP applies to that
        // value, not to its decimal spelling.
        return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
