package SelveVik;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
	****************************************************************************
	* Character-driven XML parser.<p/>
	*
	* Input is fed one character at a time through a state machine; parse events
	* (elements, text, entities, namespaces, comments, declarations) are reported
	* to an optional content handler. Namespace processing and tree building are
	* controlled by internal flags.
	*
	****************************************************************************
*/
public class XmlParser extends ConfigBase
{


	/** The attribute pattern used for XML declarations. */
	private static RegexMatcherFactory attrPattern = new RegexMatcherFactory("(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");


	/** The empty namespace. */
	private NamespaceDeclaration emptyNamespace = new NamespaceDeclaration("", "");
	//character data buffering:
	/** The state. */
	private int state = 0;


	/** The prev char. */
	private char prevChar = 0;


	/** The prev prev char. */
	private char prevPrevChar = 0;


	/** The text buffer. */
	private StringBuffer textBuffer = null; //buffer for character data accumulation
	//name and entity buffering:

	/** The entity buffer. */
	private StringBuffer entityBuffer = null; //buffering for entity names


	/** The nmbuff. */
	private StringBuffer nameBuffer = null; //element and attribute name buffering


	/** The entity value. */
	private StringBuffer entityValue = null; //buffering for entity values


	/** The raw buffer. */
	private StringBuffer rawBuffer = null; //raw XML input buffering


	/** The cache buffer. */
	protected StringBuffer cacheBuffer = null; //copy of all parsed input


	/** The element name. */
	private String elementName = null;


	/** The attribute name. */
	private String attributeName = null;


	/** The namespace aware. */
	private boolean namespaceAware = false; //namespace processing?


	/** The build tree. */
	private boolean buildTree = false;


	/** The html comments. */
	private boolean htmlComments = false; //use lenient HTML-style comment parsing?

	//Namespace and element stack management:

	/** The element stack. */
	protected Vector elementStack = null;


	/** The namespace stack. */
	protected Vector namespaceStack = null;


	/** The namespaces. */
	protected Vector namespaces = null;


	/** The qname cache. */
	protected Hashtable qnameCache = new Hashtable();


	/** The record namespaces. */
	private boolean recordNamespaces = true;


	/** The pending text. */
	private String pendingText = "";


	/** The resolve x path on set. */
	private boolean resolveXPathOnSet = true;

	//attribute management:

	/** The attributes. */
	protected Vector attributes = null;


	/** The current node. */
	protected XmlParserNode currentNode = null;


	/** The root node. */
	protected XmlParserNode rootNode = null;

	//current namespace:

	/** The current namespace. */
	private NamespaceDeclaration currentNamespace = null;

	//other:

	/** The name chars. */
	private String nameChars = "";


	/** The space chars. */
	private String spaceChars = "";


	/** The ignore flags. */
	private int ignoreFlags = 3;


	/** The collapse newlines. */
	private boolean collapseNewlines = true;


	/** The in script. */
	private boolean inScript = false;


	/** The preserve whitespace. */
	private boolean preserveWhitespace = false;


	/** The error on empty attr. */
	private boolean errorOnEmptyAttr = false;


	/** The char count. */
	int charCount = 0;


	/** The tag start pos. */
	private int tagStartPos = 0;


	/** The handler. */
	private ContentHandler handler = null;


	/** The check pending exception. */
	private boolean checkPendingException = true;


	/** The line number. */
	int lineNumber = 1;


	/** The flag a. */
	int flagA = 0;


	/** The flag b. */
	int flagB = 0;


	/** The data kind. */
	String dataKind = "string-data";


	/** The system id. */
	String systemId = "";


	/** The ignored prefixes. */
	private Vector<String> ignoredPrefixes = new Vector<String>();


	/**
	********************************************************************************
	* Instantiates a new xml parser.
	*
	* @param dh the dh
	* @param configLines the config lines
	*
	********************************************************************************
	*/
	public XmlParser(Object dh, Object configLines)
	{
		super(configLines);
		// Any other kind of handler object is ignored, and events are then dropped.
		if (dh instanceof ContentHandler)
		{
			this.handler = (ContentHandler) dh;
		}
		initBuffers();
	}


	/**
	********************************************************************************
	* Process config.
	*
	* @param cl the cl
	*
	* @return the string
	*
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	@Override
	protected String processConfig(ConfigLine cl) throws CodedException
	{
		// For each key, a line without a value returns the current setting as text. A line with a
		// value sets it and returns "".
		if (cl.keyMatches("IgnoreBadAttributePrefixes"))
		{
			if (cl.isValueless())
			{
				return "" + isIgnoreBadAttributePrefixes();
			}

			setIgnoreBadAttributePrefixes(cl.getBoolean());
		}
		else
		if (cl.keyMatches("IgnoreBadElementPrefixes"))
		{
			if (cl.isValueless())
			{
				return "" + isIgnoreBadElementPrefixes();
			}

			setIgnoreBadElementPrefixes(cl.getBoolean());
		}
		else
		if (cl.keyMatches("CacheContent"))
		{
			if (cl.isValueless())
			{
				return "" + isCacheContent();
			}

			setCacheContent(cl.getBoolean());
		}
		else
		if (cl.keyMatches("HTMLComments"))
		{
			if (cl.isValueless())
			{
				return "" + htmlComments;
			}

			htmlComments = cl.getBoolean();
		}
		else
		if (cl.keyMatches("ResolveXPathOnSet"))
		{
			if (cl.isValueless())
			{
				return "" + resolveXPathOnSet;
			}

			resolveXPathOnSet = cl.getBoolean();
		}
		else
		if (cl.keyMatches("CustomNamespace"))
		{
			if (cl.isValueless())
			{
				return "";
			}

			declarePrefix(cl.getValue());
		}
		else
		if (cl.keyMatches("PreserveWhitespace"))
		{
			if (cl.isValueless())
			{
				return "" + preserveWhitespace;
			}

			preserveWhitespace = cl.getBoolean();
		}
		else
		if (cl.keyMatches("ErrorOnEmptyAttr"))
		{
			if (cl.isValueless())
			{
				return "" + errorOnEmptyAttr;
			}

			errorOnEmptyAttr = cl.getBoolean();
		}
		else
		if (cl.keyMatches("HasXPath") && !cl.isValueless())
		{
			return "" + matchesPath(cl.getValue());
		}
		else
		if (cl.keyMatches("CheckPendingException"))
		{
			if (cl.isValueless())
			{
				return "" + checkPendingException;
			}

			checkPendingException = cl.getBoolean();
		}
		else
		{
			return super.processConfig(cl);
		}

		return "";
	}


	/**
	********************************************************************************
	* Declare a custom namespace.
	*
	* @param namespace Prefix and namespace URI, separated by the first colon.
	*
	********************************************************************************
	*/
	public void declarePrefix(String namespace)
	{
		// The text is split at the first colon, so "p:urn:x" declares prefix "p" for "urn:x". Text
		// without a colon is ignored.
		int colonPos = namespace.indexOf(":");
		if (colonPos > -1)
		{
			String prefix = namespace.substring(0, colonPos);
			String name = namespace.substring(colonPos + 1);
			NamespaceDeclaration ns = new NamespaceDeclaration(name, prefix);
			if (recordNamespaces)
			{
				namespaces.add(ns);
			}

			// If names are already cached, entries with this prefix and an empty URI are updated
			// in place. Otherwise the declaration goes into the innermost scope, and a scope is
			// created if the stack is empty.
			if (CollectionHelper.sizeOf(qnameCache) > 0)
			{
				KeyIterator keys = CollectionHelper.keysIterator(qnameCache);
				while (keys.hasNext())
				{
					String qname = (String) keys.next();
					ResourceRoute qt = (ResourceRoute) CollectionHelper.getValue(qnameCache, qname);
					if ((qt.title.equals(prefix)) && (qt.prefix.equals("")))
					{
						qt.prefix = name;
					}
				}
			}
			else
			{
				if (namespaceStack.size() == 0)
				{
					namespaceStack.add(null);
				}

				int lastIdx = namespaceStack.size() - 1;
				Vector namespaceScope = (Vector) namespaceStack.get(lastIdx);
				if (namespaceScope == null)
				{
					namespaceScope = new Vector();
					namespaceStack.setElementAt(namespaceScope, lastIdx);
				}

				namespaceScope.add(ns);
			}
		}
	}


