/*
 * Compiles a regex once, with option bits mapped to java.util.regex flags. Each call to matcher()
 * wraps a fresh Matcher for its input in a RegexTokenizer.
 */
package SelveVik;

import java.util.regex.Pattern;

/**
 * Compiles a pattern once and creates matchers for input strings.
 */
class RegexMatcherFactory {
    private int flags = 0;
    private Pattern pattern = null;

    public RegexMatcherFactory(String pattern) {
        this(pattern, 0);
    }

    public RegexMatcherFactory(String pattern, int regexFlags) {
        flags = 0;
        // Bit 1 selects DOTALL, and bit 2 selects MULTILINE only when bit 1 is clear, so flags 3
        // give DOTALL alone. Bit 4 adds CASE_INSENSITIVE independently, so 5 gives DOTALL and
        // CASE_INSENSITIVE.
        if ((regexFlags & 1) == 1) {
            flags |= Pattern.DOTALL;
        } else if ((regexFlags & 2) == 2) {
            flags |= Pattern.MULTILINE;
        }
        if ((regexFlags & 4) == 4) {
            flags |= Pattern.CASE_INSENSITIVE;
        }
        // An invalid pattern throws PatternSyntaxException from this constructor.
        this.pattern = Pattern.compile(pattern, flags);
    }

    public RegexTokenizer matcher(String input) {
        // A Pattern can be shared, but each Matcher holds per-input state, so a new one is made on
        // every call.
        return new RegexTokenizer(input, this.pattern.matcher(input));
    }
}
