/*
 * Uppercases the first character of the value when it is a letter and returns an empty string for
 * empty input, so "9abc" stays unchanged.
 */
package SelveVik;

/**
 * Converts the first character of its parameter to uppercase.
 */
public class CapitalizeFunction extends BaseFunction3 implements StringArrayFunction {

    @Override
    public String evaluate(String value, String[] parameters) throws CodedException2 {

        if (StringUtil.isEmpty(value))
            return "";

        char firstChar = value.charAt(0);

        if (Character.isLetter(firstChar))
            firstChar = Character.toUpperCase(firstChar);

        return firstChar + value.substring(1);
    }
}
