package SelveVik;

import java.util.Vector;

/**
 * Tokenizes path expressions; also analyzes if a string is a path expression or not. Path tokens
 * are obtained by splitting the expressions using the dot (.) separator, but accepts bracket
 * expressions like foo['bar'] = foo.bar etc. Expressions like attr[+3] are also supported.
 */
class PathIterator {

  private Vector<String> m_tokens = null;
  private int m_pos = 0;

  /** Initializes the tokenizer with the given expression. */
  public void setExpression(String path) {
    m_tokens = tokenize(path);
    m_pos = 0;
  }

  /** Returns the next token or null if the end of the list was reached. */
  public String nextToken() {
    if (m_tokens != null && hasNext()) {
      return m_tokens.get(m_pos++);
    } else {
      return null;
    }
  }

  /** Returns true if there are more tokens in the list. */
  public boolean hasNext() {
    return (m_tokens != null && m_pos < m_tokens.size());
  }

  /** Returns true if the given expression is a path expression. */
  public static boolean isPathExpression(String value) {
    if (StringUtil.isNullOrEmpty(value)) {
      return false;
    }

    // A leading dollar sign always marks a path, and a leading slash never does.
    if (value.charAt(0) == '$') {
      return true;
    } else if (value.charAt(0) == '/') {
      return false;
    }

    // try to detect bracket expression like foo['bar']
    //
    if ((value.indexOf("['") >= 0) && value.indexOf("']") > 0) {
      return true;
    }

    // dotted path like foo.bar
    //
    int pos = value.indexOf('.');

    // Needs a dot after the first character followed by something other than another dot or a
    // slash, so "a.b" is a path but "a..b", ".a" and "a./" are not.
    if (pos > 0 && value.length() > pos + 1 && value.charAt(pos + 1) != '.' && value.charAt(pos + 1) != '/') {
      return true;
    }

    return false;
  }

  /**
   * Splits the expression into path tokens.
   */
  private static Vector<String> tokenize(String value) {
    Vector<String> tokens = new Vector<String>();
    int index = 0;
    int chars = value.length();
    char lastChar = 0;
    char c = 0;

    // An empty expression yields no tokens; a null one throws at length().
    if (chars <= 0) {
      return tokens;
    }

    for (int i = 0; i < value.length(); i++) {
      c = value.charAt(i);

      switch (c) {
        // Quoted text is skipped so dots and brackets inside quotes do not split; an unclosed
        // quote is treated as a plain character.
        case '\'': {
          // skip to the closing quote, if there is one
          int close = i + 1;
          while (close < value.length() && value.charAt(close) != '\'') {
            close++;
          }

          if (close < value.length()) {
            i = close;
          }

          break;
        }
        case '[':
          if (i - index > 0) {
            tokens.add(StringUtil.substring(value, index, i));
          }

          index = i;

          break;
        case ']':

          // foo['bar']
          if (lastChar == '\'') {
            // For foo['bar'], index points at '[' so +2 and -1 remove the bracket and quotes,
            // giving bar.
            tokens.add(StringUtil.substring(value, index + 2, i - 1));
          } else {
            // foo[12]
            tokens.add(StringUtil.substring(value, index, i + 1));
          }

          index = i + 1;

          break;
        case '.':
          // Two dots in a row give a ".." token, for example a..b gives a, .., b.
          if (lastChar == '.') {
            tokens.add("..");
          } else if (i - index > 0) {
            tokens.add(StringUtil.substring(value, index, i));
          }

          index = i + 1;

          break;
        default:
          break;
      }

      lastChar = c;
    }

    // Adds the text after the last separator as the final token.
    if (index < value.length()) {
      tokens.add(StringUtil.substringFrom(value, index));
    }

    return tokens;
  }
}
