package SelveVik;

import java.util.ArrayList;

/**
 * Reads the privilege list of a GRANT or REVOKE statement, up to the ON keyword, which it leaves
 * for the caller. A privilege of several words, such as ALL PRIVILEGES, is kept as one name with
 * its words separated by single spaces.
 */
final class PrivilegeListParser
{
	private final SqlTokenReader tokenStream;
	private final ArrayList<String> privileges;

	public PrivilegeListParser(SqlTokenReader reader, ArrayList<String> privileges)
	{
		this.tokenStream = reader;
		this.privileges = privileges;
	}

	public void parse() throws Exception
	{
		StringBuilder name = new StringBuilder();
		while (true)
		{
			Token t = tokenStream.peekToken();
			if (t.isEmptyToken() || (t.matchesText("ON") && !t.quoted))
				break;
			tokenStream.nextToken();
			if (t.isSymbol(","))
			{
				add(name);
				continue;
			}
			if (name.length() > 0)
				name.append(' ');
			name.append(t.text);
		}
		add(name);
		if (privileges.isEmpty())
			throw tokenStream.syntaxError(ErrorChainFactory.format("Expected a privilege name."));
	}

	private void add(StringBuilder name)
	{
		if (name.length() == 0)
			return;
		privileges.add(name.toString());
		name.setLength(0);
	}
}
