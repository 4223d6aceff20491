/*
 * Returns the first parameter when the input string parses strictly as true, otherwise the second,
 * with "true" and "false" as defaults.
 */
package SelveVik;

public class ConditionalFunction2 extends BaseFunction3 implements StringArrayFunction {

    public ConditionalFunction2() {
        super();
    }

    @Override
    public String evaluate(String strValue, String[] parameters) throws CodedException2 {
        String tv = "true";
        String fv = "false";
        // Missing parameters keep the defaults, and parameters after the second are ignored.
        if (parameters.length > 0)
            tv = parameters[0];
        if (parameters.length > 1)
            fv = parameters[1];

        try {
            // Anything thrown while parsing is swallowed, so such input yields the false value.
            if (StringUtil.parseBooleanStrict(strValue, false))
                return tv;
        } catch (Throwable Ex) {
        }

        return fv;
    }

}
