/*
 * Statement node parsed from TO pattern[, pattern ...] [WITH name value ...]; each pattern goes to
 * aliases and each WITH pair to options.
 */
package SelveVik;

final class ToWithClause extends AbstractStatementBase {
	private CloneableList<NameValuePair> options = new CloneableList<NameValuePair>();

	public ToWithClause() {
	}

	public ToWithClause(SqlTokenReader aReader) throws Exception {
		super(aReader);
		LikeEscapeParser p;
		Token t;

		aReader.skipToken("TO");
		p = new LikeEscapeParser(aReader);

		// Reads patterns for as long as each one is followed by a comma.
		while (true) {
			p.parse();
			aliases.add(p.getPattern());
			t = aReader.peekToken();

			if (!t.matches(",")) {
				break;
			}

			aReader.nextToken();
		}

		t = aReader.peekToken();

		if (!t.matches("WITH")) {
			return;
		}

		aReader.nextToken();

		// Takes tokens two at a time, as a name and then a value, until the end of input; no
		// separator is expected between pairs.
		while (true) {
			NameValuePair param = new NameValuePair();
			param.name = aReader.nextToken().text;
			param.value = aReader.nextToken().text;
			options.add(param);
			t = aReader.peekToken();

			if (t.isEnd()) {
				break;
			}
		}
	}

	@Override
	public Object clone() {
		// The copy shares aliases, session, queryContext and names3 by reference, and starts with
		// empty options.
		ToWithClause tree = new ToWithClause();
		tree.aliases = this.aliases;
		tree.session = this.session;
		tree.queryContext = this.queryContext;
		tree.names3 = this.names3;
		return tree;
	}
}
