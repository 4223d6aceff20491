/*
 * Wraps XML parsing behind two XmlScanner objects: defaults is only ever reset here, while
 * settings holds the parsed document and the current path that every read goes through.
 * getConfigValue maps names such as XPath, XText and XChildCount onto that current node. loadXml
 * reapplies the parser options and then parses a text buffer. The whitespace option takes effect
 * only when applySettings next runs, through reset, loadXml or clearXml. The protected one-line
 * methods give subclasses other names for the same operations.
 */
package SelveVik;

import java.util.Vector;

public abstract class XPathNavigator extends ComponentBase
{
  /**
   * Scratch buffer that readInt and readLong reuse to convert the current node's text; it is
   * cleared on every reset.
   */
  private TextBuffer tokenBuffer = new TextBuffer();
  protected XmlScanner defaults;
  protected XmlScanner settings;
  /**
   * A parser option that only applySettings reads.
   */
  protected boolean preserveWhitespace;

  public XPathNavigator(Object handler, Object lock)
  {
    super(handler, lock);
    defaults = new XmlScanner(handler, lock);
    settings = new XmlScanner(handler, lock);
    // reset runs before preserveWhitespace is assigned, so applySettings sees the field at its
    // default of false. The private reset runs here: a subclass's reset() (S3ClientBase,
    // BlobContainerClient...) would see its own fields not yet set.
    resetNavigator();
    preserveWhitespace = false;
  }

  /**
   * Also reached from reinitialize and ResetBuilderAndParser; subclasses may override it, unlike
   * the private resetNavigator that the constructor calls.
   */
  public void reset()
  {
    resetNavigator();
  }

  /**
   * Resets both scanners, reapplies the parser options to settings and clears the number buffer.
   */
  private void resetNavigator()
  {
    resetDefaults();
    applySettings();
    tokenBuffer.clear();
  }

  public Vector getChildren()
  {
    return settings.getChildren();
  }

  public int getChildCount()
  {
    return settings.getChildren().size();
  }

  public String getElement()
  {
    return settings.getNodeStartText();
  }

  public String getParent()
  {
    return settings.getParentText();
  }

  public String getPath()
  {
    return settings.getCurrentPath();
  }

  /**
   * requireNode moves the current position; getText, getElement and the child methods then read at
   * the new path.
   */
  public void setPath(String path)
  {
    settings.requireNode(path);
  }

  public String getSubTree()
  {
    return settings.getNodeValueText();
  }

  public String getText()
  {
    return settings.getNodeString();
  }

  @Override
  public void reinitialize()
  {
    super.reinitialize();
    reset();
  }

  /**
   * For each known name, a bare setting returns the current value. A non-bare XPath sets the path,
   * and a non-bare XMLPreserveWhitespace sets the flag. Non-bare forms of the other names do
   * nothing. Every handled branch that does not return a value ends with "", and unknown names go
   * to the base class.
   */
  @Override
  protected String getConfigValue(ConfigSetting schemaAttributes) throws ProviderException
  {
    if (schemaAttributes.matchesName("XChildCount"))
    {
      if (schemaAttributes.isBare())
      {
        return "" + getChildCount();
      }
    }
    else if (schemaAttributes.matchesName("XChildName"))
    {
      if (schemaAttributes.isBare())
      {
        int index = schemaAttributes.getIndex();
        // An out-of-range index, such as 3 with three children, yields "" instead of an exception.
        if (index >= 0 && index < getChildCount())
        {
          // Children are cast to PathNode3, so any other element type throws ClassCastException.
          return ((PathNode3) getChildren().get(index)).getName();
        }
      }
    }
    else if (schemaAttributes.matchesName("XChildXText"))
    {
      if (schemaAttributes.isBare())
      {
        int index = schemaAttributes.getIndex();
        if (index >= 0 && index < getChildCount())
        {
          return ((PathNode3) getChildren().get(index)).getValue();
        }
      }
    }
    else if (schemaAttributes.matchesName("XElement"))
    {
      if (schemaAttributes.isBare())
      {
        return getElement();
      }
    }
    else if (schemaAttributes.matchesName("XParent"))
    {
      if (schemaAttributes.isBare())
      {
        return getParent();
      }
    }
    else if (schemaAttributes.matchesName("XPath"))
    {
      if (schemaAttributes.isBare())
      {
        return getPath();
      }
      setPath(schemaAttributes.getValue());
    }
    else if (schemaAttributes.matchesName("XSubTree"))
    {
      if (schemaAttributes.isBare())
      {
        return getSubTree();
      }
    }
    else if (schemaAttributes.matchesName("XText"))
    {
      if (schemaAttributes.isBare())
      {
        return getText();
      }
    }
    else if (schemaAttributes.matchesName("XMLPreserveWhitespace"))
    {
      if (schemaAttributes.isBare())
      {
        return (preserveWhitespace ? "True" : "False");
      }
      // Applies from the next reset, loadXml or clearXml, not to the document already parsed.
      preserveWhitespace = schemaAttributes.getBoolean();
    }
    else if (schemaAttributes.matchesName("ResetBuilderAndParser"))
    {
      // Resets whatever the value is, then returns "".
      reset();
    }
    else
    {
      return super.getConfigValue(schemaAttributes);
    }
    return "";
  }

