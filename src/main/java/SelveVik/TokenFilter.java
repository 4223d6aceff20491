/*
 * Masks sensitive values in text. filter applies, in order, a SensitiveDataMasker for each ignored
 * name, one for each token name passed in, and then every pair rule. Name rules are created on
 * first use and cached per format and name, with the format string mapped to a DataFormat by
 * parseFormat.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;

public class TokenFilter {
    public final static String NONE = null;
    public final static String[] TOKEN_KEYS = new String[] { "access_token", "refresh_token" };
    public final static String[] OAUTH_KEYS = new String[] { "oauth_token", "Authorization" };
    public final static String[] TOKEN_NAMES = new String[]{ "OAuthRefreshToken", "OAuthAccessToken", "OAuthVerifier", "PKCEVerifier" };

    private HashMap<String, SensitiveDataMasker> rules;
    private ArrayList<String> ignored;
    private ArrayList<SensitiveDataMasker> pairRules;

    public TokenFilter()
    {
        rules = new HashMap<String, SensitiveDataMasker>();
        ignored = new ArrayList<String>();
        pairRules = new ArrayList<SensitiveDataMasker>();
    }

    public void addIgnored(String ignoredString)
    {
        // Duplicates are dropped, so each name is masked once per filter call.
        if (ignored.contains(ignoredString))
            return;
        ignored.add(ignoredString);
    }

    public void addAllIgnored(ArrayList<String> ignoredStrings)
    {
        for (int i = 0; i < ignoredStrings.size(); i++)
            addIgnored(ignoredStrings.get(i));
    }

    public void addPairRule(String firstMatcher, String secondMatcher)
    {
        pairRules.add(new SensitiveDataMasker(firstMatcher, secondMatcher));
    }

    private SensitiveDataMasker ruleFor(DataFormat format, String name)
    {
        String ruleKey = SensitiveDataMasker.cacheKey(format, name);
        // A rule is built once per cache key and reused by later filter calls.
        if (!rules.containsKey(ruleKey))
        {
            SensitiveDataMasker rule = new SensitiveDataMasker(format, name);
            rules.put(ruleKey,  rule);
            return rule;
        }
        else
        {
            return rules.get(ruleKey);
        }
    }

    public String filter(String value, String format)
    {
        return filter(value, format, null);
    }

    public String filter(String value, String format, String[] tokenNames)
    {
        // An empty input yields an empty string, not the input itself.
        if (StringUtil.isEmpty(value))
            return "";

        // The format is lower-cased before parsing so that the case-sensitive json, javascript and
        // xml checks match any case.
        DataFormat dataFormat = parseFormat(StringUtil.toLowerCaseInvariant(format));
        for (int i = 0; i < this.ignored.size(); i++)
            value = ruleFor(dataFormat, ignored.get(i)).mask(value);

        if (tokenNames != null)
            for (int i = 0; i < tokenNames.length; i++)
                value = ruleFor(dataFormat, tokenNames[i]).mask(value);

        for (int i = 0; i < pairRules.size(); i++)
            value = pairRules.get(i).mask(value);

        return value;
    }

    public boolean hasRule(String format, String name)
    {
        // Only rules already created by filter are found; nothing is built here.
        return rules.containsKey(SensitiveDataMasker.cacheKey(parseFormat(format), name));
    }
    
    public static DataFormat parseFormat(String kind)
    {
        // Examples: application/json gives JSON, text/xml gives XML, and an empty or unrecognised
        // kind gives HTTP_HEADER. key_value and parameter must match the whole string.
        if((!StringUtil.isEmpty(kind)) && kind.equalsIgnoreCase("key_value"))
            return DataFormat.KEY_VALUE;
        else if((!StringUtil.isEmpty(kind)) && kind.equalsIgnoreCase("parameter"))
            return DataFormat.PARAMETER;
        else if((!StringUtil.isEmpty(kind)) && (kind.contains("json") || kind.contains("javascript")))
            return DataFormat.JSON;
        else if((!StringUtil.isEmpty(kind)) && kind.contains("xml"))
            return DataFormat.XML;

        return DataFormat.HTTP_HEADER;
    }
}
