/*
 * MAX function whose invoke returns the first argument, or null when none are passed.
 */
package SelveVik;

class MaxFunction extends FlagOptionBase {
    public MaxFunction(boolean serverSide) {
        super("MAX", -99, serverSide);
    }

    @Override
    public Object invoke(FunctionCallContext evalContext2, Object[] objArr) throws Exception {
        return (objArr == null || objArr.length <= 0) ? null : objArr[0];
    }
}
