/*
 * Splits a member path into tokens and hands them out in order; setPath tokenizes and rewinds, and
 * until it is called hasNext is false and nextToken returns null. Dots separate tokens, two dots
 * in a row yield a ".." token, and bracketed parts become tokens of their own.
 */
package SelveVik;

class PathTokenizer {
  private java.util.Vector<String> pathTokens = null;
  private int tokenIndex = 0;

  public void setPath(String path) {
    pathTokens = tokenize(path);
    tokenIndex = 0;
  }

  public String nextToken() {
    if (pathTokens == null || !hasNext())
      return null;
    return pathTokens.get(tokenIndex++);
  }

  public boolean hasNext() {
    return (pathTokens != null) && (tokenIndex < pathTokens.size());
  }

  private static java.util.Vector<String> tokenize(String path) {
    java.util.Vector<String> tokens = new java.util.Vector<String>();

    int previousPosition = 0;
    int pathLen = path.length();
    char previousChar = '0';

    if (pathLen <= 0)
      return tokens;

    for (int i = 0; i < pathLen; i++) {
      char currentChar = path.charAt(i);

      switch (currentChar) {
        // For "a..b" the second dot emits "..", giving a, .., b; an empty segment before a dot
        // adds nothing.
        case '.':
          // by pass the '.'
          if (previousChar == '.') {
            tokens.add("..");
          } else if (i - previousPosition > 0) {
            tokens.add(EncodingUtils.substringRange(path, previousPosition, i));
          }
          previousPosition = i + 1;
          break;
        case '[':
          if (i - previousPosition > 0) {
            tokens.add(EncodingUtils.substringRange(path, previousPosition, i));
          }

          // place the starting quote of quoted identifier to position
          previousPosition = i;
          break;
        // A quoted part loses its bracket and quote pair, so "a.['b c'].[1]" yields a, b c, [1],
        // while an unquoted one keeps its brackets.
        case ']':
          // found quoted elements
          if (previousChar == '\'') {
            tokens.add(EncodingUtils.substringRange(path, previousPosition + 2, i - 1));
          } else {
            tokens.add(EncodingUtils.substringRange(path, previousPosition, i + 1));
          }
          previousPosition = i + 1;
          break;

      }
      previousChar = currentChar;
    }

    // Text after the last separator becomes the final token.
    if (previousPosition < pathLen) {
      tokens.add(EncodingUtils.substringFrom(path, previousPosition));
    }

    return tokens;
  }
}
