/*
 * Splits a connection string into name and value pairs, one pair per nextPair call, using a
 * character state machine whose position persists between calls. Each call resumes at position and
 * builds a ConnectionPair with the trailing-trimmed name, its invariant lower-case form in type
 * and the value in defaultValue. It leaves position just past the separator that ended the pair.
 * Values may be bare, single-quoted, double-quoted or, with setBraces enabled, brace-enclosed, and
 * a doubled closing character inside such a value stands for itself. The separator, brace and
 * key-only settings are read while parsing, so set them before the first nextPair call.
 */
package SelveVik;

public class ConnectionStringTokenizer
{
    private String connectionString;
    /**
     * Index of the next character to read; it persists across nextPair calls and only moves
     * forward.
     */
    private int position;
    /**
     * Scratch buffer shared by every nextPair call and cleared at its start; it holds the key and
     * then the value being built.
     */
    private StringBuffer buffer;
    /**
     * When true, a key with no '=' ends at the separator or at the end of input and gets a null
     * value, e.g. "flag;k=v" returns flag first.
     */
    private boolean allowKeyOnly = false;
    private char separator = ';';
    /**
     * When true, a value may be wrapped in braces, and '}}' inside it stands for one '}'.
     */
    private boolean allowBraces = false;

    /**
     * Rejects a null string up front, so nextPair can read its length without a null check.
     */
    public ConnectionStringTokenizer(String connectionString) throws Exception
    {
        if(connectionString == null)
            throw ErrorFactory.create(ErrorCategory.CORE, "The connection string is invalid.");
        this.connectionString = connectionString;
        this.position = 0;
        this.buffer = new StringBuffer(); // For reuse
    }
    
    public void setBraces(boolean value)
    {
        allowBraces = value;
    }
    
    public void setKeyOnly(boolean value)
    {
        allowKeyOnly = value;
    }
    
    public void setSeparator(char value)
    {
        separator = value;
    }
    
