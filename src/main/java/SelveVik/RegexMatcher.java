/*
 * Compiles a java.util.regex Pattern from option bits and offers whole-string matching, as well as
 * replacement through RegexReplacer.
 */
package SelveVik;

import java.util.regex.Pattern;

class RegexMatcher  {
    private int flags=0;
    private Pattern pattern=null;

    public RegexMatcher(String pattern)  {
        this(pattern,0);
    }
    
    public RegexMatcher(String pat,int options)  {
        flags=0;
        // Bit 1 gives DOTALL, and bit 2 gives MULTILINE only when bit 1 is clear, so options 3
        // gives DOTALL alone; bit 4 adds CASE_INSENSITIVE.
        if  ((options & 1)==1)  {
           flags|=Pattern.DOTALL;
        }
        else if ((options & 2)==2)  {
           flags|=Pattern.MULTILINE;
        }
        if ((options & 4)==4)  {
           flags|=Pattern.CASE_INSENSITIVE;
        }
        pattern=Pattern.compile(pat,flags);
    }
    
    public boolean matches(String str)  {
        return pattern.matcher(str).matches();
    }
    
    public RegexReplacer matcher(String subject)  {
        return new RegexReplacer(subject,pattern.matcher(subject));
    }

    public static String replaceFirstMatch(String subject,String pattern,String replace)  {
        RegexMatcher search = new RegexMatcher(pattern,0);
        RegexReplacer match=search.matcher(subject);
        // With no match the subject comes back unchanged; otherwise replaceAll runs, so every
        // match is replaced, not just the first.
        if (!match.isFound())  {
            return subject;
        }
        return match.replaceAll(replace);
    }
}
