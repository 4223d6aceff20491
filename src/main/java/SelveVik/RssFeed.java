/*
 * Holds an RSS feed's channel, items, namespaces and prolog, serializes them to XML on demand, and
 * sends that XML as a request body through the inherited transfer machinery. isMethodOverride
 * rebuilds the cached output bytes through getProxy only when the modified flag is set or some
 * item is marked started. put posts that text and then overwrites the cache with the response
 * body. getConfigValue reads or writes settings and counts children of elements addressed by paths
 * that onWarning and prepareRequest resolve. Transfer events go to a MessageEventHandler when the
 * constructor's listener is one; of the XML scanner callbacks, only processing instructions have
 * an effect, being appended to the prolog.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The RSS component is used to build and transmit RSS documents.
 */
public class RssFeed extends ComponentBase implements XmlScannerListener, MarkerInterface
{
	/**
	 * Indexed by the version field (0 to 3); entry 0 is empty because version 0 leaves the version
	 * attribute out of the rss start tag.
	 */
	private final static String[] versionNames = {"",
		"0.91",
		"0.92",
		"2.0"
	};

	/**
	 * Powers of two listed in the same order as versionNames.
	 */
	private final static int[] versionFlags = {0,
		1, // 0.91
		2, // 0.92
		4 // 2.0
	};

	private static Hashtable channelRules = new Hashtable();
	private static Hashtable otherRules = new Hashtable();
	private static Hashtable extraRules = new Hashtable();
	private static Hashtable itemRules = new Hashtable();
	/**
	 * Fills only the channel and item tables; nested elements use "parent/child" keys such as
	 * "image/url".
	 */
	static
	{
		HashtableUtil.put(channelRules, "title", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "link", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "description", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "language", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "copyright", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "managingEditor", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "webMaster", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "pubDate", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "lastBuildDate", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "docs", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "ttl", new IntPair(4, 0));
		HashtableUtil.put(channelRules, "generator", new IntPair(4, 0));
		HashtableUtil.put(channelRules, "rating", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "skipHours", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "skipDays", new IntPair(1, 0));

		HashtableUtil.put(channelRules, "category", new IntPair(4, 0));
		HashtableUtil.put(channelRules, "cloud", new IntPair(2, 0));

		HashtableUtil.put(channelRules, "image/description", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "image/url", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "image/title", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "image/link", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "image/width", new IntPair(1, 0));
		HashtableUtil.put(channelRules, "image/height", new IntPair(1, 0));

		HashtableUtil.put(channelRules, "textInput/title", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "textInput/description", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "textInput/name", new IntPair(1, 1));
		HashtableUtil.put(channelRules, "textInput/link", new IntPair(1, 1));

		HashtableUtil.put(itemRules, "title", new IntPair(1, 1));
		HashtableUtil.put(itemRules, "description", new IntPair(1, 1));
		HashtableUtil.put(itemRules, "link", new IntPair(1, 0));
		HashtableUtil.put(itemRules, "author", new IntPair(4, 0));
		HashtableUtil.put(itemRules, "comments", new IntPair(4, 0));
		HashtableUtil.put(itemRules, "pubDate", new IntPair(4, 0));

		HashtableUtil.put(itemRules, "source", new IntPair(2, 0));
		HashtableUtil.put(itemRules, "category", new IntPair(2, 0));
		HashtableUtil.put(itemRules, "guid", new IntPair(4, 0));
		HashtableUtil.put(itemRules, "enclosure", new IntPair(2, 0));
	}

	private RssChannel channelData = new RssChannel();
	private Vector namespaces = new Vector();
	private Vector items = new Vector();
	/**
	 * Minus one on construction; in the code here it is only read and written through the MaxItems
	 * property.
	 */
	private int maxItems = -1;
	private int version = 0;
	private String prolog = "";

	/**
	 * Cached encoded XML; replaced by getProxy, by an encoded error message when a build fails,
	 * and by the response body after put.
	 */
	private byte[] output = RssFeed.EMPTY_BYTES;
	/**
	 * Dirty flag set by version and prolog changes and cleared by getProxy and reset; items carry
	 * their own started flag.
	 */
	private boolean modified = false;

	private XmlDocument rssWriter = null;
	private SessionAdapter2 xmlScanner = null;
	private boolean checkContentType = true;
	private MessageEventHandler listener10 = null;

	/**
	 * Only 0 or 1 through setValueFormat; getProxy passes it to each started item as its indent
	 * setting.
	 */
	public int valueFormat = 0;

