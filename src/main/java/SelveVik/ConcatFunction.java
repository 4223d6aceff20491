/*
 * Concatenates all argument strings in order, with no separator between them.
 */
package SelveVik;

public class ConcatFunction extends ArrayJoiner implements StringArrayFunction {

    @Override
    public String invoke(final String[] args) throws CodedException2 {
        return StringUtil.join("", args);
    }
}
