package SelveVik;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Push parser for JSON text (RFC 8259) that may arrive in chunks. It reports elements to a
 * ParseEventHandler: object members are elements named by their key, an item of an array ends
 * with an unnamed element end, and with FireEventsOnBrackets "{", "}", "[" and "]" fire as
 * elements too. The document root is the element "json" of the tree; it fires no events. With BuildDOM it keeps a PathNode3 tree (a node's position holds its type) in
 * which nodes are selected by XPath ("/json/a/[1]") or JSONPath ("$.a[0]").
 */
class JsonCore
{
	/** Node types, as the writer's value types. */
	static final int OBJECT = 0;
	static final int ARRAY = 1;
	static final int STRING = 2;
	static final int NUMBER = 3;
	static final int BOOL = 4;
	static final int NULL = 5;

	// Parser frame states
	private static final int EXPECT_VALUE = 0;
	private static final int EXPECT_KEY = 1;
	private static final int EXPECT_COLON = 2;
	private static final int EXPECT_COMMA = 3;
	private static final int EXPECT_FIRST = 4;

	private ParseEventHandler handler;
	private Object syncObject;
	JsonRecord record = new JsonRecord();

	private boolean buildDom = true;
	private boolean cacheContent = false;
	private boolean decodeStrings = false;
	private boolean ignoreExtraChars = false;
	private boolean fireEventsOnBrackets = false;
	private boolean fireEventsForXml = false;
	private boolean xPathZeroBased = false;
	private boolean trackNameStackIndexes = false;
	private boolean fireEndElementBeforeStackUpdate = false;
	private boolean showXTextForComplexElement = false;
	private boolean escapeSlashes = true;
	private boolean validating = true;
	private int stringProcessingOptions = 0;
	private int xPathNotation = 0;
	private int inputFormat = 0;
	private String recordStartDelimiter = "";
	private String recordEndDelimiter = "";

	/** Unconsumed input. */
	private StringBuilder pending = new StringBuilder();
	private int pos = 0;
	/** Where the raw text of the current record starts in pending, or -1 outside a record. */
	private int recordMark = -1;
	/** Open elements while parsing: PathNode3 entries, innermost last. */
	private Vector nameStack = new Vector();
	/** Parser frames: one int[] {type, state} per open container. */
	private Vector frames = new Vector();
	private boolean started = false;
	private boolean documentDone = false;
	private int index = 0;
	private PathNode3 root;
	private PathNode3 selected;
	/** Name of the member whose value is expected next. */
	private String pendingKey = null;

	public JsonCore(ParseEventHandler handler, Object syncLock)
	{
		this.handler = handler;
		this.syncObject = (syncLock == null) ? this : syncLock;
	}

	// ---------------------------------------------------------------- settings

	public boolean isBuildDom() { return this.buildDom; }
	public void setBuildDom(boolean value) { this.buildDom = value; }
	public void setBuildTree(boolean value) { this.setBuildDom(value); }
	public boolean isCacheContent() { return this.cacheContent; }
	public void setCacheContent(boolean value) { this.cacheContent = value; }
	public boolean isDecodeStrings() { return this.decodeStrings; }
	public void setDecodeStrings(boolean value) { this.decodeStrings = value; }
	public boolean isIgnoreExtraChars() { return this.ignoreExtraChars; }
	public void setIgnoreExtraChars(boolean value) { this.ignoreExtraChars = value; }
	public boolean isFireEventsOnBrackets() { return this.fireEventsOnBrackets; }
	public void setFireEventsOnBrackets(boolean value) { this.fireEventsOnBrackets = value; }
	public boolean isFireEventsForXml() { return this.fireEventsForXml; }
	public void setFireEventsForXml(boolean value) { this.fireEventsForXml = value; }
	public boolean isXPathZeroBased() { return this.xPathZeroBased; }
	public void setZeroBased(boolean value) { this.setXPathZeroBased(value); }
	public void setXPathZeroBased(boolean value) { this.xPathZeroBased = value; }
	public boolean isTrackNameStackIndexes() { return this.trackNameStackIndexes; }
	public void setTrackNameStackIndexes(boolean value) { this.trackNameStackIndexes = value; }
	public boolean isFireEndElementBeforeStackUpdate() { return this.fireEndElementBeforeStackUpdate; }
	public void setFireEndElementBeforeStackUpdate(boolean value) { this.fireEndElementBeforeStackUpdate = value; }
	public boolean isShowXTextForComplexElement() { return this.showXTextForComplexElement; }
	public void setShowXTextForComplexElement(boolean value) { this.showXTextForComplexElement = value; }
	public void setEscapeSlashes(boolean value) { this.escapeSlashes = value; }
	/** Lenient parsing accepts bare words as values and tolerates a missing end of input. */
	public void setLenient(boolean value) { this.validating = !value; }
	public void setValidating(boolean value) { this.validating = value; }
	/** Coalescing reports strings as plain text: without quotes and with escapes undone. */
	public void setCoalescing(boolean value) { this.stringProcessingOptions = value ? (this.stringProcessingOptions | 3) : (this.stringProcessingOptions & ~3); }
	public int getStringProcessingOptions() { return this.stringProcessingOptions; }
	public void setStringProcessingOptions(int value) { this.stringProcessingOptions = value; }
	/** 0 for XPath ("/json/a/[1]"), 1 for JSONPath ("$['a'][0]") in the paths returned. */
	public int getXPathNotation() { return this.xPathNotation; }
	public void setXPathNotation(int value) { this.xPathNotation = value; }
	public void setPathFormat(int value) { this.setXPathNotation(value); }
	/** 0: one document; otherwise a sequence of records, split by the record delimiters. */
	public int getInputFormat() { return this.inputFormat; }
	public void setInputFormat(int value) { this.inputFormat = value; }
	public String getRecordStartDelimiter() { return this.recordStartDelimiter; }
	public void setRecordStartDelimiter(String value) { this.recordStartDelimiter = (value == null) ? "" : value; }
	public String getRecordEndDelimiter() { return this.recordEndDelimiter; }
	public void setRecordEndDelimiter(String value) { this.recordEndDelimiter = (value == null) ? "" : value; }

	// ---------------------------------------------------------------- parse state

	public Vector getNameStack() { return this.nameStack; }
	public int getIndex() { return this.index; }
	public int getNestingLevel() { return this.nameStack.size(); }

	/** Path of the element being parsed (the name stack). */
	public String getPath()
	{
		if (this.nameStack.size() == 0)
			return this.getXPath();
		return ((PathNode3)this.nameStack.lastElement()).getPath(this.xPathNotation == 1);
	}

	public String getElementXPath()
	{
		return this.getPath();
	}

	/** Name of the selected element, or of the element being parsed when none is selected. */
	public String getElementName()
	{
		if (this.selected != null)
			return this.selected.getName();
		if (this.nameStack.size() > 0)
			return ((PathNode3)this.nameStack.lastElement()).getName();
		return "";
	}

	public String getCurrentName() { return this.getElementName(); }

	public String getLastRecord() { return this.record.last; }

	/** The JSON text of the selected element. */
	public String getLastXml()
	{
		if (this.selected == null)
			return "";
		StringBuilder sb = new StringBuilder();
		this.writeNode(this.selected, sb);
		return sb.toString();
	}

	/** Clears the tree and the input kept, leaving the settings. */
	public void dispose()
	{
		synchronized (this.syncObject)
		{
			this.root = null;
			this.selected = null;
			this.nameStack.clear();
			this.frames.clear();
			this.pending = new StringBuilder();
			this.pos = 0;
			this.recordMark = -1;
		}
	}

	public void reset()
	{
		this.dispose();
		this.started = false;
		this.documentDone = false;
		this.index = 0;
		this.pendingKey = null;
		this.record.clear();
	}

	// ---------------------------------------------------------------- input

	/** Parses a whole document. */
	public void parse(String text)
	{
		synchronized (this.syncObject)
		{
			this.reset();
			if (text != null)
				this.pending.append(text);
			this.run(false);
			this.finish();
		}
	}

	public void setInput(String text)
	{
		this.parse(text);
	}

	public void feed(char[] buffer, int offset, int count)
	{
		synchronized (this.syncObject)
		{
			this.pending.append(buffer, offset, count);
			this.run(false);
		}
	}

	public void feed(String text)
	{
		synchronized (this.syncObject)
		{
			this.pending.append(text);
			this.run(false);
		}
	}

	/** Ends the input: a value cut off at the end of the last chunk is completed or refused. */
	public void finish()
	{
		synchronized (this.syncObject)
		{
			this.run(true);
			if (this.pending.length() > 0 && this.validating)
				throw new ProviderException(101, "Unexpected end of JSON input.");
			if (this.frames.size() > 0 || this.pendingKey != null)
			{
				if (this.validating)
					throw new ProviderException(101, "Unexpected end of JSON input.");
				// Lenient: close what is open
				while (this.frames.size() > 0)
					this.closeContainer();
			}
			if (this.started && !this.documentDone)
				this.endDocument();
		}
	}

	private void run(boolean atEnd)
	{
		while (true)
		{
			this.skipSpace();
			if (this.pos >= this.pending.length())
				break;
			char c = this.pending.charAt(this.pos);
			if (this.frames.size() == 0 && this.recordMark < 0 && this.started)
			{
				// Between records
				if (this.inputFormat == 0)
				{
					if (this.ignoreExtraChars)
					{
						this.pos = this.pending.length();
						break;
					}
					throw new ProviderException(101, "Unexpected character '" + c + "' after the end of the JSON document.");
				}
				if (this.skipDelimiter(this.recordStartDelimiter) || this.skipDelimiter(this.recordEndDelimiter))
					continue;
				if (c == ',')
				{
					// Records written as the items of one list
					this.pos++;
					continue;
				}
			}
			if (!this.step(c, atEnd))
				break;
		}
		this.compact();
	}

	private boolean skipDelimiter(String delimiter)
	{
		if (delimiter.length() > 0 && this.pending.length() - this.pos >= delimiter.length()
				&& this.pending.substring(this.pos, this.pos + delimiter.length()).equals(delimiter))
		{
			this.pos += delimiter.length();
			return true;
		}
		return false;
	}

	private void skipSpace()
	{
		while (this.pos < this.pending.length())
		{
			char c = this.pending.charAt(this.pos);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\uFEFF')
				break;
			this.pos++;
		}
	}

	/** Drops consumed input, keeping the raw text of an open record when it is wanted. */
	private void compact()
	{
		if (this.recordMark >= 0)
		{
			if (this.keepsRecords())
				this.record.text.append(this.pending, this.recordMark, this.pos);
			this.recordMark = 0;
		}
		this.pending.delete(0, this.pos);
		this.pos = 0;
	}

	private boolean keepsRecords()
	{
		return this.cacheContent || this.inputFormat != 0;
	}

	/**
	 * Reads one token at pos. Returns false when the token is not complete yet.
	 */
	private boolean step(char c, boolean atEnd)
	{
		int[] frame = this.frames.size() > 0 ? (int[])this.frames.lastElement() : null;
		int state = (frame == null) ? EXPECT_VALUE : frame[1];

		if (frame != null && frame[0] == OBJECT && (state == EXPECT_KEY || state == EXPECT_FIRST))
		{
			if (c == '}' && state == EXPECT_FIRST)
			{
				this.pos++;
				this.closeContainer();
				return true;
			}
			if (c != '"' && this.validating)
				throw this.unexpected(c);
			int end = (c == '"') ? this.findStringEnd(this.pos) : this.findWordEnd(this.pos, atEnd);
			if (end < 0)
				return false;
			String raw = this.pending.substring(this.pos, end);
			this.pos = end;
			this.pendingKey = (c == '"') ? StringUtil.fromJsonString(raw, true) : raw;
			frame[1] = EXPECT_COLON;
			return true;
		}
		if (state == EXPECT_COLON)
		{
			if (c != ':')
				throw this.unexpected(c);
			this.pos++;
			frame[1] = EXPECT_VALUE;
			this.startElement(this.pendingKey);
			this.pendingKey = null;
			return true;
		}
		if (state == EXPECT_COMMA)
		{
			if (c == ',')
			{
				this.pos++;
				frame[1] = (frame[0] == OBJECT) ? EXPECT_KEY : EXPECT_VALUE;
				return true;
			}
			if (c == (frame[0] == OBJECT ? '}' : ']'))
			{
				this.pos++;
				this.closeContainer();
				return true;
			}
			throw this.unexpected(c);
		}
		if (frame != null && frame[0] == ARRAY && state == EXPECT_FIRST && c == ']')
		{
			this.pos++;
			this.closeContainer();
			return true;
		}

		// A value
		if (c == '{' || c == '[')
		{
			if (frame == null)
				this.beginRecord();
			this.pos++;
			int type = (c == '{') ? OBJECT : ARRAY;
			if (frame != null)
				frame[1] = EXPECT_COMMA;
			if (frame != null && frame[0] == ARRAY)
				this.startElement("");
			PathNode3 node = (PathNode3)this.nameStack.lastElement();
			node.setPosition(type);
			this.frames.add(new int[] { type, EXPECT_FIRST });
			if (this.fireEventsOnBrackets)
				this.fireStart(String.valueOf(c));
			return true;
		}
		int end;
		int type;
		if (c == '"')
		{
			end = this.findStringEnd(this.pos);
			type = STRING;
		}
		else
		{
			end = this.findWordEnd(this.pos, atEnd);
			type = NUMBER;
		}
		if (end < 0)
			return false;
		String raw = this.pending.substring(this.pos, end);
		if (type == NUMBER)
			type = this.literalType(raw);
		if (frame == null)
			this.beginRecord();
		this.pos = end;
		if (frame != null)
			frame[1] = EXPECT_COMMA;
		boolean item = (frame != null && frame[0] == ARRAY);
		if (item)
			this.startElement("");
		PathNode3 node = (PathNode3)this.nameStack.lastElement();
		node.setPosition(type);
		String text = this.processText(raw, type);
		node.setValue(text);
		if (this.handler != null)
			this.handler.onText(text);
		if (frame == null)
			this.endRecord();
		else
			this.endElement();
		return true;
	}

	private ProviderException unexpected(char c)
	{
		return new ProviderException(101, "Invalid JSON: unexpected character '" + c + "'.");
	}

	/** End (exclusive) of the string literal starting at start, or -1 if it is not complete. */
	private int findStringEnd(int start)
	{
		for (int i = start + 1; i < this.pending.length(); i++)
		{
			char c = this.pending.charAt(i);
			if (c == '\\')
				i++;
			else if (c == '"')
				return i + 1;
		}
		return -1;
	}

	/** End of a number or literal; at the end of a chunk it may go on in the next one. */
	private int findWordEnd(int start, boolean atEnd)
	{
		for (int i = start; i < this.pending.length(); i++)
		{
			char c = this.pending.charAt(i);
			if (c == ',' || c == ']' || c == '}' || c == ':' || c == ' ' || c == '\t' || c == '\r' || c == '\n')
			{
				if (i == start)
					throw this.unexpected(c);
				return i;
			}
		}
		return atEnd ? this.pending.length() : -1;
	}

	private int literalType(String raw)
	{
		if (raw.equals("true") || raw.equals("false"))
			return BOOL;
		if (raw.equals("null"))
			return NULL;
		if (isNumber(raw))
			return NUMBER;
		if (this.validating)
			throw new ProviderException(101, "Invalid JSON value: " + raw + ".");
		return STRING;
	}

	/** StringProcessingOptions: 1 drops the quotes of strings, 2 (or DecodeStrings) undoes escapes. */
	private String processText(String raw, int type)
	{
		if (type != STRING || raw.length() < 2 || raw.charAt(0) != '"')
			return raw;
		boolean unquote = (this.stringProcessingOptions & 1) != 0;
		boolean unescape = this.decodeStrings || (this.stringProcessingOptions & 2) != 0;
		if (unescape)
		{
			String text = StringUtil.fromJsonString(raw, true);
			return unquote ? text : "\"" + text + "\"";
		}
		return unquote ? raw.substring(1, raw.length() - 1) : raw;
	}

	private void beginRecord()
	{
		if (!this.started)
		{
			this.started = true;
			if (this.handler != null)
				this.handler.onStart();
		}
		this.recordMark = this.pos;
		this.record.text.setLength(0);
		this.root = null;
		this.selected = null;
		this.startElement("json");
	}

	private void endRecord()
	{
		this.endElement();
		if (this.keepsRecords())
		{
			this.record.text.append(this.pending, this.recordMark, this.pos);
			this.record.last = this.record.text.toString();
			this.record.text.setLength(0);
		}
		this.record.index++;
		this.recordMark = -1;
		if (this.inputFormat == 0)
			this.endDocument();
	}

	private void endDocument()
	{
		this.documentDone = true;
		if (this.handler != null)
			this.handler.onEnd();
	}

	private void startElement(String name)
	{
		PathNode3 parent = (this.nameStack.size() > 0) ? (PathNode3)this.nameStack.lastElement() : null;
		PathNode3 node = new PathNode3(parent, name, ++this.index);
		if (this.buildDom)
		{
			if (parent == null)
				this.root = node;
			else
				parent.addChild(node);
		}
		this.nameStack.add(node);
		if (name.length() > 0 && parent != null)
			this.fireStart(name);
	}

	private void endElement()
	{
		PathNode3 node = (PathNode3)this.nameStack.lastElement();
		boolean fire = this.nameStack.size() > 1;
		if (this.fireEndElementBeforeStackUpdate && fire)
			this.fireEnd(node.getName());
		this.nameStack.removeElementAt(this.nameStack.size() - 1);
		if (!this.fireEndElementBeforeStackUpdate && fire)
			this.fireEnd(node.getName());
		if (this.root != null && this.selected == null && this.nameStack.size() == 0)
			this.selected = this.root;
	}

	private void closeContainer()
	{
		int[] frame = (int[])this.frames.remove(this.frames.size() - 1);
		if (this.fireEventsOnBrackets)
			this.fireEnd(frame[0] == OBJECT ? "}" : "]");
		PathNode3 node = (PathNode3)this.nameStack.lastElement();
		// Item containers of an array end with their bracket
		if (this.frames.size() > 0 && node.getName().length() == 0)
			this.nameStack.removeElementAt(this.nameStack.size() - 1);
		else if (this.frames.size() == 0)
			this.endRecord();
		else
			this.endElement();
	}

	private void fireStart(String name)
	{
		if (this.handler != null)
			this.handler.onStartTag(name);
	}

	private void fireEnd(String name)
	{
		if (this.handler != null)
			this.handler.onEndTag(name);
	}

	// ---------------------------------------------------------------- the tree

	/** The node at the path, or null; relative paths start at the selected node. */
	public PathNode3 find(String path)
	{
		if (this.root == null || path == null)
			return null;
		path = path.trim();
		try
		{
			if (path.startsWith("$") || PathIterator.isPathExpression(path))
			{
				PathIterator it = new PathIterator();
				it.setExpression(path.startsWith("$") ? path : "$." + path);
				return this.root.selectByPath(it);
			}
			if (path.length() == 0 || path.equals("/"))
				return this.root;
			StringTokenizer tokens = new StringTokenizer(path, "/");
			if (!tokens.hasMoreTokens())
				return this.root;
			if (path.startsWith("/"))
				return this.root.select(tokens, true, this.xPathZeroBased);
			PathNode3 base = (this.selected != null) ? this.selected : this.root;
			return base.select(tokens, false, this.xPathZeroBased);
		}
		catch (RuntimeException ex)
		{
			// A malformed path selects nothing
			return null;
		}
	}

	public void selectXPath(String path) throws ProviderException
	{
		if (StringUtil.isEmpty(path))
			return;
		PathNode3 node = this.find(path);
		if (node == null)
			throw new ProviderException(203, "XPath does not exist: " + path);
		this.selected = node;
	}

	/** The node at the path, or null. */
	public PathNode3 select(String path)
	{
		return this.find(path);
	}

	public void setPath(String path) throws ProviderException
	{
		this.selectXPath(path);
	}

	public boolean trySetPath(String path)
	{
		PathNode3 node = this.find(path);
		if (node == null)
			return false;
		this.selected = node;
		return true;
	}

	public boolean matchesPath(String path)
	{
		return this.find(path) != null;
	}

	public boolean matchesName(String name)
	{
		if (this.selected != null)
			return this.selected.matches(name);
		return this.nameStack.size() > 0 && ((PathNode3)this.nameStack.lastElement()).matches(name);
	}

	public PathNode3 getSelected()
	{
		return this.selected;
	}

	/** XPath (or JSONPath, by the notation) of the selected element. */
	public String getXPath()
	{
		if (this.selected == null)
			return "";
		return this.selected.getPath(this.xPathNotation == 1);
	}

	public String getParentPath()
	{
		if (this.selected == null || this.selected.getParent() == null)
			return "";
		return this.selected.getParent().getPath(this.xPathNotation == 1);
	}

	/** Text of the selected element; a complex element has none unless ShowXTextForComplexElement. */
	public String getValue()
	{
		if (this.selected == null)
			return "";
		int type = this.selected.getPosition();
		if (type == OBJECT || type == ARRAY)
			return this.showXTextForComplexElement ? this.getLastXml() : "";
		return this.selected.getValue();
	}

	public int getType()
	{
		return (this.selected == null) ? -1 : this.selected.getPosition();
	}

	public int getChildCount()
	{
		return (this.selected == null) ? 0 : this.selected.getChildCount();
	}

	public Vector getChildren()
	{
		return (this.selected == null) ? new Vector() : this.selected.getChildren();
	}

	public PathNode3 getChild(int i)
	{
		return (this.selected == null) ? null : this.selected.childAt(i);
	}

	private void writeNode(PathNode3 node, StringBuilder sb)
	{
		int type = node.getPosition();
		if (type == OBJECT || type == ARRAY)
		{
			sb.append(type == OBJECT ? '{' : '[');
			int i = 0;
			for (PathNode3 child = node.getFirstChild(); child != null; child = child.getNextSibling(), i++)
			{
				if (i > 0)
					sb.append(',');
				if (type == OBJECT)
				{
					StringUtil.appendJsonString(child.getName(), true, sb);
					sb.append(':');
				}
				this.writeNode(child, sb);
			}
			sb.append(type == OBJECT ? '}' : ']');
		}
		else if (type == STRING)
		{
			String text = node.getValue();
			if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"')
				text = text.substring(1, text.length() - 1);
			if (this.decodeStrings || (this.stringProcessingOptions & 2) != 0)
				StringUtil.appendJsonString(text, true, sb);
			else
				sb.append('"').append(text).append('"');
		}
		else
		{
			sb.append(node.getValue());
		}
	}

	// ---------------------------------------------------------------- writer helpers

	/** Escapes a string for a JSON string literal (without the quotes). */
	static String escape(String value, boolean escape8Bit, boolean escapeSlashes)
	{
		String text = StringUtil.toJsonString(value, false);
		if (!escape8Bit && !escapeSlashes)
			return text;
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '/' && escapeSlashes)
				sb.append("\\/");
			else if (c > 0x7E && escape8Bit)
				sb.append("\\u").append(String.format("%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** A number token as written: trimmed, and refused when it is not a JSON number. */
	static String formatValue(String value)
	{
		String text = (value == null) ? "" : value.trim();
		if (!isNumber(text))
			throw new ProviderException(10232, "Invalid numeric value: '" + value + "'.");
		return text;
	}

	/** RFC 8259 number: -? int frac? exp? */
	static boolean isNumber(String s)
	{
		int i = 0;
		int n = s.length();
		if (i < n && s.charAt(i) == '-')
			i++;
		int digits = i;
		while (i < n && Character.isDigit(s.charAt(i)))
			i++;
		if (i == digits || (s.charAt(digits) == '0' && i - digits > 1))
			return false;
		if (i < n && s.charAt(i) == '.')
		{
			int f = ++i;
			while (i < n && Character.isDigit(s.charAt(i)))
				i++;
			if (i == f)
				return false;
		}
		if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
		{
			i++;
			if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
				i++;
			int e = i;
			while (i < n && Character.isDigit(s.charAt(i)))
				i++;
			if (i == e)
				return false;
		}
		return i == n;
	}
}
