package SelveVik;

/**
 * Splits SQL text into {@link Token}s on demand. The position is the offset of the next character
 * to read, so a parser can note it and go back with setPosition. At the end of the text every read
 * gives {@link Token#EMPTY}. Comments are skipped, except MySQL hint comments (slash-star-bang),
 * which come back as Comment tokens holding the text after the slash-star.
 */
public class SqlTokenReader {

	private static final String[] MULTI_CHAR_OPERATORS = { "<=>", "<=", ">=", "<>", "!=", "==", "||" };

	private final String text;
	private final SqlSyntaxOptions options;
	private int position;
	private Token lastToken = Token.EMPTY;
	private int parameterCount = 0;

	public SqlTokenReader(String text) {
		this(text, null);
	}

	public SqlTokenReader(String text, SqlSyntaxOptions options) {
		this.text = text == null ? "" : text;
		this.options = options == null ? SqlSyntaxOptions.DEFAULT : options;
		this.position = 0;
	}

	public String getText() {
		return text;
	}

	public SqlSyntaxOptions getOptions() {
		return options;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = Math.max(0, Math.min(position, text.length()));
	}

	/** Counts one more "?" marker of the text and gives its number, from 1. */
	public int nextParameterNumber() {
		return ++parameterCount;
	}

	/**
	 * The token that the last nextToken call returned.
	 */
	public Token getLastToken() {
		return lastToken;
	}

	public boolean isAtEnd() {
		return skipBlanks(position) >= text.length();
	}

	public Token nextToken() throws Exception {
		int[] end = new int[1];
		Token token = scan(position, end);
		position = end[0];
		lastToken = token;
		return token;
	}

	public Token next() throws Exception {
		return nextToken();
	}

	public Token peekToken() throws Exception {
		return scan(position, new int[1]);
	}

	public Token current() throws Exception {
		return peekToken();
	}

	/**
	 * The next count tokens without reading them; past the end the array holds Token.EMPTY.
	 */
	public Token[] peekTokens(int count) throws Exception {
		Token[] tokens = new Token[count];
		int[] end = { position };
		for (int i = 0; i < count; i++)
			tokens[i] = scan(end[0], end);
		return tokens;
	}

	/**
	 * Reads the next token, which must match the given text ignoring case.
	 */
	public Token skipToken(String expected) throws Exception {
		Token token = nextToken();
		if (!token.matchesText(expected))
			throw syntaxError(FunctionErrorMessages.format("Expected {0} but found {1}.", expected,
					token.isEmptyToken() ? "end of statement" : token.text));
		return token;
	}

	public Token expectToken(String expected) throws Exception {
		return skipToken(expected);
	}

	public Token expect(String expected) throws Exception {
		return skipToken(expected);
	}

	/**
	 * Reads the next token, which must be an identifier, quoted or not.
	 */
	public Token nextIdentifier() throws Exception {
		Token token = nextToken();
		if (token.type != TokenType.Identifier && token.type != TokenType.Keyword)
			throw syntaxError(FunctionErrorMessages.format("Expected an identifier but found {0}.",
					token.isEmptyToken() ? "end of statement" : token.text));
		return token;
	}

	public ErrorChainException syntaxError(String message) {
		return new ErrorChainException(new ErrorDetails.Builder().setCategory(ErrorCategory.SQL)
				.setMessage(message).putProperty("position", String.valueOf(position)).build());
	}

	/**
	 * Adds the current position to an error found while parsing.
	 */
	public ErrorChainException error(CodedException2 cause) {
		return ErrorChainException.wrap(cause, new ErrorDetails.Builder().setCategory(ErrorCategory.SQL)
				.setMessage(cause.getMessage()).putProperty("position", String.valueOf(position)).build());
	}

