package SelveVik;

public class DayFormatter extends ArrayJoiner implements StringArrayFunction {

    private static final EncodeFunction2 dateHelper = new EncodeFunction2();

    /**
     * Invokes a function and returns a result.
     *
     * @param args The arguments to the function.
     * @return the result of the function.
     */
    @Override
    public String invoke(String[] args) throws CodedException2 {
        // Exactly one argument is accepted. The work is delegated to a shared helper with no extra
        // options.
        if (args.length != 1) {
            throw FunctionErrorMessages.newException("DAY", "You must set one parameter.", new Object[0]);
        }
        return dateHelper.evaluate(args[0], new String[0]);
    }
}
