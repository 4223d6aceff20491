package SelveVik;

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
}