    // Parse
    public ConnectionPair nextPair() throws Exception
    {
        // Returns null only once position has reached the end; a call that finds just separators
        // or whitespace left still returns a pair whose fields were never assigned, e.g. the
        // second call on "k=v; ".
        if(position >= connectionString.length())
            return null;
        
        // State numbers: 1 between pairs, 2 key, 3 just after '=', 4 before value, 5 bare value, 6
        // and 7 double-quoted, 8 and 9 single-quoted, 10 after a closed value, 11 trailing NUL, 12
        // key-only, 13 to 15 braces.
        int state = 1; // Now, we are in StartState
        ConnectionPair pair = new ConnectionPair();
        buffer.setLength(0);
        
        char ch = (char)0;
        while(position < connectionString.length())
        {
            ch = connectionString.charAt(position);
            switch(state)
            {
                case 1: // Start or EOF
                {
                    // Separators and whitespace before a key are skipped, so ";; k=v" parses like
                    // "k=v".
                    if(separator == ch || Character.isWhitespace(ch))
                        break; // No change

                    // A NUL character marks the end; state 11 then accepts only whitespace or
                    // further NULs.
                    if(ch == 0) // Empty
                        state = 11;
                    else if('=' == ch) // [key]=
                    {
                        // A leading '=' enters state 3 with an empty key; the next character must
                        // be another '=' to start a key with an escaped equals sign, otherwise the
                        // empty key is rejected.
                        state = 3;
                    }
                    else
                    {
                        state = 2;
                        buffer.append(ch);
                    }
                }
                break;
                    
                case 2: // Parsing key name
                {
                    if('=' == ch) // figured out a key name
                    {
                        state = 3;
                    }
                    else
                    {
                        // Without key-only mode the separator is simply part of the key, so
                        // "a;b=c" yields the key "a;b".
                        if(allowKeyOnly && separator == ch) // Allow none value? [key]
                        {
                            state = 12;
                            pair.name = trimTrailing(buffer);
                            pair.type = StringUtil.toLowerCaseInvariant(pair.name);
                        }
                        else
                            buffer.append(ch);
                    }
                }
                break;
                    
                case 3: // Key name extracted and waiting for value or escaped equal [key]=...
                {
                    // A doubled '=' is an escaped '=' inside the key: "a==b=c" gives the key "a=b"
                    // and the value "c".
                    if('=' == ch) // escaped equal
                    {
                        state = 2;
                        buffer.append('=');
                    }
                    else
                    {
                        // The current character is the first one after '=' and is not consumed
                        // here: the state becomes 4, and the check after the switch handles this
                        // same character in the same iteration.
                        pair.name = trimTrailing(buffer);
                        pair.type = StringUtil.toLowerCaseInvariant(pair.name);

                        if(pair.type == null || pair.type.length() == 0)
                            throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                        
                        // The name keeps its original case while type holds the lower-case form
                        // that is validated and used for matching.
                        if(!isValidKey(pair.type, separator))
                            throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string key name [{0}]", pair.type);

                        state = 4;
                        buffer.setLength(0);
                    }
                }
                break;

                case 4: // Start of value
                    break;
                        
                case 5: // Parse value
                    break;
                
                case 6: // Extracting '"' inside a '"' string value
                {
                    // Inside double quotes every character except '"' is kept as is, including
                    // separators and whitespace.
                    if('"' == ch)
                        state = 7;
                    else if('\0' == ch) // EOF
                    {
                        // invalid
                        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                    }
                    else
                    {
                        buffer.append(ch);
                    }
                }
                break;
                    
                case 7: // Handler for string value enclosed in '"'. Check for separator char
                {
                    // A second '"' right after a closing one is an escaped quote, so k="a""b"
                    // yields a"b; any other character closes the value and moves to state 10,
                    // which checks that same character below.
                    if('"' == ch)
                    {
                        state = 6;
                        buffer.append(ch);
                    }
                    else
                    {
                        pair.defaultValue = extractValue(buffer, false);
                        state = 10;
                    }
                }
                break;
                    
                case 8: // Extracting ''' inside a ''' string value
                {
                    if('\'' == ch)
                        state = 9;
                    else if('\0' == ch) // EOF
                    {
                        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                    }
                    else
                    {
                        buffer.append(ch);
                    }
                }
                break;
                    
                case 9: // Handler for string value enclosed in '''. Check for separator char
                {
                    // Same rule as for double quotes: '' inside single quotes yields one '.
                    if('\'' == ch)
                    {
                        state = 8;
                        buffer.append(ch);
                    }
                    else
                    {
                        pair.defaultValue = extractValue(buffer, false);
                        state = 10;
                    }
                }
                break;
                    
                case 10: // End of string
                    break;
                
                case 11: // No more name-value pairs
                {
                    if(ch != 0 && !Character.isWhitespace(ch))
                        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                }
                break;
                    
                case 13: // Handler for string value enclosed in '{'. Check for separator char
                {
                    if('}' == ch)
                        state = 14;
                    else if('\0' == ch) // EOF
                    {
                        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                    }
                    else
                    {
                        buffer.append(ch);
                    }
                }
                break;
                    
                case 14: // Handler for string value enclosed in '}'. Check for separator char
                {
                    // Likewise '}}' inside braces yields one '}', and any other character closes
                    // the value.
                    if('}' == ch)
                    {
                        state = 13;
                        buffer.append(ch);
                    }
                    else
                    {
                        pair.defaultValue = extractValue(buffer, false);
                        state = 10;
                    }
                }
                break;
                    
                case 15:
                {
                    // Value began with '}': a second '}' enters the braced state, otherwise the
                    // '}' is kept and parsing continues as a bare value, so k=}x gives "}x".
                    if('}' == ch)
                        state = 13;
                    else
                    {
                        buffer.append('}');
                        state = 5;
                    }
                }
                break;
                    
                default:
                    throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
            }

            // Bare values run to the next separator; the separator is not appended, and the loop
            // stops on it with position still pointing at it.
            if(state == 5)
            {
                if(separator == ch)
                    break;
                buffer.append(ch);
            }
            else if(state == 4)
            {
                // The first value character chooses the value form; leading whitespace is skipped
                // while the state stays at 4.
                if('\'' == ch)
                    state = 8;
                else if('"' == ch)
                    state = 6;
                else if(allowBraces && '{' == ch)
                    state = 13;
                else if(allowBraces && '}' == ch)
                    state = 15;
                else
                {
                    // An empty value such as "k=;" ends here, leaving defaultValue unassigned.
                    if(separator == ch || ch == '\0') // End of value
                        break;
                    if(!Character.isWhitespace(ch))
                    {
                        state = 5;
                        buffer.append(ch);
                    }
                }
            }
            else if(((state == 10) || (state == 12)) && !Character.isWhitespace(ch))
            {
                // After a closed quoted value or a key-only key, only whitespace may come before
                // the separator; NUL moves to state 11 and anything else throws, so k='a'b is
                // rejected.
                if(separator == ch) // successfully extracted
                    break;
                if(ch != '\0') // EmptyState
                    throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                state = 11;
            }
            
            position++;
        }

        // The state at loop exit finishes a pair that was cut off by the separator or by the end
        // of the string.
        switch(state)
        {
            case 1: // Startstate
            case 4: // Parsing value
            case 11: // EmptyState
                break;
                
            case 2: // Parsing key name
                // A trailing bare key is accepted only in key-only mode, and its value is null.
                if(allowKeyOnly) // Allow [key]...
                {
                    pair.name = trimTrailing(buffer);
                    pair.type = StringUtil.toLowerCaseInvariant(pair.name);
                    pair.defaultValue = null;
                    break;
                }
                throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                
            // "k=" at the end keeps the key and leaves defaultValue unassigned; an empty key still
            // throws.
            case 3: // Extracted keyname start new statement without any value
                pair.name = trimTrailing(buffer);
                pair.type = StringUtil.toLowerCaseInvariant(pair.name);
                if(pair.type != null && pair.type.length() > 0)
                    break;
                throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                
            case 5: // Extracting a value not enclosed in '"
            {
                // Bare values are trimmed at both ends, and a trimmed value ending in a quote is
                // rejected, e.g. k=abc'.
                pair.defaultValue = extractValue(buffer, true);
                if(pair.defaultValue.length() > 0)
                {
                    char ender = (pair.defaultValue.charAt(pair.defaultValue.length() - 1));
                    if('\'' == ender || '"' == ender)
                        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                }
            }
            break;
                
            // An unclosed quote or brace at the end of the string is a syntax error.
            case 6: // Extracting '"' inside a '"' string value
            case 8: // Extracting ''' inside a ''' string value
            case 13: // Extracting '}' inside a '}' string value
                throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
                
            case 7: // Handler for string value enclosed in '"'. Check for separator char
            case 9: // Handler for string value enclosed in '''. Check for separator char
            case 10: // End of string
            case 14: // Handler for string value enclosed in '}'. Check for separator char
                // Quoted and braced values keep their inner whitespace, so extractValue is called
                // without trimming.
                pair.defaultValue = extractValue(buffer, false);
                break;
                
            case 12: // [key] and no value
                pair.defaultValue = null;
                break;
                
            default:
                throw ErrorFactory.create(ErrorCategory.CORE, "Invalid connection string syntax at index [{0}]", position);
        }
        
        // Steps over the separator that stopped the loop, so the next call starts on the following
        // pair; when the loop ran to the end, position already equals the length.
        if(separator == ch && position < connectionString.length())
            position++;
        
        return pair;
    }
    
