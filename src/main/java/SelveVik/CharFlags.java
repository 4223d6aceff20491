package SelveVik;

/**
 * One character of a LIKE pattern. The constructor takes negated before optional.
 */
class CharFlags {

	private boolean negated;
	private boolean optional;
	private char symbol;

	public CharFlags(final char symbol, final boolean negated,
			final boolean optional) {
		this.symbol = symbol;
		this.optional = optional;
		this.negated = negated;
	}

	public char getSymbol() {
		return this.symbol;
	}

	public boolean isOptional() {
		return this.optional;
	}

	public boolean isNegated() {
		return this.negated;
	}

	/**
	 * An unescaped % or _ of a LIKE pattern (optional marks a character escaped by a backslash).
	 */
	public boolean isWildcard() {
		return !this.optional && (this.symbol == '%' || this.symbol == '_');
	}

	/**
	 * An unescaped _, which stands for exactly one character.
	 */
	public boolean isSingleCharWildcard() {
		return !this.optional && this.symbol == '_';
	}
}
