/*
 * Holds the seven delimiter characters of a delimited document and tests or escapes characters
 * against them. The value '\0' marks a delimiter as unset, so reset clears them all and isEmpty
 * checks that every one is unset. The generic fields can also be reached through EDI names.
 * escapeInto writes a value with each delimiter preceded by the release character.
 */
package SelveVik;

public class DelimiterSettings extends EncodingBase {
 
	private char quote;
	private char separator;
	private char newline;
	private char comment;
	private char terminator;
	private char escape;
	private char alternate;

	public DelimiterSettings() {
		reset();
	}

	public void reset() {
		quote = '\0';
		separator = '\0';
		newline = '\0';
		comment = '\0';
		terminator = '\0';
		escape = '\0';
		alternate = '\0';
	}

	public char getEscape() {
		return escape;
	}

	public void setEscape(char d) {
		this.escape = d;
	}

	public char getTerminator() {
		return terminator;
	}

	public void setTerminator(char d) {
		this.terminator = d;
	}

	public char getNewline() {
		return newline;
	}

	public void setNewline(char d) {
		this.newline = d;
	}

	public char getComment() {
		return comment;
	}

	public void setComment(char d) {
		this.comment = d;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char d) {
		this.separator = d;
	}

	public char getQuote() {
		return quote;
	}

	public void setQuote(char c) {
		this.quote = c;
	}

	public char getAlternate() {
		// An unset alternate reads as the separator, so isSpecial and isSpecialChar then test the
		// separator twice instead of matching '\0'.
		return (alternate == '\0') ? getSeparator() : alternate;
	}

	public void setAlternate(char c) {
		this.alternate = c;
	}

	public boolean isSpecial(char c) {
		return isQuoteChar(c) || c == getSeparator() || c == getTerminator() || c == getAlternate();
	}

	public boolean isEmpty() {
		return (quote == '\0') && (separator == '\0') && (newline == '\0') && (comment == '\0') && (terminator == '\0') && (escape == '\0') && (alternate == '\0');
	}

	public boolean isControl(char c) {
		return isNewline(c) || isSpecial(c);
	}

	public boolean isCommentLike(char c) {
		return isComment(c) || isControl(c);
	}

	public boolean isQuoteChar(char c) {
		// When no quote is set, carriage return and line feed count as quote characters instead.
		return (c == getQuote()) || (getQuote() == '\0' && (c == '\r' || c == '\n'));
	}

	public boolean isEscape(char c) {
		return c == getEscape();
	}

	public boolean isNewline(char c) {
		return c == getNewline();
	}

	public boolean isComment(char c) {
		return c == getComment();
	}

	public boolean isSpecialChar(char c) {
		// Unlike isSpecial, this also counts escape, newline and comment. Unset fields hold '\0',
		// so a NUL in the data matches whenever quote, separator, terminator, escape, newline or
		// comment is unset.
		return (c == getQuote()) || (c == getSeparator()) || (c == getTerminator()) || (c == getEscape()) || (c == getNewline()) || (c == getComment()) || (c == getAlternate());
	}

	public void escapeInto(String data, StringBuilder results) {
		if (data == null)
			return;

		int len = data.length();

		for (int i = 0; i < len; i++) {
			char ch = data.charAt(i);

			// The release character is itself a delimiter, so it gets doubled. Example: with '?'
			// as release and '+' as separator, a?b is written a??b and a+b is written a?+b.
			if (isSpecialChar(ch)) {
				if (getEscape() == '\0') {
					String msg = "A delimiter is present in the document (" + ch + "), but no release character has been set, or this standard does not support it. If the standard allows for a release character, define it, or remove the delimiter (" + ch + ") from the values to translate this document.";
					// Error 1099 is raised at the first delimiter found, and the characters before
					// it have already been appended to results by then.
					throw new ProtocolException(1099, msg);
				}

				results.append(getEscape());
			}

			results.append(ch);
		}
	}

	public void copyFrom(DelimiterSettings source) {
		// Copies the base class state first and then each raw field, so an unset alternate stays
		// unset rather than taking the separator's value.
		super.copyFrom(source);
		this.quote = source.quote;
		this.separator = source.separator;
		this.newline = source.newline;
		this.comment = source.comment;
		this.terminator = source.terminator;
		this.escape = source.escape;
		this.alternate = source.alternate;
	}

	// The EDI names of the delimiters (as the handlers set them: X12 '~' '*' '>' '^', EDIFACT
	// '\'' '+' ':' '*' '?', HL7 '\r' '|' '^' '~' '\\' with '&' as the subcomponent).
	public char getSegmentDelimiter() { return getQuote(); }
	public void setSegmentDelimiter(char c) { setQuote(c); }
	public char getElementDelimiter() { return getSeparator(); }
	public void setElementDelimiter(char c) { setSeparator(c); }
	public char getComponentDelimiter() { return getNewline(); }
	public void setComponentDelimiter(char c) { setNewline(c); }
	public char getRepetitionChar() { return getTerminator(); }
	public void setRepetitionChar(char c) { setTerminator(c); }
	public char getReleaseChar() { return getEscape(); }
	public void setReleaseChar(char c) { setEscape(c); }

	/** Appends the value with every delimiter in it released. */
	public void appendFormatted(String data, StringBuilder results) {
		escapeInto(data, results);
	}
}
