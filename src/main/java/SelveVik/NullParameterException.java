package SelveVik;

// Raised when a required argument is null; the message names the argument.
public class NullParameterException extends IllegalArgumentException {

    private final String paramName;

    public NullParameterException(String paramName) {
        super("Value cannot be null. Parameter name: " + paramName);
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }
}
