/*
 * Lowercases its single argument using Java's default-locale toLowerCase. Any other argument count
 * raises an error under the name "lower". A null argument returns null.
 */
package SelveVik;

/**
 * Converts a string to lowercase
 */
public class LowerCaseFunction extends ArrayJoiner
        implements StringArrayFunction {

    @Override
    public String invoke(String[] args) throws CodedException2 {
        if (args.length != 1) {
            throw FunctionErrorMessages.newException(
                "lower",
                "You must set one parameter.",
                new Object[0]);
        }

        if (args[0] == null) {
            return null;
        }

        return args[0].toLowerCase();
    }
}
