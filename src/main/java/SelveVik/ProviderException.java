package SelveVik;

import java.net.UnknownHostException;

/**
 * An unchecked exception carrying an error code.
 */
public class ProviderException extends RuntimeException {
    private int errorCode = 0;

    /** Utility method for creating a description out of a Throwable. */
    public static String describe(Throwable error) {
        // An UnknownHostException message often holds only the host name, so the type is prefixed
        // to make the description readable.
        if (error instanceof UnknownHostException) {
            return "UnknownHostException - " + error.getMessage();
        }

        return error.getMessage();
    }

    /** Utility method for creating a trimmed description out of a Throwable. */
    public static String describeTrimmed(Throwable error, boolean trim) {
        String description = describe(error);

        // A null description is returned as null. Otherwise only space, tab, CR and LF are trimmed
        // from both ends.
        if ((description != null) && trim) {
            int startIndex = 0;
            int endIndex = description.length() - 1;
            boolean unfinished = true;

            while ((startIndex <= endIndex) && unfinished) {
                if ((description.charAt(startIndex) == ' ')
                        || (description.charAt(startIndex) == '\t')
                        || (description.charAt(startIndex) == '\r')
                        || (description.charAt(startIndex) == '\n')) {
                    startIndex++;
                } else {
                    unfinished = false;
                }
            }

            unfinished = true;

            while ((startIndex <= endIndex) && unfinished) {
                if ((description.charAt(endIndex) == ' ')
                        || (description.charAt(endIndex) == '\t')
                        || (description.charAt(endIndex) == '\r')
                        || (description.charAt(endIndex) == '\n')) {
                    endIndex--;
                } else {
                    unfinished = false;
                }
            }

            // A string made entirely of whitespace becomes "". For example, "  x \n" becomes "x".
            if (startIndex > endIndex) {
                description = "";
            } else {
                description = description.substring(startIndex, endIndex + 1);
            }
        }

        return description;
    }

    /** Utility method for extracting the error code out of a Throwable. */
    public static int errorCodeOf(Throwable error) {
        return codeOf(error);
    }

    private static int codeOf(Throwable error) {
        if (error instanceof ProviderException) {
            return ((ProviderException) error).getErrorCode();
        } else {
            // Any non-ProviderException maps to error code 700.
            return 700;
        }
    }

    private static String messageOf(Throwable error) {
        if (error instanceof ProviderException) {
            return ((ProviderException) error).getMessage();
        } else {
            // A foreign throwable is wrapped with a "System error: " prefix. A ProviderException
            // keeps its own message.
            return "System error: " + describe(error);
        }
    }

    /**
     * Construct an exception with a particular message.
     * 
     * @param cause the cause for this wrapped exception.
     * @param errorCode the error code.
     * @param message the message to display.
     */
    public ProviderException(Throwable cause, int errorCode, String message) {
        super(message, cause);

        this.errorCode = errorCode;
    }

    /**
     * Construct an exception with a particular error code.
     * 
     * @param errorCode the error code.
     * @param message the message.
     */
    public ProviderException(int errorCode, String message) {
        this(null, errorCode, message);
    }

    /**
     * Construct an exception with a message and error code 0.
     * 
     * @param message the message to display.
     */
    public ProviderException(String message) {
        this(0, message);
    }

    /**
     * Construct an exception with a cause and a message.
     * 
     * @param cause the cause to display.
     * @param message the message to display.
     */
    public ProviderException(Throwable cause, String message) {
        // The error code is inherited from the cause, so wrapping a ProviderException keeps its
        // code and wrapping anything else gives 700. The cause must not be null, because messageOf
        // calls describe on it.
        this(cause, codeOf(cause), message);
    }

    /**
     * Construct an exception with a cause.
     * 
     * @param cause the cause to display.
     */
    public ProviderException(Throwable cause) {
        this(cause, messageOf(cause));
    }

    /** @return the error code. */
    public int getErrorCode() {
        return errorCode;
    }

    /** Alias of getErrorCode (the EDI/cloud callers' name). */
    public int getCode() {
        return getErrorCode();
    }

    /** Alias of describe (the EDI callers' name). */
    public static String getErrorText(Throwable error) {
        return describe(error);
    }
}
