package SelveVik;

/**
 * <p>Represents a single namespace declaration with a URI and a prefix.
 */
public class NamespaceDeclaration extends CloneableBase {
  //~ Instance fields ..........................................................

  private String  uri;
  private String  prefix;
  /**
   * Defaults to false until setDeclared is called.
   */
  private boolean isDeclared;

  //~ Constructors .............................................................

  public NamespaceDeclaration() {
    // Both the URI and the prefix start as empty strings, never null.
    this("", "");
  }

  public NamespaceDeclaration(String uri, String prefix) {
    this.uri     = uri;
    this.prefix  = prefix;
  }

  //~ Methods ..................................................................

  /** Returns the namespace URI.

      @return  The uri
   **/
  public String getUri() {
    return uri;
  }

  /** Returns the namespace prefix.

      @return  The given prefix
   **/
  public String getPrefix() {
    return prefix;
  }

  public boolean isDeclared() {
    return isDeclared;
  }

  public void setDeclared(boolean val) {
    isDeclared = val;
  }

  /**
   * A string containing ":" after its first character is compared with
   * the URI, both under this prefix; any other string is compared with
   * the URI. Other objects are compared by the superclass.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof String) {
      String nameVrfy = (String) obj;
      String refName;
      String fqName;

      // Only a colon after the first character counts; a string starting with a colon is compared
      // with the URI directly.
      if (nameVrfy.indexOf(":") > 0) {
        refName = prefix + ":" + nameVrfy;
        fqName = prefix + ":" + uri;

        return refName.equals(fqName);
      }
      return nameVrfy.equals(uri);
    }
    return super.equals(obj);
  }

  /**
   * The hash comes from the superclass, so string matches accepted by equals are not reflected in
   * hashCode.
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /** Returns the declaration as an xmlns attribute.

      @return  The string value of the declaration
   **/
  @Override
  public String toString() {
    StringBuffer text = new StringBuffer();

    text.append("xmlns");

    // A prefix of "xmlns" gives a default declaration, xmlns="uri"; any other prefix gives
    // xmlns:prefix="uri".
    if (!prefix.equals("xmlns")) {
      text.append(":" + prefix);
    }
    text.append("=\"" + uri + "\"");

    return text.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public boolean matchesUri(String wildcard) {
    return StringUtil.matches(uri, wildcard);
  }
}
