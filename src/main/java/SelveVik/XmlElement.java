package SelveVik;

import java.util.Vector;

/**
 * An element of a parsed script: the XML node plus the parser it came from, its line and the tag
 * object (handler) that SqlClauseParserFactory makes for it.
 */
public class XmlElement
		extends XmlNode
{
	/** The tag object built for this element (a Visitable: IfTag, CatchTag, FinallyBlock...), or null. */
	public Object handler;
	public InfoParser source;
	public int lineNumber;
	/** "file:line" of the element, for error reports. */
	public String location;
	public int depth;
	public final StringBuilder text = new StringBuilder();
	/** An error raised while the element ran, kept to be thrown after its children finish. */
	public CodedException2 pendingError;

	/**
	 * nsUri, qualified name, prefix and local name as the parser splits them.
	 */
	public XmlElement(
			XmlElement parent,
			String nsUri,
			String qname,
			String prefix,
			String local,
			Vector attributes,
			Vector namespaces,
			int level,
			int kind,
			InfoParser source,
			int line)
	{
		// XmlNode's parameters in its order: uri, local name, prefix, qualified name
		super(parent, nsUri, local, prefix, qname, attributes, namespaces, level, kind);
		this.source = source;
		this.lineNumber = line;
		this.depth = parent == null ? 0 : parent.depth + 1;
		this.location = (source == null || source.path == null ? "" : source.path) + ":" + line;
	}

	@Override
	public XmlElement getParent()
	{
		return (XmlElement) super.getParent();
	}

	/** The parse of the script file the element stands in (its parser). */
	public InfoParser getScope()
	{
		return source;
	}

	public XmlElement getChild(int index)
	{
		return (XmlElement) getChildAt(index);
	}

	public String getQualifiedName()
	{
		return ensureProperties().name;
	}

	public String getName()
	{
		return getQualifiedName();
	}

	public String getTagName()
	{
		return getQualifiedName();
	}

	public String getNamespace()
	{
		return getNamespaceUri();
	}

	public int childCount()
	{
		return getChildCount();
	}

	public boolean nameIs(String name)
	{
		return getQualifiedName().equals(name) || getLocalName().equals(name);
	}

	/** The element's character content. */
	public String getContent()
	{
		return text.toString();
	}

	@Override
	public String getText()
	{
		return text.toString();
	}

	@Override
	public void setText(String s)
	{
		text.setLength(0);
		text.append(s);
	}

	@Override
	public void appendText(String s)
	{
		text.append(s);
	}

	/**
	 * A child whose tag object the parent took over (a catch, finally or else block): it leaves
	 * the children that run in order.
	 */
	public void consumeChild(XmlElement child)
	{
		removeChild(child);
	}

	public void registerChild(XmlElement child)
	{
		removeChild(child);
	}

	public void detach(XmlElement child)
	{
		removeChild(child);
	}

	/** Moves this element under another parent. */
	public void setParent(XmlElement newParent)
	{
		if (getParent() == newParent)
			return;
		detach();
		if (newParent != null)
			newParent.addChild(this);
	}

	/** Takes this element out of its parent. */
	public void detach()
	{
		if (getParent() != null)
			getParent().removeChild(this);
	}
}
