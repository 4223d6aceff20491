/*
 * Parses text one line at a time into ordered FieldSpec entries, keeping blank and comment lines
 * as entries too, and indexes keys case-insensitively by position. In each FieldSpec, index holds
 * the line kind (0 key line, 1 comment, 2 blank), value holds the key and name holds the text
 * after the separator. getValue looks a key up through the lowercase map, and matchKeys filters
 * key lines by a wildcard pattern.
 */
package SelveVik;

class PropertyList
{
  private java.lang.String name = null;
  private java.util.HashMap<String,Integer> index = new java.util.HashMap<String,Integer>();
  private java.util.Vector<FieldSpec> entries = new java.util.Vector<FieldSpec>();
  
  public PropertyList(java.lang.String listName)
  {
    name = listName;
  }

  public java.util.Vector<String> matchKeys(java.lang.String pattern)
  {
    java.util.Vector<String> ret = new java.util.Vector<String>();
    FieldSpec item;
    for (int i = 0; i < entries.size(); i++)
    {
      item = entries.get(i);
      // Only key lines take part; an empty pattern or "*" matches every key, and any other pattern
      // is compared with both sides in lowercase.
      if (item.index == 0 && 
         (StringUtil.isEmpty(pattern) || pattern.equals("*") || 
          AngleBracketWildcardMatcher.matchPattern(item.value.toLowerCase(), pattern.toLowerCase())))
        ret.add(item.value);
    }
    return ret;
  }
  
  public java.lang.String getValue(String key)
  {
    // A null key is looked up as the empty string; an unknown key gives null.
    if (key == null)
      key = "";
    String searchKey = key.toLowerCase();
    if (!index.containsKey(searchKey))
      return null;
    int i = index.get(searchKey);
    return (entries.get(i)).name;
  }
  
  public void parseLine(java.lang.String line)
  {
    line = StringUtil.trimNullSafe(line);
    FieldSpec fs = new FieldSpec();
    if (StringUtil.isEmpty(line)) // empty line
    {
      fs.index = 2;
      fs.name = line;
    }
    else if (line.startsWith(";") || line.startsWith("#")) // note
    {
      fs.index = 1;
      fs.name = line;
    }
    else
    {
      fs.index = 0;
      // A leading quote makes = and : inside the quoted part ordinary characters, and a backslash
      // skips the next character, so "a=b"=c splits at index 5, the second =.
      boolean inQuote = line.startsWith("\"") || line.startsWith("'");
      char quote = line.charAt(0);
      int start = inQuote ? 1 : 0;
      int p = start;
      for (; p < line.length(); p++)
      {
        char ch = line.charAt(p);
        if (ch == '\\' && p < line.length() - 1)
          p++; // skip escape
        else if (inQuote && ch == quote)
          inQuote = false;
        else if (!inQuote && (ch == '=' || ch == ':'))
          break;
      }
      fs.value = ValueUnescaper.unescape(StringUtil.trimNullSafe(line.substring(0, p)));
      // With no = or : on the line only the key is set.
      if (p < line.length())
        fs.name = ValueUnescaper.unescape(StringUtil.trimNullSafe(line.substring(p + 1)));
      
      // entries.size() is read before the add, so it is this entry's position; a repeated key, in
      // any letter case, points the map at the later line.
      index.put(fs.value.toLowerCase(), entries.size());
    }
    
    entries.add(fs);
  }
}
