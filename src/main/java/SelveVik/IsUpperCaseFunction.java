package SelveVik;

/**
 * Implements the IsUpperCase(upperCase, lowerCase) function.
 *
 */
public class IsUpperCaseFunction extends BaseFunction3
        implements StringArrayFunction {

    /**
     * Execute the IsUpperCase function.
     * IsUpperCase(upperCase, lowerCase) function
     *
     * @param input the input string.
     * @param params parameter array.
     */
    @Override
    public String evaluate(String input, String[] params)
            throws CodedException2 {

        // Returns the first parameter when all characters are upper case, otherwise the second;
        // they default to "true" and "false".
        String upperCase = "true";
        if (params != null && params.length > 0) {
            upperCase = params[0];
        }

        String lowerCase = "false";
        if (params != null && params.length > 1) {
            lowerCase = params[1];
        }

        // Null or empty input counts as not upper case.
        if (StringUtil.isEmpty(input)) {
            return lowerCase;
        }

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // Digits and spaces are not upper case, so "AB1" returns the lower-case value.
            if (!Character.isUpperCase(ch)) {
                return lowerCase;
            }
        }

        return upperCase;
    }
}
