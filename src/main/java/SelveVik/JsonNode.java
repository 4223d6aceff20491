package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree that JsonPathExtractor builds from parser events: an object, an array or a
 * named value. A value keeps whether its text came quoted (STRING) or bare (LITERAL).
 */
public class JsonNode {
	public static final int OBJECT = 1;
	public static final int ARRAY = 2;
	public static final int VALUE = 3;

	/** Value types: the text was a bare token (number, true, false, null) or a quoted string. */
	public static final int LITERAL = 0;
	public static final int STRING = 1;

	private int type;
	private final String name;
	private String value;
	private int valueType = LITERAL;
	private JsonNode parent;
	private final List<JsonNode> children = new ArrayList<JsonNode>();

	public JsonNode(int type) throws CodedException2 {
		this(type, "", null, LITERAL);
	}

	public JsonNode(int type, String name) throws CodedException2 {
		this(type, name, null, LITERAL);
	}

	public JsonNode(int type, String name, String value) throws CodedException2 {
		this(type, name, value, LITERAL);
	}

	public JsonNode(int type, String name, String value, int valueType) throws CodedException2 {
		setType(type);
		this.name = name;
		this.value = value;
		this.valueType = valueType;
	}

	public int getType() {
		return type;
	}

	/**
	 * A named value turns into an object or array when its bracket is read.
	 */
	public void setType(int type) throws CodedException2 {
		if (type != OBJECT && type != ARRAY && type != VALUE) {
			throw new CodedException2("JSON_EXTRACT", "Invalid JSON node type " + type + ".");
		}
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public JsonNode getParent() {
		return parent;
	}

	public void setParent(JsonNode parent) {
		this.parent = parent;
	}

	public List<JsonNode> getChildren() {
		return children;
	}

	public void addChild(JsonNode child) throws CodedException2 {
		if (child == null) {
			throw new CodedException2("JSON_EXTRACT", "A JSON node cannot have a null child.");
		}
		child.parent = this;
		children.add(child);
	}

	public JsonNode getChild(int index) throws CodedException2 {
		if (index < 0 || index >= children.size()) {
			throw new CodedException2("JSON_EXTRACT", "Invalid index value specified.");
		}
		return children.get(index);
	}

	/**
	 * Writes the node as JSON text; with pretty set, each member goes on its own line under the
	 * given indent.
	 */
	public void writeJson(String indent, StringBuilder sb, boolean pretty) {
		if (type == VALUE) {
			if (value == null) {
				sb.append("null");
			} else if (valueType == STRING) {
				StringUtil.appendJsonString(value, true, sb);
			} else {
				sb.append(value);
			}
			return;
		}
		boolean object = type == OBJECT;
		sb.append(object ? '{' : '[');
		String inner = indent + "  ";
		for (int i = 0; i < children.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			if (pretty) {
				sb.append('\n').append(inner);
			}
			JsonNode child = children.get(i);
			if (object) {
				StringUtil.appendJsonString(child.getName(), true, sb);
				sb.append(pretty ? ": " : ":");
			}
			child.writeJson(inner, sb, pretty);
		}
		if (pretty && children.size() > 0) {
			sb.append('\n').append(indent);
		}
		sb.append(object ? '}' : ']');
	}
}
