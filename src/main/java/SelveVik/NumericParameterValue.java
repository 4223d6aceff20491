package SelveVik;

/**
 * <p>
 * Represents a constant value of numeric data type which is expected to be supplied
 * as a parameter value during the evaluation.
 * </p>
 * <p>
 * The value may be referenced using "@pn" where n is the 1-based index of the parameter value.
 * The given value is expected to be a string that can be parsed to {@link Double} type.
 * </p>
 *
 */
class NumericParameterValue extends Expression {
    private String rawValue;
    int index;

    public NumericParameterValue(int index, String value, int tokeIndex) {
        super(tokeIndex);
        this.index = index;
        this.rawValue = value;
    }

    @Override
    protected Object compute(String[] parameters) throws EvaluationException {
        try {
            // A value like "@p2" refers to the second parameter and uses index 1.
            if (rawValue.startsWith("@p")) { //This is a parameter
                int pIndex = StringUtil.parseInt(rawValue.substring(2), -1) - 1;
                if (parameters != null && parameters.length > pIndex && pIndex > -1) {
                    String pValue = parameters[pIndex];
                    try {
                        // Returns the parameter as a double unless it is empty, quoted or the
                        // result is boolean. A parse failure falls back to the unquoted string.
                        if (!StringUtil.isEmpty(pValue) && !isBooleanResult()
                                && !isQuoted(pValue)) {
                            return StringUtil.parseDouble(pValue, 0.0);
                        }
                    } catch(Throwable ex) {
                        //ignore
                    }
                    return unquote(pValue);
                }
            }
            if (isBooleanResult()) {
                return rawValue;
            }
            // Literals that are not parameters are parsed as doubles unless the result is boolean.
            return StringUtil.parseDouble(rawValue, 0.0);
        }
        catch(Throwable exx) {
            throw new EvaluationException(index, "Unable to convert the value [" +
                    rawValue + "] to a double.", exx);
        }
    }

    @Override
    public int getTokenIndex() {
        return index;
    }

    private static boolean isQuoted(String value) {
        // A quote character needs length 2 or more, so a single "'" is not treated as quoted.
        return !StringUtil.isEmpty(value) && ((value.startsWith("'") &&
                value.endsWith("'") && value.length() >= 2) ||
                (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2));
    }

    private static String unquote(String value) {
        if (isQuoted(value)) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
