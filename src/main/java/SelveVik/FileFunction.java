package SelveVik;

/**
 * Implements the file function, which returns the current date and time
 * in the "file" format.
 */
public class FileFunction extends BaseFunction3 implements StringArrayFunction {

    /**
     * Invokes a function and returns a result.
     *
     * @param name The name of the function.
     * @param arguments The arguments to the function.
     * @return the result of the function.
     */
    @Override
    public String evaluate(final String name, final String[] arguments) throws CodedException2 {
        // The current time is read on every call, and arguments are ignored.
        final DateTime now = DateTime.now();
        return now.format( "file" );
    }

}