	private int skipBlanks(int i) {
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
				while (i < n && text.charAt(i) != '\n' && text.charAt(i) != '\r')
					i++;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*'
					&& !(i + 2 < n && text.charAt(i + 2) == '!')) {
				int close = text.indexOf("*/", i + 2);
				i = close < 0 ? n : close + 2;
			} else {
				break;
			}
		}
		return i;
	}

	/**
	 * Reads one token starting at from; end[0] receives the offset after it.
	 */
	private Token scan(int from, int[] end) throws Exception {
		int n = text.length();
		int i = skipBlanks(from);
		if (i >= n) {
			end[0] = n;
			return Token.EMPTY;
		}
		char c = text.charAt(i);

		// MySQL hint comment
		if (c == '/' && text.startsWith("/*!", i)) {
			int close = text.indexOf("*/", i + 2);
			int stop = close < 0 ? n : close;
			end[0] = close < 0 ? n : close + 2;
			return new Token(text.substring(i + 2, stop), TokenType.Comment);
		}

		// string literals, with an optional introducer such as N'...' or _utf8'...'
		for (String introducer : options.getIntroducers()) {
			int k = i + introducer.length();
			if (k < n && text.charAt(k) == '\'' && text.regionMatches(true, i, introducer, 0, introducer.length()))
				return readString(k, end);
		}
		if (c == '\'')
			return readString(i, end);

		// quoted identifiers
		if (c == '"' || c == '`' || c == '[') {
			char close = c == '[' ? ']' : c;
			StringBuilder sb = new StringBuilder();
			int k = i + 1;
			while (k < n) {
				char d = text.charAt(k);
				if (d == close) {
					// a doubled closing quote stands for itself
					if (k + 1 < n && text.charAt(k + 1) == close) {
						sb.append(close);
						k += 2;
						continue;
					}
					break;
				}
				sb.append(d);
				k++;
			}
			if (k >= n)
				throw syntaxError(FunctionErrorMessages.format("Unterminated quoted identifier at position {0}.", i));
			end[0] = k + 1;
			return new Token(sb.toString(), true, String.valueOf(c), String.valueOf(close), TokenType.Identifier);
		}

		// numbers
		if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))))
			return readNumber(i, end);

		// parameters
		for (String marker : options.getParameterMarkers()) {
			if (!text.startsWith(marker, i))
				continue;
			int k = i + marker.length();
			if (marker.equals("?")) {
				end[0] = k;
				return Token.PARAMETER;
			}
			if (k < n && isNameChar(text.charAt(k), true)) {
				while (k < n && isNameChar(text.charAt(k), true))
					k++;
				end[0] = k;
				return new Token(text.substring(i, k), TokenType.Parameter);
			}
		}

		// names
		if (isNameChar(c, false)) {
			int k = i;
			while (k < n && isNameChar(text.charAt(k), false))
				k++;
			end[0] = k;
			String word = text.substring(i, k);
			if (word.equalsIgnoreCase("NULL"))
				return new Token(word, TokenType.Null);
			if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
				return new Token(word, TokenType.Bool);
			return new Token(word, TokenType.Identifier);
		}

		end[0] = i + 1;
		switch (c) {
			case '(':
				return Token.OPEN_PAREN;
			case ')':
				return Token.CLOSE_PAREN;
			case '.':
				return Token.DOT;
			case '{':
				return Token.ESC_OPEN;
			case '}':
				return Token.ESC_CLOSE;
			case ';':
				return Token.SEMICOLON;
		}
		if (options.getOperatorChars().indexOf(c) >= 0) {
			for (String op : MULTI_CHAR_OPERATORS) {
				if (text.startsWith(op, i)) {
					end[0] = i + op.length();
					return new Token(op, TokenType.Operator);
				}
			}
		}
		return new Token(String.valueOf(c), TokenType.Operator);
	}

	private Token readString(int quote, int[] end) throws Exception {
		int n = text.length();
		Character escape = options.getEscapeCharacter();
		StringBuilder sb = new StringBuilder();
		int k = quote + 1;
		while (k < n) {
			char d = text.charAt(k);
			if (d == '\'') {
				if (k + 1 < n && text.charAt(k + 1) == '\'') {
					sb.append('\'');
					k += 2;
					continue;
				}
				end[0] = k + 1;
				return new Token(sb.toString(), true, "'", "'", TokenType.Str);
			}
			// the escape character only escapes a quote or itself; elsewhere it is kept as it is
			if (escape != null && d == escape.charValue() && k + 1 < n
					&& (text.charAt(k + 1) == '\'' || text.charAt(k + 1) == d)) {
				sb.append(text.charAt(k + 1));
				k += 2;
				continue;
			}
			sb.append(d);
			k++;
		}
		throw syntaxError(FunctionErrorMessages.format("Unterminated string literal at position {0}.", quote));
	}

	private Token readNumber(int i, int[] end) {
		int n = text.length();
		int k = i;
		while (k < n && Character.isDigit(text.charAt(k)))
			k++;
		if (k < n && text.charAt(k) == '.') {
			k++;
			while (k < n && Character.isDigit(text.charAt(k)))
				k++;
		}
		if (k < n && (text.charAt(k) == 'e' || text.charAt(k) == 'E')) {
			int e = k + 1;
			if (e < n && (text.charAt(e) == '+' || text.charAt(e) == '-'))
				e++;
			if (e < n && Character.isDigit(text.charAt(e))) {
				while (e < n && Character.isDigit(text.charAt(e)))
					e++;
				k = e;
			}
		}
		end[0] = k;
		return new Token(text.substring(i, k), TokenType.Number);
	}

	private static boolean isNameChar(char c, boolean inParameter) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || (inParameter && c == '@');
	}
}
