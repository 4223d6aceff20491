package SelveVik;

/**
 * This class represents an XML attribute (name=value) pair
 */
public class XmlAttribute extends CloneableBase {
    /**
     * Attribute's name
     */
    String name;


    /**
     * Namespace
     */
    String namespace;

    /**
     * Attribute's prefix
     */
    String prefix;

    /**
     * Attribute's value
     */
    String value;

    public XmlAttribute(String name, String namespace, String prefix, String value) {
        this.name = name;
        this.namespace = namespace;
        this.prefix = prefix;
        this.value = value;
    }

    public XmlAttribute() {
        // Namespace stays null on this path, so equals against another attribute throws
        // NullPointerException.
        name = "";
        namespace = "";
        prefix = "";
        value = "";
    }

    /**
     * @return Name without a namespace prefix.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Namespace prefix.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @return Attribute's value
     */
    public String getValue() {
        return value;
    }

    /**
     * Does name match
     *
     * @param name Name of attribute to search for.
     * @return true if name matches.
     */
    public boolean matches(String name) {
        // If there is a prefix, match against full name
        if (name.indexOf(':') > 0)
            return name.equals(prefix + ":" + this.name);
        else // match just name
            return name.equals(this.name);
    }

    /** matches under the name XmlElement has for it. */
    public boolean nameIs(String name) {
        return matches(name);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof String) {
            return matches((String) o);
        } else if (o instanceof XmlAttribute) {
            XmlAttribute oAttr = (XmlAttribute) o;
            // Attribute equality ignores the prefix and the value. Comparing with a String matches
            // by name instead.
            return (namespace.equals(oAttr.namespace) && name.equals(oAttr.name));
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // The hash comes from the namespace and name, the same fields equals compares.
        return 31 * (namespace == null ? 0 : namespace.hashCode()) + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (prefix.length() > 0) {
            buf.append(prefix + ":");
        }
        int quoteChar = '"';
        // Switches to single quotes when the value contains a double quote. Nothing is escaped, so
        // a value holding both quote kinds gives broken output.
        if (value.indexOf('"') >= 0) quoteChar = '\'';
        buf.append(name + "=" + (char) quoteChar + value + (char) quoteChar);
        return buf.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
