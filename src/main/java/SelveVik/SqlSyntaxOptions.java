package SelveVik;

/**
 * Base SQL dialect; the default methods describe a general dialect that subclasses override where
 * they differ.
 */
public abstract class SqlSyntaxOptions
{
    /**
     * Shared instance that keeps every default unchanged.
     */
    public static final SqlSyntaxOptions DEFAULT = new DefaultDialect();

    /**
     * Return the escape character used for string literals.
     * 
     * @return the string escape character.
     */
    public Character getEscapeCharacter()
    {
        return '\\';
    }

    /**
     * Return an array of string literal introducers.
     * 
     * @return string literal introducers, if any.
     */
    public String[] getIntroducers()
    {
        // A new array is returned on each call, so callers may change it without affecting later
        // calls.
        return new String[]{"_latin1","_utf8","N"};
    }

    /**
     * Return an array of parameter markers.
     * 
     * @return parameter markers, if any.
     */
    public String[] getParameterMarkers()
    {
        return new String[]{"?","@"};
    }

    /**
     * Get a string containing valid operator characters for the dialect.
     * @return A string of operators.
     */
    public String getOperatorChars()
    {
        return "!<=>*,+-%/|&";
    }

    /**
     * Return the default value token for this column.
     *
     * @param column information about the column.
     *
     * @return the default token.
     */
    public Token getDefaultValue(DdlColumnDefinition column) throws Exception
	{
        // By default no column has a default value token.
        return Token.EMPTY;
    }

    /**
     * Default SqlSyntaxOptions.
     */
    static final class DefaultDialect extends SqlSyntaxOptions
    {
    }
}
