/*
 * A small XML element tree that reads and writes values by path and serializes itself into a
 * StringBuffer. getValue and setValue find a child through findChild and then read or write its
 * text or one of its attributes; setValue appends any missing child. writeElement writes the start
 * tag, the content and the end tag, and writeContent calls writeElement on each child, so a whole
 * tree is written from its root. Elements whose tag begins with image/ (exact case) or textinput/
 * (any case) are left out together with their children.
 */
package SelveVik;

import java.util.Vector;

/**
 * The children of this element are the elements of the Vector itself, and each is an RssElement;
 * the separate children vector is only cleared in reset.
 */
class RssElement extends Vector
{
    private String tagName = "";
    private String text = "";

    /**
     * Set by setValue and cleared by writeElement and reset.
     */
    boolean started = false;
    Vector attributes = new Vector();
    Vector children = new Vector();

    /**
     * At 0 the element's text is escaped on output; otherwise it is written raw. writeContent
     * gives each child the parent's value before writing it.
     */
    public int indent = 0;


    public RssElement(String tagName, String text)
    {
        this.tagName = tagName;
        this.text = text;
    }

    /**
     * Counts direct children with exactly this tag and returns the count as a decimal string, e.g.
     * "2".
     */
    public String countChildren(String name)
    {
        int count = 0;

        for( int t = 0; t < size(); t++ )
        {
            if (getChild(t).getTagName().equals(name))
            {
                count++;
            }
        }
        return count+"";
    }

    /**
     * The part of path before @ names the child, and the part after it, if any, names an
     * attribute. Example: "link@href" returns that child's href, or null when unset, and "link"
     * returns its text; a missing child gives "".
     */
    public String getValue(String path)
    {
        String[] splitPaths = StringUtil2.split(path, "@");
        RssElement sub = findChild(splitPaths[0]);

        if (sub == null) return "";
        if (splitPaths.length > 1)
        {
            return sub.getAttribute(splitPaths[1]);
        }
        else
        {
            return sub.getText();
        }
    }

    /**
     * A missing child is created with the path's tag part and appended last, so later lookups find
     * it.
     */
    public void setValue(String path, String val)
    {
        String[] splitPaths = StringUtil2.split(path, "@");
        RssElement sub = findChild(splitPaths[0]);
        if (sub == null)
        {
            sub = new RssElement(splitPaths[0], "");
            add(sub);
        }
        if (splitPaths.length > 1)
        {
            sub.setAttribute(splitPaths[1], val);
        }
        else
        {
            sub.setText(val);
        }
        started = true;
    }

    public String getTagName()
    {
        return this.tagName;
    }

    public String getText()
    {
        return this.text;
    }

    public void setText(String value)
    {
        this.text = value;
    }

    public String getAttribute(String name)
    {
        XmlAttribute attribute = findAttribute(name);
        if (attribute == null)
        {
            return null;
        }
        else
        {
            return attribute.value;
        }
    }

    private XmlAttribute findAttribute(String name)
    {
        XmlAttribute result = null;
        for( int t = 0; t < attributes.size(); t++ )
        {
            if (((XmlAttribute) attributes.elementAt(t)).getName().equals(name))
            {
                result = (XmlAttribute) attributes.elementAt(t);
                break;
            }
        }
        return result;
    }

    /**
     * Overwrites an existing attribute's value; a new attribute is appended, so output keeps the
     * order in which attributes were first set.
     */
    public void setAttribute(String name, String value)
    {
        XmlAttribute attribute = findAttribute(name);
        if (attribute == null)
        {
            attribute = new XmlAttribute();
            attributes.add(attribute);
            attribute.name = name;
        }
        attribute.value = value;
    }

    public RssElement getChild(int t)
    {
        return (RssElement) elementAt(t);
    }

