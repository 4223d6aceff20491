/*
 * Holds one XML namespace prefix, its URI and the declaration text built from them. declarePrefix
 * builds the declaration from the two parts, and parseDeclaration splits declaration text back
 * into its parts. Both reset all fields first, so any rejected input leaves prefix, uri and
 * declaration all null.
 */
package SelveVik;

class XmlNamespaceDeclaration
{
	public XmlNamespaceDeclaration()
	{
		this.prefix = null;
		this.declaration = null;
		this.uri = null;
	}

	public XmlNamespaceDeclaration(String prefixUri)
	{
		this();
		parseDeclaration(prefixUri);
	}

	public String declarePrefix(String prefix, String uri)
	{
		reset();

		if (prefix == null || uri == null || prefix.equals("") || uri.equals(""))
			return null;

		this.prefix = prefix;
		this.uri = uri;
		this.declaration = "xmlns:" + this.prefix + "=\"" + this.uri + "\"";

		return this.declaration;
	}

	private void reset()
	{
		this.prefix = null;
		this.uri = null;
		this.declaration = null;
	}

	public void parseDeclaration(String decl)
	{
		this.reset();
		if (decl == null || decl.equals(""))
			return;

		int length = decl.length();
		// The text must start with "xmlns:" and have at least one character after it.
		if (length <= 6 || !decl.substring(0, 6).equals("xmlns:"))
			return;

		boolean readPrefix = true;
		for (int i = 6; i < length; i++)
		{
			char ch = decl.charAt(i);

			// At '=', a following quote is skipped and the length is cut by one, which drops the
			// last character as the closing quote. For example, xmlns:Ab="u" gives prefix "ab" and
			// URI "u".
			if (ch == '=')
			{
				if (decl.charAt(i + 1) == '\"')
				{
					++i;
					// leave out the closing quote
					--length;
				}
				readPrefix = false;
				continue;
			}

			if (readPrefix)
			{
				if (this.prefix == null)
					this.prefix = "";

				// ASCII capitals in the prefix are lowercased. Any character other than a letter
				// or digit stops parsing, which leaves uri null.
				if ('A' <= ch && ch <= 'Z')
					this.prefix += (char) (ch + ('a' - 'A'));
				else if (('a' <= ch && ch <= 'z') || ('0' <= ch && ch <= '9'))
					this.prefix += ch;
				else
					break;
			}
			else
			{
				if (this.uri == null)
					this.uri = "";

				this.uri += ch;
			}
		}

		// For example, "xmlns:a" has no '=', so uri stays null and everything is reset.
		if (this.prefix == null || this.uri == null)
		{
			this.reset();
			return;
		}

		this.declaration = "xmlns:" + this.prefix + "=\"" + this.uri + "\"";
	}

	String prefix;

	String uri;

	String declaration;
};
