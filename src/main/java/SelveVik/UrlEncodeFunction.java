/*
 * URL-encodes s in full by default. When the first parameter parses to false, only the query after
 * the first ? is re-encoded, key by key and value by value, and the part up to and including the ?
 * is left as it is.
 */
package SelveVik;

public class UrlEncodeFunction
extends BaseFunction3
implements StringArrayFunction
{
  public UrlEncodeFunction()
  {
    super();
  }
  
  @Override
  public String evaluate(String s, String[] params)
  throws CodedException2
  {
    boolean encodeFullUrl = true;
    
    if ( params != null && params.length > 0 )
    {
      encodeFullUrl = StringUtil.parseBoolean(
        params[0], encodeFullUrl);
    }
    
    if ( encodeFullUrl )
      return StringUtil.urlEncode(s);
    else
    {
      int pos = s.indexOf("?");
      if ( pos <= -1 )
        return s;
      String p1 = s.substring(0, pos + 1), p2 = s.substring(pos + 1);
      if ( StringUtil.isEmpty(p2) )
        return s;
      
      java.util.Vector<String> keys = new java.util.Vector<String>();
      java.util.Vector<String> values = new java.util.Vector<String>();
      
      StringUtil.parseKeyValuePairs(p2, keys, values);
      
      StringBuilder sb = new StringBuilder();
      
      for ( int i = 0; i < keys.size(); i++ )
      {
        if ( sb.length() > 0 )
          sb.append('&');
        
        String key = keys.get(i);
        sb.append(StringUtil.urlEncode(key));
        // A key with a missing or empty value is written without =, so x=1&y= becomes x=1&y.
        if ( values.size() > i && !StringUtil.isEmpty(values.get(i)) )
        {
          String value = values.get(i);
          sb.append('=').append(StringUtil.urlEncode(value));
        }
      }
      return p1 + sb.toString();
    }
  }
}
