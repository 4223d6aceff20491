package SelveVik;

/**
 * An XML document read whole and then queried by XPath (XmlScanner with the names the cloud
 * clients use: parse the text, select a path, read the selected element's text).
 */
class XmlDocumentReader extends XmlScanner
{
  XmlDocumentReader(Object listener, Object owner)
  {
    super(listener, owner);
  }

  /** Parses the whole document; the root is selected afterwards. */
  public void parse(String text) throws ProviderException
  {
    parseInput(text, true, true);
  }

  public void setXPath(String xpath) throws ProviderException
  {
    requireNode(xpath);
  }

  public String getXText()
  {
    return getNodeString();
  }
}
