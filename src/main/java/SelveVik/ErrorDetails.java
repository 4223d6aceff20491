/*
 * Holds an error's category, numeric code, message, detail text and string properties, filled
 * either by constructors or by the nested Builder. Constructors without an explicit detail record
 * the source location of whoever called them. When only a code is given, the category is derived
 * from the code's high word. The Builder mutates one ErrorDetails instance in place and build
 * returns that same instance, so setters called after build still change it. appendTo and describe
 * render the record on one line, or with the detail and properties on extra lines when verbose.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Map;

public class ErrorDetails {
    private ErrorCategory category;
    private int code;
    private String message;
    private String detail;
    /**
     * Only the Builder adds entries; getProperties hands out a copy, while propertyNames exposes
     * the map's live key set.
     */
    private HashMap<String, String> properties = new HashMap<>();

    public ErrorDetails(ErrorCategory category, int code, String message, String detail) {
        this.category = category;
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    public ErrorDetails(ErrorCategory category, int code, String message) {
        // Depth 1 makes the recorded detail the frame that called this constructor, not the
        // constructor itself.
        this(category, code, message, ErrorDetails.callerLocation(1));
    }

    public ErrorDetails(int code, String message) {
        this(ErrorDetails.categoryFromCode(code), code, message, ErrorDetails.callerLocation(1));
    }

    public ErrorDetails(ErrorCategory category, String message) {
        this(category, 0, message, ErrorDetails.callerLocation(1));
    }

    public ErrorDetails(String message) {
        this(ErrorCategory.DATA_SOURCE, 0, message, ErrorDetails.callerLocation(1));
    }

    /**
     * Chooses a category from IntBits.highWord(code): 1 gives TCP, 2 TLS, 3 OAUTH, 4 HTTP, 6 SQL
     * and 8 STORAGE; every other value falls back to RSB.
     */
    public static ErrorCategory categoryFromCode(int code) {
        switch (IntBits.highWord(code)) {
            case 1: {
                return ErrorCategory.TCP;
            }
            case 2: {
                return ErrorCategory.TLS;
            }
            case 3: {
                return ErrorCategory.OAUTH;
            }
            case 4: {
                return ErrorCategory.HTTP;
            }
            case 6: {
                return ErrorCategory.SQL;
            }
            case 8: {
                return ErrorCategory.STORAGE;
            }
        }
        return ErrorCategory.RSB;
    }

    public static String formatStackFrame(StackTraceElement stackTraceElement) {
        return StringUtil.formatMessage("  at {0}.{1} ({2}:{3})", false, stackTraceElement.getClassName(), stackTraceElement.getMethodName(), stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
    }

    /**
     * Thread.getStackTrace puts itself at index 0 and this method at index 1, so depth + 2 skips
     * both plus depth further frames. Depth 1 called from a constructor lands on the constructor's
     * caller. Returns null when the stack is too shallow.
     */
    public static String callerLocation(int depth) {
        int frameIndex = depth + 2;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > frameIndex) {
            return ErrorDetails.formatStackFrame(stackTrace[frameIndex]);
        }
        return null;
    }

    /**
     * Formats the throwable's top recorded frame, or returns null when it has none.
     */
    public static String locationOf(Throwable throwable) {
        String location = null;
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            location = ErrorDetails.formatStackFrame(stackTrace[0]);
        }
        return location;
    }

    protected ErrorDetails() {
    }

    public ErrorCategory getCategory() {
        return this.category;
    }

    public int getCode() {
        return this.code;
    }

    public int getVendorCode() {
        // Absent, empty or unparseable values all give 0, because any exception from parsing is
        // caught.
        String vendorCode = this.getProperty("exception.vendor_code");
        if (StringUtil.isEmpty(vendorCode)) {
            return 0;
        }
        try {
            return StringUtil.parseInt(vendorCode, 0);
        }
        catch (Exception codedException2) {
            return 0;
        }
    }

    public String getMessage() {
        return this.message;
    }

    public String getDetail() {
        return this.detail;
    }

    public String getProperty(String name) {
        if (this.properties.containsKey(name)) {
            return this.properties.get(name);
        }
        return null;
    }

    public Iterable<String> propertyNames() {
        return this.properties.keySet();
    }

    public Map<String, String> getProperties() {
        return new HashMap<String, String>(this.properties);
    }

    /**
     * Writes the category, then the code in hex inside brackets only when it is nonzero, then the
     * message. Verbose output adds the detail and one indented "name: value" line per property,
     * each preceded by CRLF.
     */
    public void appendTo(StringBuilder stringBuilder, boolean verbose) {
        stringBuilder.append(this.getCategory().toString());
        if (this.code != 0) {
            stringBuilder.append(" [").append(StringUtil.toHexString(this.getCode(), false)).append("]");
        }
        stringBuilder.append(" ").append(this.getMessage());
        if (verbose) {
            if (this.detail != null) {
                stringBuilder.append("\r\n").append(this.getDetail());
            }
            for (String name : this.propertyNames()) {
                String value = this.properties.get(name);
                // A CR or LF would break the one-line-per-property layout, so such a value is
                // Base64url-encoded and marked; if encoding throws, the raw value is written
                // instead.
                if (value.contains("\r") || value.contains("\n")) {
                    try {
                        value = "(encoded) " + StringUtil.encodeBase64UrlString(value);
                    }
                    catch (Exception clientException) {}
                }
                stringBuilder.append("\r\n").append("  ");
                stringBuilder.append(name).append(": ").append(value);
            }
        }
    }

    public String describe(boolean verbose) {
        StringBuilder stringBuilder = new StringBuilder();
        this.appendTo(stringBuilder, verbose);
        return stringBuilder.toString();
    }

    /**
     * Starts with category DATA_SOURCE, code 0 and the throwable's message. The detail defaults to
     * the Builder constructor's caller, which is this method, and is replaced by the throwable's
     * top frame when one exists.
     */
    public static Builder fromThrowable(Throwable throwable) {
        String location = ErrorDetails.locationOf(throwable);
        Builder builder = new Builder().setCategory(ErrorCategory.DATA_SOURCE).setCode(0).setMessage(StringUtil.getMessage(throwable));
        if (throwable instanceof CodedException2) {
            // Keeps the error code as the exception.code property; putProperty drops it when the
            // code is null.
            builder.putProperty("exception.code", ((CodedException2)throwable).getErrorCode());
        }
        if (!StringUtil.isEmpty(location)) {
            builder.setDetail(location);
        }
        return builder;
    }

    public static class Builder {
        private static final Object[] EMPTY_ARGS = new Object[0];
        /**
         * This is the single instance that every setter mutates and that build returns, so one
         * Builder should produce one error.
         */
        private ErrorDetails error = new ErrorDetails();
        private boolean codeSet;
        private boolean categorySet;

        public Builder() {
            // Records the frame that created this Builder as the default detail; setDetail
            // overrides it.
            this.error.detail = ErrorDetails.callerLocation(1);
        }

        public Builder setDetail(String detail) {
            this.error.detail = detail;
            return this;
        }

        public Builder setCategory(ErrorCategory category) {
            this.categorySet = true;
            this.error.category = category;
            return this;
        }

        public Builder setCode(int code) {
            this.codeSet = true;
            this.error.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.error.message = message;
            return this;
        }

        public Builder setFormattedMessage(String format, Object ... args) {
            this.error.message = StringUtil.formatMessage(format, true, args);
            return this;
        }

        public Builder setMessageFormat(PropertyResolver propertyResolver, String format, Object ... args) {
            this.error.message = MessageFormatter.format(propertyResolver, format, args);
            return this;
        }

        public Builder setLocalizedMessage(PropertyResolver messages, String key) {
            // Delegates with no format arguments, so the key is formatted with an empty argument
            // array.
            return this.setMessageFormat(messages, key);
        }

        public Builder setLocalizedFormattedMessage(PropertyResolver messages, String key, Object ... args) {
            return this.setMessageFormat(messages, key, args);
        }

        public Builder putProperty(String name, String value) {
            // Skips null values so the property table never holds null; putNonEmptyProperty also
            // skips whatever StringUtil.isEmpty rejects.
            if (value != null) {
                this.error.properties.put(name, value);
            }
            return this;
        }

        public Builder putNonEmptyProperty(String name, String value) {
            if (!StringUtil.isEmpty(value)) {
                this.error.properties.put(name, value);
            }
            return this;
        }

        public ErrorDetails build() {
            // A category set explicitly always wins. Otherwise code 0 maps to DATA_SOURCE and any
            // other code goes through categoryFromCode, so a code whose high word is 2 gives TLS.
            if (!this.codeSet) {
                this.error.code = 0;
            }
            if (!this.categorySet) {
                if (this.error.code == 0) {
                    this.error.category = ErrorCategory.DATA_SOURCE;
                } else {
                    this.error.category = ErrorDetails.categoryFromCode(this.error.code);
                }
            }
            return this.error;
        }

        public ErrorDetails buildWithDefaultCategory() {
            // Unlike build, ignores the code and fills only a null category, using RSB.
            if (this.error.category == null) {
                this.error.category = ErrorCategory.RSB;
            }
            return this.error;
        }
    }
}
