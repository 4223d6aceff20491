/*
 * Returns the logarithm of the first argument as a decimal string, in base e by default or in the
 * base given as the second argument. Arguments after the second are ignored.
 */
package SelveVik;

public class LogFunction extends ArrayJoiner
    implements StringArrayFunction
{

    public LogFunction()
    {
    }

    public String invoke(String as[])
        throws CodedException2
    {
        if(as.length < 1)
        {
            throw FunctionErrorMessages.newException("LOG", "At least one parameter is required.", new Object[0]);
        } else
        {
            double ad[] = new double[1];
            // ad is a one-slot holder that tryParseDouble fills. It is reused when the base is
            // parsed.
            if(!MathUtils.tryParseDouble(as[0], ad))
                MathUtils.failNumberCast("LOG", as[0]);
            double d = ad[0];
            double d1 = 2.7182818284590451D;
            if(as.length > 1)
            {
                if(!MathUtils.tryParseDouble(as[1], ad))
                    MathUtils.failNumberCast("LOG", as[1]);
                d1 = ad[0];
            }
            // Change of base: ln(value) / ln(base). For example the single argument "1" gives 0.0,
            // while base "1" divides by ln 1 = 0 and gives Infinity or NaN.
            double d2 = Math.log(d) / Math.log(d1);
            return (new StringBuilder()).append("").append(d2).toString();
        }
    }
}
