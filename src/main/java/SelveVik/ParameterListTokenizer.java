/*
 * Parses a recipient list string into entries, each with an optional display name and an address.
 * setValues replaces every Recipient carrying a given flag id with the entries parsed from the
 * string, and joinValues joins the addresses of one flag id back into a single string. The
 * tokenizer keeps its position and state between hasNext calls, so each call resumes after the
 * entry it last returned, and getToken and getParameter report that entry.
 */
package SelveVik;

import java.util.Vector;

/**
 * A state machine to extract recipients from text.
 * Entries are separated by a comma or a semicolon; an entry may give
 * a display name followed by an address in angle brackets.
 */
class ParameterListTokenizer {
    private int state=ParameterListTokenizer.PREV;
    private static final int PREV=0;
    private static final int PARAMETER=1;
    private static final int LITERAL=2;

    private int position=0;
    private int length=0;

    private char[] chars=null;

    private String token="";
    private String parameter="";

    public static void setValues(final Vector values,
                                 final String addressList,
                                 final int flagID) {
        // Removes from the end backwards so that removing an element never shifts one not yet
        // checked.
        for (int i=values.size()-1;i>=0;i--) {
            if (((Recipient)values.get(i)).getFlagId()==flagID) {
                values.removeElementAt(i);
            }
        }
        // A null address list makes the constructor throw a NullPointerException from toCharArray.
        final ParameterListTokenizer clt=new ParameterListTokenizer(addressList);
        while (clt.hasNext()) {
            // Each Recipient is built from the display name (empty when none was given), the
            // address and an empty third value.
            values.add(new Recipient(clt.getParameter(),
                                     clt.getToken(),
                                     "",
                                     flagID));
        }
    }

    /**
     * Build a comma separated string with the "token" value
     * of each value which has the identifier.
     */
    public static String joinValues(final Vector values, final int flagID) {
        final StringBuffer v=new StringBuffer();
        for (int i=0;i<values.size();i++) {
            final Recipient r=(Recipient)values.elementAt(i);
            if (r.getFlagId()==flagID) {
                if (v.length()!=0) {
                    v.append(", ");
                }
                v.append(r.getAddress());
            }
        }
        return v.toString();
    }

    ParameterListTokenizer(String s) {
        this.chars=s.toCharArray();
        this.length=this.chars.length;
    }
    
    /**
     * Whitespace is skipped before any state check and never moves end, so whitespace trailing a
     * name or address is excluded. A comma inside double quotes does not end an entry, but a
     * semicolon always does, and a backslash inside quotes skips the next character. Example:
     * "John Smith <j@x>, a@b" gives the name "John Smith" with the address "j@x", then an empty
     * name with "a@b".
     */
    public boolean hasNext() {
        if (this.position==this.length) {
            return false;
        }
        
        this.token="";
        this.parameter="";
        
        char current;
        
        int start=this.position;
        int end=this.position;
        
        boolean quotedString=false;
        
        while (this.position<this.length) {
            current=this.chars[this.position++];
            
            if (Character.isWhitespace(current)) {
                continue;
            }
            
            switch (this.state) {
                case ParameterListTokenizer.PREV:
                    // Leading separators are skipped, so ",,a@b" yields a single entry and input
                    // holding only separators and spaces yields none.
                    if ((current != ',')
                            && (current != ';')) {
                        // Start of a new entry.
                        start=this.position - 1;
                        this.state=ParameterListTokenizer.PARAMETER;
                        break;
                    } else {
                        continue;
                    }
                case ParameterListTokenizer.PARAMETER:
                    break;
                case ParameterListTokenizer.LITERAL:
                    // In the address part only a separator ends the entry; every other character
                    // just extends end.
                    if (!Character.isWhitespace(current)
                            && ((current == ',')
                            || (current == ';'))) {
                        if (this.chars[start]=='<') {
                            start++;
                        }
                        if (this.chars[end-1]=='>') {
                            end--;
                        }
                        this.token=new String(this.chars, start, end-start);
                        this.state=ParameterListTokenizer.PREV;
                        return true;
                    }
                    end=this.position;
                    continue;
                default:
                    continue;
            }
                
            // end > start requires text before the '<', so an entry that starts with '<' is
            // treated as a bare address and is trimmed of its brackets when it ends.
            if (current=='<' && end>start && !quotedString) {
                // The text before '<' is the display name.
                if (this.chars[start]=='"') {
                    // Trim quotes if possible.
                    start++;
                }
                if (this.chars[end-1]=='"') {
                    // Trim quotes if possible.
                    end--;
                }
                this.parameter=new String(this.chars, start, end - start);
                // The address starts at the '<', which is stripped when the entry is closed.
                start=this.position-1;
                this.state=ParameterListTokenizer.LITERAL;
            } else {
                if (!Character.isWhitespace(current)) {
                    if (current=='"') {
                        quotedString=!quotedString;
                    }
                    
                    if ((!quotedString && (current == ','))
                        || (current == ';')) {
                        if (this.chars[start]=='<') {
                            start++;
                        }
                        if (this.chars[end-1]=='>') {
                            end--;
                        }
                        this.token=new String(this.chars, start, end - start);
                        this.state=ParameterListTokenizer.PREV;
                        return true;
                    }
                    if (current=='\\' && quotedString) {
                        if (this.position<this.length) {
                            this.position++;
                        }
                    }
                }
            }
            end=this.position;
        }
        // End of input closes the last entry without a separator; the same bracket trimming
        // applies, and nothing is returned when the entry is empty.
        if (start!=end) {
            if (this.chars[start]=='<') {
                start++;
            }
            if (this.chars[end-1]=='>') {
                end--;
            }
            this.token=new String(this.chars, start, end - start);
        }
        return start!=end;
    }
    
    public String getToken() {
        return this.token;
    }
    
    public String getParameter() {
        return this.parameter;
    }
}