  /**
   * Reapplies the parser options before parsing, so a whitespace change made since the last load
   * takes effect; an empty buffer leaves the scanner freshly reset with nothing parsed.
   */
  @Override
  protected void loadXml(TextBuffer xml)
  {
    applySettings();
    if (xml.length() == 0)
    {
      return;
    }
    settings.parseInput(xml.get(), true, false);
  }

  void resetDefaults()
  {
    defaults.resetParser();
    defaults.setBuildDom(true);
  }

  /**
   * Each call resets the settings scanner first, then sets options through config strings, with
   * whitespace handling following preserveWhitespace.
   */
  void applySettings()
  {
    settings.resetParser();
    settings.setBuildDom(true);
    settings.getConfigValueByName("StringProcessingOptions=1");
    if (preserveWhitespace)
    {
      settings.getConfigValueByName("PreserveWhitespace=true");
    }
    else
    {
      settings.getConfigValueByName("PreserveWhitespace=false");
    }
    settings.getConfigValueByName("ResolveXPathOnSet=False");
  }

  boolean textIsTrue()
  {
    return (compareText("true", getText()) == 0);
  }

  /**
   * The shared buffer is overwritten on each call; how non-numeric text converts is left to
   * TextBuffer.
   */
  int readInt()
  {
    tokenBuffer.set(getText());
    return tokenBuffer.toInt();
  }

  long readLong()
  {
    tokenBuffer.set(getText());
    return tokenBuffer.toLong();
  }

  /**
   * Example: parentPath "/root", index 2 and remaining "/name" give "/root/[2]/name".
   */
  void setIndexedPath(String parentPath, int index, String remaining)
  {
    setPath(parentPath + "/[" + index + "]" + remaining);
  }

  /**
   * Uses hasNode to test the path, while isValidPath uses selectNode.
   */
  boolean checkPath(String path)
  {
    return settings.hasNode(path);
  }

  // Reads the text at the given path and restores the previous path afterwards.
  boolean readTextAt(String path, TextBuffer value)
  {
    // The path is saved first because selectNode positions the scanner on the requested node
    // before getNodeString reads it; on success, requireNode restores the old path, and an invalid
    // path returns at once without that restore.
    String p = settings.getCurrentPath();
    if (!isValidPath(path))
    {
      return false;
    }
    value.set(settings.getNodeString());
    settings.requireNode(p);
    return true;
  }

  boolean isValidPath(String path)
  {
    return settings.selectNode(path);
  }

  /**
   * Example: prefix "/a/b" and suffix "/c" test "/a/b/c"; no separator is added.
   */
  boolean checkConcatPath(String pathPrefix, String pathSuffix)
  {
    return isValidPath(pathPrefix + pathSuffix);
  }

  // The names S3ClientBase reads the navigator by.
  protected String getXText() { return getText(); }
  protected void setXPath(String path) { setPath(path); }
  protected int getXChildCount() { return getChildCount(); }
  protected String getXElement() { return getElement(); }
  protected int getXInt() { return readInt(); }
  protected long getXLong() { return readLong(); }
  protected boolean getXBoolean() { return textIsTrue(); }
  protected void setXPathIndexed(String parentPath, int index, String remaining) { setIndexedPath(parentPath, index, remaining); }
  protected boolean tryXPath(String path) { return isValidPath(path); }
  protected boolean tryXPathSuffix(String pathPrefix, String pathSuffix) { return checkConcatPath(pathPrefix, pathSuffix); }
  protected boolean readXPath(String path, TextBuffer value) { return readTextAt(path, value); }
  protected boolean xpathExists(String path) { return checkPath(path); }
  /**
   * clearXml and resetXmlParser only reapply the parser options; unlike reset, they neither reset
   * defaults nor clear tokenBuffer.
   */
  protected void clearXml() { applySettings(); }
  protected String getNodeText() { return getText(); }
  /**
   * tryPath and hasXPath use the same selectNode test as readTextAt, not the hasNode test of
   * checkPath.
   */
  protected boolean tryPath(String path) { return tryXPath(path); }
  protected boolean hasXPath(String path) { return tryXPath(path); }
  protected void selectPath(String path) { setXPath(path); }
  protected void resetXmlParser() { clearXml(); }

  /** The response document under the name the ShareFile client uses: text is loaded, then parsed. */
  protected final DocumentView xmlReader = new DocumentView();

  /**
   * Holds text until parse hands it to the settings scanner. Loading null stores "", and parse
   * calls parseInput even for "", unlike loadXml, which skips empty input and reapplies the
   * options first.
   */
  protected class DocumentView
  {
    private String text = "";

    public void load(String value)
    {
      text = value == null ? "" : value;
    }

    public void parse()
    {
      settings.parseInput(text, true, false);
    }
  }
}
