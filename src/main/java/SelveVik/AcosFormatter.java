package SelveVik;

public class AcosFormatter extends ArrayJoiner implements StringArrayFunction {

    public AcosFormatter() {
    }

    /**
     * acos Implementation of acos(u)
     *
     * @param data an array of Strings holding the values to convert.
     */
    public String invoke(String[] data) throws CodedException2 {
        float x;

        if (data.length != 1) {
            throw FunctionErrorMessages.newException("ACOS", "You must set one parameter.");
        }

        float[] fx = new float[1];
        // If parsing fails, failFloatCast reports it; the value is assumed valid afterwards.
        if (!MathUtils.tryParseFloat(data[0], fx)) {
            MathUtils.failFloatCast("ACOS", data[0]);
        }
        x = fx[0];

        // Inputs outside [-1, 1] return null instead of NaN, so the caller sees SQL-style NULL.
        if ((-1.0F > x) || (x > 1.0F)) {
            return null;
        }

        // The float is widened to double, so the printed result has double precision, e.g. acos(0)
        // gives "1.5707963267948966".
        return "" + Math.acos(x);
    }
}
