package SelveVik;

import java.util.regex.Pattern;

/**
 * Rewrites column names for a target that declares an identifier pattern (IDENTIFIER_PATTERN in
 * SYS_SQLINFO). The pattern is read as the characters an identifier may not hold: each run that
 * it matches becomes an underscore, e.g. pattern "[^A-Za-z0-9_]" turns "Unit Price" into
 * "Unit_Price".
 */
class ColumnNameSanitizer
{
	private final Pattern pattern;

	public ColumnNameSanitizer( String pattern )
	{
		this.pattern = Pattern.compile( pattern );
	}

	public String transform( String name )
	{
		if ( name == null ) return null;
		return pattern.matcher( name ).replaceAll( "_" );
	}
}
