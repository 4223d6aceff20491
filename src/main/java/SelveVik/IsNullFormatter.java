/*
 * Returns the first of exactly two arguments unless it is null or empty, else the second: ["",
 * "x"] gives "x".
 */
package SelveVik;

public class IsNullFormatter extends ArrayJoiner implements StringArrayFunction {

    @Override
    public String invoke(String[] args) throws CodedException2 {
        if (args.length != 2) {
            throw FunctionErrorMessages.newException("isnull", "Two parameters are required.");
        }
        return (args[0] != null && args[0].length() > 0) ? args[0] : args[1];
    }
}