	/**
	********************************************************************************
	* Set to true to ignore errors on undeclared attribute namespaces.
	*
	* @param ignore New value for "Ignore" flag.
	*
	********************************************************************************
	*/
	public void setIgnoreBadAttributePrefixes(boolean ignore)
	{
		// Bit 1 controls attribute prefixes and bit 2 element prefixes. The initial value 3 sets
		// both, so unknown prefixes are reported rather than thrown by default.
		ignoreFlags = (ignore ? (ignoreFlags | 1) : (ignoreFlags & ~1));
	}


	/**
	********************************************************************************
	* Check the "Ignore Bad Attribute Prefix" flag.
	*
	* @return current setting of "Ignore" flag.
	*
	********************************************************************************
	*/
	public boolean isIgnoreBadAttributePrefixes()
	{
		return ((ignoreFlags & 1) != 0);
	}


	/**
	********************************************************************************
	* Set to true to ignore errors on undeclared element namespaces.
	*
	* @param ignore New value for "Ignore" flag.
	*
	********************************************************************************
	*/
	public void setIgnoreBadElementPrefixes(boolean ignore)
	{
		ignoreFlags = (ignore ? (ignoreFlags | 2) : (ignoreFlags & ~2));
	}


	/**
	********************************************************************************
	* Check the "Ignore Bad Element Prefix" flag.
	*
	* @return current setting of "Ignore" flag.
	*
	********************************************************************************
	*/
	public boolean isIgnoreBadElementPrefixes()
	{
		return ((ignoreFlags & 2) != 0);
	}


	/**
	********************************************************************************
	* Checks to see if we are currently tracking parsed content in the raw buffer.
	*
	* @return Returns true if raw buffering is on.
	*
	********************************************************************************
	*/
	public boolean isRecording()
	{
		return (rawBuffer != null);
	}


	/**
	********************************************************************************
	* Initializes reusable buffers.
	********************************************************************************
	*/
	private void initBuffers()
	{
		textBuffer = new StringBuffer();
		entityBuffer = new StringBuffer(16);
		nameBuffer = new StringBuffer(16);
		entityValue = new StringBuffer(16);
		elementStack = new Vector();
		namespaceStack = new Vector();
		attributes = new Vector();
		namespaces = new Vector();
		resetState();
	}


	/**
	********************************************************************************
	* Resets essential machine-state and state buffers between use.
	********************************************************************************
	*/
	private void resetState()
	{
		state = 0;
		prevChar = ' ';
		prevPrevChar = ' ';
		inScript = false;
		textBuffer.setLength(0);
		entityBuffer.setLength(0);
		nameBuffer.setLength(0);
		entityValue.setLength(0);
		elementName = "";
		attributeName = "";
		charCount = 0;
		tagStartPos = 0;
		elementStack.clear();
		namespaceStack.clear();
		currentNode = null;
		rootNode = null;
		attributes.clear();
		namespaces.clear();
		currentNamespace = emptyNamespace;
		if (cacheBuffer != null)
		{
			cacheBuffer.setLength(0);
		}

		if (rawBuffer != null)
		{
			rawBuffer.setLength(0);
		}

		// Each reset returns the charset to utf-8. An encoding found in an XML declaration applies
		// only until the next reset.
		setCharset("utf-8");
	}


	/**
	********************************************************************************
	* Gets the attribute count.
	*
	* @return Number of attributes collected for the current tag.
	*
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	int getAttributeCount() throws CodedException
	{
		return attributes.size();
	}


	/**
	********************************************************************************
	* Returns the name of the attribute associated with the calling context.
	*
	* @param i Index of attribute.
	* @return Name of attribute.
	* @throws CodedException the coded exception
	*
	********************************************************************************
	*/
	String getAttributeName(int i) throws CodedException
	{
		return ((XmlNodeAttribute) attributes.elementAt(i)).getName();
	}


	/**
	********************************************************************************
	* Returns the value of the attribute associated with the calling context.
	*
	* @param i Index of attribute.
	* @return Value of attribute.
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	String getAttributeValue(int i) throws CodedException
	{
		return ((XmlNodeAttribute) attributes.elementAt(i)).getValue();
	}


	/**
	********************************************************************************
	* Returns the value of the attribute associated with the calling context.
	*
	* @param name  Name of attribute.
	* @return Value of attribute.
	* @throws CodedException the coded exception
	*
	********************************************************************************
	*/
	String getAttributeValueByName(String name) throws CodedException
	{
		// The first attribute with this exact name wins. A missing name gives "" unless
		// ErrorOnEmptyAttr makes it error 107.
		for (int i = 0; i < attributes.size(); i++)
		{
			XmlNodeAttribute attribute = (XmlNodeAttribute) attributes.elementAt(i);
			if (attribute.getName().equals(name))
			{
				return attribute.getValue();
			}

		}

		if (errorOnEmptyAttr)
		{
			throw new CodedException(107, "Attribute does not exist.");
		}

		return "";
	}


	/**
	********************************************************************************
	* Parse an XML string.
	*
	* @param xml XML string
	* @throws CodedException the coded exception
	*
	********************************************************************************
	*/
	public void parse(String xml) throws CodedException
	{
		feed(xml);
	}


	/**
	********************************************************************************
	* Set to true to enable content-caching.
	*
	* @param cache the new cache content
	*
	********************************************************************************
	*/
	public void setCacheContent(boolean cache)
	{
		// Turning caching on always starts a new, empty 64K buffer, and turning it off discards
		// what was cached.
		cacheBuffer = (cache ? new StringBuffer(65536) : null);
	}


	/**
	********************************************************************************
	* Checks to see if content-caching is turned on.
	*
	* @return Returns true if currently caching.
	*
	********************************************************************************
	*/
	public boolean isCacheContent()
	{
		return (cacheBuffer != null);
	}


	/**
	********************************************************************************
	* Adds an attribute.
	*
	* @param n  Attribute name
	* @param uri  Attribute namespace URI.
	* @param prf  Attribute namespace prefix.
	* @param val  Attribute value.
	********************************************************************************
	*/
	void addAttribute(String n, String uri, String prf, String val)
	{
		attributes.add(new XmlNodeAttribute(n, uri, prf, val));
	}


	/**
	********************************************************************************
	* Gets the namespace count value.
	*
	* @return Count of number of namespaces current within the scope of the calling
	* 	   context.
	*
	********************************************************************************
	*/
	public int getNamespaceCountValue()
	{
		return namespaces.size();
	}


	/**
	********************************************************************************
	* Gets the parsed character count.
	*
	* @return Returns a count of characters parsed since the last reset.
	*
	********************************************************************************
	*/
	public int getCharCount()
	{
		return charCount;
	}


	/**
	********************************************************************************
	* Feed parser with a chunk of XML data.
	*
	* @param data Partial XML document data.
	* @throws CodedException the coded exception
	*
	********************************************************************************
	*/
	public void feed(String data) throws CodedException
	{
		// Chunks may be split anywhere, even inside a tag or entity, because all state is kept
		// between calls.
		int l = data.length();
		for (int i = 0; i < l; i++)
		{
			processChar(data.charAt(i));
		}

	}


