package SelveVik;

/**
 * The outcome of one property check: valid, or a message, and whether the remaining checks of the
 * property are skipped (an error, as a value of the wrong type, makes range checks meaningless).
 */
public class ValidationResult {
    private static final ValidationResult SUCCESS = new ValidationResult(true, null, false);

    private final boolean valid;
    private final String message;
    private final boolean stopOnError;

    private ValidationResult(boolean valid, String message, boolean stopOnError) {
        this.valid = valid;
        this.message = message;
        this.stopOnError = stopOnError;
    }

    public static ValidationResult success() {
        return SUCCESS;
    }

    public static ValidationResult failure(String message) {
        return new ValidationResult(false, message, false);
    }

    public static ValidationResult error(String message) {
        return new ValidationResult(false, message, true);
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public boolean isStopOnError() {
        return stopOnError;
    }
}
