/*
 * Static numeric helpers for SQL functions: parsing without exceptions, random numbers, rounding,
 * flooring and angle conversion. It also has methods that throw formatted cast and sign errors.
 * The parse helpers report success through their return value and pass the number out through
 * element 0 of the array argument.
 */
package SelveVik;

import java.util.Random;

public class MathUtils
{
    private static final Random RANDOM = new Random();

    /**
     * Any exception, including one from a null or malformed string, returns false and leaves
     * lReturnValue[0] unchanged.
     */
    public static boolean tryParseDouble(String aValue, double [] lReturnValue)
    {
        boolean lReturn = false;

        try
        {
            lReturnValue[0] = Double.parseDouble(aValue);
            lReturn = true;
        }
        catch (Exception e)
        {
            // failure
        }

        // done
        return lReturn;
    }//tryParseDouble


    public static boolean tryParseInt(String aValue, int [] lReturnValue)
    {
        boolean lReturn = false;

        try
        {
            lReturnValue[0] = Integer.parseInt(aValue);
            lReturn = true;
        }
        catch (Exception e)
        {
            // failure
        }

        // done
        return lReturn;
    }//tryParseInt


    public static boolean tryParseFloat(String aValue, float [] lReturnValue)
    {
        boolean lReturn = false;

        try
        {
            lReturnValue[0] = Float.parseFloat(aValue);
            lReturn = true;
        }
        catch (Exception e)
        {
            // failure
        }

        // done
        return lReturn;
    }//tryParseFloat



    public static double nextRandom()
    {
        // A shared generator is used, so each call returns the next value of one sequence.
        return RANDOM.nextDouble();
    }//nextRandom

    /**
     * A new generator is made for each call, so the same seed always returns the same value.
     */
    public static double seededRandom(long aSeed)
    {
        Random lR = new Random(aSeed);

        return lR.nextDouble();
    }//seededRandom

    /**
     * Positive precision rounds to decimal places and negative precision rounds to powers of ten.
     * roundTo(2, 3.14159) gives round(314.159)/100 = 3.14, and roundTo(-2, 1234) gives
     * round(12.34)*100 = 1200. Scaling by a power of ten can add binary floating-point error.
     */
    public static double roundTo(int aPrecision, double aValue)
    {
        if (aPrecision == 0)
        {
            return round(aValue);
        }
        else if (aPrecision > 0)
        {
            double p = Math.pow(10, aPrecision);

            return round(p*aValue)/p;
        }
        else
        {
            double p = Math.pow(10, Math.abs(aPrecision));

            return round(aValue/p)*p;
        }
    }//roundTo

    /**
     * Rounds halves away from zero by rounding the magnitude and then restoring the sign.
     * round(-2.5) is -1 * floor(3.0) = -3, where Math.round would give -2.
     */
    public static double round(double d)
    {
        double s = (d < 0) ? -1 : 1;

        double m = Math.abs(d);

        double a = Math.floor(m + 0.5D);

        return s * a;
    }//round


    public static double ceiling(double a)
    {
        return Math.ceil(a);
    }//ceiling



    /**
        Floors a value to the given precision. If the given precision
        is negative, the value is floored to a multiple of 10 raised to
        the absolute value of the precision.

        @param aPrecision
            rounding precision (number of places after the decimal, if
            positive)
        @param aValue
            floored value
    */
	public static double floorTo(int aPrecision, double aValue)
	{
        // Flooring is not symmetric the way round is: floorTo(-1, -15) gives floor(-1.5)*10 = -20.
        if (aPrecision == 0)
        {
            return Math.floor(aValue);
        }
        else if (aPrecision > 0)
        {
            double p = Math.pow(10, aPrecision);

            return Math.floor(p*aValue)/p;
        }
        else
        {
            double p = Math.pow(10, Math.abs(aPrecision));

            return Math.floor(aValue/p)*p;
        }
	}//floorTo


    public static double toDegrees(double aRadians)
    {
        // Multiplies by 180/π.
        return aRadians * 57.29577951308232;
    }//toDegrees

    public static double toRadians(double aDegrees)
    {
        return aDegrees * 0.017453292519943295;
    }//toRadians


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /// UTILITIES
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public static void failFloatCast(String aFunction, String aArg)
        throws CodedException2
    {
            // Each fail method always throws, with the argument text filling {0} in its message.
            throw FunctionErrorMessages.newException(aFunction,
                "Unable to cast [{0}] to a float.",
                new Object[]{aArg});
    }

    public static void failIntCast(String aFunction, String aArg)
        throws CodedException2
    {
            throw FunctionErrorMessages.newException(aFunction,
                "Unable to cast [{0}] to an integer.",
                new Object[]{aArg});
    }


    public static void failNumberCast(String aFunction, String aArg)
        throws CodedException2
    {
            throw FunctionErrorMessages.newException(aFunction,
                "Unable to cast [{0}] to number.",
                new Object[]{aArg});
    }

    public static void failNegative(String aFunction, String aArg)
        throws CodedException2
    {
            throw FunctionErrorMessages.newException(aFunction,
                "This argument requires a positive number. Provided: [{0}].",
                new Object[]{aArg});
    }


	public static long toLongValue(double d)
	{
		// Truncates toward zero. NaN gives 0, and values beyond the long range clamp to
		// Long.MIN_VALUE or Long.MAX_VALUE.
		return (new Double ( d )).longValue ( );
	}
}
