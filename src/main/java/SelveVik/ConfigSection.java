/*
 * Keeps a prefixed name and a list of namespace declarations; findChild scans that list newest
 * first, so a later declaration for a prefix hides an earlier one.
 */
package SelveVik;

import java.util.Vector;

public class ConfigSection
{
  public String localName;
  public String prefix;
  public String namespaceUri;
  public boolean required;

  public Vector children = new Vector();

  public ConfigSection()
  {
    this("", "", "");
  }

  public ConfigSection(String prefix, String localName, String namespaceUri)
  {
    this.localName = localName;
    this.namespaceUri = namespaceUri;
    this.prefix = prefix;
  }

  public String qualifiedName()
  {
    // Prefix "x" with local name "item" gives "x:item"; an empty prefix, as the no-argument
    // constructor leaves it, gives just "item".
    if (prefix.length() > 0)
    {
      return prefix + ":" + localName;
    }
    return localName;
  }

  public NamespaceDeclaration addChild(String prefix, String namespaceUri)
  {
    // The declaration takes the URI first and the prefix second, the reverse of this method's
    // parameters.
    NamespaceDeclaration ns = new NamespaceDeclaration(namespaceUri, prefix);
    children.add(ns);
    return ns;
  }

  public NamespaceDeclaration findChild(String prefix)
  {
    for (int i = children.size() - 1; i >= 0; i--)
    {
      NamespaceDeclaration child = (NamespaceDeclaration)children.get(i);
      if (child.getPrefix().equals(prefix))
      {
        return child;
      }
    }
    return null;
  }
}
