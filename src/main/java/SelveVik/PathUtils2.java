package SelveVik;

import java.nio.file.Paths;

/**
 * Utilities for handling file paths
 */
class PathUtils2
{

    /**
     * Creates an escaped version of the string.
     * 
     * @param string to escape
     */
    public static String escape(String string)
    {
        if (string == null || string.length() == 0)
            return string;

        StringBuilder sb = null;

        // The scanner is built on the whole string, and each match is checked against escapePairs.
        CharScanner replacer = new CharScanner(string, CharScanner.escapePairs);

        int startsAt = 0;
        int i = 0;
        // The search restarts one character after each match, so every matched character is
        // escaped on its own.
        while ((i = replacer.indexOfPair(startsAt, false)) > -1)
        {
            // The builder is only created after the first match, so a string with nothing to
            // escape comes back as the same instance.
            if (sb == null)
                sb = new StringBuilder(string.length() * 2);

            sb.append(string, startsAt, i);
            sb.append('\\').append(replacer.getMatched());

            startsAt = i + 1;
        }

        if (sb != null)
        {
            sb.append(string, startsAt, string.length());
            return sb.toString();
        }

        return string;
    }

    /**
     * Creates an unescaped version of a string.
     * 
     * @param string to unescape
     */
    public static String unescape(String string)
    {
        if (string == null || string.length() == 0)
            return string;

        StringBuilder result = null;
        int startsAt = 0;
        int i = 0;

        CharScanner replacer = new CharScanner(string, CharScanner.unescapePairs);
        // Each match here covers two characters, the backslash and the escaped one, so the scan
        // moves on by two.
        while ((i = replacer.indexOfPair(startsAt, true)) > -1)
        {
            if (result == null)
                result = new StringBuilder(string.length() * 2);

            result.append(string, startsAt, i);
            result.append(replacer.getMatched());

            startsAt = i + 2;
        }

        if (result != null)
        {
            result.append(string, startsAt, string.length());
            return result.toString();
        }

        return string;
    }

    /**
     * Returns false only when the runtime is Windows and the path can be parsed; true otherwise.
     */

    public static boolean isValidPath(String path)
    {
        boolean b = false;
        try
        {
            Paths.get(path);
            b = true;
        }
        catch(Exception e)
        {
        }
        // The result is only false when the path parses and the runtime reports Windows; a path
        // that fails to parse yields true.
        if (StringUtil.equalsIgnoreCase(StringUtil.getRuntimeInfo(), "Windows") && b)
        {
            return false;
        }
        return true;
    }

    /**
     * The path of a file in a directory; an empty file name gives defaultName instead.
     */
    public static String buildPath(String directory, String fileName, String defaultName)
    {
        String name = StringUtil.isEmpty(fileName) ? defaultName : fileName;
        return new java.io.File(directory, name).getPath();
    }
}