	public RssFeed(Object listener, Object resourceProvider)
	{
		super(listener, resourceProvider);
		// When the listener is not a MessageEventHandler, listener10 stays null and every
		// forwarding method below does nothing.
		if (listener instanceof MessageEventHandler)
		{
			listener10 = (MessageEventHandler) listener;
		}
		setMaxBytes(0L);
		rssWriter = new XmlDocument(this, resourceProvider);
		Base64Util.setCharset("UTF-8");
		xmlScanner = new SessionAdapter2(this, resourceProvider);
		// Any ProtocolException from reset is discarded, so construction does not fail on it.
		try
		{
			reset();
		}
		catch (ProtocolException e)
		{
		}
	}

	@Override
	public void onCloseChanged(boolean tunneledSocket)
	{
		// Both helper objects are toggled before the base class sees the change.
		if (rssWriter != null)
		{
			rssWriter.toggleClosed();
		}
		if (xmlScanner != null)
		{
			xmlScanner.toggleClosed();
		}
		super.onCloseChanged(tunneledSocket);
	}

	/**
	 * Retrieves the XML, building it first when the feed or an item has changed.
	 */
	public String isMethodOverride()
	{
		// A rebuild happens only when needed; if it fails, the cache holds the error text, so that
		// text is what gets returned.
		if (getDefaultTrustManager())
		{
			try
			{
				getProxy();
			}
			catch (ProtocolException e)
			{
				output = StringUtil2.encodeString(e.getMessage());
			}
		}
		return (Base64Util.decode(output));
	}

	private boolean getDefaultTrustManager()
	{
		// Edits to the feed itself count first; otherwise any item still marked started forces a
		// rebuild.
		if (modified)
		{
			return true;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (getItem(i).started)
			{
				return true;
			}
		}
		return false;
	}

	public void handleRedirect(int ver)
			throws ProtocolException
	{
		// Accepts an index into versionNames: 2 selects "0.92" and 0 drops the attribute; anything
		// outside 0 to 3 throws error 230 and leaves the version unchanged.
		if ((ver >= 0) && (ver <= 3))
		{
			version = ver;
			modified = true;
		}
		else
		{
			throw new ProtocolException(230, "Invalid RSS version.");
		}
	}

	public NamespaceDeclaration getNamespace(int index)
			throws ProtocolException
	{
		ensureNamespace(index);
		return (NamespaceDeclaration) namespaces.elementAt(index);
	}

	void ensureNamespace(int index)
			throws ProtocolException
	{
		// Does not grow the vector: the index must already be in range, and only a null slot is
		// filled with a fresh declaration.
		if ((index >= 0) && (index < namespaces.size()))
		{
			if (namespaces.elementAt(index) == null)
			{
				namespaces.setElementAt(new NamespaceDeclaration(), index);
			}
		}
		else
		{
			throw new ProtocolException(232, "Invalid array index.");
		}
	}

	private void checkItemIndex(int index)
			throws ProtocolException
	{
		if ((index >= 0) && (index < items.size()))
		{
			return;
		}
		else
		{
			throw new ProtocolException(232, "Invalid array index.");
		}
	}

	private RssItem getItem(int index)
			throws ProtocolException
	{
		checkItemIndex(index);
		return (RssItem) items.get(index);
	}

	public void setValueFormat(int v)
			throws ProtocolException
	{
		if (v == 0 || v == 1)
		{
			valueFormat = v;
		}
		else
		{
			throw new ProtocolException(202, "Invalid value for ValueFormat.");
		}
	}

	public int requiresBody()
	{
		return valueFormat;
	}

	/**
	 * Each known property returns its current value when bare; otherwise it is set and falls
	 * through to return an empty string. Unrecognized names go to the base class.
	 */
	@Override
	protected String getConfigValue(PropertyAccessor property)
			throws ProtocolException
	{
		if (property.matchesName("ValueFormat"))
		{
			if (property.isBare())
			{
				return "" + requiresBody();
			}
			setValueFormat(property.getInt());
		}
		else if (property.matchesName("GetPropertyCount"))
		{
			// The property value is a path such as "item[2]/category", resolved to an element
			// whose children named by the second part are counted.
			return findProxyHost(property.getValueString());
		}
		else if (property.matchesName("MaxItems"))
		{
			if (property.isBare())
			{
				return "" + maxItems;
			}
			maxItems = property.getInt();
		}
		else if (property.matchesName("XMLProlog"))
		{
			if (property.isBare())
			{
				return prolog;
			}
			prolog = property.getValue();
			modified = true;
		}
		else if (property.matchesName("ItemAdditionalData") &&
				!property.isBare())
		{
			int index = property.getIndex();
			// An out-of-range index or a bare property is silently ignored here rather than
			// raising an error.
			if ((index >= 0) && (index < items.size()))
			{
				((RssItem) items.elementAt(index)).setFooter(property.getValue());
			}
		}
		else if (property.matchesName("CheckContentType"))
		{
			if (property.isBare())
			{
				return "" + checkContentType;
			}
			checkContentType = property.getBoolean();
		}
		else
		{
			return super.getConfigValue(property);
		}
		return "";
	}

