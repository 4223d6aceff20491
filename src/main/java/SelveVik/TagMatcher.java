package SelveVik;

/**
 * The script tags whose body text is their own content (print, info, setm), so the script
 * parser prints no text inside them.
 */
final class TagMatcher
{
	static final TagMatcher instance = new TagMatcher(OutputElement.tag, InfoElement.INFO_TAG, SetTag.TAGS);

	private final PrefixedNames[] names;

	private TagMatcher(PrefixedNames... names)
	{
		this.names = names;
	}

	public boolean matches(String name)
	{
		for (int i = 0; i < names.length; i++)
			if (names[i].matches(name))
				return true;
		return false;
	}
}
