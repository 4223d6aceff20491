package SelveVik;

/**
 * Arc Tangent function atan(column).
 *
 */
public class AtanFunction extends ArrayJoiner implements StringArrayFunction {
    /*
     * @see StringArrayFunction.invoke
     */
    @Override
    public String invoke(String[] args) throws CodedException2 {
        if(args.length!=1) {
            throw FunctionErrorMessages.newException("ATAN","You must set one parameter.");
        }

        double[] d = new double[1];
        if(!MathUtils.tryParseDouble(args[0],d)) {
            MathUtils.failNumberCast("ATAN",args[0]);
        }
        return ""+Math.atan(d[0]);
    }
}
