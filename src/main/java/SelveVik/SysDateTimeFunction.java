package SelveVik;

/**
 * Gets the current date time.
 */
public class SysDateTimeFunction extends SqlFunction {
    /**
     * Creates the SYSDATETIME function.
     */
    public SysDateTimeFunction() {
        super("SYSDATETIME", 93, 0, 0);
    }

    /**
     * Returns the current date time.
     */
    @Override
    public Object invoke(FunctionCallContext context, Object[] args)
        throws Exception {
        // No arguments are allowed, and then the work goes to GetDateFunction, so both give the
        // same result.
        checkArgCount(args);
        GetDateFunction translator = new GetDateFunction();
        return translator.invoke(context, args);
    }
}
