/*
 * Takes the next token as the pattern; only when an "@" token follows does it consume that token
 * and take the one after it as the wildcard, which otherwise stays "%".
 */
package SelveVik;

final class LikeEscapeParser
{
	private final SqlTokenReader tokenStream;
	private String pattern;
	private String wildcard = "%";

	public LikeEscapeParser(SqlTokenReader reader)
	{
		this.tokenStream = reader;
	}

	public String getPattern()
	{
		return pattern;
	}

	public String getWildcard()
	{
		return wildcard;
	}

	public void parse() throws Exception
	{
		pattern = tokenStream.nextToken().text;
		if(!tokenStream.peekToken().matchesText("@"))
			return;
		tokenStream.nextToken();
		wildcard = tokenStream.nextToken().text;
	}
}
