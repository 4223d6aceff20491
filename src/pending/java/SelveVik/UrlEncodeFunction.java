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
  public String encodeUrl(String s, String[] params)
  throws CodedException2
  {
    boolean encodeFullUrl = true;
    
    if ( params != null && params.length > 0 )
    {
      encodeFullUrl = Utilities.parseBoolean(
        params[0], encodeFullUrl);
    }
    
    if ( encodeFullUrl )
      return Utilities.urlEncode(s);
    else
    {
      int pos = s.indexOf("?");
      if ( pos <= -1 )
        return s;
      String p1 = s.substring(0, pos + 1), p2 = s.substring(pos + 1);
      if ( Utilities.isEmpty(p2) )
        return s;
      
      java.util.Vector<String> keys = new java.util.Vector<String>();
      java.util.Vector<String> values = new java.util.Vector<String>();
      
      Utilities.parseKeyValuePairs(p2, keys, values);
      
      StringBuilder sb = new StringBuilder();
      
      for ( int i = 0; i < keys.size(); i++ )
      {
        if ( sb.length() > 0 )
          sb.append('&');
        
        String key = keys.get(i);
        sb.append(Utilities.urlEncode(key));
        if ( values.size() > i && !Utilities.isEmpty(values.get(i)) )
        {
          String value = values.get(i);
          sb.append('=').append(Utilities.urlEncode(value));
        }
      }
      return p1 + sb.toString();
    }
  }
}
