/*
 * Defines a DAYOFMONTH SQL function that forwards each call, with its context and arguments
 * unchanged, to one DayFunction it owns.
 */
package SelveVik;

public class DayOfMonthFunction extends SqlFunction {
    private DayFunction core;

    public DayOfMonthFunction() {
        super("DAYOFMONTH", 4, 1, 1);
        this.core = new DayFunction();
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        return this.core.invoke(context, args);
    }

}
