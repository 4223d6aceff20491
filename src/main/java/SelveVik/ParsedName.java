package SelveVik;

public class ParsedName
{
    public final int matchType;
    public final String localPart;
    public final String fullText;
    public final String suffix;

    public ParsedName(int matchType, String localPart, String fullText, String suffix)
    {
        this.matchType = matchType;
        this.localPart = localPart;
        this.fullText = fullText;
        this.suffix = suffix;
    }

    // match types: 0 any name, 1 whole text, 2 text at start, 3 text at end, 4 text inside, 5 other pattern
    public static ParsedName parse(String tableColumnPattern, String fieldPath, boolean bUseLike)
    {
        if (tableColumnPattern == null)
            return new ParsedName(0, null, null, fieldPath);

        if (!bUseLike)
        {
            return new ParsedName(1, tableColumnPattern, tableColumnPattern, fieldPath);
        }

        LikePatternParser parser = new LikePatternParser(tableColumnPattern);
        CharFlags[] flags = parser.tokenize();
        String text = parser.unescape();

        int matchType;
        // flags.length is read before the null check on the next line.
        int len = flags.length;
        if (flags == null || flags.length == 0)
            return new ParsedName(0, null, null, fieldPath);

        String localName;

        if (flags.length == 1)
        {
            if (flags[0].isWildcard())
            {
                matchType = 0;
                localName = null;
            } else
            {
                matchType = 1;
                localName = text;
            }
        } else
        {
            int textLen = text.length();

            // Only a multi-character wildcard at either end counts for types 2 to 4; a
            // single-character wildcard anywhere needs the general pattern type 5.
            boolean startWild = flags[0].isWildcard() && !flags[0].isSingleCharWildcard();
            boolean endWild = flags[len - 1].isWildcard() && !flags[len - 1].isSingleCharWildcard();

            boolean hasMidWild = flags[0].isSingleCharWildcard() || flags[len - 1].isSingleCharWildcard();

            // Any wildcard between the first and last token forces the general pattern type 5.
            for (int i = 1; i < len - 1; i++)
            {
                CharFlags flag = flags[i];
                if (!flag.isWildcard())
                    continue;

                hasMidWild = true;
            }

            if (hasMidWild)
            {
                matchType = 5;
                localName = text;
            } else
            {
                if (startWild && endWild)
                {
                    matchType = 4;
                    // The substring bounds assume each end wildcard is exactly one character of
                    // text. For example, "%ab%" gives localPart "ab", and "ab%" gives "ab".
                    localName = text.substring(1, textLen - 1);
                } else if (startWild)
                {
                    matchType = 3;
                    localName = text.substring(1, textLen);
                } else if (endWild)
                {
                    matchType = 2;
                    localName = text.substring(0, textLen - 1);
                } else
                {
                    matchType = 1;
                    localName = text;
                }
            }
        }

        // A type 5 pattern keeps its escapes, so an escaped % or _ stays literal when it is matched.
        return new ParsedName(matchType, localName, matchType == 5 ? tableColumnPattern : text, fieldPath);
    }
}
