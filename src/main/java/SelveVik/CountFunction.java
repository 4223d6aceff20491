package SelveVik;

/**
 * Implement the COUNT(expression) function to count the number of entries matching the condition.
 */
class CountFunction extends FlagOptionBase {
    public CountFunction(boolean serverSide) {
        super("COUNT", 4, serverSide);
    }

    /**
     * Each entry counts as 1.
     */
    @Override
    public Object invoke(FunctionCallContext evalCtx, Object[] params) throws Exception {
        // Each row contributes 1, which the summing base class adds up into the count.
        return 1;
    }
}
