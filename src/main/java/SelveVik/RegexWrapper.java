/*
 * Compiles a regular expression from option bits into Java pattern flags and hands out matchers
 * wrapped in RegexCursor.
 */
package SelveVik;

class RegexWrapper {
  private int flags = 0;
  private java.util.regex.Pattern pattern = null;

  public RegexWrapper(String text) {
    this(text, 0);
  }

  public RegexWrapper(String text, int options) {
    this.flags = 0;
    if ((options & 1) == 1) {
      this.flags |= java.util.regex.Pattern.DOTALL;  // Microsoft's "Single-Line" mode is Pattern.DOTALL in Java.
    }
    else if ((options & 2) == 2) {
      this.flags |= java.util.regex.Pattern.MULTILINE;  // Microsoft's "Multi-Line" mode is Pattern.MULTILINE in Java.
    }
    if ((options & 4) == 4) {
      this.flags |= java.util.regex.Pattern.CASE_INSENSITIVE;
    }
    this.pattern = java.util.regex.Pattern.compile(text, this.flags);
  }

  public RegexCursor createMatcher(String input) {
    return new RegexCursor(input, this.pattern.matcher(input));
  }
}
