/*
 * Parses RSS and Atom feed text with a shared InfoParser that calls back into this handler. onSign
 * sets the feed kind from the first channel, feed or entry element it meets. onAttach then
 * flattens each finished item into the target's current output, invokes the target and clears the
 * output, and sends channel-level elements to the target's metadata. Parsing stops accepting input
 * once the item limit is reached, an error code is set, or the target stops it, and callers read
 * the outcome through getError and getErrorMessage.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FeedHandler implements SenderListener {
	/**
	 * Shared streaming parser registered as both listeners of this handler; parseBytes and
	 * parseString feed it, and onAttach and onField read its current element.
	 */
	private InfoParser parser;

	/**
	 * Maps an element's local name to the text that onField reported for CDATA; it is emptied
	 * after each item is handed to the target.
	 */
	private Hashtable cdataValues = new Hashtable();
	private Context target;
	private boolean stopped = false;
	private String errorCode = null;
	private String errorMessage = null;
	/**
	 * Prefix given to unprefixed top-level element names when column paths are built; it switches
	 * to "atom:" once an Atom feed is recognized.
	 */
	public String namespacePrefix = "rss:";

	/**
	 * -1 until the feed kind is known, 1 for RSS (items inside channel), 2 for Atom (entries
	 * inside feed, or a lone entry).
	 */
	private int feedType = -1;
	private String itemElement;
	private String containerName;

	/**
	 * A maxItems of -1 means no limit; once itemCount reaches it, parse calls and further items
	 * are skipped.
	 */
	private long itemCount = 0, maxItems = -1;
	public boolean ignoreErrors = true;

	private XmlNamespaceDeclaration lineBuffer = new XmlNamespaceDeclaration();

	FeedHandler() {
		target = null;
		parser = new InfoParser(this, this);
		parser.setNamespaceAware(true);
	}

	FeedHandler(Context target) {
		this.target = target;

		parser = new InfoParser(this, this);
		parser.setNamespaceAware(true);
	}

	/**
	 * Converts the chunk to a string and passes it to the shared parser, but does nothing once the
	 * item limit is reached, an error is recorded or the target has asked to stop. A
	 * CryptoException is kept as an "rsb:parse" error that includes the parser's current line, so
	 * later calls return at once.
	 */
	public void parseBytes(byte[] buf) {
		try {
			if (maxItems != -1L && itemCount >= maxItems
					|| errorCode != null || stopped) {
				return;
			}

			String data = ByteStringUtils.bytesToString(buf);
			parser.parse(data);
		} catch (CryptoException ewfEx) {
			this.errorCode = "rsb:parse";
			this.errorMessage = "Could not parse the incoming feed, error on line :"
					+ parser.line + " Error: " + CryptoException.messageOf(ewfEx);

		}
	}

	/**
	 * Same as parseBytes, for text that is already decoded.
	 */
	public void parseString(String data) {
		try {
			if (maxItems != -1L && itemCount >= maxItems
					|| errorCode != null || stopped) {
				return;
			}
			parser.parse(data);
		} catch (CryptoException ewfEx) {
			this.errorCode = "rsb:parse";
			this.errorMessage = "Could not parse the incoming feed, error on line :"
					+ parser.line + " Error: " + CryptoException.messageOf(ewfEx);

		}
	}

	public void processChildren(Attribute OP, XmlElement e) {
		Vector v = e.getChildren();
		int i;

		for (i = 0; i < v.size(); i++) {
			this.processElement("", OP, (XmlElement) v.elementAt(i));
		}

	}

	/**
	 * Parses a complete feed with a separate local parser that has no listener, so onSign and
	 * onAttach don't run for it. A root named entry switches to Atom mode, and then the root's
	 * children are flattened into output. Any failure becomes an "rsb:feed_parser"
	 * CodedException2.
	 */
	public void parseFeed(Attribute output, String feed)
			throws CodedException2 {
		try {
			InfoParser parser = new InfoParser(null, new Object());
			parser.setNamespaceAware(true);

			parser.parse(feed);
			XmlElement root = parser.getElement("/");

			if (root.getQualifiedName().equals("entry")) {
				feedType = 2;
				itemElement = "entry";
				containerName = "";
				namespacePrefix = "atom:";
			}

			processChildren(output, root);
		} catch (Exception ev) {
			throw new CodedException2("rsb:feed_parser",
					"RSSBus feed parser could not parse an item in the feed.");
		}

	}

	/**
	 * Flattens an element into columns named by path: first its attributes, then its children
	 * recursively with the path plus "_" as their prefix, then its own text. For example, a
	 * top-level title becomes "rss:title", an enclosure's url attribute becomes
	 * "rss:enclosure@url", and url inside image becomes "rss:image_url".
	 */
	private void processElement(String basePath, Attribute OP, XmlElement elem) {
		// Any exception while handling an element is swallowed, leaving in place whatever columns
		// were already written.
		try {
			boolean saveValue = true, scanAttributes = true, scanChildren = true;
			String elementValue = "";
			String namespaceName = "", path = "";
			String cdata = "";
			int nso = -1;

			// 58 is the code of ':', so nso holds the position of a prefix separator, or -1.
			nso = elem.getQualifiedName().indexOf(58);

			if (basePath.equals("")) {
				if (nso == -1) {
					path = namespacePrefix + elem.getLocalName();
				} else {
					path = elem.getQualifiedName();
					// A prefixed top-level name such as dc:creator keeps its prefix, which is
					// declared on the output with the element's namespace URI.
					OP.declareNamespace(path.substring(0, nso), elem.getNamespaceUri());
				}
			} else {
				path = basePath + elem.getLocalName();
			}

			elementValue = elem.text.toString();

			if (cdataValues.get(elem.getLocalName()) != null) {
				cdata = (String) cdataValues.get(elem.getLocalName());
			}

			String childrenPrefix = path + "_";

			// An Atom properties element isn't stored itself; its children start again as
			// top-level names.
			if (feedType == 2 && path.equals("atom:content_properties")) {
				saveValue = false;
				scanAttributes = false;
				childrenPrefix = "";
			}

			int i = 0;

			for (i = 0; i < elem.attributes.size(); i++) {
				XmlAttribute ra = (XmlAttribute) elem.attributes.get(i);
				String name = ra.name;
				String value = ra.value;

				// This first pass only decides whether the element's own value and attributes are
				// skipped, either for Atom XML content or for null="true"; the children are still
				// walked.
				if (feedType == 2 && path.equals("atom:content")
						&& name.equals("type")
						&& value.equals("application/xml")) {
					saveValue = false;
					scanAttributes = false;
				} else if (feedType == 2 && name.equalsIgnoreCase("null")
						&& value.equalsIgnoreCase("true")) {
					saveValue = false;
					scanAttributes = false;
				}

			}

			for (i = 0; i < elem.attributes.size() && scanAttributes; i++) {
				XmlAttribute ra = (XmlAttribute) elem.attributes.get(i);
				String name = ra.name;
				String value = ra.value;

				if (name != null && value != null) {
					String column = path + '@' + name;
					OP.setValue(column, value);
				}

			}

			Vector v = elem.getChildren();

			if (v.size() > 0 && scanChildren) {
				for (i = 0; i < v.size(); i++) {
					this.processElement(childrenPrefix, OP,
							(XmlElement) v.elementAt(i));
				}

			}

			if (saveValue) {
				OP.setValue(path, elementValue);
			}
		} catch (Exception cndEx) {
		}

	}

	@Override
	public void onBegin(String fileName) {
	}

	@Override
	public void onEnd(String fileName) {
	}

	/**
	 * Reads the finished element from the parser, not from the arguments. An item element is
	 * flattened into the target's current output and passed to invokeCurrent, and the output is
	 * then cleared for the next item.
	 */
	@Override
	public void onAttach(String subjectDN, String issuerDN,
			String certificateBlob, boolean added) {
		int i;
		XmlElement e = this.parser.currentElement;
		Attribute OP = target.currentOutput();
		String elem = e.getLocalName();
		String ns = e.getNamespaceUri();

		OP.declareNamespace("atom", "http://www.w3.org/2005/Atom");

		if (elem.equals(itemElement)) {
			if (maxItems != -1L && itemCount >= maxItems || errorCode != null || stopped) {
				return;
			}

			// The count goes up before processing, so an item whose invocation fails still counts
			// toward maxItems.
			itemCount++;

			Vector v = e.getChildren();

			for (i = 0; i < v.size(); i++) {
				this.processElement("", OP, (XmlElement) v.elementAt(i));
			}

			
			cdataValues.clear();
			try {
				target.invokeCurrent(OP);
			} catch (BreakOutsideException ets) {
				// A BreakOutsideException from the target blocks all further items and parse
				// calls.
				stopped = true;
			} catch (CodedException2 cndEx) {
				errorCode = cndEx.getCode();
				errorMessage = cndEx.getMessage();
			}

			try {
				// The output is cleared even after a failed invocation, so no columns carry over
				// into the next item.
				OP.clear("*");
			} catch (CodedException2 ets2) {
			}
			
		} else if (elem.equalsIgnoreCase("ecode")
				&& ns.equalsIgnoreCase("http://www.rssbus.com/ns?RsbOps/v2/")) {
			// The error code and message can also come from ecode and emessage elements in the
			// RsbOps namespace inside the feed itself.
			errorCode = e.text.toString();
		} else if (elem.equalsIgnoreCase("emessage")
				&& ns.equalsIgnoreCase("http://www.rssbus.com/ns?RsbOps/v2/")) {
			this.errorMessage = e.text.toString();
		} else if (e.getParent() != null && e.getParent().getLocalName().equals(this.containerName)) {
			// Metadata.
			OP = target.currentMeta();

			// A child of the container, such as an RSS channel's title, goes to metadata; an info
			// element is expanded by writeInfo instead.
			if (e.getQualifiedName().equals("info")) {
				this.writeInfo(OP, e);
			} else {
				this.processElement("", OP, e);
			}

		}

	}

	/**
	 * Writes the attributes of info as "info:operation@<name>". For each input, output or attr
	 * child it writes five columns such as "info:input@name" and "info:input@xs:type", using the
	 * defaults "", "", "", "string" and "false" when an attribute is absent. Other children are
	 * skipped, addValue failures are ignored, and one child's columns come out in Hashtable order.
	 */
	private void writeInfo(Attribute OP, XmlElement info) {
		int i;

		for (i = 0; i < info.attributes.size(); i++) {
			XmlAttribute ra = (XmlAttribute) info.attributes.get(i);
			String aname = ra.name;
			String avalue = ra.value;

			OP.putValue("info:operation@" + aname, avalue);
		}

		Vector v = info.getChildren();

		for (i = 0; i < v.size(); i++) {
			XmlElement e1 = (XmlElement) v.elementAt(i);

			if (!e1.getLocalName().equals("input") && !e1.getLocalName().equals("output") && !e1.getLocalName().equals("attr")) {
				continue;
			}

			Hashtable saved = new Hashtable();
			String columnName = "info:" + e1.getLocalName();

			this.putInfoAttribute("name", e1.attributes, "", saved, columnName);
			this.putInfoAttribute("description", e1.attributes, "", saved, columnName);
			this.putInfoAttribute("default", e1.attributes, "", saved, columnName);
			this.putInfoAttribute("xs:type", e1.attributes, "string", saved, columnName);
			this.putInfoAttribute("key", e1.attributes, "false", saved, columnName);

			Enumeration values = saved.keys();

			while (values.hasMoreElements()) {
				String column = (String) values.nextElement();
				String value = (String) saved.get(column);

				try {
					OP.addValue(column, value);
				} catch (CodedException2 cndEx) {
				}
			}

		}

	}

	/**
	 * Stores the first attribute named attr under basePath@attr, or the default when none matches.
	 */
	private void putInfoAttribute(String attr, Vector attributes, String def, Hashtable values,
			String basePath) {
		int i;

		for (i = 0; i < attributes.size(); i++) {
			XmlAttribute ra = (XmlAttribute) attributes.elementAt(i);

			if (ra.getName().equals(attr)) {
				values.put(basePath + "@" + attr, ra.getValue());

				break;
			}
		}

		// The default applies only when the attribute was not found.
		if (i >= attributes.size()) {
			values.put(basePath + "@" + attr, def);
		}

	}

	@Override
	public void onHeader(String label) {
	}

	@Override
	public void onStatus(int status, String description) {
	}

	@Override
	public void onAddresses(String cid, String[] addresses) {
	}

	@Override
	public void onComplete(String source) {
	}

	@Override
	public void onFail(String reason) {
	}

	@Override
	public void onWarn(String error) {
	}

	/**
	 * Records the text of a CDATA notification against the current element's local name.
	 */
	@Override
	public void onField(String value, String type) {
		if (value.equals("CDATA")) {
			cdataValues.put(parser.currentElement.getLocalName(), type);
		}

	}

	/**
	 * Sets the feed kind only while feedType is still -1, so the first element named channel, feed
	 * or entry decides it; a lone entry gets an empty container name.
	 */
	@Override
	public void onSign(String namespaceName, String elementName,
			String localName, boolean attribute) {
		if (feedType == -1) {
			if (elementName.equals("channel")) {
				feedType = 1;
				itemElement = "item";
				containerName = "channel";
			} else if (elementName.equals("feed")) {
				feedType = 2;
				itemElement = "entry";
				containerName = "feed";
				namespacePrefix = "atom:";
			} else if (elementName.equals("entry")) {
				feedType = 2;
				itemElement = "entry";
				containerName = "";
				namespacePrefix = "atom:";
			}
		}

	}

	@Override
	public void onProperty(String line, String data) {
	}

	/**
	 * Null until a parse failure, an ecode element or an exception from the target sets it.
	 */
	public String getError() {
		return this.errorCode;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}
}