	private String findProxyHost(String propertyName)
			throws ProtocolException
	{
		String[] path = onWarning(propertyName);
		RssElement element = prepareRequest(path[0]);
		return element.countChildren(path[1]);
	}

	/**
	 * Splits a path of the form element/name@attribute into three parts: "item[1]/enclosure@url"
	 * gives {"item[1]", "enclosure", "url"} and "title" gives {"channel", "title", ""}.
	 */
	private String[] onWarning(String propertyName)
			throws ProtocolException
	{
		String elementName = "";
		String path_name = "";
		String attrName = "";

		String[] result = new String[3];
		String subName = propertyName;

		int slash = subName.indexOf("/");
		// A leading slash (slash == 0) also selects the channel and keeps the slash in the name,
		// so "/title" yields name "/title".
		if (slash <= 0)
		{
			elementName = "channel";
		}
		else if (slash > 0)
		{
			elementName = subName.substring(0, slash);
			subName = subName.substring(slash + 1);
		}

		int attr = subName.indexOf("@");
		if (attr < 0)
		{
			attrName = subName;
		}
		else
		{
			attrName = subName.substring(0, attr);
			path_name = subName.substring(attr + 1);
		}

		result[0] = elementName;
		result[1] = attrName;
		result[2] = path_name;

		return result;
	}


	@Override
	public void put(String verb)
			throws ProtocolException
	{
		// The built XML becomes the post body, and afterwards the response body replaces the
		// cache, so the next read returns the server's reply unless something marks the feed as
		// changed.
		setPostData(Base64Util.encode(isMethodOverride()));
		super.put(verb);
		output = getResponseBody();
	}

	@Override
	public void reset()
			throws ProtocolException
	{
		channelData.clear();
		items.clear();
		output = EMPTY_BYTES;
		// Version 3 selects "2.0" in versionNames.
		version = 3;
		namespaces.clear();

		rssWriter.restart();
		rssWriter.setBuildDom(true);

		prolog = "";

		modified = false;
		// Value 0 is always accepted, so this call does not throw.
		setValueFormat(0);

		xmlScanner.initialize();
		setTimeout(60);
	}

	private RssElement prepareRequest(String name)
			throws ProtocolException
	{
		// "channel" in any case maps to the channel object; every other name must be "item[n]"
		// with n counted from one, so "item[3]" selects the element at index 2.
		if (name.equalsIgnoreCase("channel"))
		{
			return channelData;
		}

		String lower_name = name.toLowerCase();

		if (!lower_name.startsWith("item"))
		{
			throw new ProtocolException(233, "Invalid property name (" + name + ").");
		}

		int end = -1;

		if (name.length() > 4)
		{
			if (name.charAt(4) != '[')
			{
				throw new ProtocolException(233, "Invalid property name (" + name + ").");
			}

			end = name.indexOf("]", 4);
		}

		// A bare "item" leaves end at -1 and is rejected as an invalid index.
		if (end > -1)
		{
			int index = Integer.parseInt(name.substring(5, end)) - 1;

			return (RssElement) items.elementAt(index);
		}
		else
		{
			throw new ProtocolException(232, "Invalid array index.");
		}
	}

	/**
	 * Writes the prolog (or a UTF-8 XML declaration), the rss start tag with version and xmlns
	 * attributes, the channel's tag, content, image and text input, then each item, and finally
	 * the closing tags.
	 */
	private void getProxy()
			throws ProtocolException
	{
		String versionString = "";
		if (version != 0)
		{
			versionString = "version=" + "\"" + versionNames[version] + "\"";
		}

		// An empty generator is filled with a fixed default string before writing.
		if (channelData.getGenerator().equals(""))
		{
			channelData.setGenerator("IPWorks Version 7.0 RSS Component");
		}

		StringBuffer xmlBuf = new StringBuffer();

		if (prolog != null && prolog.length() > 0)
		{
			xmlBuf.append(prolog);
			// Ensures the rss start tag begins on its own line.
			if (!prolog.endsWith("\r\n"))
			{
				xmlBuf.append("\r\n");
			}
		}
		else
		{
			xmlBuf.append("<?xml version=" + "\"1.0\"" + " encoding=" + "\"utf-8\"" + "?>\r\n");
		}

		// With version 0 the tag is written as "<rss " followed directly by any namespace
		// attributes.
		xmlBuf.append("<rss " + versionString);

		for (int i = 0; i < namespaces.size(); i++)
		{
			NamespaceDeclaration namespace = getNamespace(i);
			xmlBuf.append(" xmlns");

			// An empty prefix produces a default namespace declaration, xmlns="uri".
			if (namespace.getPrefix().length() > 0)
			{
				xmlBuf.append(":");
				xmlBuf.append(namespace.getPrefix());
			}
			xmlBuf.append("=\"");
			xmlBuf.append(namespace.getUri());
			xmlBuf.append("\"");
		}

		xmlBuf.append(">\r\n");
		channelData.writeStartTag(xmlBuf);
		channelData.writeContent(xmlBuf);
		channelData.writeImageXml(xmlBuf);
		channelData.writeTextInputXml(xmlBuf);

		for (int i = 0; i < items.size(); i++)
		{
			// Started items are serialized again from their fields; the others contribute their
			// stored content text unchanged.
			if (getItem(i).started)
			{
				((RssElement) items.elementAt(i)).setIndent(requiresBody());
				((RssElement) items.elementAt(i)).writeElement(xmlBuf);
			}
			else
			{
				xmlBuf.append(getItem(i).getContent());
			}
		}

		channelData.writeEndTag(xmlBuf);
		xmlBuf.append("</rss>\r\n");

		output = StringUtil2.encodeString(xmlBuf.toString());
		// The cache is now current, so later reads reuse it until the next change.
		modified = false;
	}

