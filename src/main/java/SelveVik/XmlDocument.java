package SelveVik;

/**
 * The XML parser component (XmlScanner) under the name most of its users give it.
 */
public class XmlDocument extends XmlScanner {

    public XmlDocument(Object listener, Object owner) {
        super(listener, owner);
    }
}