	/**
	********************************************************************************
	* Resets the parser between parse calls.
	********************************************************************************
	*/
	public void resetParser()
	{
		// Buffered text is reported as character data before the reset so it is not lost. The
		// error state is cleared as well.
		flushText(0);
		resetState();
		pendingText = "";
		setError((Exception) null);
	}


	/**
	********************************************************************************
	* Checks whether an XPath resolves to a node.
	*
	* @param path XPath
	* @return True if the path resolves to a node, false otherwise.
	********************************************************************************
	*/
	public boolean matchesPath(String path)
	{
		// Null, empty and "." paths never count as a match, and neither does any path before a
		// node exists.
		if ((path == null) || path.equals("") || path.equals("."))
		{
			return false;
		}

		XmlParserNode cn = currentNode;
		if (cn == null)
		{
			return false;
		}

		return (findNode(path) != null);
	}


	/**
	********************************************************************************
	* Find a node based on a slash-separated path.
	*
	* @param xPath XPath to element
	* @return Matching node, or null
	********************************************************************************
	*/
	public XmlParserNode findNode(String xPath)
	{
		boolean fromRoot = false;
		if (xPath.startsWith("/"))
		{
			fromRoot = true;
			xPath = xPath.substring(1);
		}

		XmlParserNode start = null;
		// A leading '/' starts at currentNode and passes fromRoot to resolvePath. Otherwise the
		// search starts at rootNode when one exists. A path with no segments returns the start
		// node itself.
		if (fromRoot || (rootNode == null))
		{
			start = currentNode;
		}
		else
		{
			start = rootNode;
		}


		StringTokenizer st = new StringTokenizer(xPath, "/");
		if (st.hasMoreTokens() && (start != null))
		{
			return start.resolvePath(st, fromRoot);
		}

		return start;
	}


	//
	// Event helpers:
	//

