/*
 * Matches a whole string against a wildcard pattern. '*' matches any run of characters and '?'
 * matches exactly one character. '[...]' matches one character from a set, which may contain
 * ranges, and '\' escapes the next character. Case folding is optional. All public entry points
 * end in matchCharsIgnoreCase.
 */
package SelveVik;

class WildcardMatcher
{
	public static boolean matches( String target, String wildcard )
	{
		return matchChars( target.toCharArray(), 0, wildcard.toCharArray(), 0 );
	}

	public static boolean matchesIgnoreCase( String target, String wildcard, boolean ignoreCase )
	{
		return matchCharsIgnoreCase( target.toCharArray(), 0, wildcard.toCharArray(), 0, ignoreCase );
	}

	public static boolean matchChars( char[] target, int iTarget, char[] wildcard, int iWildcard )
	{
		return matchCharsIgnoreCase( target, iTarget, wildcard, iWildcard, false );
	}

	public static boolean matchCharsIgnoreCase( char[] target, int iTarget, char[] wildcard, int iWildcard, boolean ignoreCase )
	{
		while( wildcard.length != iWildcard )
		{
			// Running out of target while pattern remains fails, unless the next pattern character
			// is '*'. This check also rejects a trailing '?' that has no character left to match.
			if( target.length == iTarget && wildcard[ iWildcard ] != '*' )
			{
				return false;
			}
			else if( wildcard[ iWildcard ] == '*' )
			{
				// A trailing '*' matches whatever target remains. Otherwise the rest of the
				// pattern is tried recursively at each target position, from the current one up to
				// the end of the target.
				iWildcard++;
				if( wildcard.length == iWildcard )
				{
					return true;
				}
				while( ! matchCharsIgnoreCase( target, iTarget, wildcard, iWildcard, ignoreCase ) )
				{
					if( target.length == iTarget )
					{
						return false;
					}
					iTarget++;
				}
				return true;
			}
			else if( wildcard[ iWildcard ] == '?' )
			{
				iWildcard++;
				iTarget++;
				continue;
			}
			else if( wildcard[ iWildcard ] == '[' )
			{
				iWildcard++;
				while( wildcard[ iWildcard ] != ']' && wildcard.length != iWildcard )
				{
					if( wildcard[ iWildcard ] == target[ iTarget ] || ( ignoreCase && Character.toUpperCase( wildcard[ iWildcard ] ) == Character.toUpperCase( target[ iTarget ] ) ) )
					{
						break;
					}
					else if( wildcard[ iWildcard + 1 ] == '-' )
					{
						if( wildcard.length <= iWildcard + 2 )
						{
							return false;
						}
						char c = wildcard[ iWildcard + 2 ];
						if( wildcard[ iWildcard ] <= target[ iTarget ] && c >= target[ iTarget ] )
						{
							break;
						}
						if( wildcard[ iWildcard ] >= target[ iTarget ] && c <= target[ iTarget ] )
						{
							break;
						}
						if( ignoreCase && ( inRange( wildcard[ iWildcard ], c, Character.toUpperCase( target[ iTarget ] ) ) || inRange( wildcard[ iWildcard ], c, Character.toLowerCase( target[ iTarget ] ) ) ) )
						{
							break;
						}
						iWildcard += 2;
					}
					iWildcard++;
				}
				// stopped before ']': a character of the set matched, so skip the rest of the set
				if( wildcard[ iWildcard ] != ']' )
				{
					while( wildcard[ iWildcard ] != ']' )
					{
						if( wildcard.length == iWildcard )
						{
							iWildcard--;
							break;
						}
						iWildcard++;
					}
					iWildcard++;
					iTarget++;
					continue;
				}
				return false;
			}
			else if( wildcard[ iWildcard ] == '\\' )
			{
				iWildcard++;
				if( wildcard.length == iWildcard )
				{
					return false;
				}
			}
			char a = wildcard[ iWildcard ];
			char b = target[ iTarget ];
			if( ignoreCase )
			{
				a = Character.toUpperCase( a );
				b = Character.toUpperCase( b );
			}
			if( a != b )
			{
				return false;
			}
			iWildcard++;
			iTarget++;
		}
		// A match also requires the whole target to be consumed.
		return ( target.length == iTarget );
	}

	private static boolean inRange( char from, char to, char t )
	{
		return ( from <= t && to >= t ) || ( from >= t && to <= t );
	}
}