	/**
	 * Each fire and notify override below passes its arguments to the matching handler method when
	 * a handler exists.
	 */
	@Override
	public void fireConnectionEvent(int connectionEvent, String description)
	{
		if (listener10 != null)
		{
			listener10.onStatusLine(connectionEvent, description);
		}
	}

	@Override
	public void fireStatusEvent(String eom, int reply, String discussion, String abortReason)
	{
		if (listener10 != null)
		{
			listener10.onNamedPart(eom, reply, discussion);
		}
	}

	@Override
	public void fireProtocolEvent(int indent, String discussion)
	{
		if (listener10 != null)
		{
			listener10.onRemoveLine(indent, discussion);
		}
	}

	@Override
	public void onTransferStart(int reply)
	{
		if (listener10 != null)
		{
			listener10.onIndex(reply);
		}
	}

	@Override
	public void fireProgress(int changeSet, long bytes_transfered, byte[] vcb)
	{
		if (listener10 != null)
		{
			// changeSet selects the transfer counter, which turns the byte count into a percentage
			// for the handler.
			listener10.onBlock(changeSet, bytes_transfered,
					transferCounters[changeSet].computePercent(bytes_transfered), vcb);
		}
	}

	@Override
	public void onTransferEnd(int level)
	{
		if (listener10 != null)
		{
			listener10.onRemoveIndex(level);
		}
	}

	@Override
	public void logMessage(int ql, String message)
	{
		if (listener10 != null)
		{
			listener10.onReplaceLine(ql, message);
		}
	}

	@Override
	public void fireHeaderPair(String name, String value)
	{
		if (listener10 != null)
		{
			listener10.onPair(name, value);
		}
	}

	@Override
	public void fireAuthPrompt(String metadata, boolean[] proceed)
	{
		if (listener10 != null)
		{
			listener10.onFlagsPart(metadata, proceed);
		}
	}

	@Override
	public void fireCookie(String cookieName, String cookieValue,
			String domain, String path, String expires, boolean secure)
	{
		if (listener10 != null)
		{
			listener10.onFullEntry(cookieName, cookieValue, domain, path, expires, secure);
		}
	}

	@Override
	public void onText(String name)
	{
	}

	@Override
	public void onComment(String name)
	{
	}

	@Override
	public void onEndTag(String column, String size, String attrib, boolean isIndexed)
	{
	}

	@Override
	public void onNamespaceEnd(String name)
	{
	}

	@Override
	public void onResolveEntity(String name, String[] attributeNames)
	{
	}

	@Override
	public void onIgnorableWhitespace(String ucId)
	{
	}

	@Override
	public void onDoctype(String key)
	{
	}

	/**
	 * Each instruction is appended with CRLF, so it reappears before the rss element on the next
	 * build; this does not set the modified flag.
	 */
	@Override
	public void onProcessingInstruction(String encoding)
	{
		prolog += "<?" + encoding + "?>\r\n";
	}

	@Override
	public void onCDataSection(String id, String text)
	{
	}

	@Override
	public void onStartTag(String targetUID, String path, String value, boolean newAttribute)
	{
	}

	@Override
	public void onNamespaceStart(String id, String atbName)
	{
	}

	@Override
	public void fireStatusLine(String notificationCode, int sequenceStatus, String message)
	{
		if (listener10 != null)
		{
			listener10.onRemoveNamedPart(notificationCode, sequenceStatus, message);
		}
	}

	@Override
	public void fireTraceEvent(int l, String sl, String dl)
	{
		if (listener10 != null)
		{
			listener10.onTriple(l, sl, dl);
		}
	}
}
