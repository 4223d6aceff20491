/*
 * Parses a create statement from a token reader. It reads a scope keyword (DATABASE or USER) and
 * an optional IF clause, then a name. For USER it then reads a single PASSWORD option after
 * IDENTIFIED BY, and for DATABASE a comma-separated list of name = value options. The parsed
 * values are exposed through getters and copied by clone.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class CreateStatement extends ResultNode
{
	private KeystoreScope type;
	private String name;
	private boolean ifNotExists = false;
	private CloneableList<NameValuePair> options = new CloneableList<>();

	public CreateStatement() {
		super(null);
	}

	public CreateStatement(SqlTokenReader reader) throws Exception {
		super(null);

		// Any first token other than DATABASE or USER is a syntax error that reports the token
		// text and the reader position.
		Token token = reader.nextToken();
		if (token.matchesText("DATABASE"))
			this.type = KeystoreScope.DATABASE;
		else if (token.matchesText("USER"))
			this.type = KeystoreScope.USER;
		else {
			throw reader.syntaxError(ErrorChainFactory.format("Unknown token {0} encountered during parsing at position {1}",
								new Object[] { token.text, Integer.valueOf(reader.getPosition()) }));
		}

		token = reader.nextToken();
		// An IF token skips the following EXISTS token and sets ifNotExists.
		if (token.matchesText("IF")) {
			reader.skipToken("EXISTS");
			token = reader.nextToken();
			this.ifNotExists = true;
		}

		if (token.isEmptyToken()) {
			throw reader.syntaxError(ErrorChainFactory.format("Unknown token {0} encountered during parsing at position {1}",
								new Object[] { token.text, Integer.valueOf(reader.getPosition()) }));
		}

		this.name = token.text;

		if (this.type == KeystoreScope.USER) {
			NameValuePair option = new NameValuePair();
			option.name = "PASSWORD";
			// A peeked token starting with "@" is consumed. A lone "@" also consumes the token
			// after it, before IDENTIFIED BY is skipped.
			token = reader.peekToken();
			if (token.text.startsWith("@")) {
				reader.nextToken();
				if (token.text.equals("@"))
					reader.nextToken();
			}
			reader.skipToken("IDENTIFIED");
			reader.skipToken("BY");
			option.value = reader.nextToken().text;
			this.options.add(option);
		} else {
			// Each pass reads one name, skips "=", then reads the value. The loop ends when the
			// next token is not a comma, and a comma is consumed before the next pair. Only
			// VERSION has its name normalised to upper case.
			do {
				NameValuePair option = new NameValuePair();
				token = reader.nextToken();
				if (StringUtil.equalsIgnoreCase("VERSION", token.text))
					option.name = "VERSION";
				else {
					option.name = token.text;
				}

				reader.skipToken("=");
				option.value = reader.nextToken().text;
				this.options.add(option);
				token = reader.peekToken();
				if (!token.matchesText(","))
					break;
				token = reader.nextToken();
			}
			while (true);
		}
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception {
	}

	public boolean isIfNotExists() {
		return this.ifNotExists;
	}

	public KeystoreScope getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns the first option whose name matches ignoring case, or null when none matches.
	 */
	public NameValuePair getOption(String optionName) {
		for (NameValuePair option : options) {
			if (StringUtil.equalsIgnoreCase(option.name, optionName)) {
				return option;
			}
		}
		return null;
	}

	public List<String> getOptionNames() {
		ArrayList names = new ArrayList();
		for (NameValuePair option : this.options) {
			names.add(option.name);
		}
		return names;
	}

	@Override
	public Object clone() {
		// The copy gets a cloned options list, so adding options to it does not change this
		// statement's list.
		CreateStatement copy = new CreateStatement();
		copy.type = this.type;
		copy.name = this.name;
		copy.ifNotExists = this.ifNotExists;
		copy.options = ((CloneableList) this.options.clone());
		return copy;
	}
}
