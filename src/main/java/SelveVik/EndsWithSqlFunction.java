package SelveVik;

/**
 * ENDSWITH(value, pattern): 1 when value ends with pattern, else 0; matched as STARTSWITH matches.
 */
public class EndsWithSqlFunction
extends
SqlFunction {
    public EndsWithSqlFunction() {
        super ("ENDSWITH", 4, 2, 2);
    }

    @Override
    public Object invoke(final FunctionCallContext ctx, final Object oParms[]) throws Exception {
        checkArgCount (oParms);
        // A null in either argument yields 0, never null.
        if (isNullValue (oParms [0]) || isNullValue (oParms [1])) return 0;
        final String sValue = calendar.asString (oParms [0], "");
        final String sPattern = calendar.asString (oParms [1], "");
        // When the context is enabled the match is case-sensitive; otherwise it matches if either
        // the all-lower or the all-upper forms match.
        if (ctx.isEnabled()) return (sValue.endsWith (sPattern) ? 1 : 0);
        final boolean blnLowLow =  sValue.toLowerCase().endsWith (sPattern.toLowerCase ());
        final boolean blnUpUp =  sValue.toUpperCase().endsWith (sPattern.toUpperCase ());
        return blnLowLow || blnUpUp ? 1 : 0;
    }
}
