/*
 * SQL function SYSUTCDATETIME, taking no arguments, which returns the current time converted to
 * UTC.
 */
package SelveVik;

public class SysUtcDateTimeFunction extends SqlFunction {
    public SysUtcDateTimeFunction() {
        super("SYSUTCDATETIME", 93, 0, 0);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        this.checkArgCount(args);
        DateTime now = DateTime.now();
        return now.toUtc();
    }
}
