package SelveVik;

/**
 * An XML attribute with a name, namespace, prefix and value. The scanner makes these, and the
 * script tags read them as XmlAttribute (the same attribute), so it is one: the fields are its.
 */
public class XmlAttribute2
  extends XmlAttribute
{

  public XmlAttribute2( String a_Name, String a_Namespace, String a_Prefix, String a_Value )
  {
    name = a_Name;
    namespace = a_Namespace;
    prefix = a_Prefix;
    value = a_Value;
  }

  public XmlAttribute2()
  {
    name = "";
    namespace = "";
    prefix = "";
    value = "";
  }

  public String getName()
  {
    return name;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public void setNamespace( String a_Namespace )
  {
    namespace = a_Namespace;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public String getValue()
  {
    return value;
  }

  public boolean matchesName( String a_Name )
  {
    // A name with a colon after its first character is compared as prefix:name, otherwise only the
    // local name is compared.
    if ( a_Name.indexOf( ":" ) > 0 )
    {
      return a_Name.equals( prefix + ":" + name );
    } else
    {
      return a_Name.equals( name );
    }
  }

  @Override
  public boolean equals( Object a_What )
  {
    // A String argument is matched by name, so equals is not symmetric with String.equals.
    if ( a_What instanceof String )
    {
      return matchesName( (String)a_What );

    } else if ( a_What instanceof XmlAttribute2 )
    {
      XmlAttribute2 _what = (XmlAttribute2)a_What;
      // Two attributes are equal when namespace and name match; prefix and value are ignored.
      if ( !namespace.equals( _what.namespace ) )
        return false;
      if ( !name.equals( _what.name ) )
        return false;
      return true;

    } else
    {
      return super.equals( a_What );
    }
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public String toString()
  {
    StringBuffer _ret = new StringBuffer();

    if ( prefix.length() > 0 )
    {
      _ret.append( prefix + ":" );
    }

    // Single quotes are used when the value contains a double quote; the value itself is not
    // escaped.
    int _quote = ( value.indexOf( "\"" ) >= 0 ) ? '\'' : '"';

    _ret.append( name + "=" + (char)_quote + value + (char)_quote );

    return _ret.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

}