    /**
     * 根据指定的path表达式获得子元素
     *
     * @param path
     * @return 表达式内没写索引并找到第一个子元素则会返回第一个子元素
     */
    public RssElement findChild(String path)
    {
        // A plain tag returns the first child with exactly that name.
        for( int t = 0; t < size(); t++ )
        {
            RssElement child = getChild(t);
            if (child.getTagName().equals(path))
            {
                return child;
            }
            else if (path.endsWith("]") && path.indexOf("[") >= 0
                    && child.getTagName().equals(path.substring(0, path.indexOf("["))))
            {
                // "tag[n]" returns the n-th child named "tag", counting from 0, or null when
                // there is no such child.
                int n = Integer.parseInt(path.substring(path.indexOf("[")+1,path.length()-1));
                // Counting starts at the first child with the tag, since t points there. Example:
                // with children a, b, a, a and path a[2], index 0 takes n from 2 to 1, index 2
                // takes it from 1 to 0, and index 3 is returned. A non-numeric index makes
                // Integer.parseInt throw NumberFormatException.
                for( int u = t; u < size(); u++ )
                {
                    if (getChild(u).getTagName().equals(child.getTagName()) && n-- == 0)
                    {
                        return getChild(u);
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * With text, the start tag ends in > with no line break, so the text follows on the same line.
     * With only children, a CRLF follows. An empty element is closed as />, and writeEndTag then
     * writes nothing.
     */
    public void writeStartTag(StringBuffer sb)
    {
        if (tagName.startsWith("image/") || tagName.toLowerCase().startsWith("textinput/"))
        {
            return;
        }

        sb.append("<" + tagName);

        writeAttributes(sb);

        if (hasContent())
        {
            sb.append((text.length() > 0) ? ">" : ">\r\n");
        }
        else
        {
            sb.append("/>\r\n");
        }
    }

    public boolean hasContent()
    {
        return text.length() > 0 || size() > 0;
    }

    public void writeAttributes(StringBuffer sb)
    {
        for( int t = 0; t < attributes.size(); t++ )
        {
            XmlAttribute attribute = (XmlAttribute) attributes.elementAt(t);
            sb.append(" ");
            // A non-empty prefix is written as prefix:name, and values are escaped with quotes
            // turned into &quot;.
            if (attribute.prefix.length() > 0)
                sb.append(attribute.prefix + ":");
            sb.append(attribute.name + "=" + "\"" +
                    escapeXml(attribute.value, true) + "\"");
        }
    }

    public void writeEndTag(StringBuffer sb)
    {
        if (tagName.startsWith("image/") || tagName.toLowerCase().startsWith("textinput/"))
        {
            return;
        }
        if (hasContent())
        {
            sb.append("</" + tagName + ">\r\n");
        }
    }

    public void writeContent(StringBuffer sb)
    {
        if (tagName.startsWith("image/") || tagName.toLowerCase().startsWith("textinput/"))
        {
            return;
        }
        if (hasContent())
        {
            sb.append((indent == 0) ? escapeXml(text, false) : text);
            for( int t = 0; t < size(); t++ )
            {
                getChild(t).setIndent(indent);
                getChild(t).writeElement(sb);
            }
        }
    }

    public void setIndent(int indent)
    {
        this.indent = indent;
    }

    /**
     * Convert a string into a escaped XML string.
     */
    private static String escapeXml(String in_Text, boolean in_Attribute)
    {
        StringBuffer escapedText = new StringBuffer();

        for (int t = 0; t < in_Text.length(); t++)
        {
            char ch = in_Text.charAt(t);

            switch (ch)
            {
                case '\r': // 13
                case '\n': // 10
                case '\t': //  9
                case ' ':
                    escapedText.append(ch);
                    break;
                case '&': //38 
                    escapedText.append("&amp;");
                    break;
                case '<': //60 
                    escapedText.append("&lt;");
                    break;
                case '>': //62 
                    escapedText.append("&gt;");
                    break;
                case '"': //34
                    if (in_Attribute)
                    {
                        escapedText.append("&quot;");
                    }
                    else
                    {
                        escapedText.append(ch);
                    }
                    break;
                default:
                    escapedText.append(ch);
                    break;
            }
        }

        return escapedText.toString();
    }


    public void writeElement(StringBuffer sb)
    {
        writeStartTag(sb);
        writeContent(sb);
        writeEndTag(sb);
        started = false;
    }

    /**
     * Empties children, attributes and text; the tag name is cleared only for an element named
     * item, and other elements keep theirs.
     */
    public void reset()
    {
        clear();
        attributes.clear();
        children.clear();
        if (tagName.equals("item"))
            tagName = "";
        text = "";
        started = false;
    }

    @Override
    public Object clone()
    {
        // Vector.clone gives the copy its own element array holding the same child objects, while
        // the field copy made through Object.clone leaves attributes and children shared with the
        // original.
        return super.clone();
    }
}
