package SelveVik;

public class StringPairFunction extends ArrayJoiner implements StringArrayFunction {
    private static final IndexOfFunction indexFunction = new IndexOfFunction();

    public StringPairFunction() {

    }

    /**
     * Looks up the first parameter within the second one, passing an optional third parameter along.
     *
     * @param data an array of Strings holding the values to convert.
     */
    public String invoke(String[] data) throws CodedException2 {
        if (data.length < 2) {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this),
                    "You must set at least two parameters.");
        }
        if (data.length > 3) {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this),
                    "You can set at most three parameters.");
        }
        if (data.length == 2) {
            // Arguments are swapped for indexOf: the second parameter is searched, the first is
            // the target, and the optional third follows it.
            return indexFunction.evaluate(data[1], new String[] { data[0] });
        } else {
            return indexFunction.evaluate(data[1], new String[] { data[0], data[2] });
        }
    }
}
