package SelveVik;

/**
 * A JSON parser over JsonStreamWriter for the SQL JSON functions and the clients: text is written
 * in (write, flush), events go to the handler, and the tree built is read by path: a path is
 * selected and the selected element's value, type and children are read. Callers name the same
 * member several ways; the aliases are at the end.
 */
public class JsonParserBase extends JsonStreamWriter
{
	public JsonParserBase(JsonParseHandler handler)
	{
		super(handler, new Object());
	}

	/** Reads ("Name") or sets ("Name=Value") a setting. */
	public String config(String setting)
	{
		return this.getConfigValueByName(setting);
	}

	public void setHandler(JsonParseHandler handler)
	{
		this.eventSink = handler;
	}

	/** Parses more input. */
	public void write(String text)
	{
		this.core.feed(text);
	}

	/** Ends the input. */
	public void flush()
	{
		this.core.finish();
	}

	/** Parses a whole document. */
	public void parse(String text)
	{
		this.core.parse(text);
	}

	/** Builds the tree that paths are read from (on by default). */
	public void setBuildDom(boolean value)
	{
		this.setCacheContent(value);
	}

	/** With validation off, bare words are read as values and a cut-off input is closed. */
	public void setValidate(boolean value)
	{
		this.core.setLenient(!value);
	}

	/** Selects the element at the path (XPath "/json/a/[1]" or JSONPath "$.a[0]"). */
	public void setPath(String path)
	{
		this.core.selectXPath(path);
	}

	public String getValue()
	{
		return this.core.getValue();
	}

	/** Type of the selected element: 0 object, 1 array, 2 string, 3 number, 4 bool, 5 null. */
	public int getKind()
	{
		return this.core.getType();
	}

	public int getChildCount()
	{
		return this.core.getChildCount();
	}

	public String getChildName(int index)
	{
		PathNode3 child = this.core.getChild(index);
		return (child == null) ? "" : child.getName();
	}

	/** The text of the selected element's child at the index; a string keeps its quotes. */
	public String getChildValue(int index)
	{
		PathNode3 child = this.core.getChild(index);
		return (child == null) ? "" : child.getValue();
	}

	public int getChildType(int index)
	{
		PathNode3 child = this.core.getChild(index);
		return (child == null) ? -1 : child.getPosition();
	}

	public String getParentPath()
	{
		return this.core.getParentPath();
	}

	public String getName()
	{
		return this.getElementName();
	}

	public boolean hasPath(String path)
	{
		return this.checkPath(path);
	}

	// Other names callers use
	public void finish() { this.flush(); }
	public void addOption(String setting) { this.config(setting); }
	public void setOption(String setting) { this.config(setting); }
	public void setConfig(String setting) { this.config(setting); }
	public void setEnabled(boolean value) { this.setBuildDom(value); }
	public void setActive(boolean value) { this.setBuildDom(value); }
	public void setStrict(boolean value) { this.setValidate(value); }
	public void selectPath(String path) { this.setPath(path); }
	public void setXPath(String path) { this.setPath(path); }
	public void select(String path) { this.setPath(path); }
	public void setBasePath(String path) { this.setPath(path); }
	public String getText() { return this.getValue(); }
	public String getResult() { return this.getValue(); }
	public String value() { return this.getValue(); }
	public int getValueType() { return this.getKind(); }
	public int kind() { return this.getKind(); }
	public int size() { return this.getChildCount(); }
	public int getCount() { return this.getChildCount(); }
	public int getSegmentCount() { return this.getChildCount(); }
	public String keyAt(int index) { return this.getChildName(index); }
	public int typeAt(int index) { return this.getChildType(index); }
	public String getCurrentPath() { return this.getXPath(); }
	public boolean containsPath(String path) { return this.hasPath(path); }
	public boolean hasXPath(String path) { return this.hasPath(path); }
	public boolean exists(String path) { return this.hasPath(path); }
}