	/**
	********************************************************************************
	* Check if character is whitespace. Looks for whitespace support characters
	* set by caller.
	*
	* @param ch CH to test.
	* @return True if the passed character is a whitespace char (spc, \t, \n, \r or \f).
	*
	********************************************************************************
	*/
	protected boolean isWhitespace(char ch)
	{
		// spaceChars adds characters to the fixed set of space, tab, newline, carriage return and
		// form feed.
		return ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r')
		|| (ch == '\f') || (spaceChars.indexOf(ch) != -1));
	}


	/**
	********************************************************************************
	* Checks to see if a character is a legal NAME char.
	*
	* @param ch Char to check.
	* @return True if char can appear in element and attribute names, false otherwise.
	*
	********************************************************************************
	*/
	protected boolean isNameChar(char ch)
	{
		// Adds the further XML NameChar ranges and any extra characters given in nameChars.
		return (isNameStartChar(ch) || (ch == '-') || (ch == '.') || ((ch >= '0') && (ch <= '9'))
		|| (ch == '\u00B7') || ((ch >= '\u0300') && (ch <= '\u036F')) || ((ch >= '\u203F') && (ch <= '\u2040'))
		|| (nameChars.indexOf(ch) != -1));
	}


	/**
	********************************************************************************
	* Checks to see if a character can appear as the first char of a legal NAME char.
	*
	* @param ch Char to check.
	* @return True if char can appear as the first character of a NAME, false otherwise.
	*
	********************************************************************************
	*/
	protected boolean isNameStartChar(char ch)
	{
		// Follows the XML 1.0 NameStartChar ranges within the 16-bit char range, and does not
		// include the ':' restriction used for namespaces.
		return ((ch == ':') || ((ch >= 'A') && (ch <= 'Z')) || (ch == '_') || ((ch >= 'a') && (ch <= 'z'))
		|| ((ch >= '\u00C0') && (ch <= '\u00D6')) || ((ch >= '\u00D8') && (ch <= '\u00F6'))
		|| ((ch >= '\u00F8') && (ch <= '\u02FF')) || ((ch >= '\u0370') && (ch <= '\u037D'))
		|| ((ch >= '\u037F') && (ch <= '\u1FFF')) || ((ch >= '\u200C') && (ch <= '\u200D'))
		|| ((ch >= '\u2070') && (ch <= '\u218F')) || ((ch >= '\u2C00') && (ch <= '\u2FEF'))
		|| ((ch >= '\u3001') && (ch <= '\uD7FF')) || ((ch >= '\uF900') && (ch <= '\uFDCF'))
		|| ((ch >= '\uFDF0') && (ch <= '\uFFFD')));
	}


	/**
	********************************************************************************
	* Check if current element buffer has an accepted prefix. Accepts everything
	* when no prefixes are configured.
	*
	* @param buf the bufferValue
	*
	* @return true, if successful
	********************************************************************************
	*/
	private boolean matchesIgnoredPrefix(StringBuffer buf)
	{
		// With no configured prefixes every tag name is accepted. Otherwise only names starting
		// with one of them are parsed as tags, and the rest are passed through as text.
		if ((ignoredPrefixes != null) && (ignoredPrefixes.size() > 0))
		{
			String str = buf.toString();
			for (String s : ignoredPrefixes)
			{
				if (str.startsWith(s))
				{
					return true;
				}

			}

			return false;
		}

		return true;
	}


	//
	// Character data buffering toolkit:
	//

	/**
	********************************************************************************
	* Add a character to the text bufferValue.
	*
	* @param ch Character to add.
	*
	********************************************************************************
	*/
	private void appendChar(char ch)
	{
		textBuffer.append(ch);
	}


	/**
	********************************************************************************
	* Append a string to the text buffer.
	*
	* @param text Text to append.
	*
	********************************************************************************
	*/
	private void appendString(String text)
	{
		textBuffer.append(text);
	}


	/**
	********************************************************************************
	* Flush the contents of the text buffer.
	*
	* @param flushType Handling algorithm.
	*
	* 0: flush all as PCDATA
	*
	* 1: flush all as IWS
	*
	* 2: flush trailing whitespace as IWS, rest as PCDATA
	*
	* 3: flush all but trailing whitespace as PCDATA; keep trailing whitespace buffered
	*
	* other: discard buffer
	********************************************************************************
	*/
	private void flushText(int flushType)
	{
		// An empty buffer sends no event in any mode.
		if (textBuffer.length() == 0)
		{
			return;
		}


		int eb = 0;
		switch (flushType)
		{
			case 0: //...Case 0.

				String txt = textBuffer.toString();
				notifyCharacters(txt);
				if (buildTree && (currentNode != null))
				{
					currentNode.buffer.append(txt);
				}

				break;

			case 1: //...Case 1.
				notifyText(textBuffer.toString());
				break;

			case 2: //...Case 2.
				// Scan backwards for the last non-whitespace character. eb ends as the length of
				// the text part. For "ab \n" eb is 2, and for an all-whitespace buffer it is 0.
				eb = textBuffer.length();
				while (eb > 0)
				{
					char ch = EncodingUtils.charAtIndex(textBuffer, --eb);
					if (!isWhitespace(ch))
					{
						eb++;
						break;
					}

				}

				//Account for cross-chunk preservation of whitespace:
				eb = ((preserveWhitespace) ? textBuffer.length() : eb);
				if (eb > 0)
				{
					String ptxt = EncodingUtils.substringRangeBuffer(textBuffer, 0, eb);
					notifyCharacters(ptxt);
					if (buildTree && (currentNode != null))
					{
						currentNode.buffer.append(ptxt);
					}

				}

				if (eb < textBuffer.length())
				{
					notifyText(EncodingUtils.substringFromBuffer(textBuffer, eb));
				}

				break;

			case 3: //...Case 3.
				eb = textBuffer.length();
				while (eb > 0)
				{
					char ch = EncodingUtils.charAtIndex(textBuffer, --eb);
					if (!isWhitespace(ch))
					{
						eb++;
						break;
					}

				}

				if (eb > 0)
				{
					String ptxt = EncodingUtils.substringRangeBuffer(textBuffer, 0, eb);
					notifyCharacters(ptxt);
					if (buildTree && (currentNode != null))
					{
						currentNode.buffer.append(ptxt);
					}

				}

				// Mode 3 keeps the trailing whitespace buffered in a new buffer and returns before
				// the final setLength(0). The whitespace can then join whatever follows, for
				// example across newlines.
				textBuffer = new StringBuffer(EncodingUtils.substringFromBuffer(textBuffer, eb));
				return;
		}

		// Every mode except 3 ends with an empty buffer, including unknown modes, which simply
		// discard the text.
		textBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Read an entity reference.
	*
	* @param ch Trailing delimiter.
	********************************************************************************
	*/
	private void resolveEntity(char ch)
	{
		flushText(0);
		entityValue.setLength(0);
		String entity = entityBuffer.toString();
		char t_ch = 0;
		// Entities are only decoded when a tree is built. Otherwise the raw reference is passed
		// on, and the handler may still replace it.
		if (buildTree)
		{
			if (entity.equals("lt"))
			{
				entityValue.append("<");
			}
			else
			if (entity.equals("gt"))
			{
				entityValue.append(">");
			}
			else
			if (entity.equals("amp"))
			{
				entityValue.append("&");
			}
			else
			if (entity.equals("apos"))
			{
				entityValue.append("'");
			}
			else
			if (entity.equals("quot"))
			{
				entityValue.append("\"");
			}
			else
			if (entity.startsWith("#"))
			{
				try
				{
					if (entity.startsWith("#x"))
					{
						// Numeric references are cast to char, so only values up to 0xFFFF survive
						// intact. Example: "#x41" gives 'A' and "#65" gives 'A'.
						t_ch = (char) (int) EncodingUtils.parseHexLong(EncodingUtils.substringFrom(entity, 2));
					}
					else
					{
						t_ch = (char) Integer.parseInt(EncodingUtils.substringFrom(entity, 1));
					}

					entityValue.append(t_ch);
				}
				catch (Exception e_ex)
				{}

			}

		}

		// Unresolved references are rebuilt as written. The ';' is added only if it really ended
		// the reference, so "&foo " becomes "&foo" and the space is processed separately.
		if (entityValue.length() == 0)
		{
			entityValue.append('&');
			entityValue.append(entity);
			if (ch == ';')
			{
				entityValue.append(ch);
			}

		}

		notifyEntity(entity, entityValue);
		entityBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Record element name and clear name and attribute bufferValues.
	********************************************************************************
	*/
	private void startElementName()
	{
		flushText(0);
		elementName = nameBuffer.toString();
		nameBuffer.setLength(0);
		attributeName = "";
		pushNamespaceScope();
		if (namespaceAware)
		{
			elementStack.addElement(elementName);
		}

	}


	/**
	********************************************************************************
	* Collect the attribute name.
	********************************************************************************
	*/
	private void finishAttributeName()
	{
		attributeName = nameBuffer.toString();
		nameBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Add attribute to attributes.
	********************************************************************************
	*/
	private void finishAttribute()
	{
		// In namespace mode, attributes starting with "xmlns" are namespace declarations and are
		// not reported as attributes. "xmlns" alone declares prefix "", and "xmlns:p" declares
		// "p".
		if (namespaceAware && attributeName.startsWith("xmlns"))
		{
			String prf = "";
			int pfi = attributeName.indexOf(':');
			if (pfi > 0)
			{
				prf = attributeName.substring(pfi + 1);
			}


			String ns = nameBuffer.toString();
			NamespaceDeclaration namespace = new NamespaceDeclaration(ns, prf);
			if (prf.equals("xmlns"))
			{
				currentNamespace = namespace;
			}

			if (recordNamespaces)
			{
				namespaces.add(namespace);
			}

			addNamespaceDecl(namespace);
			notifyNamespace(prf, ns);
		}
		else
		{
			ResourceRoute qn = null;
			try
			{
				qn = resolveAttributeQName(attributeName);
			}
			catch (CodedException ce)
			{
				qn = new ResourceRoute(attributeName);
			}

			// addAttribute takes (name, uri, prefix, value). The route's prefix field holds the
			// URI and title holds the prefix.
			addAttribute(qn.segment, qn.prefix, qn.title, nameBuffer.toString());
		}

		attributeName = "";
		nameBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Process an empty-element tag.
	*
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	private void emitEmptyElement() throws CodedException
	{
		// endElement reads the name from the name buffer.
		nameBuffer.setLength(0);
		nameBuffer.append(elementName);
		startElement(true);
		endElement(true);
	}


	/**
	********************************************************************************
	* Process start tag.
	*
	* @param emptyElement the empty element
	*
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	private void startElement(boolean emptyElement) throws CodedException
	{
		ResourceRoute qn = null;
		if (namespaceAware)
		{
			qn = resolveQName(elementName);
		}
		else
		{
			qn = new ResourceRoute(elementName);
		}


		// The length test filters before the case-insensitive compare. Inside a script, tags other
		// than the closing script tag are passed through as text.
		if ((elementName.length() == 6) && elementName.equalsIgnoreCase("SCRIPT"))
		{
			inScript = true;
		}

		notifyStartElement(qn.prefix, qn.segment, elementName, emptyElement);
		if (buildTree)
		{
			String uri = qn.prefix;
			// The node takes the current attribute and namespace vectors. A new attribute vector
			// is then created, so later tags do not change this node's attributes.
			currentNode = new XmlParserNode(currentNode, qn, attributes, namespaces, tagStartPos, charCount, this, lineNumber);
		}

		attributes = new Vector();
		elementName = "";
	}


	/**
	********************************************************************************
	* Process end tag.
	*
	* @param emptyElement the empty element
	*
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	private void endElement(boolean emptyElement) throws CodedException
	{
		flushText(0);
		String name = nameBuffer.toString();
		ResourceRoute qn = null;
		if (namespaceAware)
		{
			qn = resolveQName(name);
		}
		else
		{
			qn = new ResourceRoute(name);
		}


		if (inScript && name.equalsIgnoreCase("SCRIPT"))
		{
			inScript = false;
		}

		notifyEndElement(qn.prefix, qn.segment, name, emptyElement);
		if (buildTree && (currentNode != null))
		{
			currentNode.endPos = charCount;
			if (emptyElement)
			{
				// Empty elements get zero-length content. Otherwise content ends where the end tag
				// starts.
				currentNode.contentEnd = currentNode.endIndex;
			}
			else
			{
				currentNode.contentEnd = tagStartPos;
			}

			// The node is attached to its parent only when the element closes. The root node has
			// no parent and stays current.
			if (currentNode.getParent() != null)
			{
				currentNode.getParent().appendChild(currentNode);
				currentNode = currentNode.getParent();
			}

		}

		if (namespaceAware)
		{
			// In namespace mode, end tags must match the innermost open start tag exactly,
			// including the prefix. Otherwise error 201 is thrown.
			if (elementStack.isEmpty() || !name.equals(elementStack.lastElement()))
			{
				throw new CodedException(201, "Unbalanced element tag: " + name);
			}

			elementStack.setSize(elementStack.size() - 1);
			getNamespaceCountValue();
			Vector namespaceScope = (Vector) namespaceStack.get(namespaceStack.size() - 1);
			if (namespaceScope != null)
			{
				for (int i = 0; i < namespaceScope.size(); i++)
				{
					// End-of-namespace events are sent with the URI of each declaration made on
					// the closing element, in declaration order.
					notifyNamespaceEnd(((NamespaceDeclaration) namespaceScope.get(i)).getUri());
				}

			}

		}

		popNamespaceScope();
		// After the element's scope is popped, the current namespace falls back to the default
		// namespace still in scope. This is null when none is declared.
		currentNamespace = findNamespace("");
		nameBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Process comment.
	********************************************************************************
	*/
	private void processComment()
	{
		flushText(0);
		notifyComment(nameBuffer.toString());
		nameBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Process XML declaration.
	*
	********************************************************************************
	*/
	private void processXmlDecl()
	{
		flushText(0);
		String decl = nameBuffer.toString();
		String name = "";
		String value = "";

		int i = decl.indexOf(' ');
		String ds = "";
		if (i > -1)
		{
			ds = decl.substring(i + 1);
			// Matches name=value pairs with or without quotes. Group 1 is the name and group 3 the
			// unquoted value. An "encoding" pair also switches the charset.
			RegexTokenizer matcher = attrPattern.matcher(ds);
			if (matcher.find())
			{
				do
				{
					name = matcher.group(1);
					value = matcher.group(3);
					if (name.equalsIgnoreCase("encoding"))
					{
						setCharset(value);
					}

					attributes.add(new XmlNodeAttribute(name, "", "", value));
				}
				while (matcher.find());
			}
		}

		notifyXmlDecl(decl);
		// Declaration pseudo-attributes are only available while notifyXmlDecl runs and are then
		// cleared.
		attributes.clear();
		nameBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Process DOCTYPE and other SGML declarations.
	********************************************************************************
	*/
	private void processDeclaration()
	{
		flushText(0);
		notifyDeclaration(nameBuffer.toString());
		nameBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Process CDATA section.
	********************************************************************************
	*/
	private void processCdata()
	{
		// CDATA and other "<![name[" sections are reported as processing instructions with the
		// section name as the target. Only a section named exactly "CDATA" is added to the tree
		// node's text.
		notifyProcessingInstruction(nameBuffer.toString().trim(), textBuffer.toString());
		if (buildTree && nameBuffer.toString().equals("CDATA") && (currentNode != null))
		{
			currentNode.buffer.append(textBuffer);
		}

		nameBuffer.setLength(0);
		textBuffer.setLength(0);
	}


	/**
	********************************************************************************
	* Bakes a QName.
	*
	* @param name Full QName string.
	* @throws CodedException the coded exception
	* @return QName
	********************************************************************************
	*/
	private ResourceRoute resolveQName(String name) throws CodedException
	{
		ResourceRoute qn = lookupQName(name);
		String prfxuri = "";
		if (qn != null)
		{
			// In a cached route, title holds the prefix and prefix holds the resolved URI. If the
			// prefix now resolves to a different URI, a route is looked up or registered for the
			// new binding.
			prfxuri = resolveElementPrefix(qn.title);
			if ((prfxuri == null) || !prfxuri.equals(qn.prefix))
			{
				qn = registerQName(name, qn.title, qn.segment, prfxuri);
			}
		}
		else
		{
			String t_name = name;
			String title = "";
			int i = t_name.indexOf(':');
			String segm = t_name.substring(i + 1);
			if (i > 0)
			{
				title = t_name.substring(0, i);
			}


			// An unprefixed element looks up the default namespace (prefix ""). If none is in
			// scope, it is treated as an unknown prefix.
			prfxuri = resolveElementPrefix(title);
			qn = registerQName(name, title, segm, prfxuri);
		}

		return qn;
	}


	/**
	********************************************************************************
	* Resolve element namespace prefix.
	*
	* @param title Namespace prefix
	* @return Namespace URI
	********************************************************************************
	*/
	private String resolveElementPrefix(String title)
	{
		NamespaceDeclaration ns = findNamespace(title);
		if (ns == null)
		{
			String msg = "Unknown element prefix (can't find namespace).";
			// Bit 2 of ignoreFlags chooses between throwing error 202 and reporting it to the
			// handler and continuing with an empty URI.
			if (!isIgnoreBadElementPrefixes())
			{
				throw new CodedException(202, msg);
			}

			handleEvent(202, msg);
			return "";
		}

		return ns.getUri();
	}


	/**
	********************************************************************************
	* Resolve attribute namespace prefix.
	*
	* @param title Namespace prefix
	* @return Namespace URI
	********************************************************************************
	*/
	private String resolveAttributePrefix(String title)
	{
		// Unprefixed attributes never take the default namespace and always resolve to "".
		if ((title == null) || (title.length() == 0))
		{
			return "";
		}

		if (title.equals("xml"))
		{
			return "http://www.w3.org/XML/1998/namespace";
		}

		NamespaceDeclaration ns = findNamespace(title);
		if (ns == null)
		{
			String msg = "Unknown attribute prefix (can't find namespace).";
			// Bit 1 of ignoreFlags does the same for attribute prefixes, using error 203.
			if (!isIgnoreBadAttributePrefixes())
			{
				throw new CodedException(203, msg);
			}

			handleEvent(203, msg);
			return "";
		}

		return ns.getUri();
	}


	/**
	********************************************************************************
	* Fetches a QName entry from the internal QName cache.
	*
	* @param qname Full QName to check for.
	* @return Corresponding QName object, null if no such entity exists.
	********************************************************************************
	*/
	private ResourceRoute lookupQName(String qname)
	{
		return (ResourceRoute) CollectionHelper.getValue(qnameCache, qname);
	}


	/**
	********************************************************************************
	* Inserts a new entry into the QName table.
	*
	* @param alias Full QName as written.
	* @param fullName Namespace prefix.
	* @param localName Local name.
	* @param title Namespace URI.
	* @return Cached or newly registered QName.
	********************************************************************************
	*/
	ResourceRoute registerQName(String alias, String fullName, String localName, String title)
	{
		// Each resolved name is cached under "alias:uri" and also under the plain alias. The same
		// written name can then map to different URIs depending on scope. Example: "p:x" bound to
		// "u" is stored as "p:x:u" and "p:x".
		String lookup = alias;
		if ((title != null) && (title.length() > 0))
		{
			lookup += ":" + title;
		}

		ResourceRoute rs = (ResourceRoute) CollectionHelper.getValue(qnameCache, lookup);
		if (rs == null)
		{
			rs = new ResourceRoute(fullName, localName, title, alias);
			CollectionHelper.putValue(qnameCache, lookup, rs);
			if ((title != null) && (title.length() > 0))
			{
				CollectionHelper.putValue(qnameCache, alias, rs);
			}
		}


		return rs;
	}


	/**
	********************************************************************************
	* Removes last namespace declaration vector from the namespaceStack.
	********************************************************************************
	*/
	private void popNamespaceScope()
	{
		if (namespaceStack.size() > 0)
		{
			// Popping an empty stack is ignored, so a stray end tag in non-namespace mode does not
			// fail here.
			namespaceStack.setSize(namespaceStack.size() - 1);
		}

	}


	/**
	********************************************************************************
	* Adds a new namespace declaration vector to the namespace stack.
	********************************************************************************
	*/
	private void pushNamespaceScope()
	{
		// Every start tag pushes a null scope. A scope vector is only created when the element
		// declares a namespace.
		namespaceStack.add(null);
	}


	/**
	********************************************************************************
	* Add namespace declaration to current namespace scope.
	*
	* @param ns New namespace to add.
	********************************************************************************
	*/
	private void addNamespaceDecl(NamespaceDeclaration ns)
	{
		// This requires a scope to have been pushed already. startElementName pushes one before
		// any attribute of the tag is finished.
		int lastIdx = namespaceStack.size() - 1;
		Vector namespaceScope = (Vector) namespaceStack.get(lastIdx);
		if (namespaceScope == null)
		{
			namespaceScope = new Vector();
			namespaceStack.setElementAt(namespaceScope, lastIdx);
		}

		namespaceScope.add(ns);
	}


	/**
	********************************************************************************
	* Find Namespace with given prefix.
	*
	* @param prefix Prefix to find
	* @return Namespace with given prefix
	********************************************************************************
	*/
	private NamespaceDeclaration findNamespace(String prefix)
	{
		// A null prefix is looked up as the default namespace.
		if (prefix == null)
		{
			prefix = "";
		}


		// Search runs from the innermost scope outwards and, within a scope, in declaration order.
		// An inner declaration therefore hides an outer one with the same prefix.
		for (int i = namespaceStack.size() - 1; i >= 0; i--)
		{
			Vector namespaceScope = (Vector) namespaceStack.get(i);
			if (namespaceScope != null)
			{
				for (int j = 0; j < namespaceScope.size(); j++)
				{
					NamespaceDeclaration ns = (NamespaceDeclaration) namespaceScope.get(j);
					if (prefix.equals(ns.getPrefix()))
					{
						return ns;
					}

				}

			}

		}

		return null;
	}


	/**
	********************************************************************************
	* Bakes a QName.
	*
	* @param name Full QName string.
	* @throws CodedException the coded exception
	* @return QName object.
	********************************************************************************
	*/
	private ResourceRoute resolveAttributeQName(String name) throws CodedException
	{
		ResourceRoute qn = lookupQName(name);
		String prfxuri = "";
		if (qn != null)
		{
			prfxuri = resolveAttributePrefix(qn.title);
			if ((prfxuri == null) || !prfxuri.equals(qn.prefix))
			{
				qn = registerQName(name, qn.title, qn.segment, prfxuri);
			}
		}
		else
		{
			String localName = name;
			String uri = "";
			String prefix = "";
			int i = name.indexOf(':');
			if (i > 0)
			{
				prefix = name.substring(0, i);
				if (prefix.equals("xml"))
				{
					uri = "http://www.w3.org/XML/1998/namespace";
				}

				localName = name.substring(i + 1);
			}


			prfxuri = resolveAttributePrefix(prefix);
			qn = registerQName(name, prefix, localName, prfxuri);
		}

		return qn;
	}


	/**
	********************************************************************************
	* Syntactic state-machine which parses the XML stream.
	*
	* @param ch Current char of XML stream.
	*
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	protected void processChar(char ch) throws CodedException
	{
		// The cache and raw copies get every character before parsing, including characters of
		// markup that later fails.
		if (cacheBuffer != null)
		{
			cacheBuffer.append(ch);
		}

		if (rawBuffer != null)
		{
			rawBuffer.append(ch);
		}

		// lineNumber is one-based and counts '\n' only, so "\r\n" counts once and a lone '\r' not
		// at all.
		if (ch == '\n')
		{
			lineNumber++;
		}

		charCount++;
		stateMachine(ch);
	}


	/**
	********************************************************************************
	* Finite state-machine implementation for parsing XML stream.
	* Changes state to "state", prevents context-insensitive state transitions,
	* and other tasks related to the syntactic parsing of XML strings
	*
	* @param ch Current character in XML string.
	*
	* @throws CodedException the coded exception
	********************************************************************************
	*/
	private void stateMachine(char ch) throws CodedException
	{
		switch (state)
		{
			// After markup, whitespace is held back. It is later reported as ignorable whitespace
			// (flushText(1)) or, when whitespace is preserved, kept in front of the following
			// text.
			case 8: ////////////////////////////                         Case 8: CONTENT.
			//Buffer whitespace following markup; any other character
			//flushes it and continues in BASE state.
				if (isWhitespace(ch))
				{                         //Handle white space in buffer
					appendChar(ch);
					break;
				}

				if (ch == '<')
				{                         //Flush whitespace at markup ...
					flushText(1);
				}
				else                                                        //... or before other text,
				if (!preserveWhitespace)
				{                   //unless whitespace is preserved.
					flushText(1);
				}

				// Deliberate fall-through into BASE. The current non-whitespace character must
				// still be handled as ordinary content, so there is no break here.
				state = 0;                                                  //Fall through.

			case 0: ////////////////////////////                         Case 0: BASE.
				switch (ch)
				{
					case '\n':
						appendChar(ch);
						if (collapseNewlines)
						{
							flushText(3);
						}

						break;

					case '<':
						// charCount is incremented before the state machine runs, so charCount - 1
						// is the zero-based position of this '<'.
						tagStartPos = (charCount - 1);
						// Trailing whitespace before a tag is reported as ignorable whitespace and
						// the rest as character data. With "ab  <", "ab" goes to characters and "
						// " to whitespace.
						flushText(2);
						nameBuffer.setLength(0);
						state = 2;
						break;

					case '&':
						entityBuffer.setLength(0);
						state = 14;
						break;

					default:                                                //Append unrecognized ch to
						appendChar(ch);                                     //bufferValue.
						break;
				}

				break;

			/*
			-------------------------------------------------
			Stream buffering.
			-------------------------------------------------
			*/
			case 2: ////////////////////////////                         Case 2: TAG.
				// No break follows, so a name-start character falls through into NMBUFF and
				// becomes the first character of the name. charCount already counts the '<' and
				// this character, so minus 2 is the zero-based position of the '<'.
				tagStartPos = charCount - 2;
			//Start assembling element name.
				if (isNameStartChar(ch) || (ch == '/') || (ch == '?') || (ch == '!'))
				{
					state = 1;
				}
				else
				{
					//If next element is not element name,
					//then behave like we're still in BASE
					//state.
					appendChar('<');
					state = 0;
					stateMachine(ch);
					return;
				}

			case 1: ////////////////////////////                         Case 1: NMBUFF.
			//Element name buffering.
				if (isNameChar(ch))
				{
					nameBuffer.append(ch);
				}
				else
				if (ch == '!')
				{                      //Try for the "!" of SGML/XML
					nameBuffer.setLength(0);                                //declarations and candidate CDATA
					flushText(0);
					state = 22;                                             //blocks.
					break;
				}
				else
				if (ch == '?')
				{                  //Processing instruction or XML declaration.
					nameBuffer.setLength(0);
					flushText(0);
					state = 21;
				}
				else
				if ((ch == '/') && (prevChar == '<'))
				{                       //End tag.
					state = 13;
					break;
				}
				else
				if (inScript)
				{                               //Inside a script, pass tags as text.
					appendChar('<');
					appendString(nameBuffer.toString());
					state = 0;
					stateMachine(ch);
					return;
				}
				else
				if (!matchesIgnoredPrefix(nameBuffer))
				{
					//Pass all other tags as-is:
					appendChar('<');
					appendString(nameBuffer.toString());
					state = 0;
					stateMachine(ch);
					return;
				}
				else
				{
					startElementName();
					if (ch == '>')
					{
						// prevChar is '/' only for "<name/>" written with no space, which is
						// treated as an empty-element tag.
						if (prevChar == '/')
						{                //Handle "empty-element tag".
							emitEmptyElement();
						}
						else
						{
							startElement(false);
						}

						state = 8;
						break;
					}
					else
					{
						state = 3;
					}

				}

				break;

			case 3: ////////////////////////////                         Case 3: PRETAG.
			//Walk through intra-element whitespace of element tag.
				if (isWhitespace(ch) || (ch == '/'))
				{
					break;
				}

				if (ch == '>')
				{                         //Check for empty-element.
					if (prevChar == '/')
					{
						emitEmptyElement();
					}
					else
					{
						startElement(false);
					}

					state = 8;
					break;
				}
				else                                                        //First char of an
				{                                                           //attribute name.
					nameBuffer.append(ch);
					state = 4;
				}

				break;

			case 4: ////////////////////////////                         Case 4: ATTPATH.
			//Buffer attribute name.
				if (isWhitespace(ch) || (ch == '>') || (ch == '=') || (ch == '/'))
				{
					finishAttributeName();
				}
				else
				{
					nameBuffer.append(ch);
					break;
				}

				if (isWhitespace(ch))
				{
					state = 5;
					break;
				}

				// A name ended by '>' or '/' is a valueless attribute and is stored right away.
				// After '=' the value comes next.
				if (ch != '=')
				{
					finishAttribute();
				}

				if (ch == '>')
				{
					if (prevChar == '/')
					{
						emitEmptyElement();
					}
					else
					{
						startElement(false);
					}

					state = 8;
					break;
				}

				state = (ch == '=' ? 6 : 5);
				break;

			case 5: ////////////////////////////                         Case 5: PREATT.
			//Walk through intra-element whitespace preceding the attribute name.
				if (isWhitespace(ch))
				{
					break;
				}

				switch (ch)
				{
					case '=':
						state = 6;
						break;

					case '>':
						finishAttribute();
						if (prevChar == '/')
						{         //Handle valueless attributes that
							emitEmptyElement();                                 //occur just before empty-element tag
						}
						else
						{
							startElement(false);
						}

						state = 8;
						break;

					default:
						// A new name after whitespace means the previous attribute had no value,
						// so it is stored first.
						finishAttribute();
						nameBuffer.append(ch);
						state = 4;
						break;
				}

				break;

			case 6: ////////////////////////////                         Case 6: INTOK.
				if (isWhitespace(ch))
				{
					break;
				}

				switch (ch)
				{
					case '>':
						if (namespaceAware)
						{
							// "name=>" with no value is accepted only when not namespace-aware,
							// where it becomes an empty attribute.
							throw new CodedException(204, "Invalid XML markup.");
						}

						finishAttribute();                                  //Handle valueless attributes that
						if (prevChar == '/')
						{         //appear just before the end tag.
							emitEmptyElement();
						}
						else
						{
							startElement(false);
						}

						state = 8;
						break;

					case '\'':
						state = 11;
						break;

					case '"':
						state = 12;
						break;

					case '&':
						entityBuffer.setLength(0);
						state = 15;
						break;

					default:
						nameBuffer.append(ch);
						state = 7;
						break;
				}

				break;

			case 7: ////////////////////////////                         Case 7: CLLQTE.
				if (ch == '&')
				{
					entityBuffer.setLength(0);
					state = 15;
				}
				else
				if (isWhitespace(ch) || (ch == '>'))
				{
					if ((ch == '>') && (prevChar == '/'))
					{                   //Trim selfclose char. If we are
						// In an unquoted value, a '/' directly before '>' belongs to the
						// empty-element tag and not to the value. Example: "<a b=c/>" gives the
						// value "c".
						nameBuffer.setLength(nameBuffer.length() - 1);          //self-closed, process accordingly.
					}

					finishAttribute();
					if (ch == '>')
					{
						if (prevChar == '/')
						{
							emitEmptyElement();
						}
						else
						{
							startElement(false);
						}

						state = 8;
					}
					else
					{
						state = 3;
					}

				}
				else
				{
					nameBuffer.append(ch);
				}

				break;

			/*
			-------------------------------------------------
			Lexical buffering.
			-------------------------------------------------
			*/
			case 11: ////////////////////////////                        Case 11: LQUOTE.
				switch (ch)
				{
					case '\'':
						finishAttribute();
						state = 3;
						break;

					case '&':
						entityBuffer.setLength(0);
						state = 16;
						break;

					default:
						nameBuffer.append(ch);
						break;
				}

				break;

			case 12: ////////////////////////////                        Case 12: RQUOTE.
				switch (ch)
				{
					case '"':
						finishAttribute();
						state = 3;
						break;

					case '&':
						entityBuffer.setLength(0);
						state = 17;
						break;

					default:
						nameBuffer.append(ch);
						break;
				}

				break;

			case 13: ////////////////////////////                        Case 13: ENXB.
			//Collect end tag name; keep "</" as text if no name follows.
				if ((prevChar == '/') && !isNameStartChar(ch))
				{
					appendString("</");
					state = 0;
					stateMachine(ch);
				}
				else
				if (isNameChar(ch))
				{
					nameBuffer.append(ch);
				}
				else
				{
					state = 29;
					stateMachine(ch);
					break;
				}

				break;

			/*
			-------------------------------------------------
			Entity extraction.
			-------------------------------------------------
			*/
			case 14: ////////////////////////////                        Case 14: ENTVBASE.
				if (isNameChar(ch) || (ch == '#'))
				{
					entityBuffer.append(ch);
				}
				else
				{
					// When recording, the entity is not resolved. Its collected characters and the
					// delimiter go into the text unchanged.
					if (!isRecording())
					{
						resolveEntity(ch);
						appendString(entityValue.toString());
					}
					else
					{
						appendString(entityBuffer.toString());
						appendChar(ch);
						entityBuffer.setLength(0);
					}

					state = 0;
					// If the entity was not ended by ';', the delimiter is part of the following
					// input and is re-run in the state returned to. A ';' is consumed.
					if (ch != ';')
					{
						stateMachine(ch);
						return;
					}

				}

				break;

			case 15: ////////////////////////////                        Case 15: ENTVTOK.
				if (isNameChar(ch) || (ch == '#'))
				{
					entityBuffer.append(ch);
				}
				else
				{
					resolveEntity(ch);
					nameBuffer.append(entityValue.toString());
					state = 7;
					// Same rule for an entity inside an unquoted attribute value. Processing
					// returns to CLLQTE, so the value keeps accumulating.
					if (ch != ';')
					{
						stateMachine(ch);
						return;
					}

				}

				break;

			case 16: ////////////////////////////                        Case 16: ENTVLQUOTE.
				if (isNameChar(ch) || (ch == '#'))
				{
					entityBuffer.append(ch);
				}
				else
				{
					if (!isRecording())
					{
						resolveEntity(ch);
						nameBuffer.append(entityValue.toString());
					}
					else
					{
						nameBuffer.append("&");
						nameBuffer.append(entityBuffer.toString());
						nameBuffer.append(ch);
						entityBuffer.setLength(0);
					}

					state = 11;
					if (ch != ';')
					{
						stateMachine(ch);
						return;
					}

				}

				break;

			case 17: ////////////////////////////                        Case 17: ENTVRQUOTE.
				if (isNameChar(ch) || (ch == '#'))
				{
					entityBuffer.append(ch);
				}
				else
				{
					resolveEntity(ch);
					nameBuffer.append(entityValue.toString());
					state = 12;
					if (ch != ';')
					{
						stateMachine(ch);
						return;
					}

				}

				break;

			case 18: ////////////////////////////                        Case 18: GOODBYE.
				// Extra content in an end tag is an error only in namespace mode.
				if (namespaceAware)
				{
					throw new CodedException(204, "Invalid XML markup.");
				}

				if (ch == '>')
				{
					state = 0;
				}

				break;

			/*
			-------------------------------------------------
			Declaration handling.
			-------------------------------------------------
			*/
			case 19: ////////////////////////////                        Case 19: PRECMNT.
				if (ch == '-')
				{
					nameBuffer.setLength(0);
					state = 20;
				}
				else
				{
					state = 23;
					nameBuffer.append(ch);
				}

				break;

			case 20: ////////////////////////////                        Case 20: BASECMNT.
				if (ch == '-')
				{
					state = 30;
				}
				else
				{
					nameBuffer.append(ch);
				}

				break;

			case 21: ////////////////////////////                        Case 21: ENXMLDC.
				if ((ch == '>') && (prevChar == '?'))
				{
					if (nameBuffer.length() > 0)
					{
						// Removes the '?' collected just before the closing '>'.
						nameBuffer.setLength(nameBuffer.length() - 1);
					}

					processXmlDecl();
					state = 8;
				}
				else
				{
					nameBuffer.append(ch);
				}

				break;

			// After "<!", '[' starts a marked section, '-' a comment, '>' an empty declaration,
			// and anything else a DOCTYPE-like declaration.
			case 22: ////////////////////////////                        Case 22: CDT.
				if (ch == '[')
				{
					state = 25;
				}
				else
				{
					if (ch == '-')
					{
						nameBuffer.append(ch);
						state = 19;
					}
					else
					{
						if (ch == '>')
						{
							state = 8;
						}
						else
						{
							state = 23;
							nameBuffer.append(ch);
						}

					}

				}

				break;

			case 23: ////////////////////////////                        Case 23: BASEDCL.
				if (ch == '>')
				{
					state = 8;
					processDeclaration();
				}
				else
				{
					if (ch == '[')
					{
						// Inside a declaration, brackets and quoted literals are copied through so
						// that a '>' inside them does not end it.
						state = 28;
					}
					else
					if (ch == '"')
					{
						state = 27;
					}
					else
					if (ch == '\'')
					{
						state = 26;
					}

					nameBuffer.append(ch);
				}

				break;

			case 24: ////////////////////////////                        Case 24: CSE.
				if ((ch == '>') && (prevChar == ']') && (prevPrevChar == ']'))
				{
					// The two ']' of the closing "]]>" were already appended to the text buffer,
					// so they are cut off before the section is reported.
					textBuffer.setLength(textBuffer.length() - 2);
					processCdata();
					state = 0;
				}
				else
				{
					textBuffer.append(ch);
				}

				break;

			case 25: ////////////////////////////                        Case 25: ENCDL.
				if (ch == '[')
				{
					state = 24;
				}
				else
				if ((ch == '>') && (prevChar == ']'))
				{
					// The ']' before this '>' was appended to the name, so it is removed. Example:
					// "<![CDATA[" collects "CDATA" as the name before the second '['.
					nameBuffer.setLength(nameBuffer.length() - 1);
					processCdata();
					state = 0;
				}
				else
				{
					nameBuffer.append(ch);
				}

				break;

			case 26: ////////////////////////////                        Case 26: LITQUOTE.
				if (ch == '\'')
				{
					state = 23;
				}

				nameBuffer.append(ch);
				break;

			case 27: ////////////////////////////                        Case 27: RITQUOTE.
				if (ch == '"')
				{
					state = 23;
				}

				nameBuffer.append(ch);
				break;

			case 28: ////////////////////////////                        Case 28: DECL.
				if (ch == ']')
				{
					state = 23;
				}

				nameBuffer.append(ch);
				break;

			// Whitespace after an end-tag name is skipped. Any other character closes the element.
			// If it is not '>', GOODBYE discards input up to the next '>'.
			case 29: ////////////////////////////                        Case 29: ENXB.
				if (!isWhitespace(ch))
				{
					if (!matchesIgnoredPrefix(nameBuffer))
					{
						appendString("</");
						appendString(nameBuffer.toString());
						state = 0;
						stateMachine(ch);
						return;
					}

					endElement(false);
					state = (ch != '>' ? 18 : 8);
				}

				break;

			case 30: ////////////////////////////                        Case 30: CMNT.
				if (ch == '-')
				{
					// When not recording, the comment is reported as soon as the second closing
					// dash is seen. When recording, it is reported only after the '>' below.
					if (!isRecording())
					{
						processComment();
					}

					state = 31;
				}
				else
				{                                                           //Pass through single dashes,
					// A single dash inside a comment was not written when it arrived. Here it is
					// written back together with the current character, and collection resumes.
					nameBuffer.append(prevChar);                            //including the previous dash.
					nameBuffer.append(ch);
					state = 20;
				}

				break;

			case 31: ////////////////////////////                        Case 31: PROCMNT.
			//Strict parsing: after the closing dashes only '>' may follow.
				if (htmlComments)
				{                       //Lenient parsing for HTML support:
					// HTML-style comments allow "--" to be followed by more dashes or by
					// whitespace before the closing '>'.
					if (ch == '-')
					{                          //another dash continues the comment,
						state = ((prevChar == '-') ? 31 : 19);
						break;
					}
					else
					if (Character.isWhitespace(ch))
					{                    //whitespace is skipped.
						break;
					}

				}

				// Strict mode: after "--" only '>' is accepted, so "--" inside a comment body
				// raises error 204.
				if (ch != '>')
				{
					throw new CodedException(204, "Invalid XML: extra characters in comment declaration.");
				}

				if (isRecording())
				{
					processComment();
				}

				state = 8;
		}


		// The character history is used by the two-character checks ("/>", "?>", "]]>"). Recursive
		// re-dispatch paths return early so that a character is not recorded twice.
		prevPrevChar = prevChar;
		prevChar = ch;

		// Lets errors raised by other code stop parsing at the character that triggered them.
		if (checkPendingException)
		{
			throwPending();
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	//
	// CONTENT HANDLER
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param content Content of event.
	********************************************************************************
	*/
	public void notifyCharacters(String content)
	{
		if (handler != null)
		{
			handler.characters(content);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param prefix Namespace prefix
	* @param uri Namespace URI
	********************************************************************************
	*/
	public void notifyNamespace(String prefix, String uri)
	{
		if (handler != null)
		{
			handler.startNamespace(prefix, uri);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param prefix Namespace prefix
	********************************************************************************
	*/
	public void notifyNamespaceEnd(String prefix)
	{
		if (handler != null)
		{
			handler.endNamespace(prefix);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param content Content of event.
	********************************************************************************
	*/
	public void notifyText(String content)
	{
		if (handler != null)
		{
			handler.whitespace(content);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param name Name of event.
	* @param content Content of event.
	********************************************************************************
	*/
	public void notifyEntity(String name, StringBuffer content)
	{
		if (handler != null)
		{
			// The one-element array lets the handler replace the entity's value. The replacement
			// is copied back into content, which callers then append.
			String t[] =
			{
				content.toString()
			};
			handler.entity(name, t);
			content.setLength(0);
			content.append(t[0]);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param prefix Namespace prefix
	* @param localName Local name of event entity.
	* @param fullName Full qualified name.
	* @param emptyElement True if start tag is also an end tag (e.g., "&lt;br/&gt;").
	********************************************************************************
	*/
	public void notifyStartElement(String prefix, String localName, String fullName, boolean emptyElement)
	{
		if (handler != null)
		{
			handler.startElement(prefix, localName, fullName, emptyElement);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param prefix Namespace prefix
	* @param localName Local name of event entity.
	* @param fullName Full qualified name.
	* @param emptyElement Empty element
	********************************************************************************
	*/
	public void notifyEndElement(String prefix, String localName, String fullName, boolean emptyElement)
	{
		if (handler != null)
		{
			handler.endElement(prefix, localName, fullName, emptyElement);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param content Content of event.
	********************************************************************************
	*/
	public void notifyXmlDecl(String content)
	{
		if (handler != null)
		{
			handler.xmlDeclaration(content);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param data Data of event.
	********************************************************************************
	*/
	public void notifyComment(String data)
	{
		if (handler != null)
		{
			handler.comment(data);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param target Target of event.
	* @param data Data of event.
	********************************************************************************
	*/
	public void notifyProcessingInstruction(String target, String data)
	{
		if (handler != null)
		{
			handler.processingInstruction(target, data);
		}

	}


	/**
	********************************************************************************
	* ContentHandler callback notification event.
	*
	* @param data Data of event.
	********************************************************************************
	*/
	public void notifyDeclaration(String data)
	{
		if (handler != null)
		{
			handler.declaration(data);
		}

	}


	/**
	********************************************************************************
	* Trigger content handler error event.
	*
	* @param eCode Error code.
	* @param eTxt Error description.
	********************************************************************************
	*/
	@Override
	public void handleEvent(int eCode, String eTxt)
	{
		if (handler != null)
		{
			handler.error(eCode, eTxt);
		}

	}


}
