/*
 * Reads an optional TABLE, FUNCTION or PROCEDURE keyword and records the kind; the token is
 * consumed only when it matches.
 */
package SelveVik;

final class ObjectTypeParser {
	
	private final SqlTokenReader lexer;
	/**
	 * Stays TABLE when no keyword is present.
	 */
	private RoutineKind pt = RoutineKind.TABLE;
	
	public ObjectTypeParser(SqlTokenReader lx) {
		this.lexer = lx;
	}
	
	public void parse() throws Exception {
		// Peeking leaves a non-matching token for the next parser.
		Token t = this.lexer.peekToken();
		if(t.matchesText("TABLE")) {
			this.pt = RoutineKind.TABLE;
			this.lexer.nextToken();
		} else if(t.matchesText("FUNCTION")) {
			this.pt = RoutineKind.FUNCTION;
			this.lexer.nextToken();
		} else if(t.matchesText("PROCEDURE")) {
			this.pt = RoutineKind.PROCEDURE;
			this.lexer.nextToken();
		}
	}

	public RoutineKind getKind() {
		return this.pt;
	}
}
