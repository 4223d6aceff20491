package SelveVik;

import java.util.Vector;

/**
 * The script parser: scans the text with XmlScanner, builds a tree of XmlElement (each with its
 * parser and line) and reports the events to a SenderListener: onSign at an element's start,
 * onAttach at its end (the element is then complete and still current), onBegin for text,
 * onComplete for whitespace, onWarn for a processing instruction, onFail for a "<!...>"
 * declaration, onHeader for a comment, onField for a "<![name[...]]>" section, onProperty for a
 * namespace declaration, onEnd when a namespace goes out of scope, onAddresses for an entity.
 * When prefixes are registered (addPrefix), only elements with one of them are elements; other
 * markup passes through as text.
 */
public class InfoParser
		extends XmlScanner
{
	public XmlElement currentElement;
	private XmlElement root;
	/** Name of the script being parsed and its base URI. */
	public String path;
	public String baseUri;
	/** 1-based line and 0-based column of the scan position. */
	public int line = 1;
	public int column = 0;
	/** Lines and columns of text fed ahead of the script itself (a wrapper, a header). */
	public int lineOffset;
	public int columnOffset;
	/** The script (OperationRef) that an include resolved while this file was parsed (resolvelocal). */
	public Object includeResult;

	private final SenderListener events;
	private final Vector prefixes = new Vector();
	private boolean debug;
	// scan position up to which line and column are counted
	private int counted;

	public InfoParser(Object listener, Object owner)
	{
		super(null, owner);
		events = listener instanceof SenderListener ? (SenderListener) listener : null;
		// resolves element namespaces and checks tag balance
		setCheckNesting(true);
	}

	/** In debug mode the scanner's warnings go to the listener's onStatus. */
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/** Strict: unknown element and attribute prefixes are errors rather than warnings. */
	public void setStrictMode(boolean strict)
	{
		setIgnoreBadElemPrefixes(!strict);
		setIgnoreBadAttrPrefixes(!strict);
	}

	public void setLenient(boolean lenient)
	{
		setStrictMode(!lenient);
	}

	/** Registers an element prefix ("rsb:") that marks script elements. */
	public void addPrefix(String prefix)
	{
		prefixes.addElement(prefix);
	}

	/** Feeds the next piece of text. */
	public void feed(String text)
	{
		appendInput(text);
		countLines();
	}

	/** Parses a whole piece of text, continuing any earlier input. */
	public void parse(String text)
	{
		feed(text);
	}

	/** Makes the element at the path current ("/" is the root); false if there is none. */
	public boolean moveTo(String path)
	{
		XmlElement e = getElement(path);
		if (e == null)
			return false;
		currentElement = e;
		return true;
	}

	public void setXPath(String path)
	{
		if (!moveTo(path))
			throw new ProviderException(207, "Invalid XPath.");
	}

	public XmlElement getElement(String path)
	{
		if (root == null)
			return null;
		boolean absolute = path.startsWith("/");
		String rest = absolute ? path.substring(1) : path;
		XmlNode from = absolute || currentElement == null ? root : currentElement;
		DelimitedTokenizer items = new DelimitedTokenizer(rest, "/");
		items.setQuoting(true);
		if (!items.hasMoreTokens())
			return (XmlElement) from;
		return (XmlElement) from.selectNode(items, absolute, isNamespaceAware(), false);
	}

	public String getElementName()
	{
		return currentElement == null ? "" : currentElement.getQualifiedName();
	}

	public String getElementText()
	{
		return currentElement == null ? "" : currentElement.getContent();
	}

	public XmlElement getRootElement()
	{
		return root;
	}

	// line and column of the scan position, counted over the text scanned since the last call
	private void countLines()
	{
		int pos = getPosition();
		if (pos < counted)
			counted = 0;
		for (int i = counted; i < pos && i < buffer.length(); i++)
		{
			if (buffer.charAt(i) == '\n')
			{
				line++;
				column = 0;
			}
			else
				column++;
		}
		counted = pos;
	}

	private boolean isScriptElement(String qname)
	{
		if (prefixes.isEmpty())
			return true;
		for (int i = 0; i < prefixes.size(); i++)
			if (qname.startsWith((String) prefixes.elementAt(i)))
				return true;
		return false;
	}

	@Override
	public void onStartTag(String uri, String local, String qname, boolean mockTag)
	{
		countLines();
		if (!isScriptElement(qname))
		{
			onText(getRawText());
			return;
		}
		int colon = qname.indexOf(':');
		String prefix = colon > 0 ? qname.substring(0, colon) : "";
		XmlElement e = new XmlElement(currentElement, uri, qname, prefix, local,
				attributes, namespaces, currentElement == null ? 0 : currentElement.depth + 1, -1, this, line);
		if (currentElement != null)
			currentElement.addChild(e);
		else if (root == null)
			root = e;
		currentElement = e;
		if (events != null)
			events.onSign(uri, local, qname, mockTag);
	}

	@Override
	public void onEndTag(String uri, String local, String qname, boolean mockTag)
	{
		countLines();
		if (!isScriptElement(qname))
		{
			if (!mockTag)
				onText("</" + qname + ">");
			return;
		}
		if (events != null)
			events.onAttach(uri, local, qname, mockTag);
		// the root stays current once closed, so a caller can read it back
		if (currentElement != null && currentElement.getParent() != null)
			currentElement = currentElement.getParent();
	}

	@Override
	public void onText(String text)
	{
		if (currentElement != null)
			currentElement.appendText(text);
		if (events != null)
			events.onBegin(text);
	}

	@Override
	public void onIgnorable(String text)
	{
		if (events != null)
			events.onComplete(text);
	}

	@Override
	public void onNamespace(String prefix, String uri)
	{
		if (events != null)
			events.onProperty(prefix, uri);
	}

	@Override
	public void onNamespaceEnd(String uri)
	{
		if (events != null)
			events.onEnd(uri);
	}

	@Override
	public void resolveEntity(String value, StringBuffer out)
	{
		if (events != null)
		{
			String[] result = { out.toString() };
			events.onAddresses(value, result);
			out.setLength(0);
			out.append(result[0]);
		}
	}

	@Override
	public void onProcessingInstruction(String text)
	{
		if (events != null)
			events.onWarn(text);
	}

	@Override
	public void onComment(String comment)
	{
		if (events != null)
			events.onHeader(comment);
	}

	@Override
	public void onCDataSection(String name, String content)
	{
		// a "<![CDATA[...]]>" section: its content is text of the element
		if (name.equals("CDATA") && currentElement != null)
			currentElement.appendText(content);
		if (events != null)
			events.onField(name, content);
	}

	@Override
	public void onDoctype(String declaration)
	{
		if (events != null)
			events.onFail(declaration);
	}

	@Override
	public void logMessage(int code, String msg)
	{
		if (debug && events != null)
			events.onStatus(code, msg);
	}
}