    /**
     * Drops trailing whitespace only; leading whitespace never reaches a key because state 1 skips
     * it.
     */
    private static String trimTrailing(StringBuffer buffer)
    {
        int offset = buffer.length();
        for( ; 0 < offset; offset--)
        {
            if(!Character.isWhitespace(buffer.charAt(offset - 1)))
                break;
        }
        return buffer.substring(0, offset);
    }
    
    /**
     * Returns the buffer contents, trimmed at both ends only when isTrim is set.
     */
    private static String extractValue(StringBuffer buffer, boolean isTrim)
    {
        int begin = 0;
        int end = buffer.length();
        
        if(isTrim)
        {
            while(begin < end)
            {
                if(!Character.isWhitespace(buffer.charAt(begin)))
                    break;
                begin++;
            }
            
            while(0 < end)
            {
                if(!Character.isWhitespace(buffer.charAt(end - 1)))
                    break;
                end--;
            }
        }
        
        return buffer.substring(begin, end);
    }
    
    /**
     * A key is valid when it is non-empty, does not start with the separator or whitespace, and
     * contains no NUL character.
     */
    private static boolean isValidKey(String key, char separator)
    {
        if(key == null || 0 >= key.length())
            return false;
        if((separator == key.charAt(0)) || Character.isWhitespace(key.charAt(0)) || (-1 != key.indexOf((char)0)))
            return false;
        return true;
    }
}
