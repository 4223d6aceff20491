package SelveVik;

/**
 * The generic kind of a lexical token.
 */
public enum TokenType {
	Identifier,
	Keyword,
	Str,
	Number,
	Bool,
	Null,
	Parameter,
	Operator,
	Open,
	Close,
	Dot,
	Delimiter,
	ESCInitiator,
	ESCTerminator,
	Comment
}
