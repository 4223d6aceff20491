/*
 * Supplies message text to MessageFormatter and acts as a set of static factories for the
 * exceptions used across the package. A single instance, built once in the static initializer,
 * holds a table that maps English message ids to alternative text. resolve returns that text for
 * the MessageFormatter.japaneseLanguage domain and otherwise returns the id itself. The remaining
 * create and wrap overloads pass straight through to ErrorBuilder or to newException.
 */
package SelveVik;

import java.util.Hashtable;

public class ErrorFactory implements PropertyResolver {
    public static ErrorFactory instance;
    /**
     * Keys are English message templates with {0}-style placeholders; values keep the same
     * placeholder numbers, sometimes in a different order, so formatting fills them by index.
     */
    private Hashtable<String, String> messages;
    
    static {
        ErrorFactory.instance = new ErrorFactory();
    }
    
    protected ErrorFactory() {
        this.messages = null;
        (this.messages = new Hashtable<String, String>()).put("The field {0} is required to have a value in order to execute {1}.", "{1} \u3092\u5b9f\u884c\u3059\u308b\u306b\u306f\u3001\u30d5\u30a3\u30fc\u30eb\u30c9 {0} \u306b\u5024\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002");
        this.messages.put("The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", "\u64cd\u4f5c{0}\u306f\u3001\u5c5e\u6027{1}\u306e\u305f\u3081\u306b\u4ee5\u4e0b\u306e\u3044\u305a\u308c\u304b\u3092\u5fc5\u8981\u3068\u3057\u307e\u3059\u3002\u6709\u52b9\u5024:{2}");
        this.messages.put("The operation {0} expects a single value for the attribute {1}. More than one value was provided.", "\u64cd\u4f5c{0}\u306f\u3001\u5c5e\u6027{1}\u306e\u305f\u3081\u306b1\u3064\u306e\u307f\u306e\u5024\u3092\u5fc5\u8981\u3068\u3057\u307e\u3059\u30021\u3064\u4ee5\u4e0a\u306e\u5024\u304c\u6307\u5b9a\u3055\u308c\u307e\u3057\u305f\u3002");
        this.messages.put("At least one attribute matching {0} is required to call the operation {1}.", "\u64cd\u4f5c{1}\u3092\u547c\u3073\u51fa\u3059\u306b\u306f\u3001{0}\u306b\u4e00\u81f4\u3059\u308b\u6700\u4f4e1\u3064\u306e\u5c5e\u6027\u304c\u5fc5\u8981\u3067\u3059\u3002");
    }
    
    @Override
    public String resolve(final String domainName, final String messageID) {
        String resolved = messageID;
        // Any other domain, an id missing from the table, or an empty entry leaves the id as the
        // text.
        if (domainName.equals(MessageFormatter.japaneseLanguage)) {
            final String fallback = this.messages.get(messageID);
            if (!StringUtil.isEmpty(fallback)) {
                resolved = fallback;
            }
        }
        return resolved;
    }
    
    public static CodedException2 newException(final String domain, final String messageId, final Object... msgParameters) {
        // Resolution goes through the shared instance, so ids found in its table get the
        // alternative text for the matching domain.
        return MessageFormatter.createException(ErrorFactory.instance, domain, messageId, msgParameters);
    }

    // The error-raising forms many callers use; ErrorBuilder builds the exceptions.
    public static ErrorChainException create(ErrorCategory category, String format, Object... parameters) {
        return ErrorBuilder.create(category, format, parameters);
    }

    public static ErrorChainException create(ErrorCategory category, int errorCode, String format, Object... parameters) {
        return ErrorBuilder.create(category, errorCode, format, parameters);
    }

    // Operation names its errors by its operation key as the domain.
    public static CodedException2 create(String domain, String format, Object... parameters) {
        return newException(domain, format, parameters);
    }

    /**
     * Gives the same result as the two overloads that follow; all three delegate to
     * ErrorBuilder.wrap.
     */
    public static CodedException2 createFromException(Exception cause, ErrorCategory category) {
        return ErrorBuilder.wrap(cause, category);
    }

    public static CodedException2 create(Exception cause, ErrorCategory category) {
        return ErrorBuilder.wrap(cause, category);
    }

    public static CodedException2 wrap(Exception cause, ErrorCategory category) {
        return ErrorBuilder.wrap(cause, category);
    }
}
