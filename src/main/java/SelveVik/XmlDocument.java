package SelveVik;

/**
 * The XML parser component (XmlScanner) under the name most of its users give it. EbmsProcessor
 * navigates it by XPath under the names below.
 */
public class XmlDocument extends XmlScanner {

    public XmlDocument(Object listener, Object owner) {
        super(listener, owner);
    }

    /** Parses a whole document; the root is selected afterwards. */
    public void load(String text) throws ProviderException { parseInput(text, true, true); }
    public void setStrictParsing(boolean strict) { setCheckNesting(strict); }
    public void select(String xpath) throws ProviderException { requireNode(xpath); }
    public boolean exists(String xpath) { return hasNode(xpath); }
    public XmlNode getElement(String xpath) { return findNode(xpath); }
    public XmlNode getCurrentElement() { return getCurrentNode(); }
    public String getPrefix() { return getNodeLabel(); }
    public int getChildCount() { return getChildren().size(); }
    /** The text between two buffer offsets (a node's getLevel/getPosition span its outer XML). */
    public String getXml(int start, int end) { return getSubstring(start, end); }
    public String getInnerXml() { return getContent(); }
    public String getOuterXml() { return getNodeValueText(); }
}
